/*
 * Finds the three text views of the second shortcut card (add income, add expense and transfer)
 * once by id when the holder is created.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.TextView;

import mic.app.gastosdiarios.R;

public class HolderButtons02 extends HolderManager {
    public final TextView textAddIncome, textAddExpense, textTransfer;

    public HolderButtons02(View itemView) {
        super(itemView);
        textAddIncome = itemView.findViewById(R.id.textAddIncome);
        textAddExpense = itemView.findViewById(R.id.textAddExpense);
        textTransfer = itemView.findViewById(R.id.textTransfer);
    }
}
