/*
 * Repairs the time and date-index columns of movement rows whose year is 2020, on a background
 * thread behind a progress dialog that cannot be cancelled. The constructor shows the dialog only
 * if the activity is not finishing, and otherwise cancels the task; the caller then runs execute.
 * Rows whose time is 14 characters long get a fixed time and a matching date index; other rows
 * containing "pm" get their date index recomputed from their own time.
 */
package mic.app.gastosdiarios.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;

/**
 * Fix time and date in database.
 */
public class FixTimeAndDateIdx extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "FIX_DATE_IDX";
    private Database database;
    private Function func;
    private ProgressDialog progressDialog;

    /**
     * The context must be an Activity, or the cast throws.
     */
    public FixTimeAndDateIdx(Context context) {
        this.func = new Function(context);
        this.database = new Database(context);
        if (!((Activity) context).isFinishing()) {
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setTitle(func.getstr(R.string.dialog_progress));
            this.progressDialog.setMessage(func.getstr(R.string.message_progress_05));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        } else {
            // A cancelled task gets onCancelled instead of onPostExecute, so the dialog-dismissing
            // code below is not reached for it.
            this.cancel(true);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.i(TAG, "FixTimeAndDateIdx()");

        // The year column is compared as the text '2020'.
        Cursor cursor = database.getCursor("SELECT * FROM table_movements WHERE year = '2020'");

        Log.i(TAG, "query(): " + cursor.getCount());

        int count = 0;
        if (cursor.moveToFirst()) {
            do {
                int id = database.getInteger(cursor, "_id");
                String time = database.getString(cursor, "time");
                String date = database.getString(cursor, "date");

                // Both columns are rewritten: the shown time becomes "12:22 pm" and the date index
                // is built from "12:22:22".
                if (time.length() == 14) {
                    String newTime = "12:22 pm";
                    String newDateIdx = func.getDateIdx(date, "12:22:22");
                    // Each update is matched on the row's _id; a row counts once per branch it
                    // takes.
                    database.update("table_movements", "time", newTime, "_id ='" + id + "'");
                    database.update("table_movements", "date_idx", newDateIdx, "_id ='" + id + "'");
                    count++;
                }

                // Uses the time read from the cursor. A row already fixed above is left out, so its
                // new date index stays.
                if (time.length() != 14 && time.contains("pm")) {
                    String newDateIdx = func.getDateIdx(date, time);
                    database.update("table_movements", "date_idx", newDateIdx, "_id ='" + id + "'");
                    count++;
                }

            } while (cursor.moveToNext());
        }
        cursor.close();

        Log.i(TAG, "updated records: " + count);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after the loop ends, reporting completion and closing the progress
        // dialog.
        func.toast(R.string.message_toast_01);
        this.progressDialog.dismiss();
    }
}
