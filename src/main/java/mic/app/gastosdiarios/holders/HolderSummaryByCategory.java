/*
 * Builds the category rows of the summary card ahead of time. After finding the titles, message,
 * empty layout, list layout and chart frame, the constructor inflates ten summary rows into
 * layoutList. Each row's layout, colour, description and amount views go into four index-aligned
 * lists, so index i of every list belongs to the same row. Each list always holds exactly ten
 * entries.
 */
package mic.app.gastosdiarios.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;

import mic.app.gastosdiarios.R;

/**
 * The summary-by-category card: below the chart frame, its ten category rows are inflated into
 * layoutList.
 */
public class HolderSummaryByCategory extends HolderManager {
    public final CardView cardView;
    public final TextView textTitle, textSubTitle, textMessage;
    public final View layoutEmpty, layoutList;
    public final FrameLayout frameLayout;
    public final ArrayList<TextView> listColors = new ArrayList<>();
    public final ArrayList<TextView> listDescriptions = new ArrayList<>();
    public final ArrayList<TextView> listAmounts = new ArrayList<>();
    public final ArrayList<RelativeLayout> listLayouts = new ArrayList<>();

    public HolderSummaryByCategory(View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.cardView);
        textTitle = itemView.findViewById(R.id.textTitle);
        textSubTitle = itemView.findViewById(R.id.textSubTitle);
        textMessage = itemView.findViewById(R.id.textMessage);
        layoutEmpty = itemView.findViewById(R.id.layoutEmpty);
        layoutList = itemView.findViewById(R.id.layoutList);
        frameLayout = itemView.findViewById(R.id.frameLayout);
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (int i = 0; i < 10; i++) {
            // The row is inflated against layoutList for its layout params without attaching it;
            // the explicit addView then attaches it once. layoutList must be a ViewGroup and the
            // row root a RelativeLayout, or the casts throw.
            RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.item_card_summary, (ViewGroup) layoutList, false);
            ((ViewGroup) layoutList).addView(row);
            listLayouts.add(row);
            // The colour swatch of a row is a TextView found by the textColor id, not an
            // ImageView.
            listColors.add(row.findViewById(R.id.textColor));
            listDescriptions.add(row.findViewById(R.id.textDescription));
            listAmounts.add(row.findViewById(R.id.textAmount));
        }
    }
}
