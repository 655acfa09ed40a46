/*
 * Lets the user reorder rows in the tableNote table by long-press drag and drop. longClickListener
 * records the dragged row and its table, attaches dragListener to the candidate drop rows, and
 * starts a system drag. dragListener then highlights entered rows, auto-scrolls scrollForm near
 * its edges, moves the row on drop through moveRow, and on drag end removes highlights, detaches
 * listeners and fades the row back in. Fields on the instance carry state between these listeners
 * during a drag, while draggedView is static. touchListener only writes diagnostic numbers into
 * text_field while a drag is running.
 */
package app.styleable;

import android.content.ClipData;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.LANDERA.vipnotes.AppCore;
import com.LANDERA.vipnotes.BaseActivity;
import com.LANDERA.vipnotes.MyRow;
import com.LANDERA.vipnotes.MyScrollView;
import com.LANDERA.vipnotes.NoteData;
import com.LANDERA.vipnotes.R;
import com.LANDERA.vipnotes.ThemeManager;

public class RowDragController {
  /**
   * Only gates showDebugText.
   */
  Boolean enabled = true;
  /**
   * Set only when the dragged row itself receives ACTION_DRAG_STARTED; drops are ignored unless it
   * is true.
   */
  Boolean dragging = false;
  TableLayout sourceTable = null;
  TableLayout targetTable = null;
  MyRow draggedRow = null;
  MyRow targetRow = null;
  /**
   * True when the dragged row's table is tagged "tableItems"; it decides the placement in moveRow
   * and whether clearDragListeners touches sub-item rows.
   */
  Boolean sourceIsSub = false;
  Boolean targetIsSub = false;
  /**
   * Static, so it is shared by every instance; it holds the last view that received
   * ACTION_DRAG_ENTERED so drag end can clear that view's highlight.
   */
  static View draggedView;
  
  public OnLongClickListener longClickListener = new OnLongClickListener() {
    @Override
    public boolean onLongClick(View view) {
      ClipData dragData;
      // Clears the target left from a previous drag so drag end does not act on a stale row.
      targetRow = null;
      draggedRow = AppCore.findRow(view);
      sourceTable = AppCore.findTable(draggedRow);
      sourceIsSub = isTableItem(draggedRow);
      // Attaches listeners before the drag starts, so these rows receive this drag's events.
      setDragListeners(view);
      DragShadowBuilder shadowBuilder = new DragShadowBuilder(draggedRow);
      ClipData.Item item = new ClipData.Item((CharSequence)view.getTag());
      // The label and item text come from the pressed view's tag cast to CharSequence; any other
      // tag type throws ClassCastException.
      dragData = new ClipData((CharSequence)view.getTag(), new String[]{ "" }, item);
      // The shadow is drawn from the whole row, not just the pressed view; startDrag is the
      // pre-API-24 call.
      if (Build.VERSION.SDK_INT >= 24) {
        draggedRow.startDragAndDrop(dragData, shadowBuilder, null, 0);
      } else { 
        draggedRow.startDrag(dragData, shadowBuilder, null, 0);
      } 
      return true;
    }
  };
  
