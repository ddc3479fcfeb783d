/*
 * Holds one row of an Excel export, with one constructor for each report kind. Fields a
 * constructor does not set keep their defaults of empty text or zero, so a row of one kind returns
 * those defaults for the columns of other kinds. Date and time are stored as text and become Date
 * values only when read, through parse.
 */
package mic.app.gastosdiarios.models;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of an Excel export. Each constructor fills the columns of one kind of report; the
 * first int is the row number (or the day of the agenda).
 */
public class ModelExport {
    /**
     * Holds the row number, the agenda day, or 0 for trends rows.
     */
    private final int period;
    private String date = "";
    private String time = "";
    private String account = "";
    private String category = "";
    private String detail = "";
    private String concept = "";
    private double income;
    private double expense;
    private double amount;
    private double balance;

    // Movement rows
    public ModelExport(int period, String date, String time, String account, String category,
                       String detail, double income, double expense) {
        this.period = period;
        this.date = date;
        this.time = time;
        this.account = account;
        this.category = category;
        this.detail = detail;
        this.income = income;
        this.expense = expense;
    }

    // Report by date rows
    public ModelExport(int period, String concept, double income, double expense, String detail) {
        this.period = period;
        this.concept = concept;
        this.income = income;
        this.expense = expense;
        this.detail = detail;
    }

    // Report by category rows
    public ModelExport(int period, String concept, double amount) {
        this.period = period;
        this.concept = concept;
        this.amount = amount;
    }

    // Agenda rows
    public ModelExport(int day, double income, double expense, double balance) {
        // The day is stored in period, so getPeriod returns it for agenda rows.
        this.period = day;
        this.income = income;
        this.expense = expense;
        this.balance = balance;
    }

    // Trends rows: a heading with its concept, or a category with its amount under it
    public ModelExport(String concept, String category, double amount) {
        // Trends rows have no number, so period is always 0 for them.
        this.period = 0;
        this.concept = concept;
        this.category = category;
        this.amount = amount;
    }

    public int getPeriod() {
        return period;
    }

    // The stored "dd/MM/yyyy" text as a Date for the date cell
    public Date getDate() {
        return parse("dd/MM/yyyy", date);
    }

    // The stored "hh:mm am" text as a Date for the time cell
    public Date getTime() {
        return parse("hh:mm a", time);
    }

    /**
     * A new US-locale SimpleDateFormat is made on each call, so no formatter state is shared
     * between calls, and the AM/PM markers are read in English whatever the device language. Text
     * that does not fit the pattern is recorded with Crashlytics and gives the epoch, new Date(0),
     * instead of an exception, so the caller always gets a Date. For example, "07:30 PM" with
     * "hh:mm a" gives 19:30 on the epoch day in the default time zone.
     */
    private Date parse(String pattern, String value) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (ParseException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return new Date(0);
        }
    }

    public String getAccount() {
        return account;
    }

    public String getCategory() {
        return category;
    }

    public String getDetail() {
        return detail;
    }

    public String getConcept() {
        return concept;
    }

    public double getIncome() {
        return income;
    }

    public double getExpense() {
        return expense;
    }

    public double getAmount() {
        return amount;
    }

    public double getBalance() {
        return balance;
    }
}
