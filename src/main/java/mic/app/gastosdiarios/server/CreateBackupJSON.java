/*
 * Builds the backup content by reading each table in a fixed order and turning every row into a
 * JSON record tagged with idBackup. Account and category names are swapped for ids through two
 * shared name maps. The fixed names get fixed ids, accounts() and categories() add the real rows,
 * and any other name met later gets the next extra id plus a backup_extras record. The two name
 * tables must therefore be read before the tables that refer to them, and nextExtra must be set
 * before any id is handed out.
 */
package mic.app.gastosdiarios.server;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Function;

/**
 * The live tables as the "content" of a server backup, in the form that RestoreBackupJSON reads:
 * [{"table": "backup_x", "records": [...]}, ...]. Accounts and categories are referred to by id;
 * a name with no row of its own (or a label) gets an id in backup_extras, above every other id.
 */
public class CreateBackupJSON {

    private static final int ID_TRANSFER = 10000;
    private static final int ID_ACCOUNT_ALL = 10001;
    private static final int ID_CATEGORY_ALL = 10002;

    private final Context context;
    private final Function func;
    private final Database database;
    private final String idBackup;

    /**
     * Name-to-id maps shared by every table method. extras collects one record for each name that
     * was given a new id.
     */
    private final Map<String, Integer> accountIds = new HashMap<>();
    private final Map<String, Integer> categoryIds = new HashMap<>();
    private final JSONArray extras = new JSONArray();
    private int nextExtra;

    public CreateBackupJSON(Context context, String idBackup) {
        this.context = context;
        this.idBackup = idBackup;
        func = new Function(context);
        database = new Database(context);
    }

    public JSONArray getJsonTables() throws JSONException {
        // Seeded before any row is read. A category row with one of these names keeps the fixed
        // id, while an account row with the all-accounts name replaces it, because accounts()
        // overwrites and categories() does not.
        accountIds.put(context.getString(R.string.account_all), ID_ACCOUNT_ALL);
        categoryIds.put(context.getString(R.string.transfer), ID_TRANSFER);
        categoryIds.put(context.getString(R.string.category_all), ID_CATEGORY_ALL);
        // RestoreBackupJSON takes every id from the lowest extra id on as an extra
        nextExtra = Math.max(ID_CATEGORY_ALL, Math.max(database.getLastId("table_accounts"),
                database.getLastId("table_categories"))) + 1;

        // For example, with last ids 57 and 120, nextExtra is max(10002, 120) + 1 = 10003.
        // Accounts and categories come first so their real ids are already mapped when automatics,
        // budgets and movements look names up. backup_extras comes last because those lookups are
        // what fill it.
        JSONArray content = new JSONArray();
        content.put(table("backup_accounts", accounts()));
        content.put(table("backup_categories", categories()));
        content.put(table("backup_automatics", automatics()));
        content.put(table("backup_budgets", budgets()));
        content.put(table("backup_cardviews", cardviews()));
        content.put(table("backup_currencies", currencies()));
        content.put(table("backup_movements", movements()));
        content.put(table("backup_preferences", preferences()));
        content.put(table("backup_extras", extras));
        return content;
    }

    private JSONObject table(String name, JSONArray records) throws JSONException {
        return new JSONObject().put("table", name).put("records", records);
    }

    /** The row's columns under the given keys: pairs of key and column. */
    private JSONObject record(Cursor c, String... keysAndColumns) throws JSONException {
        // Every record starts with id_backup, and a null column becomes "", so no key is ever
        // missing or null. The varargs must have even length; for example, "icon_name", "icon"
        // writes column icon under key icon_name.
        JSONObject record = new JSONObject().put("id_backup", idBackup);
        for (int i = 0; i < keysAndColumns.length; i += 2) {
            String value = database.getString(c, keysAndColumns[i + 1]);
            record.put(keysAndColumns[i], value == null ? "" : value);
        }
        return record;
    }

    private int id(Map<String, Integer> ids, String name, boolean isAccount) throws JSONException {
        // A null name is treated as the empty name, so all rows with a null account or category
        // share one id.
        if (name == null) name = "";
        Integer id = ids.get(name);
        // On the first sighting of a name, it takes nextExtra and gets one backup_extras record,
        // with the name in account or category according to the map and the other field empty. For
        // example, a movement whose account "Cash" has no row gets 10003 and {"id_extra": 10003,
        // "category": "", "account": "Cash"}; later rows reuse 10003.
        if (id == null) {
            id = nextExtra++;
            ids.put(name, id);
            extras.put(new JSONObject().put("id_backup", idBackup).put("id_extra", id)
                    .put("category", isAccount ? "" : name).put("account", isAccount ? name : ""));
        }
        return id;
    }

    /** Adds id_account and id_category to the record. */
    private JSONObject names(JSONObject record, Cursor c) throws JSONException {
        // The account is looked up before the category, so when both names are new the account
        // gets the lower extra id.
        return record.put("id_account", id(accountIds, database.getString(c, "account"), true))
                .put("id_category", id(categoryIds, database.getString(c, "category"), false));
    }

