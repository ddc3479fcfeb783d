/*
 * Finds the main layout and the two add buttons of the first shortcut card once by id and keeps
 * them in final fields for every later binding of the holder.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.Button;

import mic.app.gastosdiarios.R;

public class HolderButtons01 extends HolderManager {
    public final View layoutMain;
    public final Button buttonAddIncome, buttonAddExpense;

    public HolderButtons01(View itemView) {
        super(itemView);
        layoutMain = itemView.findViewById(R.id.layoutMain);
        buttonAddIncome = itemView.findViewById(R.id.buttonAddIncome);
        buttonAddExpense = itemView.findViewById(R.id.buttonAddExpense);
    }
}
