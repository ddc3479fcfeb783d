/*
 * Robolectric tests for the home-screen balance widgets, the ad banner and interstitial for free
 * users, and the app's own other-platform banner. The widget test writes accounts and dated
 * movements, registers one widget for each of six providers, and then launches ActivityMain and
 * drains the looper before it reads each widget's views. The ad tests launch a fresh main activity
 * and check the banner layout and messages logged under the ADVERTISING tag. The last test points
 * the stats URL preference at a local StandInServer and reads the stats.json file it writes. JUnit
 * builds a new instance per test, so the app and Function fields are fresh each time.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAdIOS;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.widgets.WidgetProviderBigBlack;
import mic.app.gastosdiarios.widgets.WidgetProviderBigWhite;
import mic.app.gastosdiarios.widgets.WidgetProviderMediumBlack;
import mic.app.gastosdiarios.widgets.WidgetProviderMediumWhite;
import mic.app.gastosdiarios.widgets.WidgetProviderSmallBlack;
import mic.app.gastosdiarios.widgets.WidgetProviderSmallWhite;
import server.StandInServer;

import static mic.app.gastosdiarios.jobs.UserSteps.runLooper;
import static mic.app.gastosdiarios.jobs.UserSteps.waitForLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Widgets (job 58), the ads for free users and the other-platform banner (job 54). */
@RunWith(RobolectricTestRunner.class)
public class WidgetsAdsJobsTest {

