/*
 * Round-trip tests of the JSON backup. Each test fills a database, builds the backup tables with
 * CreateBackupJSON, closes and deletes the database file, and then calls RestoreBackupJSON's
 * onPreExecute and doInBackground directly on the test thread. The first test compares every
 * table's rows before and after, as sorted text without _id. The second removes a field from one
 * account and one movement, expects the restore to report false, and checks that tables restored
 * later still hold their rows.
 */
package mic.app.gastosdiarios.server;

import android.app.Activity;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackupJsonTest {

    /**
     * Only these tables are compared, and the TreeMap in rows keeps their order fixed.
     */
    private static final String[] TABLES = {"table_accounts", "table_automatics", "table_budgets", "table_cardviews",
            "table_categories", "table_currencies", "table_movements", "table_preferences"};

    @Test
    public void aBackupRestoredIntoAnEmptyDatabaseGivesTheSameRows() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Database db = new Database(activity);
        String transfer = activity.getString(R.string.transfer);
        db.writeCurrency(0, "USD", "$", "");
        db.writeCurrency(0, "EUR", "€", "");
        db.setISOCode("EUR");
        db.writeAccount(0, "Cash", "wallet", 50, "+", "EUR", 1, "cash", 10, 5, 55, 0, 100, true, true, true);
        // Bank differs from Cash in sign, currency, rate 0.9 and flags, so the non-default account
        // values are covered as well.
        db.writeAccount(0, "Bank", "", 0, "-", "USD", 0.9, "bank", 0, 0, 0, 20, 0, false, false, false);
        db.writeCategory(0, "Cash", "Food", "symbol_01", "-", false);
        db.writeCategory(0, "Bank", "Salary", "symbol_02", "+", false);
        db.writeCategory(0, "Bank", "Food", "symbol_01", "-", false);
        db.writeMovement(0, "Cash", "Food", "10.5", "-", "lunch", "05/03/2024", "08:15 pm", "a.jpg", "", true, false);
        db.writeMovement(0, "Cash", transfer, "20", "-", "", "06/03/2024", "12:05 am", "", "", true, true);
        // The two transfer legs differ, 20 out and 22 in, so the restore must keep each row's own
        // amount.
        db.writeMovement(0, "Bank", transfer, "22", "+", "", "06/03/2024", "12:05 am", "", "", true, true);
        // An account and a category that have no row of their own
        db.writeMovement(0, "Old account", "Gift", "5", "+", "", "07/03/2024", "09:30 am", "", "X1", false, false);
        db.writeAutomatic(0, activity.getString(R.string.operations_title) + " 1", 3, 12, 5, true, "Cash", "Food",
                30, "-", "rent", "X1", "01/03/2024", "01/04/2024");
        // The counter is changed after the write, so a value other than the initial one has to
        // survive the round trip.
        db.update("table_automatics", "counter", "2", "");
        db.writeBudget(0, activity.getString(R.string.account_all), activity.getString(R.string.category_all), 3,
                0, 500, "", "", true);
        db.writeBudget(0, "Cash", "Food", 1, 12, 100, "01/03/2024", "31/03/2024", true);
        db.createCardviews();
        db.writePreference(0, "week_is_updated", "true");
        Map<String, List<String>> before = rows(db);

        // The tables are wrapped under "content" before being passed to RestoreBackupJSON.
        JSONObject json = new JSONObject().put("content", new CreateBackupJSON(activity, "7").getJsonTables());
        // The database is closed before its file is deleted, so the restore writes into a newly
        // created, empty database.
        db.close();
        activity.deleteDatabase("database");

        RestoreBackupJSON restore = new RestoreBackupJSON(activity, json);
        // The AsyncTask is not executed; onPreExecute is called by hand first, because
        // doInBackground follows it.
        restore.onPreExecute();
        assertTrue(restore.doInBackground());
        // A new Database reads the restored file. Map equality needs every table to match row for
        // row.
        assertEquals(before, rows(new Database(activity)));
    }

    @Test
    public void aRecordMissingAFieldFailsTheRestoreAndTheTablesAfterItAreSaved() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Database db = new Database(activity);
        db.writeCurrency(0, "USD", "$", "");
        db.writeAccount(0, "Cash", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, true);
        db.writeCategory(0, "Cash", "Food", "symbol_01", "-", false);
        db.writeMovement(0, "Cash", "Food", "10.5", "-", "lunch", "05/03/2024", "08:15 pm", "", "", true, false);
        db.writePreference(0, "week_is_updated", "true");
        JSONArray content = new CreateBackupJSON(activity, "7").getJsonTables();
        for (int i = 0; i < content.length(); i++) {
            // An account without its detail, a movement without its picture
            JSONObject table = content.getJSONObject(i);
            // The backup names its tables "backup_…" rather than "table_…", and only the first
            // record of each table loses a field.
            if (table.getString("table").equals("backup_accounts")) table.getJSONArray("records").getJSONObject(0).remove("detail");
            if (table.getString("table").equals("backup_movements")) table.getJSONArray("records").getJSONObject(0).remove("picture");
        }
        db.close();
        activity.deleteDatabase("database");

        RestoreBackupJSON restore = new RestoreBackupJSON(activity, new JSONObject().put("content", content));
        restore.onPreExecute();
        // A missing field makes the whole restore report false.
        assertFalse(restore.doInBackground());
        // As another screen reads them: the categories restored after the accounts and the preference after the movements
        Database other = new Database(activity);
        // A fresh Database opens the file, and it still finds one category and one preference.
        assertEquals(1, other.getCount("table_categories", "rows"));
        assertEquals(1, other.getCount("table_preferences", "rows"));
    }

    /** Each table's rows as text, without _id, in a fixed order. */
    private static Map<String, List<String>> rows(Database db) {
        // _id is left out because restored rows may get new ids, and sorting makes the order of
        // rows irrelevant. A row reads like "account=Cash detail=wallet … ".
        Map<String, List<String>> tables = new TreeMap<>();
        for (String table : TABLES) {
            List<String> rows = new ArrayList<>();
            // try-with-resources closes each cursor, even when reading a column throws.
            try (Cursor c = db.getCursor("SELECT * FROM " + table)) {
                while (c.moveToNext()) {
                    StringBuilder row = new StringBuilder();
                    for (String column : c.getColumnNames()) {
                        if (!column.equals("_id")) row.append(column).append('=').append(db.getString(c, column)).append(' ');
                    }
                    rows.add(row.toString());
                }
            }
            Collections.sort(rows);
            tables.put(table, rows);
        }
        return tables;
    }
}
