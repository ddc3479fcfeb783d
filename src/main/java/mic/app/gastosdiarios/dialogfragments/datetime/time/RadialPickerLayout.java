/*
 * Wraps a platform TimePicker created in code and added at full width, so the dialog's layout can
 * place it by id. setTime loads a time and mode into it. getHours and getMinutes read the user's
 * choice back.
 */
package mic.app.gastosdiarios.dialogfragments.datetime.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TimePicker;

/**
 * The clock face of TimePickerDialog: holds the platform clock picker and gives its hour (0-23)
 * and minute. The pre-API 23 accessors keep it working from API 21.
 */
@SuppressWarnings("deprecation")
public class RadialPickerLayout extends FrameLayout {

    private final TimePicker timePicker;

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built from the context only, so attributes written on the layout's XML tag reach the
        // frame and not the picker.
        timePicker = new TimePicker(context);
        addView(timePicker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTime(int hourOfDay, int minute, boolean is24HourMode) {
        timePicker.setIs24HourView(is24HourMode);
        // The hour is given as 0-23 in both modes; in 12-hour view the picker itself shows AM or
        // PM.
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
    }

    public int getHours() {
        // Returns 0-23 whatever the view mode, which is what the dialog's listener expects.
        return timePicker.getCurrentHour();
    }

    public int getMinutes() {
        return timePicker.getCurrentMinute();
    }
}
