/*
 * Builds and edits a note's layout at runtime. Blocks (headings, text fields, checkboxes,
 * spoilers, panels and grids) become Android views inside a root panel, and the user can select,
 * reorder and delete them by drag and drop. Each view carries its NoteBlock as its tag, and
 * NoteBlock.build creates the view, adds it to its parent, sets layout params and attaches the
 * shared listeners. A long click starts a system drag; the drag listener highlights targets and,
 * on a drop, calls handleDrop to move or delete the block, and endDrag restores the editor
 * afterwards. The selected, hovered, dropped and dragged views are static fields shared by all
 * instances, so there is one selection and one drag at a time.
 */
package com.LANDERA.vipnotes;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class NoteLayoutEditor {
    /**
     * These mirror the platform values ViewGroup.LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT
     * (-2); applyLayoutParams and the inner panel of a horizontal block use them.
     */
    public static int MATCH_PARENT = -1;
    public static int WRAP_CONTENT = -2;
    /**
     * This is the view the floating button is anchored to, or null when nothing is selected.
     * updateFab sets it and hideFab clears it; being static, it is shared by every editor
     * instance.
     */
    static View selectedView;
    /**
     * This holds the last view highlighted during a drag, so that entering a new target can clear
     * the old highlight.
     */
    static View hoverTarget;
    /**
     * This is set only by a drop made while dragging. onDrag's parameter of the same name shadows
     * it, so the code reaches it as NoteLayoutEditor.dropTarget.
     */
    static View dropTarget;
    /**
     * This is the view picked up by the long click. A drop is handled only when the drag's local
     * state is this same view, and endDrag makes it visible again.
     */
    static View draggedView;
    float touchX = 0;
    float touchY = 0;

    Context context;

    NoteLayoutEditor(Context context) {
        this.context = context;
    }




    /**
     * This is true from a long click until endDrag runs; the touch listener and the drop case both
     * check it before acting.
     */
    Boolean dragging = false;
    /**
     * Spoilers use this listener. It saves the new state in the view's block as 1 or 0, then hides
     * the spoiler's next sibling when checked and shows it when unchecked.
     */
    public CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            NoteBlock blk = (NoteBlock) buttonView.getTag();
            if (blk!=null) {
                blk.checked = isChecked?1:0;
                updateChildVisibility(buttonView);
            }
        }};

    /**
     * A tap toggles selection. The first tap on a view anchors the floating button to it, and a
     * second tap on the same view hides the button again.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateFab(v);
        }
    };

    /**
     * A long click picks the block up. It records the view as the dragged one, clears any earlier
     * drop target and starts a system drag whose local state is the view itself.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            dragging = true;
            dropTarget = null;
            draggedView = v;

            // The view is hidden for the duration of the drag while the shadow is still drawn from
            // it; endDrag shows it again whether or not the drop landed.
            v.setVisibility(View.GONE);
            // Showing the delete zone also attaches the drag listener to it, so it can receive the
            // drop.
            showDropZone((BaseActivity) v.getContext());

            // handleDrop ignores a drop whose clip data has no items, so the drag must carry at
            // least this one plain-text item.
            ClipData dragData = ClipData.newPlainText("vipnotes","MovingElements");
            View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
            // startDragAndDrop exists from API 24 onwards; older versions use startDrag with the
            // same arguments.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                v.startDragAndDrop(dragData,shadow,v,0);
            } else {
                v.startDrag(dragData,shadow,v,0);
            }

            v.bringToFront();
            // Returning true consumes the long click, so no click is reported for it.
            return true;
        }
    };



    /**
     * This is attached to every built block. If the finger is lifted while the dragging flag is
     * still set, the drag is ended here.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                //Выход из режима Drag
                if (dragging) {
                    //остановка перемещения
                    endDrag((BaseActivity) v.getContext());
                }
            }
            // Returning false leaves the touch unconsumed, so click and long click detection keep
            // working on the same view.
            return false;
        }
    };
    /**
     * This listener is attached to every built block and to the delete zone. Each of those views
     * receives drag events for itself, so the parameter is the view being hovered or dropped on.
     */
    public View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View dropTarget, DragEvent ev) {
            BaseActivity ctx = (BaseActivity) dropTarget.getContext();
            //Подсветка View, над которыми потенциально может находиться перемещаемый View

            switch (ev.getAction()) {
                // Returning true here is what makes the system deliver the later events of this
                // drag to this view.
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;

                // The highlight moves here: the new target is tinted first, then the previous
                // hover target is cleared unless it is the same view.
                case DragEvent.ACTION_DRAG_ENTERED:
                    highlightView(dropTarget,ctx);
                    if (hoverTarget!=null && dropTarget!=hoverTarget) clearHighlight(hoverTarget);
                    hoverTarget = dropTarget;
                    return true;

                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:
                    clearHighlight(dropTarget);
                    return true;

                // Only a drag started by the long click is acted on, meaning one whose local state
                // is the dragged view; any other drop just loses its highlight.
                case DragEvent.ACTION_DROP:
                    clearHighlight(dropTarget);
                    if (dragging) {
                        NoteLayoutEditor.dropTarget = dropTarget;
                        View movedElement = (View) ev.getLocalState();


                        if (movedElement==draggedView) {
                            if (NoteLayoutEditor.dropTarget !=null) {
                                handleDrop(ctx, movedElement, dropTarget, ev);
                            }
                        }
                    }
                    return true;

                // ENDED reaches every view that accepted the drag, so endDrag and the static reset
                // run once for each of them. The fade-in runs only on the dragged view itself, and
                // only when the drop was accepted.
                case DragEvent.ACTION_DRAG_ENDED:
                    clearHighlight(dropTarget);
                    if (dropTarget == ev.getLocalState()){
                        if (ev.getResult()) {
                            //Интересный эффект - "водопад" при удачном перемещении и исчезновении
                            dropTarget.setAlpha(0.2f);
                            dropTarget.animate().alpha(1.0f).setDuration(500).setStartDelay(0).start();
                        }
                    }

                    endDrag(ctx);
                    // Clearing these statics after every drag means a later drag cannot be matched
                    // against this drag's view.
                    hoverTarget = NoteLayoutEditor.dropTarget = draggedView = null;

                    return true;
            }
            return false;
        }
    };




    //Удаление и перемещение блоков по сцене
    public boolean handleDrop(BaseActivity ctx, View movedElement, View dropTarget,DragEvent ev) {
        // Moves or deletes the dragged block and returns true. It returns false, changing nothing,
        // when the drop carries no clip item.
        ClipData item = ev.getClipData();
        if (item==null || item.getItemCount()==0 ) return false;
        if (item.getItemAt(0)==null) return false;

        ViewGroup targetGroup;
        View element = movedElement;
        // For a horizontal panel the tagged view is the inner panel. Its parent, the horizontal
        // scroll view, is what gets moved or deleted, so the two stay together.
        NoteBlock elementTag = (NoteBlock) element.getTag();
        if (elementTag!=null)
            if (elementTag.type == BlockType.HORIZONTAL_PANEL) element = (View) element.getParent();


        //Если мы попали в кнопку Delete
        if (dropTarget.getId()==R.id.icDelete) {
            // The whole element is removed from its parent, and the floating button is hidden if
            // it was anchored there.
            deleteView(element,ctx);
            AppCore.appState.showMessage("Deleted!");

        } else {
            //Если мы попали в панель
            int newPos = 0;
            // The class is compared exactly, so only a MyPanel or a plain GridLayout counts as a
            // container target, not a subclass of either.
            if (dropTarget.getClass()==MyPanel.class || dropTarget.getClass() == GridLayout.class) {
                ViewGroup dt = (ViewGroup) dropTarget;
                targetGroup = dt;
                // The child whose top lies nearest the drop point sets the slot: after it when
                // the drop is below its top, otherwise before it.
                // Example: a panel 300 px high with child tops at 0 and 120 and a drop at y 150.
                // Child 1 is 30 px away, so newPos is 2. With no children, newPos stays 0.
                float d, dmax = dt.getHeight();

                for (int i = 0; i<dt.getChildCount();i++) {
                    View v = dt.getChildAt(i);


                    // v.getY is the child's top within the panel and ev.getY is the drop point in
                    // the panel's own coordinates, so both are measured from the panel's top.
                    // Starting dmax at the panel's height means a child farther away than that
                    // never sets the slot.
                    d = Math.abs(v.getY() - ev.getY());
                    if (d<dmax) {

                        dmax = d;
                        if (ev.getY()>v.getY()) newPos=i+1;
                        else newPos = i;
                    }
                }
            } else {
                //Если мы попали в какой-то View
                targetGroup = (ViewGroup) dropTarget.getParent();
                // When the drop lands on a block, the new block goes before it, or after it when
                // the drop is in its lower half. Example: the target is at index 3 and 80 px tall,
                // and the drop is at y 50 in its coordinates, which is past 40, so newPos becomes
                // 4.
                newPos = targetGroup.indexOfChild(dropTarget);
                float curY = ev.getY();
                float dropTargetY = dropTarget.getY();

                if (curY > (float) dropTarget.getHeight()/2) newPos++;
            }


            ViewGroup parent = (ViewGroup) element.getParent();


            // The selection is cleared before reparenting, so the floating button is not left
            // anchored to a view that is about to move.
            hideFab(selectedView);

            if (parent!=null) {
                //Если группа из которой перемещается и в которую перемещается отличаются
                //ИЛИ
                //если позиция перемещения отличается от текущей
                //то производим перемещение

                int oldPos = parent.indexOfChild(element);
                // A drop into the same parent at the same index is skipped, leaving the element
                // where it is.
                if ((targetGroup!=parent) || (newPos != oldPos)) {
                    try {
                        parent.removeView(element);
                    } catch (Exception e) {}
                    // Removing the element from its own parent shifts every later child down by
                    // one. Example: an element at index 1 dropped for slot 4 in the same panel
                    // must be inserted at index 3.
                    if (targetGroup==parent && oldPos < newPos) newPos--;
                    try {
                        // A negative index is clamped to 0, so the element goes first instead of
                        // failing.
                        targetGroup.addView(element, (newPos >= 0) ? newPos : 0);
                    } catch (Exception e){}

                    // The layout params are rebuilt for the new parent's type, so a block moved
                    // from a grid into a vertical panel gets panel params.
                    applyLayoutParams(element);


                    if (elementTag!=null)
                        if (elementTag.type == BlockType.HORIZONTAL_PANEL) {
                            // After moving a horizontal panel's outer scroll view, element goes
                            // back to the inner panel, which is the view that carries the block
                            // tag.
                            element = (View) ((ViewGroup) element).getChildAt(0);
                        }

                    elementTag = (NoteBlock) element.getTag();

                    NoteBlock groupTag = (NoteBlock) targetGroup.getTag();
                    // The block's depth becomes the new parent block's level, or 0 when the target
                    // group has no block tag.
                    if (groupTag!=null) elementTag.depth = groupTag.level; else elementTag.depth = 0;

                    element.setTag(elementTag);
                }
            }
        }

        // endDrag also runs here, not only when DRAG_ENDED arrives, so the delete zone hides and
        // the view reappears as soon as the drop is handled.
        endDrag(ctx);
        return true;
    }

    /**
     * requestChildFocus asks the form's ScrollView to bring the view into sight. The posted step
     * then runs after that pass and scrolls a further 4 dp down. Nothing happens when the scroll
     * form is missing or the view is null.
     */
    public void scrollToView(BaseActivity ctx, View view) {
        ScrollView scroll = (ScrollView) ctx.findViewById(R.id.scrollForm);
        if (scroll != null && view!=null) {
            scroll.requestChildFocus(view,view);

            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.scrollTo(0, scroll.getScrollY() +AppCore.dpToPxResources(4f));
                }
            });
        }
    }


    public void updateFab(View v) {
        if (v!=null) {
            MyFab fab = ((BaseActivity) v.getContext()).findViewById(R.id.mfabSelectedObject);
            // The update is posted to the button's queue, so it runs after the current layout
            // work, for example after a block has just been added.
            fab.post(new Runnable() {
                @Override
                public void run() {

                    // Selecting a different view moves the button onto it, while passing the
                    // currently selected view deselects it. The add methods rely on this: a newly
                    // built view always differs from the selection, so it becomes selected.
                    if (v!=selectedView) {
                        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The anchor is given by id, which works because build gives every block
                        // view an id from generateViewId.
                        params.setAnchorId(v.getId());
                        params.anchorGravity = Gravity.END;

                        fab.setLayoutParams(params);
                        fab.setVisibility(View.VISIBLE);
                        selectedView = v;

                    } else {
                        fab.setVisibility(View.GONE);
                        selectedView = null;
                    }
                    fab.requestLayout();
                }
            });
        }
    }


    /**
     * This tints the view's background drawable with the theme highlight colour using OVERLAY
     * blending; views without a background get no highlight. clearHighlight removes the filter
     * again.
     */
    public void highlightView(View v,Context ctx) {
        if (v != null && v.getBackground() != null) {
            try {
                v.getBackground().setColorFilter(ThemeManager.resolveAttrData(ctx, R.attr.myHighlightColor), PorterDuff.Mode.OVERLAY);
            } catch (Exception e) {}
        }
    }

    /**
     * MenuBuilder and MenuPopupHelper are AppCompat classes restricted to library use, hence the
     * lint suppression; the helper is set to force icons to show in the popup.
     */
    @SuppressLint("RestrictedApi")
    public void showContextMenu(final BaseActivity ctx, View anchor) {
        // The menu opens only when the note layout root exists in this activity.
        final MyPanel dropZone = ctx.findViewById(R.id.linNoteLayout);
        final BaseActivity activity = ctx;
        if (dropZone!=null) {
            final MenuBuilder buttonMenu = new MenuBuilder(ctx);
            MenuInflater menuInflater = new MenuInflater(ctx);
            menuInflater.inflate(R.menu.notemenu, buttonMenu);
            MenuPopupHelper popup = new MenuPopupHelper(ctx, buttonMenu, anchor);
            popup.setForceShowIcon(true);
            buttonMenu.findItem(R.id.menPanelWithText).setVisible(true);
            buttonMenu.findItem(R.id.menPanelWithFields).setNumericShortcut('5');

            buttonMenu.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    // The target group is worked out when an item is picked, from whatever is
                    // selected at that moment.
                    ViewGroup targetGroup = findTargetGroup(activity,selectedView);


                    //Добавление блоков реального времени
                    switch (item.getItemId()) {
                        case R.id.menText: {
                            addText(activity,targetGroup);
                            break;
                        }

                        case R.id.menPanelWithText: {
                            addPanelWithText(activity,targetGroup);
                            break;
                        }
                        case R.id.menVerticalPanel: {
                            addVerticalPanel(activity,targetGroup);
                            break;
                        }
                        case R.id.menHorizontalPanel: {
                            addHorizontalPanel(activity,targetGroup);
                            break;
                        }
                        case R.id.menGrid: {
                            addGrid(activity,targetGroup);
                            break;
                        }
                        case R.id.menSpoiler: {
                            addSpoiler(activity,targetGroup);
                            break;
                        }
                        case R.id.menPanelWithFields: {
                            addPanelWithFields(activity,targetGroup);
                            break;
                        }


                    }


                    return true;
                }

                @Override
                public void onMenuModeChange(MenuBuilder menu) {
                }
            });

            popup.show();

        }
    }

    /**
     * The two orientation choices both add a new panel to the group derived from the current
     * selection, going through AppCore.rowController.layoutEditor rather than through this
     * instance.
     */
    @SuppressLint("RestrictedApi")
    public void showOrientationMenu(final BaseActivity ctx, View anchor) {
        final MyPanel dropZone = ctx.findViewById(R.id.linNoteLayout);
        final BaseActivity activity = ctx;
        if (dropZone!=null) {
            final MenuBuilder buttonMenu = new MenuBuilder(ctx);
            MenuInflater menuInflater = new MenuInflater(ctx);
            menuInflater.inflate(R.menu.ogientation_menu, buttonMenu);
            MenuPopupHelper popup = new MenuPopupHelper(ctx, buttonMenu, anchor);
            popup.setForceShowIcon(true);

            buttonMenu.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    ViewGroup targetGroup = findTargetGroup(activity,selectedView);
                    ViewGroup parentGroup;

                    MyPanel mainPanel;
                    NoteBlock blk;

                    switch (item.getItemId()) {
                        case R.id.menVerticalPanel: {
                            parentGroup = AppCore.rowController.layoutEditor.findTargetGroup(ctx,selectedView);
                            if (parentGroup!=null) {
                                // addVerticalPanel also scrolls to the new panel and selects it;
                                // its orientation is then set again to "vertical" from the block's
                                // style.
                                mainPanel = (MyPanel) AppCore.rowController.layoutEditor.addVerticalPanel(ctx, parentGroup);
                                blk = (NoteBlock) mainPanel.getTag();
                                if (blk!=null) {
                                    blk.style.orientation = "vertical";
                                    blk.style.applyOrientation(mainPanel);
                                }
                            }
                            break;
                        }
                        case R.id.menHorizontalPanel: {

                            parentGroup = AppCore.rowController.layoutEditor.findTargetGroup(ctx,selectedView);
                            if (parentGroup!=null) {
                                // createHorizontalPanel returns the inner row panel of the new
                                // horizontal block. A vertical panel is then built inside that row
                                // and switched to row layout with the orientation "horisontal".
                                // Unlike the add methods, these steps neither scroll nor move the
                                // floating button.
                                parentGroup = (ViewGroup) AppCore.rowController.layoutEditor.createHorizontalPanel(ctx,parentGroup);
                                mainPanel = (MyPanel) AppCore.rowController.layoutEditor.createVerticalPanel(ctx, parentGroup);
                                blk = (NoteBlock) mainPanel.getTag();
                                if (blk!=null) {
                                    blk.style.orientation = "horisontal";
                                    blk.style.applyOrientation(mainPanel);
                                }
                            }
                            break;
                        }

                    }


                    return true;
                }

                @Override
                public void onMenuModeChange(MenuBuilder menu) {
                }
            });

            popup.show();

        }
    }


    /**
     * The delete icon becomes visible and starts receiving drag events; hideDropZone reverses
     * both.
     */
    public void showDropZone(BaseActivity ctx) {
        View dropZone = ctx.findViewById(R.id.icDelete);
        if (dropZone!=null) {
            dropZone.setVisibility(View.VISIBLE);
            dropZone.setOnDragListener(dragListener);
        }
    }

    /**
     * The create methods only build a block, while the add methods also scroll to it and select
     * it, and this one returns the new heading.
     */
    public View addText(BaseActivity ctx, ViewGroup targetLayout) {
        View result;
        result = createText(ctx, targetLayout);
        scrollToView(ctx,result);
        updateFab(result);
        return result;
    }

    /**
     * Besides scrolling to and selecting the new field, this method focuses it and opens the
     * keyboard for it.
     */
    public View addEdit(BaseActivity ctx, ViewGroup targetLayout){
        View result;
        result = createEdit(ctx, targetLayout);
        scrollToView(ctx,result);
        updateFab(result);
        result.requestFocus();
        AppCore.showKeyboard(result);
        return result;
    }

    public View addCheckbox(BaseActivity ctx, ViewGroup targetLayout){
        View result;
        result = createCheckbox(ctx, targetLayout);
        scrollToView(ctx,result);
        updateFab(result);
        return result;
    }

    /**
     * Builds a vertical panel holding heading, field, heading, field. Only the last field goes
     * through addEdit, so only that field is scrolled to, selected and focused, and it is what is
     * returned.
     */
    public View addPanelWithFields(BaseActivity ctx, ViewGroup targetLayout) {
        ViewGroup source;
        View result;
        result = createVerticalPanel(ctx, targetLayout);
        source = (ViewGroup) result;
        result = createText(ctx,source);
        result = createEdit(ctx, source);
        result = createText(ctx,source);
        result = addEdit(ctx, source);
        result.requestFocus();
        AppCore.showKeyboard(result);

        return result;
    }


    public View addPanelWithText(BaseActivity ctx, ViewGroup targetLayout) {
        View result;
        result = createVerticalPanel(ctx, targetLayout);
        result = createText(ctx,(ViewGroup) result);

        // The new heading's parent is the panel just built, so the field lands beside the heading
        // inside that panel.
        result = addEdit(ctx, (ViewGroup) result.getParent());
        result.requestFocus();
        AppCore.showKeyboard(result);
        return result;
    }

    public View addGrid(BaseActivity ctx, ViewGroup targetLayout) {
        View result;
        result = createGrid(ctx, targetLayout);
        scrollToView(ctx,result);
        updateFab(result);
        return result;
    }

    public View addVerticalPanel(BaseActivity ctx, ViewGroup targetLayout) {
        View result;
        result = createVerticalPanel(ctx, targetLayout);
        scrollToView(ctx,result);
        updateFab(result);
        return result;
    }

    public View addHorizontalPanel(BaseActivity ctx, ViewGroup targetLayout) {
        View result;
        result = createHorizontalPanel(ctx, targetLayout);
        scrollToView(ctx,result);
        updateFab(result);
        return result;
    }

    public View addSpoiler(BaseActivity ctx, ViewGroup targetLayout) {
        View result;
        result = createSpoiler(ctx, targetLayout);
        scrollToView(ctx,result);
        updateFab(result);
        return result;
    }

    /**
     * The new block is not tied to any view until build is called on it.
     */
    public NoteBlock newBlock(int blockType) {
        return new NoteBlock(blockType);
    }


    /**
     * A NoteBlock holds one block's content and style. build sets view to the created view, and
     * depth to the containing block's level.
     */
    public class NoteBlock {
        String text = "";
        String hint = "";
        BlockStyle style = new BlockStyle("");
        View view = null;
        int level = 0;
        int depth = 0;
        int order = 0;
        int type = BlockType.VERTICAL_PANEL;
        /**
         * 1 means checked and 0 means unchecked; the spoiler and checkbox builds read this value,
         * and so does updateVisibility.
         */
        int checked = 0;

        NoteBlock(int blockType) {
            type = blockType;
        }

        /**
         * Creates the view for this block's type and adds it to place, styling it from the block;
         * the type checks are separate ifs, and each type matches only one of them. It then links
         * view and block both ways and attaches the shared listeners.
         */
        public View build(ViewGroup place) {
            BaseActivity ctx = (BaseActivity) place.getContext();
            View result = null;
            // p starts as 1 dp converted to pixels, and some types reset it to their own base unit
            // before using it.
            int p = AppCore.dpToPxResources(1f);
            // Spoiler
            if (type == BlockType.SPOILER) {
                p = AppCore.dpToPxResources(2f);
                CheckBox cb = new CheckBox(ctx);
                result = cb;
                cb.setPadding(p*2,0,0,p*2);
                cb.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                cb.setText(text);
                // A colour of 0 means unset. It is resolved from the theme and written back into
                // the style, so toString and later builds see the resolved value.
                if (style.textColor==0) style.textColor = ThemeManager.resolveAttrData(ctx, R.attr.myElementTextColor);
                cb.setTextColor(style.textColor);
                cb.setChecked(checked==1);
                // setChecked runs before the listener is attached, so restoring the saved state
                // does not trigger the listener.
                cb.setOnCheckedChangeListener(checkedListener);
                cb.setButtonDrawable(R.drawable.ic_action_spoiler);
                cb.setButtonTintList(ColorStateList.valueOf(ThemeManager.resolveAttrData(ctx, R.attr.myHeaderTextColor)));

                place.addView(result);
                applyLayoutParams(result);
            }


            // Панель
            if (type == BlockType.VERTICAL_PANEL) {
                MyPanel panel = new MyPanel(ctx);
                result = panel;
                p = AppCore.dpToPxResources(4f);
                // Any orientation other than "vertical" gives a horizontal panel.
                if (style.orientation.equals("vertical")) {
                    panel.setOrientation(MyPanel.VERTICAL);
                } else {
                    panel.setOrientation(MyPanel.HORIZONTAL);
                }

                result.setBackgroundResource(R.drawable.nonametheme_panel);
                if (style.backgroundColor==0) style.backgroundColor = ThemeManager.resolveAttrData(ctx, R.attr.myPanelBackgroundColor);
                result.setBackgroundTintList(ColorStateList.valueOf(style.backgroundColor));

                result.setElevation(p);
                result.setMinimumHeight(p*4);

                place.addView(result);
                applyLayoutParams(result);
            }


            // Горизонтальная панель
            if (type == BlockType.HORIZONTAL_PANEL) {
                // A horizontal panel is made of two views: an outer HorizontalScrollView added to
                // place, and an inner horizontal MyPanel that holds the blocks. result ends up as
                // the inner panel, so the tag, id and listeners go on it and the outer view gets
                // none.
                HorizontalScrollView mainpanel = new HorizontalScrollView(ctx);
                result = mainpanel;
                // p is still 1 dp at this point, so the outer padding is 2 dp on every side.
                mainpanel.setPadding(2*p, 2*p, 2*p, 2*p);
                mainpanel.setMinimumHeight(p*4);

                mainpanel.setBackgroundColor(ThemeManager.resolveAttrData(ctx, R.attr.myAccentColor));
                mainpanel.setElevation(p);
                mainpanel.setScrollBarSize(2*p);

                place.addView(result);
                applyLayoutParams(result);

                MyPanel panel = new MyPanel(ctx);
                p = AppCore.dpToPxResources(1f);
                panel.setMinimumWidth(p*80);
                panel.setMinimumHeight(p*40);
                LinearLayout.LayoutParams innerparams = new LinearLayoutCompat.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0);

                innerparams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                panel.setPadding(4*p, 4*p, 4*p, 4*p);
                panel.setLayoutParams(innerparams);
                panel.setOrientation(MyPanel.HORIZONTAL);
                panel.setBackgroundResource(R.drawable.nonametheme_panel);
                if (style.backgroundColor==0) style.backgroundColor = ThemeManager.resolveAttrData(ctx, R.attr.myPanelBackgroundColor);
                panel.setBackgroundTintList(ColorStateList.valueOf(style.backgroundColor));

                mainpanel.addView(panel);
                // The inner panel's parent is the scroll view, which applyLayoutParams treats as
                // neither a grid nor a MyPanel, so the params set just above stay in place.
                applyLayoutParams(panel);

                result = panel;
            }

            // Grid
            if (type == BlockType.GRID) {
                GridLayout panel = new GridLayout(ctx);
                result = panel;
                panel.setPadding(p*2, p*2, p*2, p*2);
                panel.setMinimumHeight(p*16);
                panel.setBackgroundColor(ThemeManager.resolveAttrData(ctx, R.attr.myAccentColor));


                panel.setScrollBarSize(2*p);

                // Four columns; the GridLayout fills its children into them in the order they are
                // added.
                panel.setColumnCount(4);
                panel.setNestedScrollingEnabled(false);

                place.addView(result);
                applyLayoutParams(result);
            }

            // Заголовок
            if (type == BlockType.TEXT) {
                TextView header = new TextView(ctx);
                result = header;
                header.setText(text);

                // The style colour is applied even when it is 0, which is fully transparent as an
                // ARGB value.
                header.setBackgroundColor(style.backgroundColor);
                if (style.textColor==0) style.textColor = ThemeManager.resolveAttrData(ctx, R.attr.myHeaderTextColor);
                header.setTextColor(style.textColor);
                header.setTypeface(header.getTypeface(), Typeface.BOLD_ITALIC);

                header.setPaintFlags(header.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                header.setMinWidth(AppCore.dpToPxResources(20f));

                place.addView(result);
                applyLayoutParams(result);
            }


            // Текстовое поле
            if (type == BlockType.EDIT) {
                p = AppCore.dpToPxResources(2f);
                MyEdit edit = new MyEdit(ctx);
                result = edit;

                result.setMinimumWidth(AppCore.dpToPxResources(40f));
                result.setPadding(p*2, p*2, p*2, p*2);
                ((MyEdit) result).setGravity(Gravity.LEFT|Gravity.TOP);

                edit.setBackgroundResource(R.drawable.nonametheme_edit);

                if (style.backgroundColor==0) style.backgroundColor = ThemeManager.resolveAttrData(ctx, R.attr.myElementBackgroundColor);
                result.setBackgroundTintList(ColorStateList.valueOf(style.backgroundColor));


                if (style.textColor==0) style.textColor = ThemeManager.resolveAttrData(ctx, R.attr.myElementTextColor);
                edit.setTextColor(style.textColor);
                edit.setText(new SpannableString(text));


                place.addView(result);
                applyLayoutParams(result);
                // Every field that is built takes focus, including fields restored into a layout.
                result.requestFocus();
            }

            // Флажок
            if (type == BlockType.CHECKBOX_NO_INDENT) {
                // Unlike the spoiler, this gets no checked listener, so its block's checked value
                // keeps whatever the block held when it was built.
                CheckBox check = new CheckBox(ctx);
                result = check;
                check.setPadding(p*2,0,0, p*2);
                check.setText(text);
                if (style.textColor==0) style.textColor = ThemeManager.resolveAttrData(ctx, R.attr.myElementTextColor);
                check.setTextColor(style.textColor);
                check.setChecked(checked==1);
                check.setButtonDrawable(R.drawable.ic_check_on);
                check.setButtonTintList(ColorStateList.valueOf(ThemeManager.resolveAttrData(ctx, R.attr.myHeaderTextColor)));

                place.addView(result);
                applyLayoutParams(result);
            }
            // A type not handled above leaves result null; nothing is added and null is returned.
            if (result!=null) {
                view = result;
                NoteBlock groupblk = (NoteBlock) place.getTag();
                if (groupblk!=null) {
                    depth = groupblk.level;
                } else depth = 0;

                // The tag links the view back to this block, and the listeners, handleDrop and
                // updateVisibility all read it.
                result.setTag(this);
                // This runs after the view is added, so it can find the previous sibling and hide
                // the view behind a checked spoiler.
                updateVisibility(result);
                result.setId(ViewCompat.generateViewId());
                result.setOnTouchListener(touchListener);
                result.setOnClickListener(clickListener);
                result.setOnDragListener(dragListener);
                result.setOnLongClickListener(longClickListener);
            }

            return result;
        }
    }



    /**
     * The create methods fill in a new block's style and text, then build it into targetLayout and
     * return the view, without selecting or scrolling.
     */
    public View createText(BaseActivity ctx, ViewGroup targetLayout) {
        View result = null;
        NoteBlock newblk = newBlock(BlockType.TEXT);
        if (newblk!=null) {
            newblk.style.width = "match_parent";
            newblk.style.height = "wrap_content";
            newblk.style.textColor = ThemeManager.resolveAttrData(ctx, R.attr.myHeaderTextColor);
            newblk.text = ctx.getString(R.string.htmlEditDefaultText);
            result = newblk.build(targetLayout);
        }
        return result;
    }

    public View createEdit(BaseActivity ctx, ViewGroup targetLayout) {
        View result = null;
        NoteBlock newblk = newBlock(BlockType.EDIT);
        if (newblk!=null) {
            newblk.style.width = "match_parent";
            newblk.style.height = "wrap_content";

            newblk.style.backgroundColor = ThemeManager.resolveAttrData(ctx, R.attr.myElementBackgroundColor);
            newblk.style.textColor = ThemeManager.resolveAttrData(ctx, R.attr.myElementTextColor);
            newblk.text = "";
            result = newblk.build(targetLayout);
        }
        return result;
    }

    public View createCheckbox(BaseActivity ctx, ViewGroup targetLayout) {
        View result = null;
        NoteBlock newblk = newBlock(BlockType.CHECKBOX_NO_INDENT);
        if (newblk!=null) {
            newblk.style.width = "wrap_content";
            newblk.style.height = "wrap_content";
            newblk.style.backgroundColor = ThemeManager.resolveAttrData(ctx, R.attr.myElementBackgroundColor);
            newblk.style.textColor = ThemeManager.resolveAttrData(ctx, R.attr.myElementTextColor);
            newblk.text = "";
            result = newblk.build(targetLayout);
        }
        return result;
    }

    public View createGrid(BaseActivity ctx, ViewGroup targetLayout) {
        View result = null;
        NoteBlock newblk = newBlock(BlockType.GRID);
        if (newblk!=null) {
            newblk.style.width = "match_parent";
            newblk.style.height = "wrap_content";
            newblk.style.backgroundColor = ThemeManager.resolveAttrData(ctx, R.attr.myPanelBackgroundColor);
            result = newblk.build(targetLayout);
        }
        return result;
    }

    public View createVerticalPanel(BaseActivity ctx, ViewGroup targetView) {
        View result = null;
        NoteBlock newblk = newBlock(BlockType.VERTICAL_PANEL);
        if (newblk!=null) {
            newblk.style.width = "match_parent";
            // The "100dp" height is stored only in the style; applyLayoutParams takes sizes from
            // the parent's type and orientation.
            newblk.style.height = "100dp";
            newblk.style.backgroundColor = ThemeManager.resolveAttrData(ctx, R.attr.myPanelBackgroundColor);
            newblk.style.orientation = "vertical";

            result = newblk.build(targetView);
        }
        return result;
    }

    public View createHorizontalPanel(BaseActivity ctx, ViewGroup targetView) {
        View result = null;
        NoteBlock newblk = newBlock(BlockType.HORIZONTAL_PANEL);
        if (newblk!=null) {
            newblk.style.width = "match_parent";
            newblk.style.height = "wrap_content";
            newblk.style.backgroundColor = ThemeManager.resolveAttrData(ctx, R.attr.myPanelBackgroundColor);
            // The orientation is saved in the style, but the inner row panel that build creates is
            // set horizontal there regardless of it.
            newblk.style.orientation = "horisontal";

            result = newblk.build(targetView);
        }
        return result;
    }


    public View createSpoiler(BaseActivity ctx, ViewGroup targetView) {
        View result = null;
        NoteBlock newblk = newBlock(BlockType.SPOILER);
        if (newblk!=null) {
            newblk.style.width = "wrap_content";
            newblk.style.height = "wrap_content";
            newblk.text = "spoiler";
            result = newblk.build(targetView);
        }
        return result;
    }


    /**
     * Replaces the view's layout params according to its parent's exact class; any other parent,
     * such as a scroll view, leaves them untouched.
     */
    public void applyLayoutParams(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent!=null) {
            int p = AppCore.dpToPxResources(1f);
            int a = WRAP_CONTENT;
            ViewGroup.LayoutParams params;
            ViewGroup.MarginLayoutParams margin;
            if (parent.getClass() == GridLayout.class) {
                params = new GridLayout.LayoutParams();
                params.width = a;
                params.height = a;
                ((GridLayout.LayoutParams) params).columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2.0F);
                ((GridLayout.LayoutParams) params).rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 2.0F);
                ((GridLayout.LayoutParams) params).setMargins(2*p, 2*p, 2*p, 2*p);
                view.setLayoutParams(params);
            } else {
                if (parent.getClass() == MyPanel.class) {
                    // Example: inside a horizontal panel a child wraps its content in width, while
                    // in a vertical panel it fills the width; height always wraps, and margins are
                    // 2 dp.
                    if (((MyPanel) parent).getOrientation()==MyPanel.HORIZONTAL) a = WRAP_CONTENT; else a = MATCH_PARENT;
                    params = new LinearLayoutCompat.LayoutParams(a, WRAP_CONTENT, 0);
                    margin = (ViewGroup.MarginLayoutParams) params;
                    margin.setMargins(2*p, 2*p, 2*p, 2*p);
                    view.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * The block shown or hidden by a spoiler is the child right after it in the same parent, and
     * checking hides it.
     */
    public void updateChildVisibility(CompoundButton toggleButton) {
        NoteBlock blk = (NoteBlock) toggleButton.getTag();
        if (blk!=null) {
            boolean isChecked = toggleButton.isChecked();
            ViewGroup parent = (ViewGroup) toggleButton.getParent();
            int k;
            if (parent!=null) {

                k = parent.indexOfChild(toggleButton);
                    // When the toggle is the last child, getChildAt(k + 1) is past the end and
                    // returns null, so nothing changes.
                    if (parent.getChildCount()>=k+1) {
                        View target = parent.getChildAt(k+1);
                        if (target!=null) {
                            target.setVisibility(isChecked?View.GONE:View.VISIBLE);
                        }
                }
            }
        }
    }

    public void clearHighlight(View dropTarget) {
        if (dropTarget != null && dropTarget.getBackground() != null) {
            try {
                dropTarget.getBackground().setColorFilter(null);
            } catch (Exception e) {}
        }
    }

    /**
     * For a horizontal panel, handleDrop passes the outer scroll view here, so the row and its
     * blocks are removed together.
     */
    public void deleteView(View element,BaseActivity ctx) {
        if (element!=null) {
            hideFab(element);
            ViewGroup parent = (ViewGroup) element.getParent();
            if (parent != null) {
                parent.removeView(element);
            }
        }
    }

    public void hideFab(View view) {
        // With a null view the current selection is used instead, and when nothing is selected
        // either, the call does nothing.
        if (view == null) view = selectedView;
        if (view!=null) {
            MyFab fab = ((BaseActivity) view.getContext()).findViewById(R.id.mfabSelectedObject);
            CoordinatorLayout.LayoutParams fabParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            // -1 is View.NO_ID, which detaches the button from any anchor before it is hidden.
            fabParams.setAnchorId(-1);
            fab.setLayoutParams(fabParams);
            fab.setVisibility(View.GONE);
            selectedView = null;
        }

    }

    /**
     * New blocks go into the selected panel or grid itself, or beside the selected block in its
     * parent, or into the root note layout when nothing is selected. Example: with a text field
     * selected inside a panel, the panel is returned.
     */
    public ViewGroup findTargetGroup(BaseActivity ctx, View selectedObject) {
        ViewGroup result;
        result = (ViewGroup) ctx.findViewById(R.id.linNoteLayout);
        if (selectedObject != null) {
            if (selectedObject instanceof MyPanel || selectedObject instanceof GridLayout) {
                result = (ViewGroup) selectedObject;
            } else {
                result = (ViewGroup) selectedObject.getParent();
            }
        }
        return result;
    }


    /**
     * Callers include the touch listener, handleDrop and every DRAG_ENDED delivery, so this method
     * may run several times for one drag.
     */
    public void endDrag(BaseActivity ctx) {
        dragging = false;
        hideDropZone(ctx);
        if (draggedView != null) {
            draggedView.setVisibility(View.VISIBLE);

        }
    }

    public void updateVisibility(View element) {
        ViewGroup parent = (ViewGroup) element.getParent();
        if (parent!=null) {
            int k = parent.indexOfChild(element);
            // The first child has no previous sibling and is never hidden here.
            if (k>0) {
                View prevElement = parent.getChildAt(k-1);
                if (prevElement!=null) {
                    NoteBlock blk = (NoteBlock) prevElement.getTag();
                    if (blk!=null) {
                        if (blk.type == BlockType.SPOILER) {
                            element.setVisibility(blk.checked==1?View.GONE:View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    public void hideDropZone(BaseActivity ctx) {
        View dropZone = ctx.findViewById(R.id.icDelete);
        if (dropZone!=null) {
            dropZone.setVisibility(View.GONE);
            // Removing the listener stops the hidden delete icon from accepting later drops.
            dropZone.setOnDragListener(null);
        }
    }


    /**
     * These integer codes select the branch in NoteBlock.build and identify spoilers and
     * horizontal panels elsewhere.
     */
    abstract public static class BlockType {
        public static int SPOILER = 1;
        public static int VERTICAL_PANEL = 2;
        public static int HORIZONTAL_PANEL = 3;
        public static int GRID = 4;
        public static int TEXT = 5;
        public static int EDIT = 6;
        public static int CHECKBOX_NO_INDENT = 7;
    }


    /**
     * A block's style: sizes and orientation as strings, and colours as ARGB ints in which 0 means
     * not yet resolved from the theme.
     */
    public class BlockStyle {
        public String width = "match_parent";
        public String height = "match_parent";
        public String orientation = "vertical";
        public int backgroundColor = 0;
        public int textColor = 0;
        public Integer margin = 0;
        public Integer padding = 0;

        public void parseSpec(String source) {}

        /**
         * Only the values "vertical" and "horisontal" change the layout; any other string leaves
         * the panel's orientation as it was.
         */
        public void applyOrientation(View panel) {
            if (panel.getClass().isAssignableFrom(MyPanel.class)) {
                LinearLayoutCompat layout = (MyPanel) panel;
                if (orientation.equals("vertical")) {
                    layout.setOrientation(MyPanel.VERTICAL);
                } else {
                    if (orientation.equals("horisontal")) {
                        layout.setOrientation(MyPanel.HORIZONTAL);
                    }
                }
            }

        }

        public BlockStyle(String spec) {
            parseSpec(spec);
        }

        /**
         * The result is one key=value line per field, each ending in a newline, with both colours
         * formatted by AppCore.colorToHex.
         */
        @Override
        public String toString() {
            String result = "";
            result += "orientation="+orientation+"\n";
            result += "width="+width+"\n";
            result += "height="+height+"\n";
            result += "backgroundcolor="+AppCore.colorToHex(backgroundColor)+"\n";
            result += "textcolor="+AppCore.colorToHex(textColor)+"\n";

            return result;
        }

    }


}
