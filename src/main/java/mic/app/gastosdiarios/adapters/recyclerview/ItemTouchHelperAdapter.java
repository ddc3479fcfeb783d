/*
 * Implemented by the adapter that applies a drag move (old and new position) or a swipe (position
 * and swipe direction).
 */
package mic.app.gastosdiarios.adapters.recyclerview;

/**
 * Receives the moves and swipes that ItemTouchCallback accepts, by adapter position.
 */
public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemSwiped(int position, int direction);
}
