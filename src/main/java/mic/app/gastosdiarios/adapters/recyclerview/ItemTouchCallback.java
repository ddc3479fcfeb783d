/*
 * Connects RecyclerView drag and swipe gestures to an ItemTouchHelperAdapter and to view holders
 * that implement ItemTouchHelperViewHolder. ItemTouchHelper first asks getMovementFlags which
 * directions a row may take, then reports each move and swipe here, and these are forwarded to the
 * adapter as adapter positions. onSelectedChanged and clearView bracket a gesture, so the holder
 * can mark itself when it is picked up and restore itself when it is let go. During a swipe the
 * row is not slid sideways; only its subtitle view is rotated.
 */
package mic.app.gastosdiarios.adapters.recyclerview;

import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import mic.app.gastosdiarios.R;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Opacity put back on the row in clearView, so every row ends a gesture fully opaque.
     */
    private static final float ALPHA_FULL = 1.0f;
    /**
     * Receives the forwarded moves and swipes; set once in the constructor.
     */
    private final ItemTouchHelperAdapter mAdapter;

    public ItemTouchCallback(ItemTouchHelperAdapter adapter) {
        this.mAdapter = adapter;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder){
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder){
        // Grid layouts allow dragging in all four directions and no swiping, so sideways motion
        // always means a drag; list layouts drag only vertically and swipe toward start or end.
        if(recyclerView.getLayoutManager() instanceof GridLayoutManager){
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }else {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The swipe branch skips super, so the default sideways translation of the row by dX does
        // not happen; instead the subtitle's Y rotation in degrees follows dX, e.g. dX 30 turns it
        // 30 degrees. A row layout without textSubTitle shows no swipe feedback.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Get RecyclerView item from the ViewHolder
            View itemView = viewHolder.itemView;
            TextView textSubTitle = itemView.findViewById(R.id.textSubTitle);

            if(textSubTitle != null){
                textSubTitle.setRotationY(dX);
            }
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // Items of view type 99 can't be moved or replaced
        if (source.getItemViewType() == 99 || target.getItemViewType() == 99) {
            return false;
        }

        // Returning true tells ItemTouchHelper the move took effect, so the adapter is expected to
        // move its data; positions are read from the holders at this moment.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemSwiped(viewHolder.getAdapterPosition(),direction);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Skipped for the idle state, where ItemTouchHelper passes a null holder; clearView
        // restores the holder at the end of a gesture instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {

            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }
}