    /** dd/MM/yyyy as yyyy-MM-dd; no date as 0000-00-00, which is restored as "". */
    private String date(Cursor c, String column) {
        String date = database.getString(c, column);
        // Only the length is checked. Characters 6-9 become the year, 3-4 the month and 0-1 the
        // day, whatever the separators are. Any other length, or null, gives 0000-00-00.
        return date == null || date.length() != 10 ? "0000-00-00"
                : date.substring(6, 10) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2);
    }

    /** The app's "hh:mm am" time as HH:mm:ss. */
    private String time(Cursor c) {
        String time = database.getString(c, "time");
        // A null value, or one too short to hold hh:mm, is written as an empty time.
        if (time == null || time.length() < 5) return "";
        int hour = func.strToInt(time.substring(0, 2));
        // 12 am maps to hour 0 and 12 pm to 12: "12:30 am" gives 00:30:00 and "01:15 pm" gives
        // 13:15:00. Without am or pm the hour is kept, so "18:40" gives 18:40:00.
        if (time.endsWith("am") || time.endsWith("pm")) hour = hour % 12 + (time.endsWith("pm") ? 12 : 0);
        return func.doubleDigit(hour) + ":" + time.substring(3, 5) + ":00";
    }

    private JSONArray accounts() throws JSONException {
        JSONArray records = new JSONArray();
        try (Cursor c = database.getCursorOrder("table_accounts", "*", "_id")) {
            while (c.moveToNext()) {
                int id = database.getInteger(c, "_id");
                // A later account with the same name replaces the earlier id, so references point
                // at the highest _id with that name.
                accountIds.put(database.getString(c, "account"), id);
                records.put(record(c, "name", "account", "detail", "detail", "initial_balance", "initial_balance",
                        "sign", "sign", "iso_code", "iso_code", "rate", "rate", "icon_name", "icon", "income", "income",
                        "expense", "expense", "final_balance", "balance", "negative_max", "negative_max",
                        "positive_max", "positive_max", "value_type", "value_type", "include_total", "include_total",
                        "selected", "selected").put("id_account", id));
            }
        }
        return records;
    }

    private JSONArray categories() throws JSONException {
        JSONArray records = new JSONArray();
        try (Cursor c = database.getCursorOrder("table_categories", "*", "_id")) {
            while (c.moveToNext()) {
                int id = database.getInteger(c, "_id");
                String category = database.getString(c, "category");
                // The first row with a name keeps it, and because rows come in _id order,
                // references point at the lowest _id. Names seeded earlier keep their fixed ids.
                if (!categoryIds.containsKey(category)) categoryIds.put(category, id);
                // Each category also carries its account's id, found or added through the same
                // account map as every other table.
                records.put(record(c, "name", "category", "sign", "sign", "icon_name", "icon")
                        .put("id_category", id)
                        .put("id_account", id(accountIds, database.getString(c, "account"), true)));
            }
        }
        return records;
    }

    private JSONArray automatics() throws JSONException {
        JSONArray records = new JSONArray();
        try (Cursor c = database.getCursorOrder("table_automatics", "*", "_id")) {
            while (c.moveToNext()) {
                // Automatic operations write their own _id as id_operation, and both of their
                // dates pass through date().
                records.put(names(record(c, "period", "period", "amount", "amount", "repeat_number", "repeat",
                        "each_number", "each", "enabled", "enabled", "sign", "sign", "detail", "detail",
                        "operation_code", "code", "counter", "counter"), c)
                        .put("id_operation", database.getInteger(c, "_id"))
                        .put("initial_date", date(c, "initial_date"))
                        .put("next_date", date(c, "next_date")));
            }
        }
        return records;
    }

    private JSONArray budgets() throws JSONException {
        JSONArray records = new JSONArray();
        try (Cursor c = database.getCursorOrder("table_budgets", "*", "_id")) {
            while (c.moveToNext()) {
                records.put(names(record(c, "period", "period", "amount", "amount", "budget", "budget"), c)
                        .put("initial_date", date(c, "initial_date"))
                        .put("final_date", date(c, "final_date")));
            }
        }
        return records;
    }

    private JSONArray cardviews() throws JSONException {
        JSONArray records = new JSONArray();
        try (Cursor c = database.getCursorOrder("table_cardviews", "*", "number")) {
            while (c.moveToNext()) {
                records.put(record(c, "id_card", "id_card", "name", "name", "period", "period", "sign", "sign",
                        "show_card", "show", "number", "number"));
            }
        }
        return records;
    }

    /** The app's currency comes first: its ISO code is the one restored as the app's. */
    private JSONArray currencies() throws JSONException {
        JSONArray records = new JSONArray();
        try (Cursor c = database.getCursorOrder("table_currencies", "*", "selected DESC, iso_code")) {
            while (c.moveToNext()) {
                records.put(record(c, "iso_code", "iso_code", "symbol", "symbol", "icon_name", "icon",
                        "selected", "selected"));
            }
        }
        return records;
    }

    private JSONArray movements() throws JSONException {
        JSONArray records = new JSONArray();
        // Movements are written in date_idx order, and their date and time columns become
        // date_record (yyyy-MM-dd) and time_record (HH:mm:ss).
        try (Cursor c = database.getCursorOrder("table_movements", "*", "date_idx")) {
            while (c.moveToNext()) {
                records.put(names(record(c, "date_idx", "date_idx", "detail", "detail", "amount", "amount",
                        "sign", "sign", "picture", "picture", "operation_code", "code", "confirmed", "confirmed",
                        "transfer", "transfer", "iso_code", "iso_code", "day", "day", "week", "week",
                        "fortnight", "fortnight", "month", "month", "year", "year"), c)
                        .put("date_record", date(c, "date"))
                        .put("time_record", time(c)));
            }
        }
        return records;
    }

    private JSONArray preferences() throws JSONException {
        JSONArray records = new JSONArray();
        try (Cursor c = database.getCursorOrder("table_preferences", "*", "_id")) {
            while (c.moveToNext()) records.put(record(c, "key_name", "key", "value", "value"));
        }
        return records;
    }
}
