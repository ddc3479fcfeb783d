/*
 * A calculator dialog that edits a single expression string, value, which holds at most a left
 * operand, one operator symbol and a right operand. Digit and operator buttons append to value;
 * choosing another operator first evaluates the pending one, so operations chain left to right
 * with no precedence. setCalculation splits value at the pending operator symbol, computes the
 * result and replaces value with its rounded text, which becomes the next left operand. Confirm
 * hands the shown text to OnUpdateResultListener and cancel hands an empty string, and both
 * dismiss. Instances come from newInstance, because initialize supplies the context, Function
 * helper and listener that onStart and onViewCreated read.
 */
package mic.app.gastosdiarios.dialogfragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class DialogFragmentCalculator extends DialogFragment {

    private static final String TAG = "DIALOG_CALCULATOR";

    /**
     * Marks that no operator is pending; it matches no case in getOperator, so
     * getOperator(NO_ACTION) gives "".
     */
    private static final int NO_ACTION = -2;

    private static final int ADDITION = 1;
    private static final int SUBTRACTION = 2;
    private static final int MULTIPLICATION = 3;
    private static final int DIVISION = 4;

    private Function func;
    private Context context;
    private OnUpdateResultListener updateListener;

    private TextView textOperator;
    private TextView textResult;

    /**
     * The whole expression as typed, e.g. "12+3", mirrored in textResult; after a calculation it
     * holds only the rounded result.
     */
    private String value;
    /**
     * The operator waiting for its right operand, or NO_ACTION.
     */
    private int action = NO_ACTION;
    private double amount1 = 0;
    private double amount2 = 0;

    /**
     * Last computed value; getAmount1 falls back to it when value holds no operator symbol.
     */
    private double result = 0;

    public DialogFragmentCalculator(){
        // Empty constructor is required for DialogFragment
    }

    public interface OnUpdateResultListener {
        /**
         * Receives the confirmed text, or "" when the user cancels.
         */
        void onUpdateResult(String result);
    }

    /*
    ==============================
    DIALOG FRAGMENT OVERRIDE
    ==============================
     */

    public static DialogFragmentCalculator newInstance(Context context, String value, OnUpdateResultListener updateListener) {
        Log.i(TAG, "DialogFragmentCalendar()");

        DialogFragmentCalculator dialog = new DialogFragmentCalculator();
        // The fields are set directly rather than through an arguments Bundle; setRetainInstance
        // in onCreateView keeps this same instance, and so these fields, across configuration
        // changes.
        dialog.initialize(context, value, updateListener);

        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_calculator, container);

        // Remove default title and retain the instance
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        setRetainInstance(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the device is not landscape, dialog takes the full window width
        if(!func.isLandscape()){
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Theme styles each view it finds by id inside view and returns it typed; the returned
        // views are the ones that get listeners below.
        Theme theme = new Theme(context, view);

        theme.setLayoutMain(R.id.layoutMain);
        theme.setTitleDialog(R.id.titleDialog);

        // textOperator shows the pending operator symbol, "±" or "=", while textResult shows
        // value.
        this.textOperator = theme.setCalculatorTextResult(R.id.textOperator);
        this.textResult = theme.setCalculatorTextResult(R.id.textResult);

        Button buttonClear = view.findViewById(R.id.buttonClear);
        Button buttonResult = view.findViewById(R.id.buttonResult);

        ImageView imageDelete = theme.setCalculatorImageDelete(R.id.imageDelete);

        Button buttonSign = theme.setCalculatorButtonOperator(R.id.buttonSign);
        Button buttonDivide = theme.setCalculatorButtonOperator(R.id.buttonDivide);
        Button buttonMultiply = theme.setCalculatorButtonOperator(R.id.buttonMultiply);
        Button buttonAdd = theme.setCalculatorButtonOperator(R.id.buttonAdd);
        Button buttonDeduct = theme.setCalculatorButtonOperator(R.id.buttonDeduct);

        Button buttonPoint = theme.setCalculatorButtonNumber(R.id.buttonPoint);
        Button button0 = theme.setCalculatorButtonNumber(R.id.button0);
        Button button1 = theme.setCalculatorButtonNumber(R.id.button1);
        Button button2 = theme.setCalculatorButtonNumber(R.id.button2);
        Button button3 = theme.setCalculatorButtonNumber(R.id.button3);
        Button button4 = theme.setCalculatorButtonNumber(R.id.button4);
        Button button5 = theme.setCalculatorButtonNumber(R.id.button5);
        Button button6 = theme.setCalculatorButtonNumber(R.id.button6);
        Button button7 = theme.setCalculatorButtonNumber(R.id.button7);
        Button button8 = theme.setCalculatorButtonNumber(R.id.button8);
        Button button9 = theme.setCalculatorButtonNumber(R.id.button9);

        Button buttonYes = theme.setButton(R.id.buttonYes);
        Button buttonNo = theme.setButton(R.id.buttonNo);

        this.textOperator.setText("");
        // Editing continues from the value given to newInstance, so new digits are appended to it.
        this.textResult.setText(value);

        // Buttons
        buttonClear.setOnClickListener(buttonView -> onClearClick(buttonView));
        imageDelete.setOnClickListener(buttonView -> onDeleteClick(buttonView));

        buttonSign.setOnClickListener(buttonView -> onSignClick(buttonView));
        buttonDivide.setOnClickListener(buttonView -> onDivideClick(buttonView));
        buttonMultiply.setOnClickListener(buttonView -> onMultiplyClick(buttonView));
        buttonAdd.setOnClickListener(buttonView -> onAddClick(buttonView));
        buttonDeduct.setOnClickListener(buttonView -> onSubtractClick(buttonView));
        buttonResult.setOnClickListener(buttonView -> onEqualsClick(buttonView));

        buttonPoint.setOnClickListener(buttonView -> onPointClick(buttonView));
        button0.setOnClickListener(buttonView -> onZeroClick(buttonView));
        button1.setOnClickListener(buttonView -> onOneClick(buttonView));
        button2.setOnClickListener(buttonView -> onTwoClick(buttonView));
        button3.setOnClickListener(buttonView -> onThreeClick(buttonView));
        button4.setOnClickListener(buttonView -> onFourClick(buttonView));
        button5.setOnClickListener(buttonView -> onFiveClick(buttonView));
        button6.setOnClickListener(buttonView -> onSixClick(buttonView));
        button7.setOnClickListener(buttonView -> onSevenClick(buttonView));
        button8.setOnClickListener(buttonView -> onEightClick(buttonView));
        button9.setOnClickListener(buttonView -> onNineClick(buttonView));

        buttonYes.setOnClickListener(buttonView -> onConfirmClick(buttonView));
        buttonNo.setOnClickListener(buttonView -> onCancelClick(buttonView));
    }

    /*
    ==============================
    DIALOG INITIALIZE.
    ==============================
     */

    private void initialize(Context context, String value, OnUpdateResultListener updateListener){
        // Called only from newInstance, before the dialog is shown; Function is built from the
        // same context.
        this.updateListener = updateListener;
        this.value = value;
        this.context = context;
        this.func = new Function(context);
    }

    /*
    ==============================
    BUTTONS CLICK.
    ==============================
     */

    private void onConfirmClick(View view){
        // Perform calculation if an operator is still pressed
        if(this.action != NO_ACTION){
            setCalculation();
        }

        // Sends the shown text: after the pending calculation that is the rounded result, and with
        // nothing pending it is the number as typed.
        updateListener.onUpdateResult(textResult.getText().toString());

        DialogFragmentCalculator.this.dismiss();
    }

    private void onCancelClick(View view){
        // Cancel reports an empty string instead of the typed value.
        updateListener.onUpdateResult("");

        DialogFragmentCalculator.this.dismiss();
    }

    private void onClearClick(View view){
        setClear();
    }

    private void onDeleteClick(View view){
        // Removes only the last character, which may be an operator symbol; then that operator
        // is no longer pending. Empty input is ignored.
        if(!value.isEmpty()){
            if(isEndOperator()){
                action = NO_ACTION;
                textOperator.setText("");
            }
            value = value.substring(0, value.length() - 1);
            textResult.setText(value);
        }
    }

    private void onSignClick(View view){
        if(!value.isEmpty()){
            // Treats the whole of value as one number and negates it, e.g. "12" becomes -12 and
            // value its rounded text; the pending action is left as it is.
            amount1 = func.strToDouble(value) * -1;
            value = func.roundDouble(amount1);

            textResult.setText(value);
            textOperator.setText("±");
        }
    }

    /**
     * The four operator buttons differ only in the code they pass to addAction.
     */
    private void onDivideClick(View view){ addAction(DIVISION); }
    private void onMultiplyClick(View view){ addAction(MULTIPLICATION); }
    private void onAddClick(View view){ addAction(ADDITION); }
    private void onSubtractClick(View view){ addAction(SUBTRACTION); }

    private void onEqualsClick(View view){
        // With no operator pending, the typed number stays as it is.
        if(this.action != NO_ACTION){
            setCalculation();
        }
        // Clearing the action means a digit typed next is appended to the result text, e.g. "15"
        // then 2 gives "152".
        action = NO_ACTION;
    }

    private void onPointClick(View view){
        // A point is refused directly after an operator symbol.
        if(!isEndOperator()) {
            addNumber(".");
        }
    }

    private void onZeroClick(View view){ addNumber("0"); }
    private void onOneClick(View view){ addNumber("1"); }
    private void onTwoClick(View view){ addNumber("2"); }
    private void onThreeClick(View view){ addNumber("3"); }

    private void onFourClick(View view){ addNumber("4"); }
    private void onFiveClick(View view){ addNumber("5"); }
    private void onSixClick(View view){ addNumber("6"); }

    private void onSevenClick(View view){ addNumber("7"); }
    private void onEightClick(View view){ addNumber("8"); }
    private void onNineClick(View view){ addNumber("9"); }

    /*
    ==============================
    PRIVATE.
    ==============================
     */

    private void addAction(int operator){
        // An operator pressed while value is empty is ignored, so an expression cannot begin with
        // one of these symbols.
        if(!this.value.isEmpty()){
            Log.i(TAG, "addAction() > this action: " + getOperator(operator));

            // Set calculation for previous operator/action
            if(this.action == ADDITION || this.action == SUBTRACTION || this.action == MULTIPLICATION || this.action == DIVISION){
                Log.i(TAG, "addAction() > last action: " + getOperator(this.action));
                setCalculation();
            }

            // Set current operator/action
            this.action = operator;

            // The symbol is written into value itself; getAmount1 and getAmount2 later find the
            // operands by searching for it.
            this.value = value + "" + getOperator(this.action);
            textResult.setText(value);
            textOperator.setText(getOperator(this.action));
        }
    }

    private void addNumber(String number){
        // A leading point is not added
        if(value.isEmpty() && number.equals(".")){
            // Only the shown text is cleared; value stays empty.
            textResult.setText("");
        }
        else{
            value = value + "" + number;
            textResult.setText(value);
        }
    }

    /**
     * Checks only the last character against the four symbols from getOperator; "±" and "=" appear
     * only in textOperator and never enter value.
     */
    private boolean isEndOperator(){
        boolean isEndOperator = false;

        if(!value.isEmpty()){
            int lengthInt = value.length();
            String lastValue = value.substring(lengthInt - 1, lengthInt);

            if(lastValue.equals("+") || lastValue.equals("-") || lastValue.equals("x") || lastValue.equals("÷")){
                isEndOperator = true;
            }
        }

        return isEndOperator;
    }

    /**
     * Maps an operator code to the symbol written into value and searched for in getAmount1,
     * getAmount2 and isEndOperator, so these symbols must stay the same in all of them. Any other
     * code, NO_ACTION included, gives "".
     */
    private String getOperator(int action){
        String value = "";
        switch (action){
            case ADDITION: value = "+"; break;
            case SUBTRACTION: value = "-"; break;
            case MULTIPLICATION: value = "x"; break;
            case DIVISION: value = "÷"; break;
        }
        return value;
    }

    private void setCalculation(){
        // With an empty value nothing changes: result, action and both views keep their state.
        if(!value.isEmpty()){

            // Set amount1
            amount1 = getAmount1();

            // Set amount2
            amount2 = getAmount2();

            // Calculation
            switch (action){
                case ADDITION: result = amount1 + amount2; break;
                case SUBTRACTION: result = amount1 - amount2; break;
                case MULTIPLICATION: result = amount1 * amount2; break;
                case DIVISION: {
                    // Double arithmetic: 6 ÷ 4 gives 1.5, and a zero divisor yields infinity or
                    // NaN rather than an exception, which is then passed to roundDouble.
                    result = ( amount1 / amount2 );
                    break;
                }
            }

            Log.i(TAG, "setCalculation(): " + amount1 + " " + getOperator(action) + " " + amount2 + " = " + result);

            // The rounded text replaces the whole expression, so the next operator is appended to
            // the result.
            value = func.roundDouble(result);

            textResult.setText(value);
            // "=" in textOperator marks the shown number as a result.
            textOperator.setText("=");
        }
    }

    private double getAmount1(){
        double result = 0;

        if(!value.isEmpty()){
            // For "12+3" with ADDITION, the index is 2 and the left operand is 12. The search
            // starts after the first character, so the minus of a negative "-12-3" is no operator.
            int indexInt = value.indexOf(getOperator(action), 1);

            // Indexes allowed: > 0. No zero.
            if(indexInt > 0){
                result = func.strToDouble(value.substring(0, indexInt));
            }
            else{
                // With no symbol found, e.g. value "15" after a previous calculation, the last
                // result is used as the left operand.
                result = this.result;
                Log.i(TAG, "getAmount1() > value: " + value + ", index: " + indexInt);
            }
        }

        return result;
    }

    private double getAmount2(){
        double result = 0;

        if(!value.isEmpty()){
            // Same search as getAmount1; for "12+3" the index is 2 and the right operand is "3",
            // taken from index 3 to the end, and for "-12-3" with SUBTRACTION the index is 3 and
            // the right operand is again "3".
            int indexInt = value.indexOf(getOperator(action), 1);
            int lengthInt = value.length();

            // Indexes allowed: > 0. No zero.
            if(indexInt > 0 && lengthInt > 0){
                result = func.strToDouble(value.substring(indexInt + 1, lengthInt));
            }
            else{
                // With no operator symbol in value the right operand stays 0.
                Log.i(TAG, "getAmount2() > value: " + value + ", index: " + indexInt);
            }
        }

        return result;
    }

    private void setClear(){
        Log.i(TAG, "setClear() > " + "Clear all!");

        // Reset values
        action = NO_ACTION;
        amount1 = 0;
        amount2 = 0;
        result = 0;
        value = "";

        textResult.setText("");
        textOperator.setText("");
    }
}
