/*
 * Turns recurring operations into movements. updateSchedules collects the codes of the enabled
 * rows and closes its cursor, then calls createRecordsFromOperation for each code. That method
 * walks the dates with first and next from next_date, or initial_date, writes one movement for
 * each due date that has none yet, and stores the following date and the new counter. getMatches
 * and getFinalDate do the same walk without writing, so previews agree with an update. Dates are
 * "dd/MM/yyyy" strings, parsed strictly into Calendars at midnight and compared with today at
 * midnight.
 */
package mic.app.gastosdiarios.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mic.app.gastosdiarios.files.Database;

/**
 * Creates in table_movements the due records of the operations of table_automatics and moves
 * their next_date forward. Runs on background threads, so it never touches the UI.
 * Periods are the rows of R.array.frequent_list: 0 daily, 1 weekly (each = day of the week,
 * 1 Sunday .. 7 Saturday), 2 every two weeks, 3 monthly, 4 every 2 months, 5 every 3 months,
 * 6 every 6 months (each = day of the month, the last day when the month is shorter).
 */
public class Schedules {

    private static final String TAG = "SCHEDULES";
    /**
     * Months to step, indexed by period. Periods 0 to 2 are handled in next before this table is
     * read; any period past 6 steps one month.
     */
    private static final int[] MONTHS = {0, 0, 0, 1, 2, 3, 6};

