/*
 * Passes the view holder whose drag should begin to whatever starts the drags.
 */
package mic.app.gastosdiarios.adapters.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
