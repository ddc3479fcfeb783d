/*
 * Holds a label with the income and expense of one day. The label is fixed, while both amounts can
 * be replaced through their setters.
 */
package mic.app.gastosdiarios.models;

/**
 * Income and expense of one day of the flow chart.
 */
public class ModelFlow {
    private final String label;
    private double income;
    private double expense;

    public ModelFlow(String label, double income, double expense) {
        this.label = label;
        this.income = income;
        this.expense = expense;
    }

    public String getLabel() {
        return label;
    }

    public double getIncome() {
        return income;
    }

    /**
     * Replaces the stored income; it does not add to it.
     */
    public void setIncome(double income) {
        this.income = income;
    }

    public double getExpense() {
        return expense;
    }

    public void setExpense(double expense) {
        this.expense = expense;
    }
}
