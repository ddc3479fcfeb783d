/*
 * newInstance stores the listener and the time, turned into 0-23, on the fragment. onCreateView
 * inflates the layout, themes it and loads that time into RadialPickerLayout. The confirm button
 * reads the picker back, reports the time once, then dismisses.
 */
package mic.app.gastosdiarios.dialogfragments.datetime.time;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Time dialog shown through the platform fragment manager. Confirm sends the chosen hour (0-23)
 * and minute to the listener; cancel sends nothing.
 */
public class TimePickerDialog extends DialogFragment {

    /**
     * Set only by newInstance; confirm calls it without a null check.
     */
    private OnTimeSetListener callback;
    /**
     * 0-23 once newInstance has run; confirm overwrites it with the picked hour.
     */
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;
    private RadialPickerLayout timePicker;

    public interface OnTimeSetListener {
        /**
         * The last argument (seconds) is always 0.
         */
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second);
    }

    /**
     * Use newInstance. This constructor leaves the listener and the time unset.
     */
    public TimePickerDialog() {
        // Empty constructor is required for DialogFragment
    }

    /**
     * The hour may come on a 12-hour clock (1-12) or as 0-23; amPm (0 am, 1 pm) turns either into
     * 0-23.
     */
    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hour, int minute,
                                               boolean is24HourMode, int amPm) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.callback = callback;
        // Examples: hour 12 with amPm 1 gives 12 % 12 + 12 = 12 (noon), and with amPm 0 gives 0
        // (midnight); 15 with amPm 1 gives 3 + 12 = 15, but 15 with amPm 0 gives 3, so a 0-23 hour
        // must come with its matching amPm.
        dialog.hourOfDay = amPm == 1 ? (hour % 12) + 12 : hour % 12;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_time_picker, container);
        // The window feature has to be requested before the dialog's content is set, which is why
        // this happens while the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Keeps callback and the time through a configuration change, since only newInstance sets
        // them.
        setRetainInstance(true);

        Theme theme = new Theme(getActivity(), view);
        theme.setLayoutMain(R.id.layoutMain);

        timePicker = view.findViewById(R.id.radialPicker);
        timePicker.setTime(hourOfDay, minute, is24HourMode);

        Button buttonYes = theme.setButton(R.id.buttonYes);
        Button buttonNo = theme.setButton(R.id.buttonNo);
        buttonYes.setOnClickListener(v -> onConfirmClick());
        buttonNo.setOnClickListener(v -> dismiss());
        return view;
    }

    private void onConfirmClick() {
        // The picker is read at confirm time, so the reported values are the user's final choice
        // and not the starting ones.
        hourOfDay = timePicker.getHours();
        minute = timePicker.getMinutes();
        // Seconds are always reported as 0, since the picker has no seconds.
        callback.onTimeSet(timePicker, hourOfDay, minute, 0);
        dismiss();
    }
}
