/*
 * Opens ActivityMain's Settings entry before every test and works one settings dialog per test,
 * checking the values written to shared preferences and how Function reads them back. open reaches
 * each dialog by its position in listSettings. The main looper is idled after each click so the
 * dialog exists before ShadowDialog returns it. The tests cover the date, time and week format
 * choices, the transfer switches, the themes, the add-button settings and the password dialog,
 * from saving to refusing to clearing it.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.utils.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings jobs 45-49, from the main screen's drawer entry "Settings" (free user). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private Application app;
    private Function func;
    private SharedPreferences preferences;
    private ActivityMain activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        func = new Function(app);
        preferences = func.getSharedPreferences();
        // Drawer position 13 is Settings; the idle lets the settings list appear before any test
        // clicks it.
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((ListView) activity.findViewById(R.id.listSliderMenu)).performItemClick(null, 13, 13);
        idle();
    }

    /**
     * Option 3 is the format dialog, and each radio click saves at once, with no save button. With
     * the year-first format, the stored date 10/05/2024 is displayed as 2024/05/10.
     */
    @Test
    public void dateTimeAndWeekFormatsAreSaved() {
        Dialog dialog = open(3);
        dialog.findViewById(R.id.radioDate3).performClick();
        dialog.findViewById(R.id.radioTime2).performClick();
        dialog.findViewById(R.id.radioWeek2).performClick();
        assertEquals("yyyy/mm/dd", preferences.getString("date_format", ""));
        assertEquals("24:00 hrs", preferences.getString("time_format", ""));
        assertEquals("monday", preferences.getString("week_start_day", ""));
        assertEquals("2024/05/10", func.getDateToDisplay("10/05/2024"));
    }

    /**
     * Option 4: the fifth switch is hidden and each of the other four starts on. Turning one off
     * stores false under its key, and getSqlTransfer then gives that key the clause that leaves
     * rows with transfer 1 out.
     */
    @Test
    public void transfersAreLeftOutOfReportsSummariesAndBudgets() {
        Dialog dialog = open(4);
        assertEquals(View.GONE, dialog.findViewById(R.id.switchTransfer05).getVisibility());
        String[] keys = {"transfers_reports_by_date", "transfers_reports_by_category", "transfers_summaries", "transfers_budgets"};
        int[] switches = {R.id.switchTransfer01, R.id.switchTransfer02, R.id.switchTransfer03, R.id.switchTransfer04};
        for (int i = 0; i < keys.length; i++) {
            Switch view = dialog.findViewById(switches[i]);
            assertTrue(view.isChecked());
            view.performClick();
            assertFalse(preferences.getBoolean(keys[i], true));
            assertEquals("AND transfer<>'1'", func.getSqlTransfer(keys[i]));
        }
    }

    /**
     * Option 6: for a free user every coloured theme button is not clickable, while the two black
     * ones are. Picking dark white stores dark_white under color_app and closes the dialog.
     */
    @Test
    public void freeUserPicksOnlyTheUnlockedThemes() {
        Dialog dialog = open(6);
        int[] locked = {R.id.buttonLightBlue, R.id.buttonLightGreen, R.id.buttonLightPink, R.id.buttonLightPurple,
                R.id.buttonLightRed, R.id.buttonLightWhite, R.id.buttonLightYellow, R.id.buttonDarkBlue,
                R.id.buttonDarkGreen, R.id.buttonDarkPink, R.id.buttonDarkPurple, R.id.buttonDarkRed, R.id.buttonDarkYellow};
        for (int id : locked) assertFalse(dialog.findViewById(id).isClickable());
        assertTrue(dialog.findViewById(R.id.buttonLightBlack).isClickable());
        assertTrue(dialog.findViewById(R.id.buttonDarkBlack).isClickable());

        dialog.findViewById(R.id.buttonDarkWhite).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("dark_white", preferences.getString("color_app", ""));
    }

    /**
     * Option 7: the third radio button of each group is stored as 2. Closing the dialog makes the
     * main screen create a new floatingActionButton, so the static field no longer holds the old
     * object.
     */
    @Test
    public void addButtonsAndSaveButtonPlaceAreSaved() {
        Object oldButton = ActivityMain.floatingActionButton;
        Dialog dialog = open(7);
        dialog.findViewById(R.id.radioFloatingButton3).performClick();
        dialog.findViewById(R.id.radioButtonSave3).performClick();
        dialog.findViewById(R.id.buttonClose).performClick();
        assertEquals(2, preferences.getInt("floating_button", -1));
        assertEquals(2, preferences.getInt("button_save", -1));
        // The main screen builds its add buttons again
        assertNotSame(oldButton, ActivityMain.floatingActionButton);
        assertFalse(dialog.isShowing());
    }

    /**
     * Option 10 is the password dialog, and textEnabled turns its fields on. With matching
     * passwords the biometric switch stays on, and saving stores all four values, shows
     * biometric_message_02 and closes the dialog.
     */
    @Test
    public void passwordIsSavedWithItsEmailAndFingerprint() {
        Dialog dialog = open(10);
        dialog.findViewById(R.id.textEnabled).performClick();
        fill(dialog, "abc123", "abc123");
        ((EditText) dialog.findViewById(R.id.editEmail)).setText("me@example.com");
        Switch biometric = dialog.findViewById(R.id.switchBiometric);
        biometric.setChecked(true);
        assertTrue(biometric.isChecked());
        dialog.findViewById(R.id.buttonSave).performClick();

        assertTrue(preferences.getBoolean("password_enabled", false));
        assertEquals("abc123", preferences.getString("password", ""));
        assertEquals("me@example.com", preferences.getString("password_email", ""));
        assertTrue(preferences.getBoolean("password_biometric", false));
        assertEquals(app.getString(R.string.biometric_message_02), latestText(R.id.textLine1));
        assertFalse(dialog.isShowing());
    }

    /**
     * Every refusal leaves the dialog open and nothing stored. An empty password and "my pass"
     * both bring attention_08, and two different passwords bring attention_09. The biometric
     * switch flips back off with a toast, first while the second password is empty, then when the
     * biometric manager reports it cannot authenticate.
     */
    @Test
    public void passwordChecksRefuseBadEntries() {
        Dialog dialog = open(10);
        dialog.findViewById(R.id.textEnabled).performClick();
        View save = dialog.findViewById(R.id.buttonSave);
        save.performClick();
        assertEquals(app.getString(R.string.message_attention_08), latestText(R.id.textLine1));
        fill(dialog, "my pass", "my pass");
        save.performClick();
        assertEquals(app.getString(R.string.message_attention_08), latestText(R.id.textLine1));
        fill(dialog, "abc123", "abc124");
        save.performClick();
        assertEquals(app.getString(R.string.message_attention_09), latestText(R.id.textLine1));

        // The fingerprint needs both fields, then a sensor with an enrolled finger
        Switch biometric = dialog.findViewById(R.id.switchBiometric);
        fill(dialog, "abc123", "");
        biometric.setChecked(true);
        assertEquals(app.getString(R.string.biometric_message_01), ShadowToast.getTextOfLatestToast());
        assertFalse(biometric.isChecked());
        fill(dialog, "abc123", "abc123");
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        biometric.setChecked(true);
        assertEquals(app.getString(R.string.biometric_error_02), ShadowToast.getTextOfLatestToast());
        assertFalse(biometric.isChecked());

        assertTrue(dialog.isShowing());
        assertFalse(preferences.getBoolean("password_enabled", false));
        assertEquals("", preferences.getString("password", ""));
    }

    /**
     * The stored values are loaded into the form, and choosing textDisabled locks the password
     * field. Saving sets both flags false and both texts to empty strings, rather than removing
     * the keys.
     */
    @Test
    public void disablingThePasswordClearsIt() {
        preferences.edit().putBoolean("password_enabled", true).putString("password", "abc123")
                .putString("password_email", "me@example.com").putBoolean("password_biometric", true).apply();
        Dialog dialog = open(10);
        assertEquals("abc123", ((EditText) dialog.findViewById(R.id.editPassword1)).getText().toString());
        dialog.findViewById(R.id.textDisabled).performClick();
        assertFalse(dialog.findViewById(R.id.editPassword1).isEnabled());
        dialog.findViewById(R.id.buttonSave).performClick();

        assertFalse(preferences.getBoolean("password_enabled", true));
        assertFalse(preferences.getBoolean("password_biometric", true));
        assertEquals("", preferences.getString("password", null));
        assertEquals("", preferences.getString("password_email", null));
        assertFalse(dialog.isShowing());
    }

    /**
     * The position in listSettings picks the dialog; the latest dialog after idling is the one
     * that click opened.
     */
    private Dialog open(int option) {
        ((ListView) activity.findViewById(R.id.listSettings)).performItemClick(null, option, option);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Both fields are set together, so each step starts from a known pair.
     */
    private static void fill(Dialog dialog, String password1, String password2) {
        ((EditText) dialog.findViewById(R.id.editPassword1)).setText(password1);
        ((EditText) dialog.findViewById(R.id.editPassword2)).setText(password2);
    }

    private static String latestText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Runs the tasks already due on the paused main looper, without moving its clock on.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
