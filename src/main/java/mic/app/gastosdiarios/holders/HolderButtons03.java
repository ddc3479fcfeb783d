/*
 * Finds the three image views of the third shortcut card (add income, add expense and transfer)
 * once by id when the holder is created.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.ImageView;

import mic.app.gastosdiarios.R;

public class HolderButtons03 extends HolderManager {
    public final ImageView imageAddIncome, imageAddExpense, imageTransfer;

    public HolderButtons03(View itemView) {
        super(itemView);
        imageAddIncome = itemView.findViewById(R.id.imageAddIncome);
        imageAddExpense = itemView.findViewById(R.id.imageAddExpense);
        imageTransfer = itemView.findViewById(R.id.imageTransfer);
    }
}
