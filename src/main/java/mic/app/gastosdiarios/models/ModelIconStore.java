/*
 * Describes one icon pack by SKU, title and image, all fixed. Only the purchase flag changes.
 */
package mic.app.gastosdiarios.models;

/**
 * An icon pack of the store. Its purchase is kept under the SKU.
 */
public class ModelIconStore {
    private final String sku;
    private final String title;
    private final int image;
    /**
     * Starts false and stays false until setPurchased is called, so a new object always reads as
     * not bought.
     */
    private boolean purchased;

    public ModelIconStore(String sku, String title, int image) {
        this.sku = sku;
        this.title = title;
        this.image = image;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public int getImage() {
        return image;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
