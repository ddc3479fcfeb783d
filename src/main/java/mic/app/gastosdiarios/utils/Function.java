/*
 * Gathers helpers built around one Context: reading the "store_values" preferences, detecting the
 * licence package through PackageManager, converting text to and from numbers, and working with
 * dates stored as "dd/MM/yyyy" and times stored as "hh:mm am". The date helpers cut strings at
 * fixed character positions, so they rely on exactly that layout, and they throw on shorter text.
 * getDateToDisplay and getTimeToDisplay convert to the formats chosen in settings, and getTimeApp
 * maps back. Week numbering comes from the "week_start_day" preference through getWeekOffset,
 * which getWeekInteger, getWeekDate and getWeekPeriod share so their results agree. The
 * no-argument constructor leaves context null, so only helpers that never touch it work on such an
 * instance.
 */
package mic.app.gastosdiarios.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityHelp;
import mic.app.gastosdiarios.adapters.AdapterSimpleText;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.models.ModelSimpleText;

/**
 * Shared helpers: preferences, dates and times ("dd/MM/yyyy", "hh:mm am"), numbers, SQL pieces
 * and the licence check.
 */
public class Function {

    private static final String PREFERENCES = "store_values";
    private static final String PACKAGE_LICENSE = "mic.app.gastosdiarios_licencia";
    /**
     * These are the values of "account_selection" that mean the multiple row and the all-accounts
     * row; the default value 1 is neither of them.
     */
    private static final int SELECTION_MULTIPLE = 2, SELECTION_ALL_ACCOUNTS = 3;
    private Context context;

    public Function() {
    }

    public Function(Context context) {
        this.context = context;
    }

    // ---------------------------------------------------------------- preferences and app state

    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** What ActivityMain stored from the licence app on this launch. */
    public boolean isPRO() {
        return getSharedPreferences().getBoolean("is_pro", false);
    }

    public boolean existPackageLicence() {
        // getLicenseVersion returns null only when PackageManager cannot find the licence package.
        return getLicenseVersion() != null;
    }

    public boolean isRightVersion(String version) {
        // The version must be non-null; the result is false when the licence package is absent,
        // because equals(null) is false.
        return version.equals(getLicenseVersion());
    }

