/*
 * Opens TimePickerDialog on a plain Activity. Each answer goes through func.getTime and
 * func.getAmPm, so the tests check the final app time string rather than the raw hour.
 * executePendingTransactions and an idle main looper make the dialog's view exist synchronously
 * before the tests look up its buttons and clock.
 */
package mic.app.gastosdiarios.dialogfragments.datetime.time;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimePickerDialogTest {

    private final List<String> times = new ArrayList<>();
    private View view;

    /**
     * Opens the picker as ActivityEditRecords does for a stored "09:30 pm" (12-hour hour and
     * amPm), and turns the answer into the app's time the way every caller does.
     */
    @Before
    public void showPicker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Function func = new Function(activity);
        TimePickerDialog dialog = TimePickerDialog.newInstance((picker, hourOfDay, minute, second) ->
                times.add(func.getTime(hourOfDay, minute, func.getAmPm(hourOfDay))), 9, 30, false, 1);
        dialog.show(activity.getFragmentManager(), "dialog_fragment_time");
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        view = dialog.getView();
    }

    @Test
    public void confirmHandsBackTheTimeInTheAppFormat() {
        view.findViewById(R.id.buttonYes).performClick();

        assertEquals("09:30 pm", times.get(0));
    }

    @Test
    public void confirmHandsBackTheTimeSetOnTheClock() {
        RadialPickerLayout picker = view.findViewById(R.id.radialPicker);
        // Hour 0 on the clock is midnight, which the app's format writes as "12:05 am", not
        // "00:05".
        picker.setTime(0, 5, false);
        view.findViewById(R.id.buttonYes).performClick();

        assertEquals("12:05 am", times.get(0));
    }

    @Test
    public void cancelHandsBackNothing() {
        view.findViewById(R.id.buttonNo).performClick();

        // Unlike the calendar dialog, cancelling here never calls the listener, so the list stays
        // empty.
        assertTrue(times.isEmpty());
    }
}
