/*
 * Adds no state or behaviour to RecyclerView.ViewHolder. Every card holder extends it and passes
 * its item view up.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the card holders of the home screen.
 */
public class HolderManager extends RecyclerView.ViewHolder {

    public HolderManager(@NonNull View itemView) {
        super(itemView);
    }
}
