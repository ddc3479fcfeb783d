/*
 * Draws the big black balance widget. Every placed instance shows the month name joined to the
 * remainings label, the stored income, carried-over remaining and expense, and a total. Tapping it
 * opens ActivitySplash. All figures are parsed from strings that WidgetHandler.getValues saved in
 * shared preferences.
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

public class WidgetProviderBigBlack extends AppWidgetProvider {

    public WidgetProviderBigBlack() {
        super();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] allWidgetIds) {

        // Looks up this class's own ids, so every instance is redrawn, not only the ids the
        // broadcast passed in.
        int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderBigBlack.class));

        Currency currency = new Currency(context);
        Function func = new Function(context);
        SharedPreferences preferences = func.getSharedPreferences();

        String title = func.getMonthName(func.getDate()) + " + " + func.getstr(R.string.remainings);
        // If nothing has been saved yet, the default string "0" is parsed for each key, so the
        // widget starts at zero.
        double income = func.strToDouble(preferences.getString("widget_income", "0"));
        double remaining = func.strToDouble(preferences.getString("widget_remaining", "0"));
        double expense = func.strToDouble(preferences.getString("widget_expense", "0"));

        // Income 500, remaining 200 and expense 300 give (500 + 200) - 300 = 400.
        double balance = (income + remaining) - expense;

        for (int widget : appWidgetIds) {

            Intent intent = new Intent(context, ActivitySplash.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

            // Register an onClickListener
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Using the intent's own URI form as its data makes its extras part of its identity,
            // so PendingIntents that differ only in extras are not merged. FLAG_UPDATE_CURRENT
            // replaces the extras of one that matches.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_balance_big_black);

            remoteViews.setTextViewText(R.id.textTitle, title);
            remoteViews.setTextViewText(R.id.textIncome, currency.format(income));
            remoteViews.setTextViewText(R.id.textRemaining, currency.format(remaining));
            remoteViews.setTextViewText(R.id.textExpense, currency.format(expense));
            remoteViews.setTextViewText(R.id.textBalance, currency.format(balance));

            // Taps anywhere on the myWidget view fire the pending intent.
            remoteViews.setOnClickPendingIntent(R.id.myWidget, pendingIntent);
            widgetManager.updateAppWidget(widget, remoteViews);

        }

    }

}
