/*
 * Opens the app's SQLite file through SQLiteOpenHelper and keeps the whole schema in one list,
 * TABLES. Tables are created from it on create and open, and missing columns are added on upgrade,
 * downgrade or verifyColumns. On top of that sit generic cursor and table helpers, the per-table
 * writes that all go through values and write, the first-run default rows, and sums that convert
 * each selected account by its rate into the app's currency. Account and currency choices live in
 * the selected columns, so many queries depend on what the select methods last stored. Function
 * and IconFactory are made lazily from the stored context.
 */
package mic.app.gastosdiarios.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.IconFactory;

/**
 * The app's SQLite database (file "database"). Booleans are stored as 0/1, dates as dd/MM/yyyy.
 * Every write* member inserts a row when id is 0 and overwrites the row _id=id otherwise.
 */
public class Database extends SQLiteOpenHelper {

    /**
     * Upgrade and downgrade both run onDatabaseChanged and ignore the numbers, so any version
     * stored in a copied-in file leads to the same repair.
     */
    private static final int VERSION = 1;

    private static final String MOVEMENTS = "table_movements";
    private static final String ACCOUNTS = "table_accounts";
    private static final String CATEGORIES = "table_categories";
    private static final String CURRENCIES = "table_currencies";
    private static final String AUTOMATICS = "table_automatics";
    private static final String BUDGETS = "table_budgets";
    private static final String CARDVIEWS = "table_cardviews";
    private static final String PREFERENCES = "table_preferences";
    private static final String RECORDS = "table_records";

    // Columns of each table, after "_id INTEGER PRIMARY KEY"
    private static final String[][] TABLES = {
            {MOVEMENTS, "account TEXT, category TEXT, amount REAL, sign TEXT, detail TEXT, date TEXT, time TEXT, "
                    + "picture TEXT, code TEXT, confirmed INTEGER, transfer INTEGER, iso_code TEXT, date_idx TEXT, "
                    + "day INTEGER, week INTEGER, fortnight INTEGER, month INTEGER, year INTEGER, selected INTEGER"},
            {ACCOUNTS, "account TEXT, detail TEXT, initial_balance REAL, sign TEXT, iso_code TEXT, rate REAL, "
                    + "icon TEXT, income REAL, expense REAL, balance REAL, negative_max REAL, positive_max REAL, "
                    + "value_type INTEGER, include_total INTEGER, selected INTEGER"},
            {CATEGORIES, "account TEXT, category TEXT, icon TEXT, sign TEXT, number INTEGER, selected INTEGER"},
            {CURRENCIES, "iso_code TEXT, symbol TEXT, icon TEXT, selected INTEGER"},
            {AUTOMATICS, "title TEXT, period INTEGER, repeat INTEGER, each INTEGER, enabled INTEGER, account TEXT, "
                    + "category TEXT, amount REAL, sign TEXT, detail TEXT, code TEXT, initial_date TEXT, "
                    + "next_date TEXT, counter INTEGER, selected INTEGER"},
            {BUDGETS, "account TEXT, category TEXT, period INTEGER, amount REAL, budget REAL, initial_date TEXT, "
                    + "final_date TEXT, show INTEGER, number INTEGER, selected INTEGER"},
            {CARDVIEWS, "id_card INTEGER, name TEXT, period INTEGER, sign TEXT, show INTEGER, number INTEGER"},
            {PREFERENCES, "key TEXT, value TEXT"},
            {RECORDS, "title TEXT, account TEXT, category TEXT, amount REAL, sign TEXT, detail TEXT, date TEXT"}};

    // Tables that ActivityUpdateTables copies from the old schema
    private static final String[] OLD_TABLES = {"old_accounts", "old_automatics", "old_budgets",
            "old_cardviews", "old_categories", "old_movements", "old_records"};

    // A name that is not an account (all accounts, several accounts) matches every account
    private static final String IN_ACCOUNT = "(account=? OR NOT EXISTS (SELECT 1 FROM table_accounts WHERE account=?))";
    /**
     * Column order matters: account, iso_code, rate, sign and initial_balance are read by index
     * 0-4 in getSumMultiCurrency, rate and getInitialBalance.
     */
    private static final String SELECTED_ACCOUNTS = "SELECT account, iso_code, rate, sign, initial_balance FROM table_accounts WHERE selected=1";

    private static final String DEFAULT_CATEGORY_ICON = "symbol_10";
    private static final String DEFAULT_ACCOUNT_ICON = "cash";
    private static final String KEY_BUDGET_PERIOD = "budget_reduce_period";
    private static final int MONTHLY = 3;
    private static final double DEFAULT_BUDGET = 1000;
    // Default cards in display order: balances, the three add-buttons cards (hidden), flow, last
    // records, summary by category and pie chart
    private static final int[] DEFAULT_CARDS = {1, 2, 6, 7, 8, 0, 3, 4, 5};

