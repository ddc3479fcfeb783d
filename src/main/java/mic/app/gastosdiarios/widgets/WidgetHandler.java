/*
 * Computes this month's income and expense, plus the balance carried over from earlier periods,
 * and stores them in shared preferences under widget_income, widget_expense and widget_remaining.
 * It then asks each of the six widget providers to redraw from those strings. The providers'
 * onUpdate reads only the stored values, never the database, so getValues must run before update.
 * isActiveAnyWidget lets a caller skip both steps when no widget of any style is placed.
 */
package mic.app.gastosdiarios.widgets;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Function;

public class WidgetHandler {

    private final Database database;
    private final SharedPreferences preferences;
    private final Function func;
    private final Context context;
    private final Application application;
    /**
     * These are the provider classes that isActiveAnyWidget counts and update refreshes. A
     * provider missing from this list is never redrawn by this class.
     */
    private final List<Class> list = new ArrayList<Class>();

    public WidgetHandler(Context context, Activity activity) {
        this.application = activity.getApplication();
        this.context = context;
        this.database = new Database(context);
        this.func = new Function(context);
        this.preferences = func.getSharedPreferences();
        this.list.add(WidgetProviderSmallBlack.class);
        this.list.add(WidgetProviderMediumBlack.class);
        this.list.add(WidgetProviderBigBlack.class);
        this.list.add(WidgetProviderSmallWhite.class);
        this.list.add(WidgetProviderMediumWhite.class);
        this.list.add(WidgetProviderBigWhite.class);
    }

    /**
     * apply() changes the in-memory preferences at once and writes to disk in the background, so
     * an update call that follows in the same process sees the new values.
     */
    public void getValues() {
        double income = getSum("+");
        double expense = getSum("-");
        double remaining = getRemaining();
        preferences.edit().putString("widget_income", String.valueOf(income)).apply();
        preferences.edit().putString("widget_remaining", String.valueOf(remaining)).apply();
        preferences.edit().putString("widget_expense", String.valueOf(expense)).apply();
    }

    /**
     * Adds up the placed ids of every listed provider and logs each count. Returns true if at
     * least one widget of any style exists.
     */
    public boolean isActiveAnyWidget() {
        int size = 0;
        for (Class next : list) {
            ComponentName componentName = new ComponentName(application, next);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
            int[] ids = appWidgetManager.getAppWidgetIds(componentName);
            Log.i("WIDGET_HANDLER", next.getSimpleName() + ": " + ids.length);
            size += ids.length;
        }
        return size > 0;
    }

    /**
     * Each broadcast targets one provider class explicitly and carries that class's current ids,
     * which makes the platform run its onUpdate. A provider with no placed widgets gets an empty
     * array.
     */
    public void update() {
        for (Class next : list) {
            Intent intent = new Intent(context, next);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            ComponentName componentName = new ComponentName(application, next);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
            int[] ids = appWidgetManager.getAppWidgetIds(componentName);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

    /**
     * The month and year of func.getDate() narrow the database's account filter, and the transfer
     * clause is appended. Passing "+" or "-" then picks which of this month's sums
     * getSumMultiCurrency returns.
     */
    private double getSum(String value) {
        int month = func.getMonthInteger(func.getDate());
        int year = func.getYearInteger(func.getDate());
        String sqlVal = database.getSqlAccounts() + " AND year='" + year + "' AND month='" + month + "'";
        sqlVal += " " + func.getSqlTransfer("transfers_summaries");
        return database.getSumMultiCurrency(value, sqlVal, getClass().getSimpleName() + " (88)");
    }

    /**
     * Same sum, but over a year or year-and-month filter supplied by the caller.
     */
    private double getSum(String value, String filter) {
        String sqlVal = filter + " " + func.getSqlTransfer("transfers_summaries");
        return database.getSumMultiCurrency(value, sqlVal, getClass().getSimpleName() + " (121)");
    }

    /**
     * Sums every earlier year in full and, for the current year, only the months before the
     * current one; later years are skipped. With the current month at 3, only months 1 and 2 are
     * queried. The initial balance is added last, so with no stored years the result is that
     * balance alone.
     */
    private double getRemaining() {
        int actualYear = func.getYearInteger(func.getDate());
        int actualMonth = func.getMonthInteger(func.getDate());
        ArrayList<Integer> years = getYears();
        double income = 0;
        double expense = 0;
        if (years.size() > 0) {
            for (int i = 0; i < years.size(); i++) {
                int yearVal = years.get(i);
                if (yearVal < actualYear) {
                    income += getSum("+", "year='" + yearVal + "'");
                    expense += getSum("-", "year='" + yearVal + "'");
                } else if (yearVal == actualYear) {
                    for (int month = 1; month <= 12; month++) {
                        if (month < actualMonth) {
                            income += getSum("+", "year='" + yearVal + "' AND month='" + month + "'");
                            expense += getSum("-", "year='" + yearVal + "' AND month='" + month + "'");
                        }
                    }
                }
            }
        }
        double initialBalance = database.getInitialBalance();
        return income - expense + initialBalance;
    }

    /**
     * Stored years, in descending order, are parsed to ints so they can be compared with the
     * current year.
     */
    private ArrayList<Integer> getYears() {
        ArrayList<String> years = database.getYears("DESC");
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (String yearVal : years) {
            result.add(func.strToInt(yearVal));
        }
        return result;
    }

}
