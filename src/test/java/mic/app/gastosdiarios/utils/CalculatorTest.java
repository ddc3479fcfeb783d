/*
 * Drives the Calculator dialog of an amount EditText by clicking its keys in order, then checks
 * the expression shown midway and the number written back to the field on OK.
 */
package mic.app.gastosdiarios.utils;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios.R;

import static org.junit.Assert.assertEquals;

/** The calculator dialog of an amount field, tapped as a user does. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    @Test
    public void negativeFirstOperandErasedOperatorAndEqualsAloneKeepTheTypedNumbers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText amount = new EditText(activity);
        new Calculator(activity, amount);
        // Creating the Calculator is expected to show its dialog, so the most recently shown
        // dialog is the one driven here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // -30 less 5; then an operator erased, a digit typed and equals with none pending
        for (int id : new int[]{R.id.calc3, R.id.calc0, R.id.calcToggleSign, R.id.calcMinus, R.id.calc5, R.id.calcEquals,
                R.id.calcPlus, R.id.calcErase, R.id.calc1, R.id.calcEquals}) {
            // Trace: 3, 0, ± gives -30; minus 5 and equals gives -35; plus shows -35+; erase
            // removes the +; 1 makes -351; equals with no pending operator keeps -351.
            dialog.findViewById(id).performClick();
            if (id == R.id.calcPlus) assertEquals("-35+", ((TextView) dialog.findViewById(R.id.textResult)).getText().toString());
        }
        dialog.findViewById(R.id.calcOk).performClick();
        // OK copies the result text into the amount field unchanged.
        assertEquals("-351", amount.getText().toString());
    }
}
