/*
 * Binds icon-store packs to RecyclerView cards that show a title, an image, a purchased check and
 * a buy button. Buy clicks are forwarded to the hosting Context, which the constructor casts to
 * OnPurchaseListener. The list is held by reference, so changes to it appear only after the usual
 * RecyclerView notify calls. Theme sets the title color on every bind.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.recyclerview.OnPurchaseListener;
import mic.app.gastosdiarios.models.ModelIconStore;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterStore extends RecyclerView.Adapter<AdapterStore.ViewHolder> {

    private final Context context;
    private final List<ModelIconStore> list;
    /**
     * Not final: if the context does not implement OnPurchaseListener, the cast fails, the
     * exception is recorded in Crashlytics and logged, and this field stays null.
     */
    private OnPurchaseListener purchaseListener;

    static class ViewHolder extends RecyclerView.ViewHolder {

        // create variables for our text views.
        TextView titleText;
        /**
         * The holder looks its views up once in its constructor, so later binds reuse them without
         * calling findViewById again.
         */
        ImageView checkImage, packImage;
        Button buyButton;

        ViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.textTitle);
            checkImage = itemView.findViewById(R.id.imageCheck);
            packImage = itemView.findViewById(R.id.imagePack);
            buyButton = itemView.findViewById(R.id.buttonBuy);
        }
    }

    // creating constructor for our adapter class
    public AdapterStore(Context context, List<ModelIconStore> list) {
        this.context = context;
        this.list = list;

        //Se obtiene una referencia al callback
        try {
            this.purchaseListener = (OnPurchaseListener) context;
        } catch (ClassCastException e) {
            // The activity does not implement the callbacks interface.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("ERROR", "Activity must implement AdapterCallback.");
        }
    }

    /**
     * Hands the pack bound to the clicked row to the listener.
     */
    private void onBuyClick(ModelIconStore iconStore, View view) {
        purchaseListener.OnPurchaseClick(iconStore);
    }

    @Override
    public int getItemCount() {
        // this method returns total count.
        return list.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // on below line we are setting data to our text view and image view.
        ModelIconStore iconStore = list.get(position);

        // A Theme is built on the item view for each bind just to read the card title color.
        Theme theme = new Theme(context, holder.itemView);
        holder.titleText.setTextColor(theme.getCardviewTitleColor());

        // Purchased packs show the check and a different button label; INVISIBLE rather than GONE
        // keeps the check's space, so the card layout does not shift.
        if (iconStore.isPurchased()) {
            holder.checkImage.setVisibility(View.VISIBLE);
            holder.buyButton.setText(R.string.icon_store_button);
        } else {
            holder.checkImage.setVisibility(View.INVISIBLE);
            holder.buyButton.setText(R.string.button_buy);
        }

        holder.titleText.setText(iconStore.getTitle());
        holder.packImage.setImageResource(iconStore.getImage());

        // adding click listener to our buy button of recycler view item.
        holder.buyButton.setOnClickListener(view -> onBuyClick(iconStore, view));
    }

    /**
     * Inflates with the parent and attachToRoot false, so the RecyclerView's layout parameters
     * apply while attaching the view is left to the RecyclerView.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate View
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_icon_store, parent, false);
        return new ViewHolder(view);
    }
}
