package mic.app.gastosdiarios.files;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Function;

/**
 * Class for reset to zero the app
 */
@SuppressLint("StaticFieldLeak")
public class ResetDatabase extends AsyncTask<Void, Long, Boolean> {
    private static final String TAG = "RESET_DATABASE";
    private final Context context;
    private final Function func;
    private final ProgressDialog dlg;

    public ResetDatabase(Context context) {
        this.context = context;
        func = new Function(context);
        // The progress dialog opens as soon as the task is built and the user cannot dismiss it.
        // Build the task on the UI thread and always execute it, because only onPostExecute closes
        // the dialog.
        dlg = ProgressDialog.show(context,
                func.getstr(R.string.dialog_progress),
                func.getstr(R.string.message_progress_05));
        dlg.setCancelable(false);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // This runs off the UI thread. A RuntimeException from the reset is recorded and logged
        // instead of propagating, and the task reports false.
        try {
            Database database = new Database(context);
            //delete data from database
            database.reset(true);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: " + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (!isCancelled()) {
            dlg.dismiss();
            if (success) {
                func.toast(R.string.message_toast_04);// Toast data reset
            }
        }
    }
}
