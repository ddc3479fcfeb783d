/*
 * Shows report rows that are either an ad banner or a concept with a signed, currency-formatted
 * amount and an optional detail line. Every bind inflates a new view, so a row of one kind is
 * never recycled into the other. The shared Currency instance is switched to each item's ISO code
 * before formatting, so after a bind its state matches the last row drawn. The gravity given at
 * construction is combined with bottom alignment for the concept text.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.Gravity;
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
import mic.app.gastosdiarios.models.ModelReportSimple;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Theme;

/**
 * clase AdapterReportsSimple
 */

public class AdapterReportsSimple extends ArrayAdapter<ModelReportSimple> {

    private static final int LAYOUT_RESOURCE = R.layout.row_report_simple;

    private final Context context;
    /**
     * Gravity flags from the caller, OR'd with Gravity.BOTTOM on the concept text; for example,
     * Gravity.START yields start-and-bottom alignment.
     */
    private final int gravity;
    private final Currency currency;
    /**
     * Fetched once in the constructor; each bind inflates a fresh layout through it.
     */
    private final LayoutInflater inflater;

    public AdapterReportsSimple(Context context, Currency currency, List<ModelReportSimple> list, int gravity) {
        super(context, LAYOUT_RESOURCE, list);
        this.context = context;
        this.currency = currency;
        this.gravity = gravity;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void updateDrawable(TextView textView, int resource) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resource, 0);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ModelReportSimple item = getItem(position);

        if (item != null) {
            if (item.isAd()) {
                convertView = Objects.requireNonNull(inflater).inflate(R.layout.row_ad, null);
                FrameLayout frameLayout = convertView.findViewById(R.id.layoutBanner);
                ViewGroup adView = item.getAdView();
                // Remove the banner from its parent if it is already in a row.
                if (frameLayout.getChildCount() > 0) {
                    frameLayout.removeAllViews();
                }
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                frameLayout.addView(item.getAdView());
            } else {
                convertView = Objects.requireNonNull(inflater).inflate(LAYOUT_RESOURCE, null);

                // theme
                Theme theme = new Theme(context, convertView);
                theme.setRowLayout(R.id.layoutRow);
                TextView textConcept = theme.setRowText(R.id.textConcept);
                TextView textAmount = theme.setRowText(R.id.textAmount);
                TextView textDetail = theme.setRowTextDiscrete(R.id.textDetail);

                // Only an exact "+" shows the income marker; any other sign shows the expense
                // marker.
                if (item.getSign().equals("+")) {
                    updateDrawable(textAmount, R.drawable.sign_small_income);
                } else {
                    updateDrawable(textAmount, R.drawable.sign_small_expense);
                }

                // Mutates the Currency shared with the caller, so the amount below is formatted in
                // this item's currency, and later users of the same instance see the change.
                currency.setIsoCode(item.getIsoCode());
                textConcept.setText(item.getConcept());
                textConcept.setGravity(gravity | Gravity.BOTTOM);
                textAmount.setText(currency.format(item.getAmount()));
                textDetail.setText(item.getDetail());

                // An empty detail is hidden with GONE so the row takes no space for it; getDetail
                // must return non-null or isEmpty throws.
                textDetail.setVisibility(item.getDetail().isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
        return convertView;
    }
}