    private String getLicenseVersion() {
        try {
            return context.getPackageManager().getPackageInfo(PACKAGE_LICENSE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getPackageApp() {
        // Only the "details?id=" query part is built; no scheme or host is included.
        return "details?id=" + context.getPackageName();
    }

    public String getPackageLicense() {
        return "details?id=" + PACKAGE_LICENSE;
    }

    public boolean isEnabledFloatingButton() {
        // A missing value counts as 1, so the button is on by default, and any non-zero value
        // keeps it on.
        return getSharedPreferences().getInt("floating_button", 1) != 0;
    }

    /** Appended to a WHERE clause: leaves transfers out when the given setting is off. */
    public String getSqlTransfer(String key) {
        // A missing setting keeps transfers (an empty string). The filter starts with AND, so the
        // caller's WHERE clause must already hold a condition.
        return getSharedPreferences().getBoolean(key, true) ? "" : "AND transfer<>'1'";
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unfound package yields an empty string rather than null, so concatenation in
            // getAppNameAndVersion and getDeviceInfo never prints "null".
            return "";
        }
    }

    public String getAppNameAndVersion() {
        return getstr(R.string.app_name) + " " + getAppVersion();
    }

    public String getDeviceInfo() {
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nApp: " + getAppVersion() + (isPRO() ? " PRO" : "");
    }

    public void openFAQ() {
        Intent intent = new Intent(context, ActivityHelp.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public List<String> getListStrings() {
        // The returned titles keep exactly this order, one per id.
        int[] ids = {R.string.title_home, R.string.title_add_expense, R.string.title_add_income,
                R.string.title_transfer, R.string.title_movement_list, R.string.title_agenda,
                R.string.title_accounts, R.string.title_budgets, R.string.title_report_by_date,
                R.string.title_report_by_category, R.string.title_frequent_records,
                R.string.title_settings, R.string.title_database, R.string.title_help};
        List<String> list = new ArrayList<>();
        for (int id : ids) list.add(getstr(id));
        return list;
    }

    // ---------------------------------------------------------------- resources and views

    public String getstr(int resId) {
        return context.getString(resId);
    }

    public void toast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public List<String> getListFromResource(int arrayId) {
        // The array is copied into an ArrayList so callers can add or remove items, which
        // Arrays.asList alone would reject.
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(arrayId)));
    }

    public String getElementFromResource(int index, int arrayId) {
        // The index must lie within the array or ArrayIndexOutOfBoundsException is thrown; the
        // array is reread on every call.
        return context.getResources().getStringArray(arrayId)[index];
    }

    /** Fills the list of a dialog_listview dialog, marking and showing the current item. */
    public ListView createListToChoose(Dialog dialog, String current, List<String> items) {
        ListView listView = dialog.findViewById(R.id.listView);
        List<ModelSimpleText> rows = new ArrayList<>();
        // The position stays 0 when nothing matches current. Every equal item is checked, but the
        // last one found decides where the list scrolls.
        int position = 0;
        for (int i = 0; i < items.size(); i++) {
            boolean checked = items.get(i).equals(current);
            if (checked) position = i;
            rows.add(new ModelSimpleText(items.get(i), checked));
        }
        listView.setAdapter(new AdapterSimpleText(dialog.getContext(), rows));
        listView.setSelection(position);
        return listView;
    }

    public List<ModelImageText> getListActions(boolean withDetails) {
        List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText(R.drawable.option_edit, R.string.edit));
        list.add(new ModelImageText(R.drawable.option_delete, R.string.delete));
        if (withDetails) list.add(new ModelImageText(R.drawable.option_details, R.string.detail));
        return list;
    }

    /** Enables the button while the watched field holds text. */
    public TextWatcher getWatcher(EditText watched, Button button) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watched field's text is read rather than s, and whitespace-only text keeps
                // the button disabled.
                button.setEnabled(!watched.getText().toString().trim().isEmpty());
            }
        };
    }

    public boolean isTablet() {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isTabletLandscape() {
        return isTablet() && isLandscape();
    }

    /** Length at which account names are cut. */
    public int getMaxLength() {
        // Names are cut at 30 characters on tablets and 20 elsewhere.
        return isTablet() ? 30 : 20;
    }

    /** Lasts as long as the row delete animation. */
    public long getAnimationDelay() {
        // The animation resource is reloaded on every call just to read its duration.
        return AnimationUtils.loadAnimation(context, R.anim.delete).getDuration();
    }

    public String getHeader(int resId) {
        // Colons and semicolons are removed anywhere in the text, then the text is trimmed; for
        // example, "Total:" becomes "Total".
        return getstr(resId).replace(":", "").replace(";", "").trim();
    }

    // ---------------------------------------------------------------- numbers and text

    private String normalize(String value) {
        // Null becomes "" and all spaces are removed. A dot marks the decimal point, so commas are
        // dropped as grouping ("1,250.50" becomes "1250.50"). Without a dot, a comma is taken as
        // the decimal point ("12,5" becomes "12.5").
        String text = value == null ? "" : value.trim().replace(" ", "");
        return text.contains(".") ? text.replace(",", "") : text.replace(",", ".");
    }

    /** Bad or empty text gives 0. */
    public double strToDouble(String value) {
        try {
            double result = Double.parseDouble(normalize(value));
            // Double.parseDouble accepts "NaN" and "Infinity", so those are mapped to 0 like
            // unparsable text.
            return Double.isNaN(result) || Double.isInfinite(result) ? 0 : result;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int strToInt(String value) {
        try {
            // Null input lands in the NullPointerException branch; trimmed non-integers such as
            // "12a" or "1.5" also give 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** Plain number text with at most two decimals; NaN and infinity give "0". */
    public String roundDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
        // BigDecimal.valueOf goes through the double's shortest decimal text before rounding half
        // up. So 1.005 becomes 1.01 and 2.345 becomes 2.35, then trailing zeros are dropped.
        return plain(BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP));
    }

    /** Plain text without trailing zeros, e.g. 12.50 gives "12.5" and 0.00 gives "0". */
    String plain(BigDecimal value) {
        // Zero of any scale is caught first so it always prints as "0". toPlainString keeps
        // stripped values such as 12000000 from showing in exponent form.
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    public boolean isNotValidDouble(String value) {
        try {
            double result = Double.parseDouble(normalize(value));
            // Null, empty and unparsable text are all invalid, as are "NaN" and "Infinity" after
            // normalize.
            return Double.isNaN(result) || Double.isInfinite(result);
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /** The amount as stored in the database, e.g. "1,250.50" gives "1250.5". */
    public String getFormattedValue(String value) {
        // The value goes through strToDouble, so invalid text is stored as "0" rather than
        // rejected; the amount is not rounded here.
        return plain(BigDecimal.valueOf(strToDouble(value)));
    }

    public String doubleDigit(int number) {
        // Only 0 to 9 get a leading zero: 7 gives "07", and negative numbers such as -5 stay "-5".
        return (number >= 0 && number < 10 ? "0" : "") + number;
    }

    public String trimEnd(String text) {
        // Only trailing whitespace is removed; leading spaces stay.
        return text.replaceAll("\\s+$", "");
    }

    public String createCode() {
        return UUID.randomUUID().toString();
    }

    public List<String> stringToList(String text) {
        List<String> list = new ArrayList<>();
        if (text == null || text.isEmpty()) return list;
        // Items are trimmed and blank ones are dropped, so "a, ,b" gives [a, b]; listToString
        // rejoins them without spaces.
        for (String item : text.split(",")) {
            if (!item.trim().isEmpty()) list.add(item.trim());
        }
        return list;
    }

    public String listToString(List<String> list) {
        return TextUtils.join(",", list);
    }

    // ---------------------------------------------------------------- dates ("dd/MM/yyyy")

    private String format(Calendar calendar) {
        // Locale.US keeps the digits ASCII whatever the device locale is, matching the fixed
        // positions the parsers below read.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(calendar.getTime());
    }

    private Calendar getCalendar(String date) {
        // Calendar months are zero-based, hence the minus 1 on the month read from characters 3 to
        // 5.
        return new GregorianCalendar(getYearInteger(date), getMonthInteger(date) - 1, getDayInteger(date));
    }

    public String getDate() {
        return format(Calendar.getInstance());
    }

    /**
     * The day, month and year getters read fixed positions 0-2, 3-5 and 6-10 of "dd/MM/yyyy";
     * unparsable digits give 0 via strToInt.
     */
    public int getDayInteger(String date) {
        return strToInt(date.substring(0, 2));
    }

    public int getMonthInteger(String date) {
        return strToInt(date.substring(3, 5));
    }

    public int getYearInteger(String date) {
        return strToInt(date.substring(6, 10));
    }

    /** The date in the order chosen in the settings ("date_format"). */
    public String getDateToDisplay(String date) {
        // Null or anything not exactly 10 characters is returned unchanged.
        if (date == null || date.length() != 10) return date;
        String day = date.substring(0, 2), month = date.substring(3, 5), year = date.substring(6, 10);
        // Both the default and any unknown setting keep the stored day-first order.
        switch (getSharedPreferences().getString("date_format", "dd/mm/yyyy")) {
            case "mm/dd/yyyy":
                return month + "/" + day + "/" + year;
            case "yyyy/mm/dd":
                return year + "/" + month + "/" + day;
            default:
                return date;
        }
    }

    private String getWeekDayName(String date) {
        // DAY_OF_WEEK runs from Sunday = 1, so the week_days array must start with Sunday at index
        // 0.
        return getListFromResource(R.array.week_days).get(getCalendar(date).get(Calendar.DAY_OF_WEEK) - 1);
    }

    private String cut(String text) {
        return text.length() > 3 ? text.substring(0, 3) : text;
    }

    public String getCompleteDate(String date) {
        // The day is printed as an int, so a leading zero is dropped ("05" shows as 5), unlike
        // getDayString, which keeps both characters.
        return getWeekDayName(date) + ", " + getDayInteger(date) + " " + getMonthName(date) + " " + getYearInteger(date);
    }

    public String getDayString(String date) {
        return cut(getWeekDayName(date)) + " " + date.substring(0, 2);
    }

    public String getMonthName(String date) {
        // Month 1 maps to index 0 of the months array; month 0 from bad text would index -1 and
        // throw.
        return getElementFromResource(getMonthInteger(date) - 1, R.array.months);
    }

    public String getShortMonthName(String date) {
        return cut(getMonthName(date));
    }

    public int getLastDayOfMonth(String date) {
        return getCalendar(date).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public int getMaxDayOfMonth(int month, int year) {
        // Day 1 is used so building the calendar never rolls into the next month; February gives
        // 29 in leap years.
        return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Days in the month before the given one. */
    public int getMaxDayOfPreviewMonth(int month, int year) {
        // January, or any month below 1, looks back to December of the previous year.
        return month <= 1 ? getMaxDayOfMonth(12, year - 1) : getMaxDayOfMonth(month - 1, year);
    }

    public boolean isLeapYear(int year) {
        return new GregorianCalendar().isLeapYear(year);
    }

    /** Days between 1 January and the start of week 1, as set by "week_start_day". */
    private int getWeekOffset(int year) {
        boolean monday = getSharedPreferences().getString("week_start_day", "sunday").equals("monday");
        int firstDay = monday ? Calendar.MONDAY : Calendar.SUNDAY;
        // This counts the days from the chosen week start up to 1 January. If 1 January is a
        // Wednesday (4), a Sunday start gives 3 and a Monday start gives 2. The +7 keeps the
        // result non-negative: a Sunday (1) with a Monday start gives (1 - 2 + 7) % 7 = 6.
        return (new GregorianCalendar(year, 0, 1).get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
    }

    /** Week of the year, from 1; week 1 holds 1 January and weeks never cross into another year. */
    public int getWeekInteger(String date) {
        // With offset 3, day 1 gives (0 + 3) / 7 + 1 = 1 and day 5 gives (4 + 3) / 7 + 1 = 2, so
        // week 1 may be shorter than seven days.
        return (getCalendar(date).get(Calendar.DAY_OF_YEAR) - 1 + getWeekOffset(getYearInteger(date))) / 7 + 1;
    }

    /** Fortnight 1..24: odd from the 1st, even from the 16th of each month. */
    public int getBiweekInteger(String date) {
        // For example, month 3, day 16 gives (3 - 1) * 2 + 2 = 6; days 1 to 15 give the odd number
        // 5.
        return (getMonthInteger(date) - 1) * 2 + (getDayInteger(date) > 15 ? 2 : 1);
    }

    private Calendar getDayOfYear(int year, int dayOfYear) {
        Calendar calendar = new GregorianCalendar(year, 0, 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        // The day is clamped into the year, so week 1's start before 1 January becomes 1 January,
        // and a last week running past year end stops at the last day.
        calendar.set(Calendar.DAY_OF_YEAR, Math.max(1, Math.min(days, dayOfYear)));
        return calendar;
    }

    /** First day of the week within the year. */
    public String getWeekDate(int week, int year) {
        // With offset 3, week 2 gives 7 - 3 + 1 = day 5; week 1 gives -2, which is clamped to day
        // 1.
        return format(getDayOfYear(year, (week - 1) * 7 - getWeekOffset(year) + 1));
    }

    public String getWeekPeriod(int week, int year) {
        int first = (week - 1) * 7 - getWeekOffset(year) + 1;
        String date1 = format(getDayOfYear(year, first));
        String date2 = format(getDayOfYear(year, first + 6));
        // The result reads "dd Mon - dd Mon", with the day keeping its leading zero and the month
        // name cut to three characters.
        return date1.substring(0, 2) + " " + getShortMonthName(date1) + " - " + date2.substring(0, 2) + " " + getShortMonthName(date2);
    }

    public List<String> getWeekList(int year) {
        List<String> list = new ArrayList<>();
        // The number of weeks is the week number of the year's last day, so it changes with the
        // year and the week start setting.
        int weeks = getWeekInteger("31/12/" + year);
        for (int week = 1; week <= weeks; week++) list.add(getWeekPeriod(week, year));
        return list;
    }

    public List<String> getBiweekList(int year) {
        List<String> list = new ArrayList<>();
        List<String> months = getListFromResource(R.array.months);
        for (int month = 1; month <= 12; month++) {
            list.add(months.get(month - 1) + " (1-15)");
            // The second half ends at the month's real last day, so February lists 16-28 or 16-29.
            list.add(months.get(month - 1) + " (16-" + getMaxDayOfMonth(month, year) + ")");
        }
        return list;
    }

    /**
     * Sortable value of the date_idx column, "yyyy-MM-dd HH:mm:ss". The time may be "HH:mm:ss"
     * or the app's "hh:mm am"/"hh:mm pm".
     */
    public String getDateIdx(String date, String time) {
        // "07:30 pm" gives hour 7 and minute 30. The am/pm branch makes it 7 % 12 + 12 = 19, and
        // "12:15 am" gives hour 0. "14:05:09" keeps hour 14 and reads second 9; shorter text
        // leaves the missing parts at 0.
        int hour = time.length() >= 2 ? strToInt(time.substring(0, 2)) : 0;
        int minute = time.length() >= 5 ? strToInt(time.substring(3, 5)) : 0;
        int second = 0;
        if (time.endsWith("am") || time.endsWith("pm")) {
            hour = hour % 12 + (time.endsWith("pm") ? 12 : 0);
        } else if (time.length() >= 8) {
            second = strToInt(time.substring(6, 8));
        }
        // The date is reordered year first so that plain string comparison of date_idx sorts
        // chronologically.
        return date.substring(6, 10) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2) + " "
                + doubleDigit(hour) + ":" + doubleDigit(minute) + ":" + doubleDigit(second);
    }

    // ---------------------------------------------------------------- times ("hh:mm am")

    public int getHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public int getAmPm() {
        return Calendar.getInstance().get(Calendar.AM_PM);
    }

    public int getAmPm(int hourOfDay) {
        // Hours 12 to 23 count as pm (1); 0 to 11 count as am (0).
        return hourOfDay >= 12 ? 1 : 0;
    }

    public String getTime() {
        return getTime(getHour(), getMinute(), getAmPm());
    }

    public String getTime(int hourOfDay, int minute) {
        return getTime(hourOfDay, minute, getAmPm(hourOfDay));
    }

    /** The hour may be 0-23 or 1-12; amPm is 0 for am and 1 for pm. */
    public String getTime(int hour, int minute, int amPm) {
        // Hours that are multiples of 12 show as 12, so 0 and 12 both give "12". amPm alone
        // decides the suffix, so a 24-hour value with an inconsistent amPm is not corrected.
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        return doubleDigit(hour12) + ":" + doubleDigit(minute) + (amPm == 1 ? " pm" : " am");
    }

    public boolean is24HoursMode() {
        // Only the exact value "24:00 hrs" turns on 24-hour mode; the default and anything else
        // keep 12-hour display.
        return getSharedPreferences().getString("time_format", "12:00 pm").equals("24:00 hrs");
    }

    /** The app time in the form chosen in the settings ("time_format"). */
    public String getTimeToDisplay(String time) {
        // Only 8-character app times ending in am/pm, such as "07:30 pm", are converted; anything
        // else, null included, comes back as given.
        if (!is24HoursMode() || time == null || time.length() != 8 || !(time.endsWith("am") || time.endsWith("pm"))) {
            return time;
        }
        // "07:30 pm" gives 19 and "19:30 hrs"; "12:05 am" gives 0 and "00:05 hrs".
        int hour = strToInt(time.substring(0, 2)) % 12 + (time.endsWith("pm") ? 12 : 0);
        return doubleDigit(hour) + ":" + time.substring(3, 5) + " hrs";
    }

    /** Inverse of getTimeToDisplay. */
    public String getTimeApp(String time) {
        // Already-app times and text shorter than five characters are returned as is. "19:30 hrs"
        // gives getTime(19, 30), which is "07:30 pm".
        if (time.endsWith("am") || time.endsWith("pm") || time.length() < 5) return time;
        return getTime(strToInt(time.substring(0, 2)), strToInt(time.substring(3, 5)));
    }

    // ---------------------------------------------------------------- accounts

    public String getSelectedAccounts(Database database) {
        // The names are joined with a comma and a space, in the order the database returns them.
        return TextUtils.join(", ", database.getListSelectedAccounts());
    }

    /** Each account, then a "multiple" row and an "all accounts" row, marked by "account_selection". */
    public List<ModelAccounts> getListRowAccounts(Database database) {
        // A missing value reads as 1, which is neither combined row, so the database's own marks
        // are kept.
        int selection = getSharedPreferences().getInt("account_selection", 1);
        List<ModelAccounts> list = database.getListRowAccounts(false, false);
        if (selection == SELECTION_MULTIPLE || selection == SELECTION_ALL_ACCOUNTS) {
            // When a combined row is the choice, every single account is unmarked so only one row
            // appears selected.
            for (ModelAccounts row : list) row.setSelected(false);
        }
        // The two combined rows always come last, after the accounts, and share the cards icon.
        list.add(new ModelAccounts(getstr(R.string.account_multiple), R.drawable.acc_cards, selection == SELECTION_MULTIPLE));
        list.add(new ModelAccounts(getstr(R.string.account_all), R.drawable.acc_cards, selection == SELECTION_ALL_ACCOUNTS));
        return list;
    }
}
