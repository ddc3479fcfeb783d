/*
 * Fills the medium white balance widget, identical in data to the black variant but drawn with the
 * widget_balance_medium_white layout. Every placed instance shows the month name, the income and
 * expense stored in shared preferences by WidgetHandler.getValues, and their difference. Tapping
 * it opens ActivitySplash. Values are only as fresh as the last getValues call, since no database
 * access happens here.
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

public class WidgetProviderMediumWhite extends AppWidgetProvider {

    public WidgetProviderMediumWhite() {
        super();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] allWidgetIds) {

        // Redraws all instances of this class, found by its own component name, not only those
        // passed in.
        int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderMediumWhite.class));

        Currency currency = new Currency(context);
        Function func = new Function(context);
        SharedPreferences preferences = func.getSharedPreferences();

        String title = func.getMonthName(func.getDate());
        // Before any save, both keys default to "0", so the widget shows zero amounts.
        double income = func.strToDouble(preferences.getString("widget_income", "0"));
        double expense = func.strToDouble(preferences.getString("widget_expense", "0"));
        // This month only: income 500 minus expense 300 shows a balance of 200.
        double balance = income - expense;

        for (int widget : appWidgetIds) {

            Intent intent = new Intent(context, ActivitySplash.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

            // Register an onClickListener
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Encoding the intent as its own data makes extras count when PendingIntents are
            // matched. FLAG_UPDATE_CURRENT replaces the extras of an existing equal one.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_balance_medium_white);

            remoteViews.setTextViewText(R.id.textTitle, title);
            remoteViews.setTextViewText(R.id.textIncome, currency.format(income));
            remoteViews.setTextViewText(R.id.textExpense, currency.format(expense));
            remoteViews.setTextViewText(R.id.textBalance, currency.format(balance));

            // Binds the tap to the myWidget view of this layout.
            remoteViews.setOnClickPendingIntent(R.id.myWidget, pendingIntent);
            widgetManager.updateAppWidget(widget, remoteViews);

        }

    }

}