  public OnDragListener dragListener = new OnDragListener() {
    public boolean onDrag(View v, DragEvent event) {
      BaseActivity activity = (BaseActivity) v.getContext();
      switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED:
          // Every listening row receives this event, and returning true keeps it receiving the
          // rest of the drag.
          if (draggedRow == v) {
            dragging = true;
            v.invalidate();
          } 
          return true;
        case DragEvent.ACTION_DRAG_LOCATION: {
          MyScrollView scrollView = (MyScrollView) activity.findViewById(R.id.scrollForm);
          Rect scrollBounds = new Rect();
          v.getDrawingRect(scrollBounds);
          scrollView.offsetDescendantRectToMyCoords(v, scrollBounds);
          // Gives the finger's distance from the visible top of the scroll view: a row top at 1200
          // in the content, plus event y 30, minus scroll 1000, gives 230.
          int scrollY = Math.round(scrollBounds.top + event.getY() - scrollView.getScrollY());
          int scrollHeight = scrollView.getHeight();
          float scrollArea = AppCore.dpToPxResources(100);
          int scrollSpeed = AppCore.dpToPxResources(10);
          // Each location event inside scrollArea of an edge scrolls by scrollSpeed; in a view
          // shorter than twice scrollArea, both branches can fire.
          if (scrollY < scrollArea) {
            scrollView.smoothScrollBy(0, -scrollSpeed);
          }
          if (scrollY > (scrollHeight - scrollArea)) {
            scrollView.smoothScrollBy(0, +scrollSpeed);
          }
          return true;
        }
        case DragEvent.ACTION_DROP:
          if (dragging) {
            targetRow = (MyRow)v;
            // targetRow is a MyRow, so this test passes only when its class is exactly MyRow,
            // which excludes subclasses.
            if (targetRow.getClass().isAssignableFrom(MyRow.class)) {
              moveRow(activity, draggedRow, targetRow, event);
            } 
          } 
          return true;
        // Delivered to each listening view, so this cleanup runs once per view.
        case DragEvent.ACTION_DRAG_ENDED:
          dragging = false;
          clearHighlight(v, activity);
          if (draggedRow != null) {
            clearHighlight(draggedRow, activity);
            clearDragListeners(draggedRow);
          } 
          if (targetRow != null) {
            clearHighlight(targetRow, activity);
          }
          if (draggedView != null && (v != draggedView)) {
            clearHighlight(draggedView, activity);
          } 
          draggedView = null;
          if (draggedRow != null) {
            // Fades in from 10% to full opacity over 800 ms; fillAfter is false, so the view then
            // keeps the alpha of 1 set just below.
            Animation anim = new AlphaAnimation(0.1F, 1F);
            anim.setDuration(800);
            anim.setStartOffset(0);
            anim.setFillAfter(false);
            draggedRow.setAlpha(1);
            draggedRow.startAnimation(anim);
          } 
          return true;
        case DragEvent.ACTION_DRAG_ENTERED:
          // Highlights every entered row except the dragged one, and records it as the target only
          // while dragging.
          if (v != draggedRow) {
            highlight(v, activity);
          }
          if (dragging) {
            targetRow = (MyRow) v;
          }
          draggedView = v;
          return true;
        case DragEvent.ACTION_DRAG_EXITED:
          clearHighlight(v, activity);
          return true;
        default:
          break;
      }
      return false;
    }
  };
  
  /**
   * Runs only on moves during a drag, and as a side effect sets targetRow to the touched row. It
   * writes "y|scrollArea|bottomEdge" to text_field and returns false so the event still reaches
   * other handlers.
   */
  public OnTouchListener touchListener = new OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging) {
        View scrollView = (ScrollView) ((BaseActivity) v.getContext()).findViewById(R.id.scrollForm);
        View rowParent = (ViewGroup) ((ViewGroup) (targetRow = (MyRow) v).getParent()).getParent();
        if (rowParent != null) {
          ViewGroup outerParent = (ViewGroup) rowParent.getParent();
        }
        float scrollArea = AppCore.dpToPxResources(50);
        AppCore.dpToPxResources(10);
        float bottomEdge = scrollView.getHeight() - scrollArea;
        float y = event.getY();
        showDebugText(v, Math.round(y) + "|" + Math.round(scrollArea) + "|" + Math.round(bottomEdge));
      }
      return false;
    }
  };
  
  /**
   * Reverses setDragListeners. Every child of tableNote is cast to MyRow, and sub-item rows are
   * cleared and re-enabled only when sourceIsSub is false.
   */
  public void clearDragListeners(View view) {
    TableLayout table = (TableLayout) ((BaseActivity)view.getContext()).findViewById(R.id.tableNote);
    if (table != null) {
      for (int i = 0; i < table.getChildCount(); i++) {
        final MyRow itemRow = (MyRow) table.getChildAt(i);
        itemRow.setOnDragListener(null);
        if (!sourceIsSub) {
          TableLayout table_sub_items = (TableLayout) itemRow.findViewWithTag("tableSubItems");
          if (table_sub_items != null) {
            for (int x = 0; x < table_sub_items.getChildCount(); x++) {
              final MyRow subItemRow = (MyRow) table_sub_items.getChildAt(x);
              subItemRow.setOnDragListener(null);
              setChildrenEnabled(subItemRow, true);
            }
          }
        }
      }
    }
  }
  
  /**
   * Recurses through the whole tree and sets every descendant except views whose simple class name
   * is exactly "MyCheckBox"; the walk still descends into such views if they have children.
   */
  public void setChildrenEnabled(ViewGroup tree, boolean enabled) {
    View child;
    for (int i = 0; i < tree.getChildCount(); i++) {
      child = tree.getChildAt(i);
      if (!child.getClass().getSimpleName().equals("MyCheckBox")) {
        child.setEnabled(enabled);
      }
      if (ViewGroup.class.isAssignableFrom(child.getClass()) && ((ViewGroup)child).getChildCount() > 0) {
        setChildrenEnabled((ViewGroup)child, enabled);
      }
    }
  }
  
  /**
   * When the dragged view's table is not tagged "tableItems", sub-item rows also become drop
   * targets and their contents are disabled for the drag.
   */
  public void setDragListeners(View view) {   
    Boolean dragIsSub = isTableItem(view);
    TableLayout table = (TableLayout) ((BaseActivity)view.getContext()).findViewById(R.id.tableNote);
    if (table != null) {
      for (int i = 0; i < table.getChildCount(); i++) {
        final MyRow itemRow = (MyRow) table.getChildAt(i);
        itemRow.setOnDragListener(dragListener);
        if (!dragIsSub) {
          TableLayout table_sub_items = (TableLayout) itemRow.findViewWithTag("tableSubItems");
          if (table_sub_items != null) {
            for (int x = 0; x < table_sub_items.getChildCount(); x++) {
              final MyRow subItemRow = (MyRow) table_sub_items.getChildAt(x);
              subItemRow.setOnDragListener(dragListener);
              setChildrenEnabled(subItemRow, false);
            }
          }
        }
      }
    }
  }
  
  /**
   * Removes the tint and restores full opacity; views without a background are left untouched, and
   * errors from setColorFilter are swallowed.
   */
  public void clearHighlight(View view, Context context) {
    if (view != null) { 
      if (view.getBackground() != null) {
        try {
          view.getBackground().setColorFilter(null);
        } catch (Exception e) {} 
        view.setAlpha(1);
        view.invalidate();
      } 
    } 
  }
  
  /**
   * Tints only the background with the color resolved from R.attr.shadow and leaves alpha
   * unchanged.
   */
  public void highlight(View v, Context context) {
    if (v != null) { 
      if (v.getBackground() != null) {
        try {
          v.getBackground().setColorFilter(ThemeManager.resolveAttrData(context, R.attr.shadow), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) { } 
        v.invalidate();
      } 
    } 
  }

  public boolean moveRow(BaseActivity activity, MyRow draggedRow, MyRow targetRow, DragEvent event) {
    if (targetRow != null) {
      targetTable = AppCore.findTable(targetRow);
      targetIsSub = isTableItem(targetRow);
      if (targetTable != null) {
        int targetIndex = 0;
        // The target's index is read before removal, so within one table a row dragged down from
        // index 0 onto index 2 lands after the target, while one dragged up from 3 onto 1 lands
        // before it.
        if (sourceIsSub || !targetIsSub) {
          targetIndex = targetTable.indexOfChild(targetRow);
          sourceTable.removeView(draggedRow);
          targetTable.addView(draggedRow, targetIndex);
        } else { 
          // Otherwise the row is appended to the end of the target's "tableSubItems" table, or to
          // the target's own table when it has none.
          View targetTable_SubItems = targetRow.findViewWithTag("tableSubItems");
          if (targetTable_SubItems != null) {
            targetTable = (TableLayout)targetTable_SubItems;
          } 
          sourceTable.removeView(draggedRow);
          targetTable.addView(draggedRow);
        } 
        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        anim.setDuration(500);
        draggedRow.startAnimation(anim);
        // Keeps sourceTable pointing at the row's current parent.
        sourceTable = targetTable;
      } 
    } 
    // Runs even when nothing moved, and the method always returns true.
    NoteData.markModified();
    return true;
  }
  
  public void showDebugText(View row, String text) {
    if (enabled) { 
      EditText text_field = (EditText)((BaseActivity)row.getContext()).findViewById(R.id.text_field);
      text_field.setText(text);
    } 
  }
  
  /**
   * Returns false when AppCore.findTable gives null or the table has no tag; otherwise the tag's
   * text must equal "tableItems".
   */
  public boolean isTableItem(View row) {
    View table = AppCore.findTable(row);
    if (table != null && table.getTag() != null) {
      return table.getTag().toString().equals("tableItems");
    } else {
      return false;
    } 
  }
}