    /**
     * Kept for string resources and for creating Function and IconFactory on first use.
     */
    private final Context context;
    /**
     * func and iconFactory stay null until func() and icons() first need them.
     */
    private Function func;
    private IconFactory iconFactory;

    public Database(Context context) {
        // The file named "database" is opened only on the first getWritableDatabase, not here.
        super(context, "database", null, VERSION);
        this.context = context;
        // BackupManager and Dropbox copy the database file itself, so no write may wait in a WAL file
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new file gets every table of TABLES with all its columns, so no column step is needed.
        createTables(db);
    }

    /** Any file may be copied over the database (old schema, backups), whatever its version. */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // A read-only handle cannot take CREATE TABLE, so tables are ensured only on writable
        // opens; missing columns are not added here but in onDatabaseChanged.
        if (!db.isReadOnly()) createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onDatabaseChanged(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onDatabaseChanged(db);
    }

    private static void createTables(SQLiteDatabase db) {
        // CREATE TABLE IF NOT EXISTS leaves existing tables and rows untouched, so this can run on
        // every open.
        for (String[] table : TABLES) db.execSQL(createSql(table));
    }

    /** Creates the missing tables and adds the missing columns (an old or restored file). */
    public void onDatabaseChanged(SQLiteDatabase db) {
        // Tables come first so that hasColumn reads every table that TABLES names.
        createTables(db);
        for (String[] table : TABLES) {
            // Each column list must stay split by ", " with the name as the first word. For
            // example "amount REAL" gives the name "amount", and when it is missing ALTER TABLE
            // adds "amount REAL", with NULL in every existing row.
            for (String column : table[1].split(", ")) {
                if (!hasColumn(db, table[0], column.split(" ")[0]))
                    db.execSQL("ALTER TABLE " + table[0] + " ADD COLUMN " + column);
            }
        }
    }