    private final Context context;
    /**
     * Made strict in the constructor, so a day that is out of range for its month fails to parse
     * instead of rolling into the next month.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    public Schedules(Context context) {
        this.context = context;
        format.setLenient(false);
    }

    /** Creates the pending records of every enabled operation up to today. */
    public void updateSchedules() {
        // Codes are gathered first, so this cursor is closed before each operation runs its own
        // query and writes.
        Database database = new Database(context);
        List<String> codes = new ArrayList<>();
        Cursor cursor = database.getCursorOrder("table_automatics", "*", "_id");
        if (cursor.moveToFirst()) {
            do {
                if (database.getBoolean(cursor, "enabled")) codes.add(database.getString(cursor, "code"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        for (String code : codes) createRecordsFromOperation(code);
    }

    /** Writes the records due from next_date up to today (within repeat), then saves next_date and counter. */
    public void createRecordsFromOperation(String code) {
        // The enabled flag is checked again here, so calling this directly for a disabled code
        // writes nothing.
        Database database = new Database(context);
        Function func = new Function(context);
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = db.query("table_automatics", null, "code=?", new String[]{code}, null, null, null);

        if (cursor.moveToFirst() && database.getBoolean(cursor, "enabled")) {
            int period = database.getInteger(cursor, "period");
            int each = database.getInteger(cursor, "each");
            int repeat = database.getInteger(cursor, "repeat");
            int counter = database.getInteger(cursor, "counter");
            String nextDate = database.getString(cursor, "next_date");
            // An empty next_date means the operation has never run; the walk then starts at
            // initial_date.
            if (nextDate == null || nextDate.isEmpty()) nextDate = database.getString(cursor, "initial_date");
            // The amount is rounded and formatted once, and every record of this run uses it.
            String amount = func.getFormattedValue(func.roundDouble(database.getDouble(cursor, "amount")));

            // The loop ends at the first date after today, when counter reaches repeat (0 means no
            // limit), or at once if a date failed to parse.
            Calendar date = first(parse(nextDate), period, each);
            Calendar today = today();
            while (date != null && !date.after(today) && (repeat == 0 || counter < repeat)) {
                // A save starts again from the start date: a date that has its record already keeps it
                if (!hasRecord(db, code, format.format(date.getTime())))
                    database.writeMovement(0, database.getString(cursor, "account"), database.getString(cursor, "category"),
                            amount, database.getString(cursor, "sign"), database.getString(cursor, "detail"),
                            format.format(date.getTime()), func.getTime(12, 0), "", code, true, false);
                // Dates that already had a record still count. For example, repeat 3 with counter
                // 1 leaves at most two more dates.
                counter++;
                date = next(date, period, each);
            }
            // A date that failed to parse leaves the row unchanged. When repeat stops the loop,
            // next_date is still saved as the date after the last one counted.
            if (date != null) {
                ContentValues values = new ContentValues();
                values.put("next_date", format.format(date.getTime()));
                values.put("counter", counter);
                db.update("table_automatics", values, "code=?", new String[]{code});
            }
            Log.i(TAG, code + ": " + counter + " records, next " + (date == null ? "-" : format.format(date.getTime())));
        }
        cursor.close();
    }

    private boolean hasRecord(SQLiteDatabase db, String code, String date) {
        // Any movement with the same code on that day counts, whatever its amount or account.
        try (Cursor c = db.query("table_movements", new String[]{"_id"}, "code=? AND date=?", new String[]{code, date}, null, null, null)) {
            return c.moveToFirst();
        }
    }

    /** Number of records the schedule gives from initialDate up to today, at most repeat (0 = no limit). */
    public int getMatches(String initialDate, int period, int each, int repeat) {
        // Since matches is at least 1 when compared, repeat 0 never stops the loop. For example,
        // daily from five days ago gives 6, and with repeat 3 it gives 3.
        int matches = 0;
        Calendar today = today();
        for (Calendar date = first(parse(initialDate), period, each); date != null && !date.after(today); date = next(date, period, each)) {
            matches++;
            if (matches == repeat) break;
        }
        return matches;
    }

    /** The next pending record date: the first of the schedule after today (as next_date after an update). */
    public String getFinalDate(String initialDate, int period, int each) {
        // Returns "" for an unparsable date. A first date after today is returned as it is.
        Calendar today = today();
        Calendar date = first(parse(initialDate), period, each);
        while (date != null && !date.after(today)) date = next(date, period, each);
        return date == null ? "" : format.format(date.getTime());
    }

    // First date of the schedule on or after start
    private Calendar first(Calendar start, int period, int each) {
        // Weekly moves forward to the day of the week in each, unless each is outside 1..7. Daily
        // and two-weekly keep the start date.
        if (start == null) return null;
        if (period == 1) {
            if (each >= 1 && each <= 7) {
                while (start.get(Calendar.DAY_OF_WEEK) != each) start.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (period != 0 && period != 2) {
            // For the monthly periods, the day is set in the start month first. If that falls
            // before the start, the next month is used: a start on the 20th with each 10 gives the
            // 10th of the next month. With each 31 in a 28-day month, the 28th is kept.
            int day = start.get(Calendar.DAY_OF_MONTH);
            setDay(start, each);
            if (start.get(Calendar.DAY_OF_MONTH) < day) {
                start.set(Calendar.DAY_OF_MONTH, 1);
                start.add(Calendar.MONTH, 1);
                setDay(start, each);
            }
        }
        return start;
    }

    private Calendar next(Calendar date, int period, int each) {
        // Works on a clone, so the Calendar passed in is never changed.
        Calendar next = (Calendar) date.clone();
        if (period == 0) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        } else if (period == 1) {
            next.add(Calendar.DAY_OF_MONTH, 7);
        } else if (period == 2) {
            next.add(Calendar.DAY_OF_MONTH, 14);
        } else {
            // Going to day 1 before adding months keeps the step from spilling into a later month.
            // The day then comes only from each, so each 31 gives 28 or 29 in February and 31
            // again in March.
            next.set(Calendar.DAY_OF_MONTH, 1);
            next.add(Calendar.MONTH, period < MONTHS.length ? MONTHS[period] : 1);
            setDay(next, each);
        }
        return next;
    }

    private void setDay(Calendar date, int each) {
        // Clamps each to 1 through the month's length: 0 becomes 1, and 31 in a 30-day month
        // becomes 30.
        date.set(Calendar.DAY_OF_MONTH, Math.min(Math.max(each, 1), date.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    private Calendar parse(String date) {
        try {
            // setTime replaces the whole value, and the parsed date is midnight local time, like
            // today().
            Calendar calendar = today();
            calendar.setTime(format.parse(date));
            return calendar;
        } catch (ParseException e) {
            Log.i(TAG, "Not a date: " + date);
            return null;
        }
    }

    /**
     * Midnight, so a schedule date equal to today counts as due, since it is not after today.
     */
    private Calendar today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
