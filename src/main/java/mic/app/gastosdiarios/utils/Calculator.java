/*
 * Runs a four-function calculator inside a dialog and writes the shown result into an EditText
 * supplied by the caller. Digit, point and operator buttons append to the shared `value` string,
 * which textResult mirrors; textOperator shows the pending or last operation. Choosing a second
 * operator, pressing equals or confirming evaluates the pending action through setCalculation.
 * That method splits `value` at the operator symbol with getAmount1 and getAmount2, then replaces
 * `value` with the result string. Because of this, "2+3" followed by x becomes "5x" before the
 * next operand is typed.
 */
package mic.app.gastosdiarios.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import mic.app.gastosdiarios.R;

/*
 * Simple Calculator to add, remove, multiply or divide numbers.
 */
class Calculator {
    private static final String TAG = "CALCULATOR";
    /**
     * Sentinel for "no operator pending"; getOperator maps it to an empty symbol because no case
     * matches -2.
     */
    private static final int NO_ACTION = -2;
    private static final int ADDITION = 1;
    private static final int SUBTRACTION = 2;
    private static final int MULTIPLICATION = 3;
    private static final int DIVISION = 4;
    
    // Create variables for the calculation
    private String value;
    /**
     * Operands of the last evaluation and its outcome; result outlives each evaluation because
     * getAmount1 falls back to it when no operator symbol is found in `value`.
     */
    private double amount1, amount2, result;
    /**
     * Holds one of the four operation codes while an operator is pending, otherwise NO_ACTION;
     * getAmount1 and getAmount2 use it to know which symbol to split on.
     */
    private int action;
    
    // Create variables for the GUI
    private Dialog dlg;
    private TextView textResult, textOperator;
    private Function func;

    /**
     * The layout is set before any findViewById lookup, so every view below resolves against the
     * calculator layout. The EditText is not stored as a field; only the OK listener captures it.
     */
    protected Calculator(Context context, EditText amount) {
        Button btnOk, btnCancel, btnPoint, btnDigit0, btnDigit1, btnDigit2,
                btnDigit3, btnDigit4, btnDigit5, btnDigit6, btnDigit7,
                btnDigit8, btnDigit9, btnEquals, btnPlus, btnMinus,
                btnMultiply, btnDivide, btnToggleSign, btnErase,
                btnClear;
    
        action = NO_ACTION;
        value = "";
        amount1 = 0.0;
        amount2 = 0.0;
        result = 0.0;

        // Dialog
        dlg = new Dialog(context);
        dlg.setContentView(R.layout.calculator);
        dlg.setTitle(Html.fromHtml("<font color='#FF7F27'><b>Calculator</b></font>"));
        dlg.show();

        // Function
        func = new Function();
    
        // Text views
        textResult = dlg.findViewById(R.id.textResult);
        textResult.setText("");
        textOperator = dlg.findViewById(R.id.textOperator);
        textOperator.setText("");
    
        // Button OK
        btnOk = dlg.findViewById(R.id.calcOk);
        // Only this listener receives the caller's EditText, so the result reaches it only when OK
        // is pressed; cancel leaves it untouched.
        btnOk.setOnClickListener(v -> confirm(amount, v));
    
        // Button CANCEL
        btnCancel = dlg.findViewById(R.id.calcCancel);
        btnCancel.setOnClickListener(this::cancel);
    
        // Button CLEAR
        btnClear = dlg.findViewById(R.id.calcClear);
        btnClear.setOnClickListener(this::clear);
    
        // Button DIVISION
        btnDivide = dlg.findViewById(R.id.calcDivide);
        btnDivide.setOnClickListener(this::divide);
    
        // Button MULTIPLY
        btnMultiply = dlg.findViewById(R.id.calcMultiply);
        btnMultiply.setOnClickListener(this::multiply);
    
        // Button SUBTRACTION
        btnMinus = dlg.findViewById(R.id.calcMinus);
        btnMinus.setOnClickListener(this::subtract);
    
        // Button ADDITION
        btnPlus = dlg.findViewById(R.id.calcPlus);
        btnPlus.setOnClickListener(this::add);
    
        // Button EQUALS
        btnEquals = dlg.findViewById(R.id.calcEquals);
        btnEquals.setOnClickListener(this::calculate);
    
        // Button DIGIT9
        btnDigit9 = dlg.findViewById(R.id.calc9);
        btnDigit9.setOnClickListener(this::digit9);
    
        // Button DIGIT8
        btnDigit8 = dlg.findViewById(R.id.calc8);
        btnDigit8.setOnClickListener(this::digit8);
    
        // Button DIGIT7
        btnDigit7 = dlg.findViewById(R.id.calc7);
        btnDigit7.setOnClickListener(this::digit7);
    
        // Button DIGIT6
        btnDigit6 = dlg.findViewById(R.id.calc6);
        btnDigit6.setOnClickListener(this::digit6);
    
        // Button DIGIT5
        btnDigit5 = dlg.findViewById(R.id.calc5);
        btnDigit5.setOnClickListener(this::digit5);
    
        // Button DIGIT4
        btnDigit4 = dlg.findViewById(R.id.calc4);
        btnDigit4.setOnClickListener(this::digit4);
    
        // Button DIGIT3
        btnDigit3 = dlg.findViewById(R.id.calc3);
        btnDigit3.setOnClickListener(this::digit3);
    
        // Button DIGIT2
        btnDigit2 = dlg.findViewById(R.id.calc2);
        btnDigit2.setOnClickListener(this::digit2);
    
        // Button DIGIT1
        btnDigit1 = dlg.findViewById(R.id.calc1);
        btnDigit1.setOnClickListener(this::digit1);
    
        // Button DIGIT0
        btnDigit0 = dlg.findViewById(R.id.calc0);
        btnDigit0.setOnClickListener(this::digit0);
    
        // Button POINT
        btnPoint = dlg.findViewById(R.id.calcPoint);
        btnPoint.setOnClickListener(this::decimalPoint);
    
        // Button TOGGLE SIGN
        btnToggleSign = dlg.findViewById(R.id.calcToggleSign);
        btnToggleSign.setOnClickListener(this::toggleSign);
    
        // Button ERASE
        btnErase = dlg.findViewById(R.id.calcErase);
        btnErase.setOnClickListener(this::deleteLast);
    }
    