    private static String createSql(String[] table) {
        // _id INTEGER PRIMARY KEY is the rowid, so inserts get an id from SQLite, which write
        // tells from an edit by id 0.
        return "CREATE TABLE IF NOT EXISTS " + table[0] + " (_id INTEGER PRIMARY KEY, " + table[1] + ")";
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                if (c.getString(c.getColumnIndexOrThrow("name")).equals(column)) return true;
            }
        }
        return false;
    }

    /**
     * Only the table named here is created, and a name not in TABLES does nothing.
     */
    private void createTable(String name) {
        for (String[] table : TABLES) {
            if (table[0].equals(name)) getWritableDatabase().execSQL(createSql(table));
        }
    }

    public void createTableCardviews() {
        createTable(CARDVIEWS);
    }

    public void createTableCurrencies() {
        createTable(CURRENCIES);
    }

    public void createTablePreferences() {
        createTable(PREFERENCES);
    }

    public void verifyColumns() {
        // The same repair as an upgrade, run on demand.
        onDatabaseChanged(getWritableDatabase());
    }

    /** The old tables have been copied by ActivityUpdateTables before the main screen opens. */
    public void verifyDeleteOldTables() {
        // DROP TABLE IF EXISTS skips tables that are already gone, so repeated calls do nothing
        // more.
        for (String table : OLD_TABLES) deleteTable(table);
    }

    /** Budgets written with the generic "all" label get the labels of all accounts and all categories. */
    public void verifyBudgets() {
        // Only rows holding exactly the "all" label are rewritten, so a second call finds none and
        // changes nothing.
        String all = context.getString(R.string.all);
        set(BUDGETS, "account", context.getString(R.string.account_all), "account=?", all);
        set(BUDGETS, "category", context.getString(R.string.category_all), "category=?", all);
    }

    public void closeDatabase() {
        // After close, the next getWritableDatabase opens the file again and runs onOpen again.
        close();
    }

    public int getVersion() {
        // Opens the file if needed; a file created by this helper reports VERSION.
        return getWritableDatabase().getVersion();
    }

    // ---------------------------------------------------------------------------------------------
    // Private helpers

    private Function func() {
        // Made on first use and then kept for later calls.
        if (func == null) func = new Function(context);
        return func;
    }

    private IconFactory icons() {
        if (iconFactory == null) iconFactory = new IconFactory(context);
        return iconFactory;
    }

    /**
     * Every read uses the writable handle; args bind the ?s in order.
     */
    private Cursor query(String sql, String... args) {
        return getWritableDatabase().rawQuery(sql, args);
    }

    private boolean exists(String sql, String... args) {
        try (Cursor c = query(sql, args)) {
            // True when the query gives at least one row; try-with-resources closes the cursor
            // either way.
            return c.moveToFirst();
        }
    }

    private String text(String sql, String... args) {
        try (Cursor c = query(sql, args)) {
            // The first column of the first row, or null when there is no row or the value is
            // NULL.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private double number(String sql, String... args) {
        try (Cursor c = query(sql, args)) {
            // No row gives 0, and so does a NULL value, for example the SUM of no rows.
            return c.moveToFirst() ? c.getDouble(0) : 0;
        }
    }

    private List<String> list(String sql, String... args) {
        // The first column of every row, kept in query order.
        List<String> list = new ArrayList<>();
        try (Cursor c = query(sql, args)) {
            while (c.moveToNext()) list.add(c.getString(0));
        }
        return list;
    }

    /** Column/value pairs; booleans become 0/1. */
    private static ContentValues values(Object... pairs) {
        // pairs alternates name and value, so it needs an even count. Each value is stored as its
        // String form, for example true becomes 1 and then "1", 2.5 becomes "2.5", and null
        // becomes NULL; column affinity turns text back into numbers in REAL and INTEGER columns.
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Boolean) value = (Boolean) value ? 1 : 0;
            cv.put((String) pairs[i], value == null ? null : String.valueOf(value));
        }
        return cv;
    }

    private void write(String table, int id, ContentValues cv) {
        // id 0 inserts a row; any other id updates that row, and an id with no row changes
        // nothing.
        if (id == 0) getWritableDatabase().insert(table, null, cv);
        else getWritableDatabase().update(table, cv, "_id=?", new String[]{String.valueOf(id)});
    }

    private void set(String table, String column, Object value, String where, String... args) {
        // A null where updates every row of the table, which selectAllAccounts and the other
        // global setters rely on.
        getWritableDatabase().update(table, values(column, value), where, args);
    }

    private static String and(String where) {
        // For example "a=1 OR b=2" becomes " AND (a=1 OR b=2)"; the brackets keep an OR from
        // swallowing the condition before it, and a blank where adds nothing.
        return where.trim().isEmpty() ? "" : " AND (" + where + ")";
    }

    // ---------------------------------------------------------------------------------------------
    // Generic access

    public Cursor getCursor(String sql) {
        // Raw SQL with no arguments; the caller owns and closes the cursor.
        return query(sql);
    }

    /** args: the values of the ?s in where. */
    public Cursor getCursorWhere(String table, String columns, String where, String orderBy, String... args) {
        // where and orderBy are pasted into the SQL and only args are bound; a blank where or an
        // empty orderBy leaves its clause out.
        return query("SELECT " + columns + " FROM " + table + (where.trim().isEmpty() ? "" : " WHERE " + where)
                + (orderBy.isEmpty() ? "" : " ORDER BY " + orderBy), args);
    }

    public Cursor getCursorOrder(String table, String columns, String orderBy) {
        return getCursorWhere(table, columns, "", orderBy);
    }

    public String getString(Cursor c, String column) {
        // Throws IllegalArgumentException when the cursor has no such column.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    public double getDouble(Cursor c, String column) {
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }

    public int getInteger(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    /**
     * Moves c to the row whose _id is id, the tapped row of a list. The tap leaves a list's cursor
     * there, but a refresh that lands before an action reads the row swaps or moves it.
     */
    public void moveToId(Cursor c, int id) {
        // An id that is not in the cursor leaves it after the last row, where reading a column
        // throws.
        c.moveToFirst();
        while (!c.isAfterLast() && getInteger(c, "_id") != id) c.moveToNext();
    }

    /** 1, or "si" in the tables of the old schema. */
    public boolean getBoolean(Cursor c, String column) {
        // Any other value, NULL included, reads as false.
        String value = getString(c, column);
        return "1".equals(value) || "si".equals(value);
    }

    public void update(String table, String column, String value, String where) {
        // The value is bound through values, but where is pasted as SQL with no arguments.
        getWritableDatabase().update(table, values(column, value), where, null);
    }

    public void delete(String table, String where) {
        // An empty where deletes every row, which resetTable relies on.
        getWritableDatabase().delete(table, where, null);
    }

    /** what: "rows" or "cols". */
    public int getCount(String table, String what) {
        // Any what other than "cols" counts rows; "cols" takes the column count from an empty
        // LIMIT 0 result without reading data.
        if (what.equals("cols")) {
            try (Cursor c = query("SELECT * FROM " + table + " LIMIT 0")) {
                return c.getColumnCount();
            }
        }
        return (int) number("SELECT COUNT(*) FROM " + table);
    }

    public int getLastId(String table) {
        // An empty table gives a NULL maximum, which number turns into 0.
        return (int) number("SELECT MAX(_id) FROM " + table);
    }

    public boolean isTableExists(String table) {
        // Reads sqlite_master, so it works for names that may not exist and binds the name instead
        // of pasting it.
        return exists("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", table);
    }

    public boolean isTableEmpty(String table) {
        // The name is pasted into the query, so the table must exist or the query itself fails.
        return !exists("SELECT 1 FROM " + table + " LIMIT 1");
    }

    public boolean isColumnExists(String table, String column) {
        return hasColumn(getWritableDatabase(), table, column);
    }

    public void renameTable(String from, String to) {
        getWritableDatabase().execSQL("ALTER TABLE " + from + " RENAME TO " + to);
    }

    public void deleteTable(String table) {
        getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + table);
    }

    public void resetTable(String table) {
        delete(table, "");
    }

    /**
     * Deletes the data; currencies and table_preferences stay. With createDefaults the first-run
     * rows are written again (reset of the app); without, the tables stay empty (server restore).
     */
    public void reset(boolean createDefaults) {
        // The first-run rows come back only after every data table is emptied, so no old row stays
        // beside the defaults.
        for (String table : new String[]{MOVEMENTS, ACCOUNTS, CATEGORIES, AUTOMATICS, BUDGETS, CARDVIEWS, RECORDS})
            resetTable(table);
        // createAccounts reads the app currency, which reset keeps, so the new cash account gets
        // it; createBudgets adds the period preference only when the kept preferences lack it.
        if (createDefaults) {
            createCategories(context.getString(R.string.cash));
            createAccounts(true);
            createBudgets();
            createCardviews();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Sums and periods

    /** Sum of amount in table_movements for the sign and the where clause (which names the account). */
    public double getSum(String sign, String where) {
        // The sign is bound and where is added through and, so a blank where sums every account;
        // no matching rows give NULL and so 0.
        return number("SELECT SUM(amount) FROM table_movements WHERE sign=?" + and(where), sign);
    }

    public double getSum(String sign, String where, String label) {
        return getSum(sign, where);
    }

    /**
     * Sum over the selected accounts. An account whose currency differs from the app's is converted
     * by its rate. A sign other than "+" or "-" gives income minus expense. args: the values of the
     * ?s in where.
     */
    public double getSumMultiCurrency(String sign, String where, String label, String... args) {
        // Without a sign the CASE turns expenses negative, so rows +100 and -30 give 70.
        boolean signed = sign.equals("+") || sign.equals("-");
        String sql = "SELECT SUM(" + (signed ? "amount" : "CASE WHEN sign='-' THEN -amount ELSE amount END")
                + ") FROM table_movements WHERE account=?" + (signed ? " AND sign=?" : "") + and(where);
        // Read once, before the loop, and compared with each account's currency in rate.
        String appIso = getISOCode();
        double result = 0;
        try (Cursor c = query(SELECTED_ACCOUNTS)) {
            while (c.moveToNext()) {
                String account = c.getString(0);
                // The account, and the sign when there is one, come before args, matching the ?
                // order of the SQL. For example sign "-", account "Cash" and args {"x"} bind
                // {"Cash", "-", "x"}.
                String[] first = signed ? new String[]{account, sign} : new String[]{account};
                String[] values = Arrays.copyOf(first, first.length + args.length);
                System.arraycopy(args, 0, values, first.length, args.length);
                // One query per selected account; an account with no matching rows adds 0.
                double sum = number(sql, values);
                result += sum * rate(c, appIso);
            }
        }
        return result;
    }

    /** Rate of the account row (iso_code, rate at 1, 2) when its currency is not the app's. */
    private static double rate(Cursor c, String appIso) {
        String iso = c.getString(1);
        double rate = c.getDouble(2);
        // For example a sum of 50 with rate 20 in a currency other than the app's adds 1000; the
        // same currency, an empty iso_code, or a rate of 0 or less leaves the 50 as it is.
        return iso != null && !iso.isEmpty() && !iso.equals(appIso) && rate > 0 ? rate : 1;
    }

    /** Initial balances of the selected accounts ("-" accounts count negative), converted like the sums. */
    public double getInitialBalance() {
        String appIso = getISOCode();
        double result = 0;
        try (Cursor c = query(SELECTED_ACCOUNTS)) {
            while (c.moveToNext()) {
                // For example an initial balance of 200 with sign "-" counts -200; any other sign
                // counts +200, before the rate is applied.
                double balance = "-".equals(c.getString(3)) ? -c.getDouble(4) : c.getDouble(4);
                result += balance * rate(c, appIso);
            }
        }
        return result;
    }

    /** The condition that keeps the rows of the selected accounts. */
    public String getSqlAccounts() {
        // The same choice as SELECTED_ACCOUNTS, written as a condition to add to a where clause.
        return "account IN (SELECT account FROM table_accounts WHERE selected=1)";
    }

    public ArrayList<String> getYears(String order) {
        // Years come back as strings; order is pasted after ORDER BY year, for example "ASC" or
        // "DESC".
        return new ArrayList<>(list("SELECT DISTINCT year FROM table_movements ORDER BY year " + order));
    }

    public ArrayList<Integer> getMonths(int year) {
        ArrayList<Integer> months = new ArrayList<>();
        // Months with movements in that year, ascending; a year with none gives an empty list.
        try (Cursor c = query("SELECT DISTINCT month FROM table_movements WHERE year=? ORDER BY month", String.valueOf(year))) {
            while (c.moveToNext()) months.add(c.getInt(0));
        }
        return months;
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts

    public void writeAccount(int id, String account, String detail, double initialBalance, String sign,
                             String isoCode, double rate, String icon, double income, double expense,
                             double balance, double negativeMax, double positiveMax, boolean valueType,
                             boolean includeTotal, boolean selected) {
        // The three boolean flags are stored as 0 or 1 through values.
        write(ACCOUNTS, id, values("account", account, "detail", detail, "initial_balance", initialBalance,
                "sign", sign, "iso_code", isoCode, "rate", rate, "icon", icon, "income", income,
                "expense", expense, "balance", balance, "negative_max", negativeMax,
                "positive_max", positiveMax, "value_type", valueType, "include_total", includeTotal,
                "selected", selected));
    }

    /** Stores the computed totals of the account. */
    public void writeAccount(String account, double income, double expense, double balance) {
        // Matches by name, so every row holding it is updated; a name with no row changes nothing.
        getWritableDatabase().update(ACCOUNTS, values("income", income, "expense", expense, "balance", balance),
                "account=?", new String[]{account});
    }

    /**
     * First run: the cash account. Otherwise the accounts that the categories name are created
     * again (cash when there are none). The first one is selected.
     */
    public void createAccounts(boolean isFirstRun) {
        // When it is not the first run, each distinct account name in table_categories gets one
        // account, sorted by name.
        List<String> names = isFirstRun ? new ArrayList<>()
                : list("SELECT DISTINCT account FROM table_categories ORDER BY account");
        // A first run or a categories table without accounts falls back to a single cash account.
        if (names.isEmpty()) names.add(context.getString(R.string.cash));
        String isoCode = getISOCode();
        for (int i = 0; i < names.size(); i++) {
            // Each new account starts with balance 0, sign "+", rate 1, the app currency, the
            // default icon and include_total set; only index 0 is selected.
            writeAccount(0, names.get(i), "", 0, "+", isoCode, 1, DEFAULT_ACCOUNT_ICON, 0, 0, 0, 0, 0,
                    true, true, i == 0);
        }
    }

    public boolean existAccount(String account) {
        return exists("SELECT 1 FROM table_accounts WHERE account=?", account);
    }

    public boolean existAccount(String account, int excludeId) {
        // When editing, true only if a row other than excludeId already has the name.
        return exists("SELECT 1 FROM table_accounts WHERE account=? AND _id<>?", account, String.valueOf(excludeId));
    }

    public void selectAccount(String account) {
        set(ACCOUNTS, "selected", 1, "account=?", account);
    }

    public void unSelectAccount(String account) {
        set(ACCOUNTS, "selected", 0, "account=?", account);
    }

    /**
     * A null where reaches every row, so all accounts become selected.
     */
    public void selectAllAccounts() {
        set(ACCOUNTS, "selected", 1, null);
    }

    public void unSelectAllAccounts() {
        set(ACCOUNTS, "selected", 0, null);
    }

    public List<String> getListAccounts() {
        return list("SELECT account FROM table_accounts ORDER BY account");
    }

    public List<String> getListSelectedAccounts() {
        return list("SELECT account FROM table_accounts WHERE selected=1 ORDER BY account");
    }

    /** The first selected account, or the "all" label when none is selected. */
    public String getFirstSelectedAccount() {
        List<String> list = getListSelectedAccounts();
        return list.isEmpty() ? context.getString(R.string.all) : list.get(0);
    }

    /** Every account, the one named current marked selected. */
    public List<ModelAccounts> getListRowAccounts(String current) {
        List<ModelAccounts> list = new ArrayList<>();
        try (Cursor c = query("SELECT account, icon FROM table_accounts ORDER BY account")) {
            // Icon names become drawables through IconFactory; current is marked by exact name
            // equality.
            while (c.moveToNext())
                list.add(new ModelAccounts(c.getString(0), icons().getAccountResource(c.getString(1)), c.getString(0).equals(current)));
        }
        return list;
    }

    /**
     * Every account with its stored selection. The callers always pass false, false:
     * Function.getListRowAccounts adds the "multiple" and "all accounts" rows itself.
     */
    public List<ModelAccounts> getListRowAccounts(boolean addMultiple, boolean addAll) {
        List<ModelAccounts> list = new ArrayList<>();
        try (Cursor c = query("SELECT account, icon, selected FROM table_accounts ORDER BY account")) {
            // The selection stored in the table is kept as it is, unlike the overload above that
            // marks one name.
            while (c.moveToNext())
                list.add(new ModelAccounts(c.getString(0), icons().getAccountResource(c.getString(1)), c.getInt(2) == 1));
        }
        return list;
    }

    public int getAccountIcon(String account) {
        // An account with no row gives null, which is passed on to getAccountResource as it is.
        return icons().getAccountResource(text("SELECT icon FROM table_accounts WHERE account=?", account));
    }

    /** The account's currency, or the app's when the account has none. */
    public String getISOCodeFromAccount(String account) {
        String isoCode = text("SELECT iso_code FROM table_accounts WHERE account=?", account);
        return isoCode == null || isoCode.isEmpty() ? getISOCode() : isoCode;
    }

    public String getSymbolFromAccount(String account) {
        return getSymbolFromIsoCode(getISOCodeFromAccount(account));
    }

    public double getRateFromAccount(String account) {
        String rate = text("SELECT rate FROM table_accounts WHERE account=?", account);
        // No row and a NULL rate both give null here and so 1, which makes
        // getSumMultiCurrency-style conversions leave the amount unchanged.
        return rate == null ? 1 : Double.parseDouble(rate);
    }

    /**
     * Gives every account the same currency at once.
     */
    public void updateCurrencyAccounts(String isoCode) {
        set(ACCOUNTS, "iso_code", isoCode, null);
    }

    /**
     * Only accounts with a NULL or empty iso_code take isoCode; the others keep theirs.
     */
    public void updateEmptyCurrencyAccounts(String isoCode) {
        set(ACCOUNTS, "iso_code", isoCode, "iso_code IS NULL OR iso_code=''");
    }

    // ---------------------------------------------------------------------------------------------
    // Categories

    public void writeCategory(int id, String account, String category, String icon, String sign, boolean selected) {
        // number starts at 0 for every category.
        write(CATEGORIES, id, values("account", account, "category", category, "icon", icon, "sign", sign,
                "number", 0, "selected", selected));
    }

    /** The default expense and income categories of the account. */
    public void createCategories(String account) {
        // Expense names get "-" and income names "+", all with the default icon and unselected.
        for (String category : context.getResources().getStringArray(R.array.categories_expense))
            writeCategory(0, account, category, DEFAULT_CATEGORY_ICON, "-", false);
        for (String category : context.getResources().getStringArray(R.array.categories_income))
            writeCategory(0, account, category, DEFAULT_CATEGORY_ICON, "+", false);
    }

    public boolean existCategory(String category, String account, String sign) {
        // Passing 0 checks every row, as rows inserted by write get their ids from SQLite,
        // starting at 1.
        return existCategory(category, account, sign, 0);
    }

    public boolean existCategory(String category, String account, String sign, int excludeId) {
        // Bound in ? order: category, sign, excludeId, then the account twice for the IN_ACCOUNT
        // condition; an account label that is not an account checks every account.
        return exists("SELECT 1 FROM table_categories WHERE category=? AND sign=? AND _id<>? AND " + IN_ACCOUNT,
                category, sign, String.valueOf(excludeId), account, account);
    }

    /** Renames (and re-icons) the category in every account. */
    public void updateCategories(String oldName, String newName, String icon) {
        // Matches by name alone, so the rename reaches both signs as well as every account.
        getWritableDatabase().update(CATEGORIES, values("category", newName, "icon", icon),
                "category=?", new String[]{oldName});
    }

    public void selectCategory(int id) {
        set(CATEGORIES, "selected", 1, "_id=?", String.valueOf(id));
    }

    public void unSelectCategory(int id) {
        set(CATEGORIES, "selected", 0, "_id=?", String.valueOf(id));
    }

    public List<String> getCategories(String account, String sign) {
        // Only the exact account and sign match, unlike getListRowCategories, which widens a label
        // that is not an account.
        return list("SELECT category FROM table_categories WHERE account=? AND sign=? ORDER BY category", account, sign);
    }

    /**
     * Categories of the account (of every account when it names none) and of the sign ("+" or
     * "-"; any other sign keeps both), current marked selected. With addAll and at least one
     * category, the "all" row comes first.
     */
    public List<ModelCategories> getListRowCategories(String current, String sign, String account, boolean addAll) {
        boolean signed = sign.equals("+") || sign.equals("-");
        // GROUP BY gives each name once even when several accounts hold it; the icon then comes
        // from one of those rows.
        String sql = "SELECT category, icon FROM table_categories WHERE " + IN_ACCOUNT
                + (signed ? " AND sign=?" : "") + " GROUP BY category ORDER BY category";
        List<ModelCategories> list = new ArrayList<>();
        // Bind order follows the ?s: the account twice, then the sign when one is filtered.
        try (Cursor c = signed ? query(sql, account, account, sign) : query(sql, account, account)) {
            while (c.moveToNext())
                list.add(new ModelCategories(c.getString(0), sign, account, icons().getCategoryResource(c.getString(1)),
                        c.getString(0).equals(current)));
        }
        String all = context.getString(R.string.all);
        // The all row is never added to an empty list, so an account with no categories shows no
        // rows at all.
        if (addAll && !list.isEmpty()) list.add(0, new ModelCategories(all, sign, account, R.drawable.cat_all, all.equals(current)));
        return list;
    }

    public int getCategoryIcon(String category, String sign, String account, boolean isTransfer) {
        // Transfers get the transfer icon without a query.
        if (isTransfer) return R.drawable.cat_transfer;
        // When several rows match, the first row's icon is used; no match passes null to
        // getCategoryResource.
        return icons().getCategoryResource(text("SELECT icon FROM table_categories WHERE category=? AND sign=? AND " + IN_ACCOUNT,
                category, sign, account, account));
    }

    // ---------------------------------------------------------------------------------------------
    // Currencies

    /** The currencies of the device's locales, with the symbol used where each is current. */
    public void createCurrencies() {
        // The TreeMap keeps codes in alphabetical order, which is the order of insertion below.
        Map<String, String> currencies = new TreeMap<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                Currency currency = Currency.getInstance(locale);
                // A country without a currency gives null; a code already met keeps the symbol of
                // the first locale that had it.
                if (currency != null && !currencies.containsKey(currency.getCurrencyCode()))
                    currencies.put(currency.getCurrencyCode(), currency.getSymbol(locale));
            } catch (IllegalArgumentException e) {
                // a locale without a country has no currency
            }
        }
        SQLiteDatabase db = getWritableDatabase();
        // All inserts go into one transaction, so the whole list is committed at once rather than
        // row by row.
        db.beginTransaction();
        for (Map.Entry<String, String> entry : currencies.entrySet())
            writeCurrency(0, entry.getKey(), entry.getValue(), "");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void writeCurrency(int id, String isoCode, String symbol, String icon) {
        ContentValues cv = values("iso_code", isoCode, "symbol", symbol, "icon", icon);
        // Only a new row gets selected 0; editing a row leaves its selection as it was.
        if (id == 0) cv.put("selected", 0);
        write(CURRENCIES, id, cv);
    }

    /** ISO code of the app's currency, "" when none is selected. */
    public String getISOCode() {
        String isoCode = text("SELECT iso_code FROM table_currencies WHERE selected=1");
        // No selected row gives "" instead of null.
        return isoCode == null ? "" : isoCode;
    }

    /** Makes isoCode the app's currency (the only selected one). */
    public void setISOCode(String isoCode) {
        // (iso_code=?) is 1 on matching rows and 0 on the rest, so one UPDATE selects isoCode and
        // clears all others; an unknown code leaves no currency selected.
        getWritableDatabase().execSQL("UPDATE table_currencies SET selected=(iso_code=?)", new Object[]{isoCode});
    }

    public void unSelectAllCurrencies() {
        set(CURRENCIES, "selected", 0, null);
    }

    public String getSymbol() {
        return getSymbolFromIsoCode(getISOCode());
    }

    public String getSymbolFromIsoCode(String isoCode) {
        String symbol = text("SELECT symbol FROM table_currencies WHERE iso_code=?", isoCode);
        // An unknown code gives "" instead of null.
        return symbol == null ? "" : symbol;
    }

    public boolean existISOCode(String isoCode) {
        return existISOCode(isoCode, 0);
    }

    public boolean existISOCode(String isoCode, int excludeId) {
        // When editing, true only if a row other than excludeId already has the code.
        return exists("SELECT 1 FROM table_currencies WHERE iso_code=? AND _id<>?", isoCode, String.valueOf(excludeId));
    }

    public List<ModelCurrency> getListRowCurrencies(String isoCode) {
        List<ModelCurrency> list = new ArrayList<>();
        try (Cursor c = query("SELECT iso_code, symbol FROM table_currencies ORDER BY iso_code")) {
            while (c.moveToNext()) list.add(new ModelCurrency(c.getString(0), c.getString(1), c.getString(0).equals(isoCode)));
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // Movements and records

    /** date, time and the columns derived from them, which the reports filter and sort on. */
    private ContentValues dateValues(String date, String time) {
        // Every derived column is computed from the same date and time, so they stay in step with
        // the date and time columns on each write.
        Function f = func();
        return values("date", date, "time", time, "date_idx", f.getDateIdx(date, time),
                "day", f.getDayInteger(date), "week", f.getWeekInteger(date), "fortnight", f.getBiweekInteger(date),
                "month", f.getMonthInteger(date), "year", f.getYearInteger(date));
    }

    /** The currency is the account's. */
    public void writeMovement(int id, String account, String category, String amount, String sign, String detail,
                              String date, String time, String picture, String code, boolean confirmed,
                              boolean transfer) {
        ContentValues cv = dateValues(date, time);
        // cv already holds the date columns and putAll adds the rest. iso_code is taken from the
        // account at write time, so a later change of the account's currency does not alter stored
        // movements.
        cv.putAll(values("account", account, "category", category, "amount", amount, "sign", sign,
                "detail", detail, "picture", picture, "code", code, "confirmed", confirmed, "transfer", transfer,
                "iso_code", getISOCodeFromAccount(account), "selected", false));
        write(MOVEMENTS, id, cv);
    }

    /**
     * Edits both halves of the transfer stored at dateIdx: detail, date and time for both, the
     * amount for the halves in isoCode (the other currency holds a converted amount).
     */
    public void updateTransfer(String amount, String detail, String date, String time, String dateIdx, String isoCode) {
        SQLiteDatabase db = getWritableDatabase();
        // The amount is written first, while date_idx still has its old value. The second update
        // rewrites date_idx from the new date and time; in the other order, this update would find
        // no rows.
        db.update(MOVEMENTS, values("amount", amount), "transfer=1 AND date_idx=? AND iso_code=?",
                new String[]{dateIdx, isoCode});
        ContentValues cv = dateValues(date, time);
        cv.put("detail", detail);
        db.update(MOVEMENTS, cv, "transfer=1 AND date_idx=?", new String[]{dateIdx});
    }

    public void writeRecord(int id, String account, String title, String category, String amount, String sign,
                            String detail, String date) {
        write(RECORDS, id, values("title", title, "account", account, "category", category, "amount", amount,
                "sign", sign, "detail", detail, "date", date));
    }

    // ---------------------------------------------------------------------------------------------
    // Frequent operations, budgets, cards, preferences

    /** Saving schedules the operation again from nextDate, so the counter restarts. */
    public void writeAutomatic(int id, String title, int period, int repeat, int each, boolean enabled, String account,
                               String category, double amount, String sign, String detail, String code,
                               String initialDate, String nextDate) {
        // counter goes back to 0 and selected is cleared on every save, insert or edit.
        write(AUTOMATICS, id, values("title", title, "period", period, "repeat", repeat, "each", each,
                "enabled", enabled, "account", account, "category", category, "amount", amount, "sign", sign,
                "detail", detail, "code", code, "initial_date", initialDate, "next_date", nextDate, "counter", 0,
                "selected", false));
    }

    public void operationActivate(int id, String initialDate) {
        // Restarts the schedule at initialDate with counter 0; with id 0 it would insert a row
        // holding only these three columns.
        write(AUTOMATICS, id, values("enabled", true, "next_date", initialDate, "counter", 0));
    }

    public void operationDeactivate(int id) {
        // Only enabled changes; next_date and counter stay, so a later operationActivate sets them
        // again.
        write(AUTOMATICS, id, values("enabled", false));
    }

    public void writeBudget(int id, String account, String category, int period, double amount, double budget,
                            String initialDate, String finalDate, boolean show) {
        // number and selected restart at 0 on every save.
        write(BUDGETS, id, values("account", account, "category", category, "period", period, "amount", amount,
                "budget", budget, "initial_date", initialDate, "final_date", finalDate, "show", show,
                "number", 0, "selected", false));
    }

    /**
     * A monthly budget for all accounts and categories. Its period is already in the current
     * numbering, which the budget_reduce_period preference tells FragmentBudgets.
     */
    public void createBudgets() {
        writeBudget(0, context.getString(R.string.account_all), context.getString(R.string.category_all), MONTHLY,
                0, DEFAULT_BUDGET, "", "", true);
        // The preference is written only when the key is missing, so a kept preference is not
        // duplicated.
        if (!exists("SELECT 1 FROM table_preferences WHERE key=?", KEY_BUDGET_PERIOD))
            writePreference(0, KEY_BUDGET_PERIOD, "true");
    }

    public void setTotalSpent(int id, double total) {
        // amount holds the spent total and budget the limit, matching createBudgets, which writes
        // 0 and DEFAULT_BUDGET.
        write(BUDGETS, id, values("amount", total));
    }

    public void writeCardview(int id, int idCard, String name, int period, String sign, boolean show, int number) {
        write(CARDVIEWS, id, values("id_card", idCard, "name", name, "period", period, "sign", sign,
                "show", show, "number", number));
    }

    public void writeCardview(int id, int idCard, int period, String sign, boolean show, int number) {
        writeCardview(id, idCard, "", period, sign, show, number);
    }

    /** Cards 0 to 8; the add-buttons cards 6, 7 and 8 start hidden. */
    public void createCardviews() {
        // The array index becomes number, the display position. For example card 6 sits at index
        // 2, so it gets number 2 and show false; cards below 6 are shown.
        for (int i = 0; i < DEFAULT_CARDS.length; i++)
            writeCardview(0, DEFAULT_CARDS[i], MONTHLY, "-", DEFAULT_CARDS[i] < 6, i);
    }

    /**
     * Matches id_card, not _id, so every row of that card gets the name.
     */
    public void setCardviewName(int idCard, String name) {
        set(CARDVIEWS, "name", name, "id_card=?", String.valueOf(idCard));
    }

    public void setCardviewIndex(int idCard, int index) {
        set(CARDVIEWS, "number", index, "id_card=?", String.valueOf(idCard));
    }

    public boolean isShownViewButtonsAdd() {
        // True when any one of cards 6, 7 or 8 is shown.
        return exists("SELECT 1 FROM table_cardviews WHERE id_card IN (6, 7, 8) AND show=1");
    }

    public void writePreference(int id, String key, String value) {
        // With id 0 a new row is inserted even when the key already exists, since nothing here
        // makes keys unique.
        write(PREFERENCES, id, values("key", key, "value", value));
    }
}
