/*
 * Routes taps on RecyclerView items to one listener. addTo registers an attach-state listener that
 * gives each child view the shared click listener as the view is attached. That listener maps the
 * tapped view back to its holder's adapter position before calling onItemClicked. The item
 * listener can be set or replaced at any time, and the setter returns this for chaining.
 */
package mic.app.gastosdiarios.adapters.recyclerview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives a RecyclerView an item click listener: each item view attached to it gets a click
 * listener that reports the item's adapter position.
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    /**
     * One instance serves every item view and looks the position up at tap time, so a view reused
     * for another item still reports its current position.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
            int position = holder.getAdapterPosition();
            // NO_POSITION comes when the item was removed or the adapter changed before the next
            // layout; such taps are dropped, as are all taps made before a listener is set.
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Only views attached after this call get the click listener; views already attached at
        // that moment keep none until they are attached again.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(onClickListener);
            }

            // Nothing is removed on detach; the next attach sets the same listener instance again.
            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        return new ItemClickSupport(recyclerView);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
