package mic.app.gastosdiarios.models;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Theme;

/**
 * One cell of the agenda grid: the day it holds (date, totals, running balance, whether it is a
 * day of the month, a Sunday or today) and the cell_agenda view that shows it. A cell that holds
 * no day of the month is disabled, so tapping it opens nothing.
 */
public class ModelCell {
    private final int id;
    private View layoutCell;
    private TextView textDay, textIncome, textExpense, textBalance;
    private Theme theme;

    private String date = "";
    private int day;
    private double income, expense, balance;
    private boolean calendarDay, sunday, today;

    public ModelCell(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    // Adds the inflated cell view to its container of the grid
    public void setCellView(Context context, ViewGroup layout, View cellView) {
        layout.addView(cellView);
        layoutCell = cellView;
        theme = new Theme(context, cellView);
        textDay = cellView.findViewById(R.id.textDay);
        textIncome = cellView.findViewById(R.id.textIncome);
        textExpense = cellView.findViewById(R.id.textExpense);
        textBalance = cellView.findViewById(R.id.textBalance);
    }

    public View getLayoutCell() {
        return layoutCell;
    }

    public void updateCellData(String day, String income, String expense, String balance) {
        textDay.setText(day);
        textIncome.setText(income);
        textExpense.setText(expense);
        textBalance.setText(balance);
    }

    public void setCellNormal() {
        layoutCell.setEnabled(true);
        layoutCell.setBackgroundResource(theme.getCellNormalResource());
        textDay.setTextColor(theme.getTextColor());
    }

    public void setCellSunday() {
        layoutCell.setBackgroundResource(theme.getCellSundayResource());
        textDay.setTextColor(theme.getCellSundayTextColor());
    }

    public void setCellToday() {
        layoutCell.setBackgroundResource(R.drawable.cell_today);
    }

    public void setCellUnused() {
        layoutCell.setEnabled(false);
        layoutCell.setBackgroundResource(0);
    }

    public void showIncome(int visibility) {
        textIncome.setVisibility(visibility);
    }

    public void showExpense(int visibility) {
        textExpense.setVisibility(visibility);
    }

    // Forgets the day held, before the cells are filled with another month
    public void clear() {
        date = "";
        day = 0;
        income = 0;
        expense = 0;
        balance = 0;
        calendarDay = false;
        sunday = false;
        today = false;
    }

    public void setCellData(String date, int day, double income, double expense, double balance) {
        this.date = date;
        this.day = day;
        this.income = income;
        this.expense = expense;
        this.balance = balance;
    }

    public boolean isCalendarDay() {
        return calendarDay;
    }

    public void setCalendarDay(boolean calendarDay) {
        this.calendarDay = calendarDay;
    }

    public boolean isSunday() {
        return sunday;
    }

    public void setSunday(boolean sunday) {
        this.sunday = sunday;
    }

    public boolean isToday() {
        return today;
    }

    public void setToday(boolean today) {
        this.today = today;
    }

    public String getDate() {
        return date;
    }

    public int getDay() {
        return day;
    }

    public double getIncome() {
        return income;
    }

    public double getExpense() {
        return expense;
    }

    public double getBalance() {
        return balance;
    }
}
