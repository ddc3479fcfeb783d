/*
 * Finds the views of the recent-days flow card once by id: a title, a message and a FrameLayout
 * container inside the card.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import mic.app.gastosdiarios.R;

public class HolderFlowRecentDays extends HolderManager {
    public final CardView cardView;
    public final TextView textTitle, textMessage;
    public final FrameLayout frameLayout;

    public HolderFlowRecentDays(View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.cardView);
        textTitle = itemView.findViewById(R.id.textTitle);
        textMessage = itemView.findViewById(R.id.textMessage);
        // The generic findViewById casts to FrameLayout, so this id must name a FrameLayout in the
        // layout, or a ClassCastException is thrown.
        frameLayout = itemView.findViewById(R.id.frameLayout);
    }
}
