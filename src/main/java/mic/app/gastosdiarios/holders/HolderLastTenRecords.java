/*
 * Builds the rows of the last-ten-records card ahead of time. The constructor finds the fixed
 * views, then inflates ten record rows into layoutList. It keeps each row's layout, icon,
 * category, amount and detail views in five lists. The lists stay index-aligned and always hold
 * ten entries, so entry i of every list belongs to row i.
 */
package mic.app.gastosdiarios.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;

import mic.app.gastosdiarios.R;

/**
 * The last-ten-records card: its ten record rows are inflated into layoutList.
 */
public class HolderLastTenRecords extends HolderManager {
    public final CardView cardView;
    public final TextView textTitle, textMessage;
    public final View layoutList, layoutEmpty;
    public final ArrayList<RelativeLayout> listLayouts = new ArrayList<>();
    public final ArrayList<ImageView> listIcons = new ArrayList<>();
    public final ArrayList<TextView> listCategories = new ArrayList<>();
    public final ArrayList<TextView> listAmounts = new ArrayList<>();
    public final ArrayList<TextView> listDetails = new ArrayList<>();

    public HolderLastTenRecords(View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.cardView);
        textTitle = itemView.findViewById(R.id.textTitle);
        textMessage = itemView.findViewById(R.id.textMessage);
        layoutList = itemView.findViewById(R.id.layoutList);
        layoutEmpty = itemView.findViewById(R.id.layoutEmpty);
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (int i = 0; i < 10; i++) {
            // The row is inflated with layoutList as its parent but attachToRoot false, so it gets
            // its parent's layout params and the addView below adds it only once. layoutList must
            // be a ViewGroup and the row root a RelativeLayout, or the casts throw.
            RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.item_card_record, (ViewGroup) layoutList, false);
            ((ViewGroup) layoutList).addView(row);
            listLayouts.add(row);
            listIcons.add(row.findViewById(R.id.imageIcon));
            listCategories.add(row.findViewById(R.id.textCategory));
            listAmounts.add(row.findViewById(R.id.textAmount));
            listDetails.add(row.findViewById(R.id.textDetail));
        }
    }
}
