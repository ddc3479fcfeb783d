/*
 * Captures, when built, the two dialogs, the target-amount field and a transfer's accounts, amount
 * and detail. On each click it hands them all, plus the clicked view, to
 * FragmentAccounts.confirmTransfer.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

// Listener de clique que repassa a confirmação para FragmentAccounts.
public final class AccountsConfirmListener implements View.OnClickListener {

    public final FragmentAccounts fragmentAccounts;
    public final Dialog dialogConvert;
    public final Dialog dialogTransfer;
    /**
     * The widget is kept rather than its text, so whatever the user has typed by click time is
     * what gets passed on.
     */
    public final EditText editTargetAmount;
    public final String sourceAccount;
    public final String targetAccount;
    public final String sourceAmount;
    public final String detail;

    public AccountsConfirmListener(FragmentAccounts fragmentAccounts, Dialog dialogConvert, Dialog dialogTransfer, EditText editTargetAmount, String sourceAccount, String targetAccount, String sourceAmount, String detail) {
        this.fragmentAccounts = fragmentAccounts;
        this.dialogConvert = dialogConvert;
        this.dialogTransfer = dialogTransfer;
        this.editTargetAmount = editTargetAmount;
        this.sourceAccount = sourceAccount;
        this.targetAccount = targetAccount;
        this.sourceAmount = sourceAmount;
        this.detail = detail;
    }

    @Override
    public final void onClick(View v) {

        // Arguments go in the same order as the constructor's parameters, with the clicked view
        // last.
        fragmentAccounts.confirmTransfer(dialogConvert, dialogTransfer, editTargetAmount, sourceAccount, targetAccount, sourceAmount, detail, v);
    }
}
