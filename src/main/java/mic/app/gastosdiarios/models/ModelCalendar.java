/*
 * Keeps the values passed to the constructor and hands back the date, the day number and the three
 * day totals. Only the day number can change later.
 */
package mic.app.gastosdiarios.models;

/**
 * One day of the agenda list: its date, day number and the day's totals. The balance is the
 * running balance at the end of that day.
 */
public class ModelCalendar {
    private final String account;
    private final String category;
    private final String date;
    private int day;
    private final int month;
    private final int year;
    private final double income;
    private final double expense;
    private final double balance;

    public ModelCalendar(String account, String category, String date, int day, int month, int year,
                         double income, double expense, double balance) {
        this.account = account;
        this.category = category;
        this.date = date;
        // setDay replaces only this number. The date text and the totals stay as they were
        // constructed.
        this.day = day;
        this.month = month;
        this.year = year;
        this.income = income;
        this.expense = expense;
        this.balance = balance;
    }

    public String getDate() {
        return date;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public double getDayIncome() {
        return income;
    }

    public double getDayExpense() {
        return expense;
    }

    /**
     * Returned exactly as given. The class does not compute it from income and expense.
     */
    public double getDayBalance() {
        return balance;
    }
}
