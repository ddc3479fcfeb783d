/*
 * Searches the device for backup files in a background task, then lets the user restore one of
 * them or delete them all from a dialog. The constructor shows a non-cancelable progress dialog at
 * once. doInBackground fills listFiles from BackupManager. onPostExecute then closes the progress
 * dialog and opens either the backup list or an error dialog with the exception message. Clicks in
 * the list dialog lead to confirmation dialogs, and only a confirmed choice calls restoreBackup or
 * deleteAllBackups. The handlers share listFiles and listBackups, so they depend on dialogBackups
 * having run first.
 */
package mic.app.gastosdiarios.files;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterFileBackup;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;

public class SearchBackupsOnDevice extends AsyncTask<Void, Long, Boolean> {
    private final static String TAG = "SEARCH_BACKUPS";
    private final Context context;
    private final CustomDialog customDialog;
    private final BackupManager backupManager;
    private final ProgressDialog dlg;
    /**
     * Set only in dialogBackups; onDeleteAllConfirmed uses it to show the emptied list.
     */
    private ListView listBackups;
    /**
     * Replaced by the background search, and list view positions index into it.
     */
    private List<ModelFileBackup> listFiles = new ArrayList<>();

    /**
     * Carries the exception message from doInBackground to the error dialog in onPostExecute.
     */
    private String message;

    public SearchBackupsOnDevice(Context context) {
        this.context = context;
        customDialog = new CustomDialog(context);
        backupManager = new BackupManager(context);
        final Function func = new Function(context);
        dlg = ProgressDialog.show(context,
                func.getstr(R.string.dialog_progress),
                func.getstr(R.string.message_progress_05));
        dlg.setCancelable(false);
    }

    /**
     * Clears the in-memory list and binds an empty adapter before BackupManager deletes the files,
     * so the open list shows no entries straight away.
     */
    private void onDeleteAllConfirmed(Dialog dialog, View v) {
        listFiles.clear();
        AdapterFileBackup adapter = new AdapterFileBackup(context, listFiles, 0);
        listBackups.setAdapter(adapter);
        Toast.makeText(context, R.string.message_toast_15, Toast.LENGTH_LONG).show();
        backupManager.deleteAllBackups();
        dialog.dismiss();
    }

    private void deleteAllBackups() {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView txtBody = customDialog.setTextDialog(R.id.textBody);
        Button ok = customDialog.setButtonDialog(R.id.buttonOk);
        Button cancel = customDialog.setButtonDialog(R.id.buttonCancel);
        txtBody.setText(R.string.message_question_10);
        ok.setText(R.string.button_yes);
        cancel.setText(R.string.button_no);

        ok.setOnClickListener(v -> onDeleteAllConfirmed(dialog, v));

        cancel.setOnClickListener(v -> dialog.dismiss());
    }

    // Show the list of backups found on the device
    private void dialogBackups() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_backups, true);
        TextView title = customDialog.setTitleDialog(R.id.titleDialog);
        TextView textEmail = customDialog.setTitleDialog(R.id.textEmail);
        listBackups = customDialog.setListViewDialog(R.id.listBackups, 1);
        Button deleteAll = customDialog.setButtonDialog(R.id.buttonDeleteAll);
        Button close = customDialog.setButtonDialog(R.id.buttonClose);

        textEmail.setVisibility(View.GONE);
        //disable action if list is empty
        if (listFiles.isEmpty()) {
            // With no backups the delete-all button is disabled, but the empty list still opens.
            deleteAll.setEnabled(false);
        }
        title.setText(R.string.database_device);
        //populate listView
        AdapterFileBackup adapter = new AdapterFileBackup(context, listFiles, 0);
        listBackups.setAdapter(adapter);
        // A tapped position is mapped to the file at that index in listFiles, and the user must
        // confirm before it is restored.
        listBackups.setOnItemClickListener((adapterView, v, position, idLocal) -> onBackupItemClick(adapterView, v, position, idLocal));
        deleteAll.setOnClickListener(this::onDeleteAllClick);
        close.setOnClickListener(v -> dialog.dismiss());
    }

    // Dialog recovery confirmation
    private void dialogRestoreBackup(final String fileName) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView title = customDialog.setTextDialog(R.id.textBody);
        Button ok = customDialog.setButtonDialog(R.id.buttonOk);
        Button cancel = customDialog.setButtonDialog(R.id.buttonCancel);
        title.setText(R.string.message_question_04);

        ok.setOnClickListener(v -> onRestoreConfirmed(dialog, fileName, v));

        cancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void onBackupItemClick(AdapterView<?> adapterView, View v, int position, long idLocal) {
        String fileName = listFiles.get(position).getFileName();
        dialogRestoreBackup(fileName);
    }

    private void onDeleteAllClick(View v) {
        deleteAllBackups();
    }

    /**
     * The confirmation closes before restore runs, so the result dialog appears on its own.
     */
    private void onRestoreConfirmed(Dialog dialog, String fileName, View v) {
        dialog.dismiss();
        restore(fileName);
    }

    private void restore(final String fileName) {
        // The result of restoreBackup decides between an information dialog and an attention
        // dialog, each with empty detail text.
        if (backupManager.restoreBackup(fileName)) {
            customDialog.createDialog(R.string.message_information_02, "", R.layout.dialog_information);
        } else {
            customDialog.createDialog(R.string.message_attention_04, "", R.layout.dialog_attention);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Cleared first, so text from an earlier failure cannot reach the error dialog.
        message = "";
        try {
            listFiles = backupManager.createListBackups(true);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: " + e.getMessage());
            // Kept so onPostExecute can show it in the error dialog.
            this.message = e.getMessage();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (!isCancelled()) {
            dlg.dismiss();
            if (success) {
                dialogBackups();
            } else {
                customDialog.createDialog(R.string.message_error_try_again, message, R.layout.dialog_attention);
            }
        }
    }
}
