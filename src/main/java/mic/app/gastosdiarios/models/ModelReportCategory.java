/*
 * Carries one category's line of a report. Sign, account, total and the transfer flag are fixed,
 * while category, amount, counter and title can be replaced after construction.
 */
package mic.app.gastosdiarios.models;

/**
 * Total of one category in a report: the amount, how many records make it and the report total
 * it is measured against.
 */
public class ModelReportCategory {
    private String category;
    private final String sign;
    private final String account;
    private double amount;
    private final double total;
    private int counter;
    private final boolean transfer;
    private String title;

    public ModelReportCategory(String category, String sign, String account, double amount, double total,
                               int counter, boolean transfer) {
        this.category = category;
        this.sign = sign;
        this.account = account;
        this.amount = amount;
        // total is stored as given and never recomputed, so changing amount or counter leaves it
        // unchanged.
        this.total = total;
        this.counter = counter;
        this.transfer = transfer;
        // The title starts as the category name. setCategory does not update it, and setTitle does
        // not change the category, so after either call the two can differ.
        this.title = category;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSign() {
        return sign;
    }

    public String getAccount() {
        return account;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getTotal() {
        return total;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
