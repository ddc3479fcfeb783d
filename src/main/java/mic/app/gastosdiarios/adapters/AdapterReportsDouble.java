/*
 * Shows report rows that are either an ad banner or a three-line summary of income, expense and
 * their balance. getView inflates a new layout on every call and ignores convertView, so a view
 * built for one kind of row is never reused for the other. Ad rows host the banner view carried by
 * the item, which is detached from any earlier parent before it is added. The inflater is fetched
 * once in the constructor and shared by every bind.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelReportDouble;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Theme;

/**
 * clase AdapterReportsDouble
 */

public class AdapterReportsDouble extends ArrayAdapter<ModelReportDouble> {

    private static final int LAYOUT_RESOURCE = R.layout.row_report_double;

    private final Context context;
    private final Currency currency;
    /**
     * Obtained once from the system service; requireNonNull at each use turns a missing inflater
     * into a NullPointerException.
     */
    private final LayoutInflater inflater;

    public AdapterReportsDouble(Context context, Currency currency, List<ModelReportDouble> list) {
        super(context, LAYOUT_RESOURCE, list);
        this.context = context;
        this.currency = currency;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Puts the drawable on the right side of the text and clears the left, top and bottom
     * drawables.
     */
    private void updateDrawable(TextView textView, int resource) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resource, 0);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // When the item is null, neither branch runs and the incoming convertView is returned
        // untouched.
        ModelReportDouble item = getItem(position);

        if (item != null) {
            if (item.isAd()) {
                convertView = Objects.requireNonNull(inflater).inflate(R.layout.row_ad, null);
                FrameLayout frameLayout = convertView.findViewById(R.id.layoutBanner);
                ViewGroup adView = item.getAdView();
                // Remove the banner from its parent if it is already in a row.
                if (frameLayout.getChildCount() > 0) {
                    frameLayout.removeAllViews();
                }
                // A View can have only one parent, and adding one that is still attached elsewhere
                // throws IllegalStateException, so the banner is first removed from the row that
                // held it.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                frameLayout.addView(adView);

                Log.i("ITEM_BANNER", "position: " + position);
            } else {
                convertView = Objects.requireNonNull(inflater).inflate(LAYOUT_RESOURCE, null);

                // theme
                Theme theme = new Theme(context, convertView);
                theme.setRowLayout(R.id.layoutRow);
                TextView textTitle = theme.setRowText(R.id.textTitle);
                TextView textConcept1 = theme.setRowText(R.id.textConcept1);
                TextView textConcept2 = theme.setRowText(R.id.textConcept2);
                TextView textConcept3 = theme.setRowText(R.id.textConcept3);
                TextView textAmount1 = theme.setRowText(R.id.textAmount1);
                TextView textAmount2 = theme.setRowText(R.id.textAmount2);
                TextView textAmount3 = theme.setRowText(R.id.textAmount3);

                // The balance is income minus expense: for example, 150 - 40 gives 110, and it
                // goes negative when expenses are larger.
                double balance = (item.getIncome() - item.getExpense());

                updateDrawable(textAmount1, R.drawable.sign_small_income);
                updateDrawable(textAmount2, R.drawable.sign_small_expense);

                textTitle.setText(item.getTitle());
                textConcept1.setText(R.string.add_income);
                textConcept2.setText(R.string.add_expense);
                // The third line gets no label, and no sign drawable is set on textAmount3 here,
                // so it shows whatever the freshly inflated layout defines.
                textConcept3.setText("");
                textAmount1.setText(currency.format(item.getIncome()));
                textAmount2.setText(currency.format(item.getExpense()));
                textAmount3.setText(currency.format(balance));
            }
        }
        return convertView;
    }
}
