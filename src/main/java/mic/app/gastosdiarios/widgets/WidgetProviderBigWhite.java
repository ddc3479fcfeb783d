/*
 * Draws the big white balance widget, with the same content and sources as the black one but the
 * widget_balance_big_white layout. Every placed instance shows the month name with the remainings
 * label, the income, remaining and expense that WidgetHandler.getValues stored in shared
 * preferences, and their total. Tapping any instance opens ActivitySplash.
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

public class WidgetProviderBigWhite extends AppWidgetProvider {

    public WidgetProviderBigWhite() {
        super();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] allWidgetIds) {

        // The ids come from this class, not from allWidgetIds, so all white big instances are
        // refreshed together.
        int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderBigWhite.class));

        Currency currency = new Currency(context);
        Function func = new Function(context);
        SharedPreferences preferences = func.getSharedPreferences();

        String title = func.getMonthName(func.getDate()) + " + " + func.getstr(R.string.remainings);
        // Keys that are not yet saved fall back to "0", giving zero amounts until getValues has
        // run once.
        double income = func.strToDouble(preferences.getString("widget_income", "0"));
        double remaining = func.strToDouble(preferences.getString("widget_remaining", "0"));
        double expense = func.strToDouble(preferences.getString("widget_expense", "0"));

        // The carried-over remaining is added to this month's income before expense is subtracted:
        // 500 + 200 - 300 = 400.
        double balance = (income + remaining) - expense;

        for (int widget : appWidgetIds) {

            Intent intent = new Intent(context, ActivitySplash.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

            // Register an onClickListener
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Putting the URI form of the intent into its data lets intents that differ in extras
            // stay separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an
            // existing match.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_balance_big_white);

            remoteViews.setTextViewText(R.id.textTitle, title);
            remoteViews.setTextViewText(R.id.textIncome, currency.format(income));
            remoteViews.setTextViewText(R.id.textRemaining, currency.format(remaining));
            remoteViews.setTextViewText(R.id.textExpense, currency.format(expense));
            remoteViews.setTextViewText(R.id.textBalance, currency.format(balance));

            // The click is bound to the myWidget view in this layout.
            remoteViews.setOnClickPendingIntent(R.id.myWidget, pendingIntent);
            widgetManager.updateAppWidget(widget, remoteViews);

        }

    }

}
