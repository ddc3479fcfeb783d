/*
 * Shows DialogFragmentCalendar on a plain FragmentActivity with a callback that appends each
 * answer to results. The tests check the date the picker opens on and what the confirm and cancel
 * buttons hand back. The main looper is idled after show so the fragment's view exists before the
 * tests read it.
 */
package mic.app.gastosdiarios.dialogfragments;

import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentCalendarTest {

    private final List<String> results = new ArrayList<>();
    private View view;

    @Before
    public void showCalendar() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DialogFragmentCalendar dialog = DialogFragmentCalendar.newInstance(activity, "05/03/2024", results::add);
        dialog.show(activity.getSupportFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
        shadowOf(Looper.getMainLooper()).idle();
        view = dialog.getView();
    }

    @Test
    public void confirmHandsBackTheChosenDateInTheAppFormat() {
        DatePicker datePicker = view.findViewById(R.id.datePicker);
        // Opens on the date it was given
        assertEquals(5, datePicker.getDayOfMonth());
        // DatePicker months count from 0, so March in "05/03/2024" reads back as 2.
        assertEquals(2, datePicker.getMonth());
        assertEquals(2024, datePicker.getYear());

        // Month 11 is December, and day and month come back zero-padded as "09/12/2023".
        datePicker.updateDate(2023, 11, 9);
        view.findViewById(R.id.buttonYes).performClick();

        assertEquals(Collections.singletonList("09/12/2023"), results);
    }

    @Test
    public void cancelHandsBackAnEmptyDate() {
        view.findViewById(R.id.buttonNo).performClick();

        // Cancelling still calls the callback once, with an empty string rather than no call.
        assertEquals(Collections.singletonList(""), results);
    }
}
