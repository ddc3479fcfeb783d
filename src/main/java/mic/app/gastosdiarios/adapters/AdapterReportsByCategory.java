/*
 * Renders category report rows, each with an icon, a title, a formatted amount with an income or
 * expense sign, and a measurer view fed with the row amount and the report total. Icons come from
 * the Database lookup, except that transfer items always get the transfer icon. The size of the
 * sign drawable depends on the tablet flag given at construction. Recycled rows are reused, and
 * each bind creates a fresh ViewMeasurer and places it in the row's frame.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.graphics.ViewMeasurer;
import mic.app.gastosdiarios.models.ModelReportCategory;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Theme;

/**
 * clase AdapterReportsByCategory
 */

public class AdapterReportsByCategory extends ArrayAdapter<ModelReportCategory> {

    private static final int LAYOUT_RESOURCE = R.layout.row_report_category;

    private final Context context;
    private final Database database;

    /**
     * Chooses the small sign drawables on tablets and the extra-small ones on other devices.
     */
    private final boolean isTablet;

    private final Currency currency;

    public AdapterReportsByCategory(Context context, Database database, Currency currency, boolean isTablet, List<ModelReportCategory> list) {
        super(context, LAYOUT_RESOURCE, list);
        this.context = context;
        this.currency = currency;
        this.database = database;
        this.isTablet = isTablet;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = Objects.requireNonNull(inflater).inflate(LAYOUT_RESOURCE, null);
        }

        // theme
        Theme theme = new Theme(context, convertView);
        theme.setRowLayout(R.id.layoutRow);
        ImageView imageCategory = convertView.findViewById(R.id.imageCategory);
        TextView textCategory = theme.setRowText(R.id.textCategory);
        TextView textAmount = theme.setRowText(R.id.textAmount);
        FrameLayout frameLayout = theme.setRowFrameLayout(R.id.frameLayout);

        // Created before the null check on the item, so one is built on every call; it is only
        // attached to the frame when the item is non-null.
        ViewMeasurer viewMeasurer = new ViewMeasurer(context, null);

        ModelReportCategory item = getItem(position);

        // With a null item nothing is rebound, so a recycled view keeps whatever the previous row
        // set on it.
        if (item != null) {
            String account = item.getAccount();
            String category = item.getCategory();
            String sign = item.getSign();
            double amount = item.getAmount();
            double total = item.getTotal();

            // The database is queried even for transfers; the next line then replaces the result
            // with the transfer icon when isTransfer is true.
            int imageResource = database.getCategoryIcon(category, sign, account, false);
            imageResource = item.isTransfer() ? R.drawable.cat_transfer : imageResource;

            int resourceSign;
            if (isTablet) {
                // Only an exact "+" selects the income sign; "-" or any other value, including an
                // empty string, is drawn as an expense.
                resourceSign = (sign.equals("+")) ? R.drawable.sign_small_income : R.drawable.sign_small_expense;
            } else {
                resourceSign = (sign.equals("+")) ? R.drawable.sign_xsmall_income : R.drawable.sign_xsmall_expense;
            }

            imageCategory.setImageResource(imageResource);
            textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, resourceSign, 0);

            textCategory.setText(item.getTitle());
            textAmount.setText(currency.format(amount));

            // The measurer receives both the row's own amount and the report total; how it draws
            // them is defined in ViewMeasurer.
            viewMeasurer.setMeasurer(amount, total);
            // A new measurer view is built on every bind and replaces the frame's earlier one.
            frameLayout.removeAllViews();
            frameLayout.addView(viewMeasurer);
        }

        return convertView;
    }
}
