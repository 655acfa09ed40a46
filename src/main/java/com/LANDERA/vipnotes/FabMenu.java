/*
 * Runs a speed-dial menu around a floating action button. setupItems binds three FabItem entries
 * to their panels in the layout; showMenu fades each panel in and slides it away from the button
 * while turning the button 45 degrees, and hideMenu reverses both. The button, item list and
 * timings are static, so one menu exists at a time, and setupItems must run after the layout is
 * set and before showMenu or hideMenu. Each item's animating flag keeps a running animation from
 * being restarted, and the button's visible flag changes when an animation ends.
 */
package com.LANDERA.vipnotes;

import android.animation.Animator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public abstract class FabMenu {
    /**
     * One menu entry: a panel whose child 0 is the label and child 1 the button, plus its index,
     * which sets how far it slides.
     */
    public static class FabItem {
        public int index = 0;
        public MyPanel panel = null;
        public androidx.appcompat.widget.AppCompatTextView label = null;
        public FloatingActionButton button = null;
        public BaseActivity activity;
        /**
         * Position set by position() over the fab; the panel is placed there before it slides.
         */
        public int targetX = 0;
        public int targetY = 0;
        /**
         * Signed slide distance in pixels; show moves the panel by minus this value and hide by
         * plus it, so a show followed by a hide returns it to the target.
         */
        public int offsetY = 0;
        public boolean animating = false;

        /**
         * Picks the panel by type; labelId, iconId, colorId and accentColorId are not read here.
         * It also overwrites the static fab, so the last item built sets it, and it binds label
         * and button only when both the panel and the buttons panel exist.
         */
        public FabItem(BaseActivity activity, MyFab fab, int index, int type, int labelId, int iconId, int colorId, int accentColorId) {
            this.activity = activity;
            FabMenu.fab = fab;
            this.index = index;
            FrameLayout fl = ((FrameLayout)activity.findViewById(R.id.buttons_panel));
            if (type == FabMenu.textItemType) {
                this.panel = ((MyPanel)activity.findViewById(R.id.menu_panel_new_note_text));
            }
            if (type == FabMenu.listItemType) {
                this.panel = ((MyPanel)activity.findViewById(R.id.menu_panel_new_note_list));
            }
            if (type == FabMenu.noteItemType) {
                this.panel = ((MyPanel)activity.findViewById(R.id.menu_panel_new_note_note));
            }
            if ((this.panel != null) && (fl != null)) {
                this.label = ((androidx.appcompat.widget.AppCompatTextView)this.panel.getChildAt(0));
                this.button = ((FloatingActionButton)this.panel.getChildAt(1));
            }
        }

        /**
         * Blocks clicks at once, then fades the panel out and slides it back by offsetY; when the
         * animation ends the panel becomes invisible and the fab is marked not visible.
         */
        public void hide() {
            if (this.panel != null) {
                this.animating = true;
                this.panel.setClickable(false);
                this.panel.animate().setDuration((long)closeDuration);
                this.panel.animate().setInterpolator(new AccelerateInterpolator(1.0F));
                this.panel.animate().alpha(0.0F);
                this.panel.animate().translationYBy((float)this.offsetY);
                // The animator holds a single listener, so this replaces the one set by show.
                this.panel.animate().setListener(new Animator.AnimatorListener() {
                    public void onAnimationCancel(Animator paramAnonymousAnimator) {
                    }

                    public void onAnimationEnd(Animator paramAnonymousAnimator) {
                        FabItem.this.animating = false;
                        FabItem.this.panel.setVisibility(View.INVISIBLE);
                        FabMenu.fab.visible = false;
                    }

                    public void onAnimationRepeat(Animator paramAnonymousAnimator) {
                    }

                    public void onAnimationStart(Animator paramAnonymousAnimator) {
                    }
                });
            }
        }

        public void position() {
            // Does nothing until the fab has been laid out and its width is nonzero.
            int width = FabMenu.fab.getWidth();
            if (width != 0) {
                this.panel.setVisibility(View.VISIBLE);
                float density = this.activity.getResources().getDisplayMetrics().density;
                float fabWidth = (float)width;
                float fabX = FabMenu.fab.getX();
                float f1 = FabMenu.fab.getY();
                DisplayMetrics metrics = new DisplayMetrics();
                this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int direction = -1;
                // The slide direction depends on where the fab sits. In the lower half of the
                // screen, items open upward (direction = 1); in the upper half, they open downward.
                if (f1 >= metrics.heightPixels / 2.0F) {
                    direction = 1;
                }
                // Lines the button's centre up with the fab's centre; for a fab at x 900 with
                // width 112, a 400 wide panel and a 112 wide button, 56 + 900 - 400 + 56 gives
                // 612.
                this.targetX = Math.round(fabWidth / 2.0F + fabX - this.panel.getWidth() + this.button.getWidth() / 2.0F);
                this.targetY = Math.round(f1);
                // The slide grows with the index as 70 + 60 * index dp, so item 2 moves 190 dp, or
                // 570 px at density 3.
                f1 = density * (FabMenu.baseOffset + FabMenu.itemSpacing * this.index);
                this.offsetY = (Math.round(f1) * direction);
                this.panel.setX((float)this.targetX);
                this.panel.setY((float)this.targetY);
                // Left invisible until show makes it visible and starts the fade.
                this.panel.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Positions the panel afresh, then fades it in and slides it by minus offsetY, away from
         * the fab; clicks are allowed at once, while fab.visible is set only when the animation
         * ends.
         */
        public void show() {
            if (this.panel != null) {
                position();
                this.animating = true;
                this.panel.setVisibility(View.VISIBLE);
                this.panel.animate().setDuration((long)FabMenu.openDuration);
                this.panel.animate().setInterpolator(new DecelerateInterpolator(1.0F));
                this.panel.animate().alpha(1.0F);
                this.panel.animate().translationYBy((float)-this.offsetY);
                this.panel.animate().setListener(new Animator.AnimatorListener() {
                    public void onAnimationCancel(Animator paramAnonymousAnimator) {
                    }

                    public void onAnimationEnd(Animator paramAnonymousAnimator) {
                        FabItem.this.animating = false;
                        FabMenu.fab.visible = true;
                    }

                    public void onAnimationRepeat(Animator paramAnonymousAnimator) {
                    }

                    public void onAnimationStart(Animator paramAnonymousAnimator) {
                    }
                });
                this.panel.setActivated(true);
                this.panel.setClickable(true);
            }
        }
    }

    /**
     * Shared button, set by each FabItem constructor and turned by showMenu and hideMenu.
     */
    public static MyFab fab = null;
    /**
     * Spacing and base offset are dp values multiplied by screen density in position; the
     * durations are in milliseconds.
     */
    public static int itemSpacing = 60;
    public static int baseOffset = 70;
    public static int openDuration = 200;
    public static int closeDuration = 200;
    /**
     * Untyped list of FabItem, cleared and refilled by setupItems; each item's index is its place
     * in this list.
     */
    public static ArrayList items = new ArrayList();
    /**
     * Type codes choose which layout panel an item binds to.
     */
    public static int noteItemType = 1;
    public static int textItemType = 2;
    public static int listItemType = 3;

    /**
     * Hides each item not already animating, so an item still opening is skipped and stays open,
     * then turns the fab back to 0 degrees.
     */
    public static void hideMenu() {
        for (int i = 0; i < FabMenu.items.size(); i++) {
            FabMenu.FabItem item = (FabMenu.FabItem) FabMenu.items.get(i);
            if (!item.animating) {
                item.hide();
            }
        }
        FabMenu.fab.animate().setInterpolator(new DecelerateInterpolator(1.0F));
        FabMenu.fab.animate().setDuration((long) FabMenu.closeDuration);
        FabMenu.fab.animate().rotation(0.0F);
    }

    /**
     * Rebuilds the list in a fixed order of text, list and note, so the text item slides least and
     * the note item farthest.
     */
    public static void setupItems(BaseActivity activity) {
        MyFab fab = (MyFab) activity.findViewById(R.id.fab);
        FabMenu.items.clear();
        FabMenu.FabItem fabItem = new FabMenu.FabItem(activity, fab, FabMenu.items.size(), FabMenu.textItemType, R.string.action_new_text_full, R.drawable.ic_text, R.color.colorPrimary, R.color.colorAccent);
        FabMenu.items.add(fabItem);
        fabItem = new FabMenu.FabItem(activity, fab, FabMenu.items.size(), FabMenu.listItemType, R.string.action_new_list_full, R.drawable.ic_checklist, R.color.colorPrimary, R.color.colorAccent);
        FabMenu.items.add(fabItem);
        fabItem = new FabMenu.FabItem(activity, fab, FabMenu.items.size(), FabMenu.noteItemType, R.string.action_new_note_full, R.drawable.ic_note, R.color.colorPrimary, R.color.colorAccent);
        FabMenu.items.add(fabItem);
    }

    /**
     * Shows each item not currently animating and turns the fab to 45 degrees over the open
     * duration.
     */
    public static void showMenu() {
        for (int i = 0; i < FabMenu.items.size(); i++) {
            FabMenu.FabItem item = (FabMenu.FabItem) FabMenu.items.get(i);
            if (!item.animating) {
                item.show();
            }
        }
        FabMenu.fab.animate().setInterpolator(new DecelerateInterpolator(1.0F));
        FabMenu.fab.animate().setDuration((long) FabMenu.openDuration);
        FabMenu.fab.animate().rotation(45.0F);
    }
}
