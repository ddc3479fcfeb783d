/*
 * onItemSelected is the start of a drag or swipe on the holder, and onItemClear its end.
 */
package mic.app.gastosdiarios.adapters.recyclerview;

/**
 * A view holder told when a drag or swipe of it starts and ends.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
