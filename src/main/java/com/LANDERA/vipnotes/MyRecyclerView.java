/*
 * A RecyclerView that owns an ItemTouchHelper whose callback lets the user reorder the adapter's
 * notes by dragging. During a drag, onMoved rotates the adapter's items list, renumbers position
 * and ordinal over the affected range, and records the moved note id and the step's positions in
 * shared fields. At drag end, clearView reports a real move to the OnItemMovedListener, rebinds
 * the whole adapter and resets those positions. The helper is built in the constructor but only
 * acts after setDragEnabled(true) attaches it to this view.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

public class MyRecyclerView extends RecyclerView {
    /**
     * Drag state written by onMoved and read by clearView; fromPosition and toPosition go back to
     * 0 after every drag, while movedNoteId and the two order fields keep their last values.
     */
    int movedNoteId = 0,
        fromPosition = 0,
        toPosition = 0,
        fromOrder = 0,
        toOrder =0;

    /**
     * Returned by both isLongPressDragEnabled and isItemViewSwipeEnabled, and also decides in
     * setDragEnabled whether the helper is attached.
     */
    boolean dragEnabled = true;
    /**
     * False lets the next active draw raise the item once; onChildDraw sets it true after raising
     * and clearView sets it false at drag end, and because it starts true no raise happens before
     * the first clearView.
     */
    Boolean needsReset = true;
    private OnItemMovedListener itemMovedListener;
    public ItemTouchHelper itemTouchHelper = null;

    // --------------------------------------------------------
    // Interfaces
    // --------------------------------------------------------
    // ------------------------------------------------------------
    // INTERFACE: OnItemMovedListener
    // ------------------------------------------------------------
    public interface OnItemMovedListener {
        /**
         * Receives the note id of the dragged item plus the start and target positions of the last
         * onMoved step of the drag.
         */
        void onItemMoved(int id, int fromPos, int toPos);
    }

    // --------------------------------------------------------
    // Variables
    // --------------------------------------------------------
    private Context context;

    // --------------------------------------------------------
    // Constructor
    // --------------------------------------------------------
    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The helper exists from here on, so itemTouchHelper is non-null before setDragEnabled can
        // be called.
        initItemTouchHelper();
    }

    protected void initItemTouchHelper() {
        // getMovementFlags below replaces the flags the framework would take from these
        // constructor arguments.
        ItemTouchHelper.Callback touchHelperCallback = new ItemTouchHelper.SimpleCallback(51, 12) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Every target is accepted; ItemTouchHelper then calls onMoved, where the list is
                // actually changed.
                return true;
            }

            /**
             * Called when the drag is over: reports a completed move to the listener,
             * refreshes the list and resets the drag state.
             */
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);

                // Only a drop at a different, non-negative position counts; since both positions
                // are 0 between drags, a long-press with no move leaves them equal and reports
                // nothing.
                if (fromPosition >= 0 && toPosition >= 0 && toPosition != fromPosition) {
                    if (itemMovedListener != null) {
                        itemMovedListener.onItemMoved(movedNoteId, fromPosition, toPosition);
                    }
                    NoteListAdapter2 adapter = (NoteListAdapter2) recyclerView.getAdapter();
                    // Full rebind so every row shows the position and ordinal values renumbered in
                    // onMoved.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                // Resetting here lets the next drag raise its item again in onChildDraw.
                needsReset = false;
                fromPosition = 0;
                toPosition = 0;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return dragEnabled;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return dragEnabled;
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                // Raise the active item once until the drag is cleared
                if (isCurrentlyActive && !needsReset) {
                    // Adds 8 to whatever elevation the view already has, so a view at 2 ends at
                    // 10.
                    float z = ViewCompat.getElevation(viewHolder.itemView) + 8f;
                    ViewCompat.setElevation(viewHolder.itemView, z);
                    needsReset = true;
                }
            }

            @Override
            public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return super.canDropOver(recyclerView, viewHolder, target);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Every view holder gets these same flags, whatever its type.
                final int dragFlags = ItemTouchHelper.Callback.makeFlag(2, 63);

                return dragFlags;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction_of_swipe) {
                // Nothing to do
            }

            /**
             * Moves the dragged item to the target index in the adapter and renumbers every item
             * between them.
             */
            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder draggedItem, int startPos,
                          RecyclerView.ViewHolder targetItem, int targetPos, int x, int y) {
                // startPos is the holder's index at this step, so over a multi-step drag
                // fromPosition ends as the start of the last step, not of the whole drag.
                fromPosition = startPos;
                toPosition = targetPos;
                NoteListAdapter2 adapter = (NoteListAdapter2) recyclerView.getAdapter();
                // Both items are read before the rotation, so item_from is the dragged note and
                // item_to the one currently at the target index.
                NoteListAdapter2.NoteItem item_from = (NoteListAdapter2.NoteItem) adapter.items.get(fromPosition);
                NoteListAdapter2.NoteItem item_to = (NoteListAdapter2.NoteItem) adapter.items.get(toPosition);
                if (item_from != null && item_to != null) {
                    movedNoteId = item_from.noteId;
                    fromOrder = item_from.ordinal;
                    toOrder = item_to.ordinal;
                }
                // Move first so the renumbering below sees each item in its new slot.
                Collections.rotate(adapter.items.subList(Math.min(fromPosition, toPosition),
                        Math.max(fromPosition, toPosition) + 1), fromPosition < toPosition ? -1 : 1);
                // Every index from the lower to the higher position is renumbered. Example: from 2
                // to 5 moves item 2 to index 5 and shifts items 3..5 up by one, then items 2..5
                // get position 2..5 and ordinal 3..6.
                // Items outside that range keep their values.
                for (int i = Math.min(fromPosition, toPosition); i <= Math.max(fromPosition, toPosition); i++) {
                    NoteListAdapter2.NoteItem item = (NoteListAdapter2.NoteItem) adapter.items.get(i);
                    item.position = i;
                    item.ordinal = i+1;
                }
                // Animates just this one move; rows whose numbers changed are redrawn by the
                // notifyDataSetChanged in clearView.
                recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
            }

        };
        // Callback state lives in this view's fields, so each MyRecyclerView has its own helper
        // and drag state.
        itemTouchHelper = new ItemTouchHelper(touchHelperCallback);

    }


    public boolean getDragEnabled() {
        return dragEnabled;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public void setDragEnabled(Boolean value) {
        dragEnabled = value;
        // Attaching to null detaches the helper, so the flag and the attachment always change
        // together.
        if (dragEnabled) {
            itemTouchHelper.attachToRecyclerView(this);
        } else {
            itemTouchHelper.attachToRecyclerView(null);
        }
    }

    // ------------------------------------------------------------
    // SET LISTENER FOR OnItemMovedListener EVENT
    // ------------------------------------------------------------
    public void setOnItemMovedListener(OnItemMovedListener listener) {
        // Only one listener is held; a later call replaces it and null stops reporting, as
        // clearView checks for null.
        itemMovedListener = listener;
    }

}
