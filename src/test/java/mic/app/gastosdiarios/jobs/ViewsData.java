/*
 * Helpers for the Robolectric screen tests: they seed a fixed set of records, drain the main
 * looper, open screens from the drawer, tap rows in dialogs and popups, and walk the share flow
 * through to a written file. Tests call seed before building ActivityMain so the screens read
 * those rows. Every tapping helper ends with idle, so the next lookup sees the dialog or screen
 * the tap produced. pick and assertLicenceDialog read UserSteps.dialog(), the latest dialog, so
 * sendToDevice keeps its own reference to the share dialog before other dialogs open on top of it.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.models.ModelSimpleText;
import mic.app.gastosdiarios.utils.Function;

import static mic.app.gastosdiarios.jobs.UserSteps.dialog;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Data and taps shared by the tests of the lists, agenda, reports, trends and export. */
final class ViewsData {

    private ViewsData() {
    }

    /**
     * The free user's records in 2024 (account Cash, USD): February +50, March +100 -30 -20 and a
     * transfer of 10 to Bank, April -5. Bank is not selected.
     */
    static Database seed(Application app) {
        new Function(app).getSharedPreferences().edit().putString("user_country", "US").apply();
        Database db = new Database(app);
        db.createCurrencies();
        db.setISOCode("USD");
        // Cash and Bank differ only in the last flag, which matches the doc's note that Bank is
        // not selected.
        db.writeAccount(0, "Cash", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, true);
        db.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, false);
        db.createCategories("Cash");
        db.writeMovement(0, "Cash", "Salary", "50", "+", "bonus", "20/02/2024", "10:00 am", "", "", true, false);
        db.writeMovement(0, "Cash", "Salary", "100", "+", "pay", "05/03/2024", "09:00 am", "", "", true, false);
        db.writeMovement(0, "Cash", "Food", "30", "-", "lunch", "06/03/2024", "01:00 pm", "", "", true, false);
        db.writeMovement(0, "Cash", "Transport", "20", "-", "bus ticket", "07/03/2024", "08:00 am", "", "", true, false);
        // The transfer category name comes from resources, so it follows the app's language rather
        // than a fixed text.
        String transfer = app.getString(R.string.transfer);
        // A transfer is written as two rows with the same date and time and the last flag set: 10
        // out of Cash here and 10 into Bank below. Cash then nets 50 + 100 - 30 - 20 - 10 - 5 =
        // 85.
        db.writeMovement(0, "Cash", transfer, "10", "-", "to bank", "08/03/2024", "11:00 am", "", "", true, true);
        db.writeMovement(0, "Bank", transfer, "10", "+", "to bank", "08/03/2024", "11:00 am", "", "", true, true);
        db.writeMovement(0, "Cash", "Food", "5", "-", "snack", "10/04/2024", "04:00 pm", "", "", true, false);
        return db;
    }

    /** Runs the main looper and lets the AsyncTasks of the screen finish. */
    static void idle() {
        // Each round advances the main looper 100 ms and then sleeps 20 ms of real time so
        // background threads can post their results. That makes 1.5 s of looper time per call. An
        // interrupt ends the wait early.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The main screen, then the drawer entry at that position. */
    static ActivityMain openFromDrawer(int position) {
        // setup() takes the activity through create, start and resume before the drawer is looked
        // up.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        ListView drawer = main.findViewById(R.id.listSliderMenu);
        // The position is also passed as the row id, so the click listener gets the same number
        // both ways.
        drawer.performItemClick(null, position, position);
        idle();
        return main;
    }

    /** The view of the screen shown in the main activity (the toolbar has ids of its own). */
    static View screen(ActivityMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getView();
    }

    /** Taps the row with that text in the list of the latest dialog. */
    static void pick(String text) {
        // Only the latest dialog is searched, so a row in a dialog that was opened earlier is
        // never found.
        ListView list = dialog().findViewById(R.id.listView);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The label is taken from whichever row model the adapter holds, and any other type
            // falls back to String.valueOf. An exact match is needed, because equals is
            // case-sensitive.
            String label = item instanceof ModelSimpleText ? ((ModelSimpleText) item).getText()
                    : item instanceof ModelImageText ? ((ModelImageText) item).getText()
                    : item instanceof ModelCategories ? ((ModelCategories) item).getCategory() : String.valueOf(item);
            if (text.equals(label)) {
                // Only the first matching row is tapped, so a later row with the same label is
                // never reached.
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // An AssertionError fails the test and names the missing label.
        throw new AssertionError("No row " + text);
    }

    /** Taps the row at that position in the latest popup menu. */
    static void popup(Application app, int position) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The popup's content view is cast to ListView, so a popup with any other content throws
        // ClassCastException.
        ListView list = (ListView) popup.getContentView();
        list.performItemClick(null, position, position);
        idle();
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /** The licence dialog of a free user is the latest dialog. */
    static void assertLicenceDialog() {
        // The licence dialog is recognised by its textBenefits view.
        assertTrue(dialog().isShowing());
        assertNotNull(dialog().findViewById(R.id.textBenefits));
    }

    /** In the share dialog: the format, then Send; the free user watches the video; the file in documents. */
    static File sendToDevice(Application app, String format) {
        // Kept before the spinner is tapped, because the spinner opens its own dialog and dialog()
        // then points at that one.
        Dialog share = dialog();
        share.findViewById(R.id.spinnerFormat).performClick();
        pick(format);
        String name = text(share.findViewById(R.id.textFileName));
        // The name must end with the lower-cased format, so "PDF" expects a name ending ".pdf".
        assertTrue(name, name.endsWith("." + format.toLowerCase()));
        share.findViewById(R.id.buttonSend).performClick();
        idle();
        assertLicenceDialog();
        // The next rewarded video is primed before the watch-video tap below.
        RewardedVideoAd.rewardNextVideoForTest();
        dialog().findViewById(R.id.textWatchVideo).performClick();
        idle();
        File file = new File(app.getExternalFilesDir(null), "documents/" + name);
        // length() is 0 for a missing file as well as an empty one, so this one check covers both
        // cases.
        assertTrue(file.getPath(), file.length() > 0);
        return file;
    }
}
