/*
 * Shared steps for the job tests: looper and clock waits, seeding the database, opening screens
 * and tapping rows, tabs and icons as a user would. All waits drive the Robolectric main looper,
 * and most also sleep for real so that AsyncTask work on other threads can finish and post back.
 * The idle-style steps move the clock a fixed amount, while the waitFor-style steps repeat until a
 * condition holds and fail with "timed out". watchVideo and menu reach steps behind a free user's
 * licence gate, menu by calling a screen's private method through invoke.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentBudgets;
import mic.app.gastosdiarios.utils.Function;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screens of the jobs, and the waits for the looper and background tasks. */
public final class UserSteps {

    /**
     * Settings is the fourteenth entry of the drawer list; openSetting clicks it with this value
     * as both position and id.
     */
    private static final int SETTINGS = 13;  // drawer position

    private UserSteps() {
    }

    static void idle() {
        // Half a second of clock in five steps of 100 ms, with no real sleep, so only work already
        // queued or timed on the looper runs.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the clock and the background tasks run until done holds (at most some 20 s). */
    static void waitFor(BooleanSupplier done) {
        // Each round moves the clock 100 ms and sleeps 50 ms, so 400 rounds are 40 s of clock and
        // about 20 s of real time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        // One last idle runs what the final round posted before done is checked.
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs what the main looper has queued now. */
    public static void runLooper() {
        // Runs only what is due now; unlike idle it does not move the clock, so delayed posts
        // wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the background tasks work, until done holds (at most some 10 s). */
    public static void waitForLooper(BooleanSupplier done) {
        // 400 rounds of 25 ms sleep give the 10 s limit; the clock does not move, only due
        // messages run.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            runLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        runLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Waits for the AsyncTasks queued so far (they run one after another); what they post to the
     * main looper waits there, as when the user taps again before it runs.
     */
    static void backgroundDone() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks in order, so this count-down runs only after every
        // AsyncTask queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        // Fails if the queued tasks take over 20 s; their results posted to the main looper still
        // wait for a later idle.
        assertTrue(latch.await(20, TimeUnit.SECONDS));
    }

    /** One second of the clock in five steps, the background tasks let run between them. */
    static void idleSecond() {
        for (int i = 0; i < 5; i++) {
            // 200 ms of clock per step, with a 10 ms real sleep so background threads can post
            // before the next step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void waitForSeconds(BooleanSupplier done) {
        // Up to 300 idleSeconds, that is 300 s of clock and about 15 s of real sleep, before the
        // check fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) idleSecond();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts the stand-in server and points the country and stats addresses at it. */
    static StandInServer startServer(File root) throws Exception {
        // Port 0; the URLs are built from getPort, so they follow whichever port the server
        // reports.
        StandInServer server = StandInServer.start(0, root);
        String url = "http://127.0.0.1:" + server.getPort();
        // apply writes the in-memory preferences at once, so a screen started right after reads
        // these URLs.
        new Function(RuntimeEnvironment.getApplication()).getSharedPreferences().edit().putString("url_country", url + "/json/")
                .putString("url_server_stats", url + "/api-stats/dbFunctions.php?call=").apply();
        return server;
    }

    /** USD and the accounts Cash (selected) and Bank, the date index fix off. */
    static Database seedCashAndBankUsd(Application app) {
        // Set to false in the preferences before the Database is built.
        new Function(app).getSharedPreferences().edit().putBoolean("fix_time_date_idx", false).apply();
        Database database = new Database(app);
        database.createCurrencies();
        database.setISOCode("USD");
        database.writeAccount(0, "Cash", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, true);
        database.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "bank", 0, 0, 0, 0, 0, true, true, false);
        return database;
    }

    /** The main screen, Settings in the drawer, then the entry at that position: the screen it starts. */
    static <A extends Activity> A openSetting(int entry, Class<A> type) {
        // Fresh main screen each call; idle lets its start finish before the drawer is used.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        ((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(null, SETTINGS, SETTINGS);
        idle();
        tap(main.findViewById(R.id.listSettings), entry);
        // Read from the application's shadow, which records the start made by the settings row.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent so the new screen gets the extras the settings row set.
        A screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return screen;
    }

    /** USD, the default accounts and a Bank account (not selected), each with the default categories. */
    static void seedCashAndBank(Database database, String cash) {
        database.createCurrencies();
        database.setISOCode("USD");
        // Default accounts come first; Bank is written after them, and categories are then made
        // for the account named by cash and for Bank.
        database.createAccounts(true);
        database.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, false, true, false);
        database.createCategories(cash);
        database.createCategories("Bank");
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of that view in the dialog. */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The message of the attention dialog on top. */
    static String attention() {
        return ((TextView) dialog().findViewById(R.id.textLine1)).getText().toString();
    }

    static int position(ListView list, Predicate<Object> item) {
        Adapter adapter = list.getAdapter();
        // First match wins; when no row matches, an AssertionError fails the test.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.test(adapter.getItem(i))) return i;
        }
        throw new AssertionError("no such row");
    }

    /** Taps the row as ListView does: the row's view, its position and its id. */
    static View tap(ListView list, int position) {
        idle();
        // Row view is made fresh from the adapter with no view to reuse, so it is not the one the
        // ListView shows.
        View row = list.getAdapter().getView(position, null, list);
        // Passes the row's view, position and adapter id, as ListView does on a real tap, so
        // listeners that read the view or id get them.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
        return row;
    }

    /** Binds the row again on the view it had, as a scrolled list recycles it; the views then in its frame. */
    static int frameViewsAfterRebind(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Same view passed back as the view to reuse, as a recycled row; the count then shows what
        // the second bind left, e.g. 2 if each bind added one child.
        list.getAdapter().getView(position, row, list);
        return ((ViewGroup) row.findViewById(R.id.frameLayout)).getChildCount();
    }

    /** Taps the row of the list dialog on top. */
    static void choose(Predicate<Object> item) {
        ListView list = dialog().findViewById(R.id.listView);
        tap(list, position(list, item));
    }

    /** Taps the tab at index of the screen's TabLayout, as a user does. */
    static void tapTab(Activity screen, int index) {
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(index).view.performClick();
        idle();
    }

    static void tapIcon(Dialog gallery, int position) {
        RecyclerView recycler = gallery.findViewById(R.id.recyclerView);
        // Idle first so the recycler has laid out its items; a position not laid out has no holder
        // and the click throws.
        idle();
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * The gated step shows a free user's licence dialog; its video, once loaded, is shown. The
     * stand-in rewards it only when the test says so here.
     */
    static void watchVideo(Runnable gatedStep, boolean rewarded) {
        gatedStep.run();
        Dialog licence = ShadowDialog.getLatestDialog();
        TextView video = licence.findViewById(R.id.textWatchVideo);
        // Watch link stays disabled until the video has loaded, which one second of clock brings.
        assertFalse(video.isEnabled());
        idleSecond();
        assertTrue(video.isEnabled());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.license_promotion_button_2), video.getText().toString());
        // Must be set before the click, as it only affects the next video shown.
        if (rewarded) RewardedVideoAd.rewardNextVideoForTest();
        video.performClick();
        idleSecond();
        // Licence dialog is gone after the video either way; the rewarded flag decides only
        // whether the gated step goes on.
        assertFalse(licence.isShowing());
    }

    /** Calls the screen's own method (the step behind the licence check). */
    static Object call(Object target, String name, Object... args) throws Exception {
        Object result = invoke(target, name, args);
        // Idle afterwards so what the method posted to the looper runs before the caller checks.
        idle();
        return result;
    }

    /** Calls the screen's own method and runs nothing after it. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        // Searches only methods declared on the runtime class, not inherited ones, and takes the
        // first with that name and parameter count; argument types are not compared.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // Lets private methods of the screen be called.
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // The budget row's menu entry (0 edit, 1 delete, 2 details), from the step behind the row's licence check
    static void menu(FragmentBudgets fragment, ListView list, int id, int entry) throws Exception {
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            if (list.getAdapter().getItemId(pos) == id) {
                // Called with a new unattached View and the id as a long, the two arguments
                // showMenuActions takes here.
                invoke(fragment, "showMenuActions", new View(list.getContext()), (long) id);
                ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, entry, entry);
                return;
            }
        }
        // Reached when no row of the list has that id.
        throw new AssertionError("No budget " + id);
    }
}
