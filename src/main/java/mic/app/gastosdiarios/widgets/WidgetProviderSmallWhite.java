/*
 * Fills the small white balance widget, with the same data as the small black one but drawn with
 * the widget_balance_small_white layout. Every placed instance shows the month name, the stored
 * income and expense from WidgetHandler.getValues, and their difference. Tapping it opens
 * ActivitySplash. Figures come only from shared preferences, never from the database.
 */
package mic.app.gastosdiarios.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Function;

public class WidgetProviderSmallWhite extends AppWidgetProvider {

    public WidgetProviderSmallWhite() {
        super();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] allWidgetIds) {

        // All instances of this class are looked up and redrawn, not only the ids the platform
        // passed in.
        int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderSmallWhite.class));

        Currency currency = new Currency(context);
        Function func = new Function(context);
        SharedPreferences preferences = func.getSharedPreferences();

        String title = func.getMonthName(func.getDate());
        // Unsaved keys fall back to "0", so zero is shown until getValues has stored real values.
        double income = func.strToDouble(preferences.getString("widget_income", "0"));
        double expense = func.strToDouble(preferences.getString("widget_expense", "0"));
        // Current month only: income 500 minus expense 300 shows 200.
        double balance = income - expense;

        for (int widget : appWidgetIds) {

            Intent intent = new Intent(context, ActivitySplash.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

            // Register an onClickListener
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Using the intent's URI form as its data makes extras part of PendingIntent matching.
            // FLAG_UPDATE_CURRENT replaces the extras of a match already held.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_balance_small_white);

            remoteViews.setTextViewText(R.id.textTitle, title);
            remoteViews.setTextViewText(R.id.textIncome, currency.format(income));
            remoteViews.setTextViewText(R.id.textExpense, currency.format(expense));
            remoteViews.setTextViewText(R.id.textBalance, currency.format(balance));

            // The whole myWidget view acts as the tap target.
            remoteViews.setOnClickPendingIntent(R.id.myWidget, pendingIntent);
            widgetManager.updateAppWidget(widget, remoteViews);

        }

    }

}
