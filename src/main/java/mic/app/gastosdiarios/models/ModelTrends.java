/*
 * Holds one immutable trends entry: category name, image resource, amount and sign. All four are
 * set once in the constructor and exposed only through getters, and the sign is stored exactly as
 * given.
 */
package mic.app.gastosdiarios.models;

/**
 * Total of one category in a trends period, with its icon and sign ("+" or "-").
 */
public class ModelTrends {
    private final String category;
    private final int imageResource;
    private final double amount;
    private final String sign;

    public ModelTrends(String category, int imageResource, double amount, String sign) {
        this.category = category;
        this.imageResource = imageResource;
        this.amount = amount;
        this.sign = sign;
    }

    public String getCategory() {
        return category;
    }

    public int getImageResource() {
        return imageResource;
    }

    public double getAmount() {
        return amount;
    }

    public String getSign() {
        return sign;
    }
}
