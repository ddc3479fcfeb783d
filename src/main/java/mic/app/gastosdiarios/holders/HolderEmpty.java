/*
 * Finds only the empty card's CardView, once by id, when the holder is created.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;

import androidx.cardview.widget.CardView;

import mic.app.gastosdiarios.R;

public class HolderEmpty extends HolderManager {
    public final CardView cardView;

    public HolderEmpty(View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.cardView);
    }
}
