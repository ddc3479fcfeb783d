/*
 * Finds the views of the balance card that also shows a remaining amount, once, when the holder is
 * created. It holds the same views as the plain balance card, plus text4 and textRemaining.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import mic.app.gastosdiarios.R;

public class HolderBalanceRemainings extends HolderManager {
    public final CardView cardView;
    public final TextView textTitle, textSubTitle, text1, text2, text3, text4;
    public final TextView textIncome, textRemaining, textExpense, textBalance, textCurrencyUsed;

    public HolderBalanceRemainings(View itemView) {
        super(itemView);
        // The fields are final and set only here, so a recycled holder keeps pointing at the same
        // views. A field is null when the layout lacks that id.
        cardView = itemView.findViewById(R.id.cardView);
        textTitle = itemView.findViewById(R.id.textTitle);
        textSubTitle = itemView.findViewById(R.id.textSubTitle);
        text1 = itemView.findViewById(R.id.text1);
        text2 = itemView.findViewById(R.id.text2);
        text3 = itemView.findViewById(R.id.text3);
        text4 = itemView.findViewById(R.id.text4);
        textIncome = itemView.findViewById(R.id.textIncome);
        textRemaining = itemView.findViewById(R.id.textRemaining);
        textExpense = itemView.findViewById(R.id.textExpense);
        textBalance = itemView.findViewById(R.id.textBalance);
        textCurrencyUsed = itemView.findViewById(R.id.textCurrencyUsed);
    }
}
