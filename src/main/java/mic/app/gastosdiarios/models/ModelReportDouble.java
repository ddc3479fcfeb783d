/*
 * Holds one report row with an immutable index and label and a mutable date, income and expense,
 * or an ad row that has only a date and an AdView. isAd tells the two kinds apart by whether the
 * AdView is null.
 */
package mic.app.gastosdiarios.models;

import com.google.android.gms.ads.AdView;

/**
 * A row of the income/expense report, or a row that carries a banner. The first value is both
 * the search index and the title; the date is the sort key.
 */
public class ModelReportDouble {
    private final String index;
    private final String label;
    private String date;
    private double income;
    private double expense;
    private final AdView adView;

    public ModelReportDouble(String index, String label, String date, double income, double expense) {
        this.index = index;
        this.label = label;
        this.date = date;
        this.income = income;
        this.expense = expense;
        // Text rows always get a null AdView, which is what makes isAd false for them.
        this.adView = null;
    }

    /**
     * Index and label are empty, and income and expense stay at Java's default 0.0.
     */
    public ModelReportDouble(AdView adView, String date) {
        this.index = "";
        this.label = "";
        this.date = date;
        this.adView = adView;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Returns the same index field as getIndex; there is no separate title field.
     */
    public String getTitle() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public double getIncome() {
        return income;
    }

    public void setIncome(double income) {
        this.income = income;
    }

    public double getExpense() {
        return expense;
    }

    public void setExpense(double expense) {
        this.expense = expense;
    }

    public boolean isAd() {
        return adView != null;
    }

    public AdView getAdView() {
        return adView;
    }
}
