/*
 * Fills an empty table_movements with random sample movements for every existing account. It runs
 * as an AsyncTask: onPreExecute shows a progress dialog that cannot be cancelled, doInBackground
 * writes the rows, and onPostExecute closes the dialog and shows a toast on success or an
 * attention dialog otherwise. Categories are read once for each account and sign into a map keyed
 * by the account followed by "+" or "-", before the day loop. The dialogs need a context that can
 * show windows, such as an Activity.
 */
package mic.app.gastosdiarios.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;

/**
 * Test mode of the database screen: writes sample movements of the last months for the existing
 * accounts and categories. Refused while table_movements has records.
 */
@SuppressLint("StaticFieldLeak")
public class TestData extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "TEST_DATA";
    /**
     * The loop runs from DAYS ago up to today, inclusive, so 121 days.
     */
    private static final int DAYS = 120;
    private final Context context;
    private final Function func;
    private final Random random = new Random();
    private ProgressDialog dlg;

    public TestData(Context context) {
        this.context = context;
        this.func = new Function(context);
    }

    @Override
    protected void onPreExecute() {
        dlg = ProgressDialog.show(context, func.getstr(R.string.dialog_progress), func.getstr(R.string.message_progress_05));
        dlg.setCancelable(false);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Database database = new Database(context);
            // A table that already has records returns false, which shows the same attention
            // dialog as an error.
            if (!database.isTableEmpty("table_movements")) return false;
            String detail = func.getstr(R.string.test_data_detail);
            List<String> accounts = database.getListAccounts();
            Map<String, List<String>> categories = new HashMap<>();
            for (String account : accounts) {
                categories.put(account + "+", database.getCategories(account, "+"));
                categories.put(account + "-", database.getCategories(account, "-"));
            }
            // Only the date is used; the current time of day carried along has no effect.
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DAY_OF_MONTH, -DAYS);
            for (int i = 0; i <= DAYS; i++) {
                // Builds the same dd/MM/yyyy form that the other records use, padding day and
                // month to two digits.
                String day = func.doubleDigit(date.get(Calendar.DAY_OF_MONTH)) + "/"
                        + func.doubleDigit(date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.YEAR);
                for (String account : accounts) {
                    // Income is written on the 1st and 15th of each month, 500 to 1999 whole units
                    // for each account.
                    if (date.get(Calendar.DAY_OF_MONTH) == 1 || date.get(Calendar.DAY_OF_MONTH) == 15) {
                        write(database, account, "+", categories.get(account + "+"), 500 + random.nextInt(1500), detail, day);
                    }
                    // Each account gets 0 to 2 expenses a day, each from 3.00 to 152.99 (3 +
                    // 0..14999/100).
                    for (int n = random.nextInt(3); n > 0; n--) {
                        write(database, account, "-", categories.get(account + "-"), 3 + random.nextInt(15000) / 100d, detail, day);
                    }
                }
                date.add(Calendar.DAY_OF_MONTH, 1);
            }
            return true;
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: " + e.getMessage());
            return false;
        }
    }

    private void write(Database database, String account, String sign, List<String> categories, double amount, String detail, String date) {
        // An account with no categories for this sign skips the write silently.
        if (categories.isEmpty()) return;
        String category = categories.get(random.nextInt(categories.size()));
        // The hour is 8 to 21 and the minute 0 to 59, so times run from 8:00 to 21:59.
        String time = func.getTime(8 + random.nextInt(14), random.nextInt(60));
        // Written with an empty picture and an empty operation code, unlike the records Schedules
        // writes.
        database.writeMovement(0, account, category, func.getFormattedValue(func.roundDouble(amount)),
                sign, detail, date, time, "", "", true, false);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        dlg.dismiss();
        if (success) {
            func.toast(R.string.message_toast_01);
        } else {
            new CustomDialog(context).createDialog(R.string.message_attention_20, "", R.layout.dialog_attention);
        }
    }
}