    /**
     * The folder holds the StandInServer's files and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Function func = new Function(app);

    @Test
    public void widgetsShowTheMonthOfTheSelectedAccountsWhenTheAppResumes() {
        Database database = new Database(app);
        database.createCurrencies();
        database.setISOCode("USD");
        // Bank is created with 100 in the fourth argument and its last flag set, while Other has
        // the flag cleared.
        database.writeAccount(0, "Bank", "", 100, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, false, true, true);
        database.writeAccount(0, "Other", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, false, true, false);
        database.createCategories("Bank");
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        // The date is the first day of the previous month. In March 2024 this gives "01/02/2024";
        // in January, Calendar.add rolls the year back and gives "01/12/" of the previous year.
        String lastMonth = "01/" + func.doubleDigit(last.get(Calendar.MONTH) + 1) + "/" + last.get(Calendar.YEAR);
        // The two current movements make this month's income 500 and expense 300, and last month's
        // +200 lies outside that window.
        move(database, "Bank", "+", "500", func.getDate());
        move(database, "Bank", "-", "300", func.getDate());
        move(database, "Bank", "+", "200", lastMonth);
        // Other's 999 expense is dated today, yet the expected expense below stays 300, so Other's
        // rows must not reach the widgets.
        move(database, "Other", "-", "999", func.getDate());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        Class<?>[] providers = {WidgetProviderSmallBlack.class, WidgetProviderMediumBlack.class, WidgetProviderBigBlack.class,
                WidgetProviderSmallWhite.class, WidgetProviderMediumWhite.class, WidgetProviderBigWhite.class};
        int[] layouts = {R.layout.widget_balance_small_black, R.layout.widget_balance_medium_black, R.layout.widget_balance_big_black,
                R.layout.widget_balance_small_white, R.layout.widget_balance_medium_white, R.layout.widget_balance_big_white};
        int[] ids = new int[6];
        for (int i = 0; i < 6; i++) {
            // Each widget is registered with its provider class and that provider's layout, kept
            // at the same index in both arrays.
            ids[i] = widgets.createWidget(providers[i].asSubclass(AppWidgetProvider.class), layouts[i]);
        }

        // The widgets are read only after the main activity resumes and the looper drains, so any
        // update that needs a resume is covered.
        Robolectric.buildActivity(ActivityMain.class).setup();
        runLooper();

        Currency currency = new Currency(app);
        for (int i = 0; i < 6; i++) {
            View view = widgets.getViewFor(ids[i]);
            String name = providers[i].getSimpleName();
            // The provider's class name is passed as the assertion message, so a failure shows
            // which widget was wrong.
            assertEquals(name, currency.format(500), text(view, R.id.textIncome));
            assertEquals(name, currency.format(300), text(view, R.id.textExpense));
            if (name.contains("Big")) {
                assertEquals(name, currency.format(300), text(view, R.id.textRemaining));
                // The Big balance of 500 matches 100 + 200 + 500 - 300, while the smaller widgets
                // show this month's 500 - 300 = 200.
                assertEquals(name, currency.format(500), text(view, R.id.textBalance));
            } else {
                assertEquals(name, currency.format(200), text(view, R.id.textBalance));
            }
        }

        // ids[2] is the big black widget, and tapping its root view must start ActivitySplash.
        widgets.getViewFor(ids[2]).findViewById(R.id.myWidget).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void freeUsersGetTheBannerAndTheInterstitialOnTheWayHome() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        runLooper();
        FrameLayout banner = activity.findViewById(R.id.layoutBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The AdView is expected as the banner layout's first child.
        assertTrue(banner.getChildAt(0) instanceof AdView);

        ListView drawer = activity.findViewById(R.id.listSliderMenu);
        // Drawer positions 13 and then 1 are tapped; the logged messages must show the
        // interstitial loading and then being shown.
        drawer.performItemClick(null, 13, 13);
        runLooper();
        // Messages must match in full, because logged compares with equals.
        assertTrue(logged("interstitial has been loaded!"));
        drawer.performItemClick(null, 1, 1);
        runLooper();
        assertTrue(logged("showInterstitial()"));
        assertFalse(logged("interstitial was not loaded"));
    }

    @Test
    public void noBannerDuringTheTour() {
        // With this tour flag set before launch, the banner stays GONE and gets no children.
        func.getSharedPreferences().edit().putBoolean("tour_add_expense", true).apply();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        runLooper();
        FrameLayout banner = activity.findViewById(R.id.layoutBanner);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void otherPlatformBannerOpensItsScreenAndClosingItIsCounted() throws Exception {
        // Port 0 lets the server take a free port, which is read back with getPort() for the URL.
        StandInServer server = StandInServer.start(0, folder.getRoot());
        try {
            func.getSharedPreferences().edit()
                    .putString("url_server_stats", "http://127.0.0.1:" + server.getPort() + "/api-stats/dbFunctions.php?call=").apply();
            ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
            runLooper();
            View banner = activity.findViewById(R.id.layoutMyBanner);
            assertEquals(View.VISIBLE, banner.getVisibility());
            banner.performClick();
            assertEquals(ActivityAdIOS.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            // Closing hides the banner at once, while the stat is sent to the server in the
            // background.
            activity.findViewById(R.id.imageCloseBanner).performClick();
            assertEquals(View.GONE, banner.getVisibility());
            File file = new File(folder.getRoot(), "stats.json");
            // Both the stored call and the id_stat preference are awaited, because the record is
            // looked up by that id below.
            waitForLooper(() -> read(file).contains("add_stat_and_cancel") && !func.getSharedPreferences().getString("id_stat", "").isEmpty());
            JSONObject json = new JSONObject(read(file));
            JSONObject stat = json.getJSONObject("stats").getJSONObject(func.getSharedPreferences().getString("id_stat", ""));
            // The closed banner's stat record must carry disable "1".
            assertEquals("1", stat.getString("disable"));

            // A second launch must keep the banner hidden, so the closing outlasts the activity.
            ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
            runLooper();
            assertEquals(View.GONE, again.findViewById(R.id.layoutMyBanner).getVisibility());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop();
        }
    }

    private void move(Database database, String account, String sign, String amount, String date) {
        // The category is always the first of that sign under Bank, even for Other's movement. The
        // time is the current time and the date comes from the caller.
        database.writeMovement(0, account, database.getCategories("Bank", sign).get(0), amount, sign, "", date,
                func.getTime(), "", "", true, false);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean logged(String message) {
        // Only entries under the ADVERTISING tag are scanned, from every log item collected so far
        // in the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADVERTISING")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    private static String read(File file) {
        try {
            // A missing file or a read error gives empty text, so the wait condition stays false
            // until the file is written.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (Exception e) {
            return "";
        }
    }
}