    private void deleteLast(View view) {
        // Edits the entry string. Erasing the operator symbol also ends the pending action; the
        // stored amounts are left unchanged.
        if (!value.isEmpty()) {
            // The last character is checked before it is removed. For example, "12+" clears the
            // pending addition and leaves "12", so a later operator starts fresh instead of
            // splitting on a symbol that is gone.
            if (isEndOperator()) {
                action = NO_ACTION;
                textOperator.setText("");
            }
            value = value.substring(0, value.length() - 1);
        
            textResult.setText(value);
        }
    }
    
    private void clear(View view) {
        setClear();
    }
    
    private void divide(View view) {
        addAction(DIVISION);
    }
    
    private void multiply(View view) {
        addAction(MULTIPLICATION);
    }
    
    private void subtract(View view) {
        addAction(SUBTRACTION);
    }
    
    private void add(View view) {
        addAction(ADDITION);
    }
    
    private void calculate(View view) {
        // Only evaluates when an operator is pending, so a number typed alone stays as it is.
        if (action != NO_ACTION)
            setCalculation();
        
        // Reset even when nothing was pending; textOperator keeps showing "=" from setCalculation
        // until the next operator.
        action = NO_ACTION;
    }
    
    private void digit9(View view) {
        addNumber("9");
    }
    
    private void digit8(View view) {
        addNumber("8");
    }
    
    private void digit7(View view) {
        addNumber("7");
    }
    
    private void digit6(View view) {
        addNumber("6");
    }
    
    private void digit5(View view) {
        addNumber("5");
    }
    
    private void digit4(View view) {
        addNumber("4");
    }
    
    private void digit3(View view) {
        addNumber("3");
    }
    
    private void digit2(View view) {
        addNumber("2");
    }
    
    private void digit1(View view) {
        addNumber("1");
    }
    
    private void digit0(View view) {
        addNumber("0");
    }
    
    private void decimalPoint(View view) {
        // Blocks a point right after an operator symbol, so "12+." cannot be typed; the point must
        // follow a digit of the second operand.
        if (!isEndOperator())
            addNumber(".");
    }
    
    /**
     * Finishes any pending operation first, so confirming "12+3" writes 15 rather than the raw
     * expression.
     */
    private void confirm(EditText amount, View view) {
        if (action != NO_ACTION)
            setCalculation();
        
        // Copies the displayed text, not the numeric fields, so an empty display yields empty text
        // in the target field.
        amount.setText(textResult.getText().toString());
        
        dlg.dismiss();
    }
    
    private void cancel(View view) {
        dlg.dismiss();
    }
    
    /**
     * Negates the whole entry and stores it in amount1. For example, "5" becomes amount1 -5, and
     * `value` is replaced by the string func.roundDouble returns for -5. An empty entry is
     * ignored.
     */
    private void toggleSign(View view) {
        if (!value.isEmpty()) {
            amount1 = func.strToDouble(value) * -1;
            value = func.roundDouble(amount1);
            textResult.setText(value);
            textOperator.setText("±");
        }
    }
    
