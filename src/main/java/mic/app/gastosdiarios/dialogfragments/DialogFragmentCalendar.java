/*
 * newInstance stores the context, the starting date and the listener. onCreateView then inflates
 * the layout, and onViewCreated themes it, sets the DatePicker to that date and wires the buttons.
 * While the picker turns, the title shows the picked date. Confirm, the cancel button and a cancel
 * of the dialog each end in one call to the listener. The date string is read and built through
 * Function, so the starting date must be in the app format for the picker to open at it.
 */
package mic.app.gastosdiarios.dialogfragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Calendar dialog. Confirm sends the chosen date in the app format (dd/MM/yyyy) to the listener,
 * and cancel sends an empty string.
 */
public class DialogFragmentCalendar extends DialogFragment {

    private static final String TAG = "DIALOG_CALENDAR";

    private Function func;
    private Context context;
    private OnDateSelectedListener dateListener;
    /**
     * Read only in onViewCreated, where it sets the picker and the first title.
     */
    private String date;

    private DatePicker datePicker;
    private TextView textTitle;

    /**
     * Use newInstance. This constructor leaves func, context, date and the listener unset.
     */
    public DialogFragmentCalendar() {
        // Empty constructor is required for DialogFragment
    }

    public interface OnDateSelectedListener {
        void onDateSelected(String date);
    }

    public static DialogFragmentCalendar newInstance(Context context, String date, OnDateSelectedListener dateListener) {
        Log.i(TAG, "DialogFragmentCalendar()");

        DialogFragmentCalendar dialog = new DialogFragmentCalendar();
        dialog.initialize(context, date, dateListener);

        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_calendar, container);

        // Remove default title and retain the instance
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        // Retaining the instance keeps func, context, date and the listener through a
        // configuration change; only newInstance sets them, so a recreated fragment would have
        // them null.
        setRetainInstance(true);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the context given to newInstance, not the fragment's own.
        Theme theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);
        textTitle = theme.setTitleDialog(R.id.titleDialog);

        // The picker's change listener ignores its year, month and day arguments and rebuilds the
        // string from the picker, so the title always shows what getSelectedDate would return.
        datePicker = view.findViewById(R.id.datePicker);
        // DatePicker months are 0-based, the app's are 1-based.
        datePicker.init(func.getYearInteger(date), func.getMonthInteger(date) - 1, func.getDayInteger(date),
                (picker, year, month, day) -> textTitle.setText(func.getDateToDisplay(getSelectedDate())));
        // The title starts at the given date; the change listener only rewrites it after the user
        // moves the picker.
        textTitle.setText(func.getDateToDisplay(date));

        Button buttonYes = theme.setButton(R.id.buttonYes);
        Button buttonNo = theme.setButton(R.id.buttonNo);
        buttonYes.setOnClickListener(buttonView -> onConfirmClick(buttonView));
        buttonNo.setOnClickListener(buttonView -> onCancelClick(buttonView));
    }

    /**
     * Called only from newInstance; func is made from the same context, so both must be set before
     * the view is created.
     */
    private void initialize(Context context, String date, OnDateSelectedListener dateListener) {
        this.dateListener = dateListener;
        this.date = date;
        this.context = context;
        this.func = new Function(context);
    }

    /**
     * The picker's 0-based month gets 1 added, so picker month 0 gives month "01" after
     * doubleDigit; the year is appended as the picker gives it.
     */
    private String getSelectedDate() {
        return func.doubleDigit(datePicker.getDayOfMonth()) + "/"
                + func.doubleDigit(datePicker.getMonth() + 1) + "/" + datePicker.getYear();
    }

    private void onConfirmClick(View view) {
        // dateListener must be set, as newInstance does; the empty constructor leaves it null and
        // this call would throw.
        dateListener.onDateSelected(getSelectedDate());
        // Dismissing from code does not run onCancel, so confirm reports only the chosen date and
        // no extra empty string.
        dismiss();
    }

    private void onCancelClick(View view) {
        // The empty string is how the listener learns that no date was chosen, so it must never
        // equal a real dd/MM/yyyy value.
        dateListener.onDateSelected("");
        dismiss();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a tap outside the dialog also means no date was chosen.
        dateListener.onDateSelected("");
    }
}
