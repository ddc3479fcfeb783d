/*
 * Callback that receives the icon store item the user chose to buy.
 */
package mic.app.gastosdiarios.adapters.recyclerview;

import mic.app.gastosdiarios.models.ModelIconStore;

public interface OnPurchaseListener {

    void OnPurchaseClick(ModelIconStore storeItem);
}