    /**
     * The symbols checked here are the same four that getOperator produces, so both must change
     * together if a symbol changes.
     */
    private boolean isEndOperator() {
        boolean result = false;
        
        if (!value.isEmpty()) {
            int length = value.length();
            String lastValue = value.substring((length - 1), length);
            
            if (lastValue.equals("+") || lastValue.equals("-") || lastValue.equals("x") || lastValue.equals("÷"))
                result = true;
        }
        
        return result;
    }
    
    private void addNumber(String newValue) {
        // A point typed into an empty entry is dropped and the display is cleared, so an entry
        // cannot start with "."; every other input is appended and echoed.
        if (value.isEmpty() && newValue.equals(".")) {
            textResult.setText("");
        } else {
            value += newValue;
        
            textResult.setText(value);
        }
    }
    
    /**
     * An operator is ignored while the entry is empty, so an expression cannot start with one.
     * With an operator already pending, that expression is evaluated first: "2+3" then divide
     * gives "5÷".
     */
    private void addAction(int operator) {
        if (!value.isEmpty()) {
            Log.i(TAG, "addAction() > this action: " + getOperator(operator));
        
            if (action == ADDITION || action == SUBTRACTION || action == MULTIPLICATION || action == DIVISION) {
                Log.i(TAG, "addAction() > last action: " + getOperator(action));
    
                setCalculation();
            }
    
            action = operator;
    
            // Appends the symbol that getAmount1 and getAmount2 later search for to split the
            // operands.
            value += getOperator(action);
            
            textResult.setText(value);
            textOperator.setText(getOperator(action));
        }
    }
    
    /**
     * Returns the literal symbol stored in `value`; multiplication uses the letter "x", which
     * isEndOperator also expects.
     */
    private String getOperator(int action) {
        String result;
        
        switch (action) {
            case ADDITION:
                result = "+";
                break;
            case SUBTRACTION:
                result = "-";
                break;
            case MULTIPLICATION:
                result = "x";
                break;
            case DIVISION:
                result = "÷";
                break;
            default:
                result = "";
                break;
        }
        
        return result;
    }
    
    /**
     * Does nothing on an empty entry. Division follows Java double rules, so 5÷0 yields Infinity
     * and 0÷0 yields NaN instead of throwing.
     */
    private void setCalculation() {
        if (!value.isEmpty()) {
            amount1 = getAmount1();
            amount2 = getAmount2();
        
            // With NO_ACTION no case matches and result keeps its previous value; calculate and
            // confirm call this only with an operator pending.
            switch (action) {
                case ADDITION:
                    result = amount1 + amount2;
                    break;
                case SUBTRACTION:
                    result = amount1 - amount2;
                    break;
                case MULTIPLICATION:
                    result = amount1 * amount2;
                    break;
                case DIVISION:
                    result = amount1 / amount2;
                    break;
            }
    
            Log.i(TAG, "setCalculation(): " + amount1 + " " + getOperator(action) + " " + amount2 + " = " + result);
    
            // The result string becomes the new entry, so a following operator appends to it,
            // while the result field keeps the raw double for getAmount1's fallback.
            value = func.roundDouble(result);
            textResult.setText(value);
            textOperator.setText("=");
        }
    }
    
    private double getAmount1() {
        double result = 0;
        
        if (!value.isEmpty()) {
            // Operator symbol comes from the current action. The search starts after the first
            // character, so the minus of a negative first operand ("-12-3") is not taken for it.
            // Example: value "12+3" with ADDITION gives index 2, so the first operand is 12.
            int index = value.indexOf(getOperator(action), 1);
            
            // Because the search starts at index 1, a found symbol always gives an index above 0,
            // so this branch means an operator was located.
            if (index > 0) {
                result = func.strToDouble(value.substring(0, index));
            } else {
                Log.i(TAG, "getAmount1() > value: " + this.value + ", index: " + index);

                // An index of -1 means no operator follows the first character, so the last
                // computed result stands in as the first operand.
                result = this.result;
            }
        }
        
        return result;
    }
    
    private double getAmount2() {
        double result = 0;

        if (!value.isEmpty()) {
            int index = value.indexOf(getOperator(action), 1);
            int length = value.length();

            if (index > 0 && length > 0) {
                // Takes everything after the operator found past the first character. For "12+3"
                // this is "3". If the value ends right after the operator, the slice is empty.
                result = func.strToDouble(value.substring((index + 1), length));
            } else
                Log.i(TAG, "getAmount2() > value: " + this.value + ", index: " + index);
        }

        return result;
    }
    
    /**
     * Resets the stored result as well, so getAmount1's fallback gives 0 after a clear instead of
     * the previous outcome.
     */
    private void setClear() {
        Log.i(TAG, "setClear() > Clear all!");
    
        action = NO_ACTION;
        amount1 = 0;
        amount2 = 0;
        result = 0;
        value = "";

        // Both views are emptied with the now empty `value`.
        textResult.setText(value);
        textOperator.setText(value);
    }
}
