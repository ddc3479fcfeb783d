/*
 * Runs the app's country lookup, currency converter and usage-stat calls against a local
 * StandInServer that keeps its files in a temporary folder. setUp starts the server and points the
 * three service URL preferences at it, so the requests made by RequestCountry, RequestExchange and
 * ActivityAdIOS are expected to reach it; tearDown stops it after every test. Each test starts its
 * AsyncTask or activity and waits with waitForLooper until the task has finished or the server's
 * stats file shows the expected calls. Only then does it check the stored preferences, the
 * converted field or the counts.
 */
package mic.app.gastosdiarios.server;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAdIOS;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.RequestCountry;
import mic.app.gastosdiarios.utils.RequestExchange;
import server.StandInServer;

import static mic.app.gastosdiarios.jobs.UserSteps.waitForLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The country lookup, the exchange rate and the stats calls against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StandInServicesTest {

    /**
     * Gives each test a fresh, empty root folder for the server; the stats test reads stats.json
     * back from it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the port actually in use is read back with getPort, so the URLs
        // below always match the running server.
        server = StandInServer.start(0, folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + server.getPort();
        preferences = new Function(app).getSharedPreferences();
        // apply() updates the in-memory preferences at once, so requests started later in the test
        // already read these URLs.
        preferences.edit().putString("url_country", url + "/json/").putString("url_exchange", url + "/query")
                .putString("url_server_stats", url + "/api-stats/dbFunctions.php?call=").apply();
    }

    @After
    public void tearDown() {
        // Also runs after converterLeavesTheAmountWhenTheServerIsDown, which has already stopped
        // the server itself.
        server.stop();
    }

    @Test
    public void countryLookupStoresCityCountryAndCode() {
        RequestCountry request = new RequestCountry(app);
        request.execute();
        // AsyncTask sets FINISHED only after onPostExecute has run on the main looper, so the
        // asserts below see everything the task stored.
        waitForLooper(() -> request.getStatus() == AsyncTask.Status.FINISHED);

        // The lookup results are read from a separate preferences file, store_values, opened in
        // private mode (0), not from the Function preferences.
        SharedPreferences store = app.getSharedPreferences("store_values", 0);
        assertEquals("Lima", store.getString("user_city", ""));
        assertEquals("Peru", store.getString("user_country", ""));
        assertEquals("PE", store.getString("user_country_code", ""));
    }

    @Test
    public void converterFillsTheAmountFromTheRate() {
        Function func = new Function(app);
        EditText source = new EditText(app);
        EditText target = new EditText(app);
        source.setText("100");
        RequestExchange request = new RequestExchange("EUR", "MXN");
        request.setEditText(source, target, func);
        // With the rates below, 100 EUR converts as 100 × 17.10 / 0.92 ≈ 1858.70 MXN, read back
        // through strToDouble within 0.01.
        request.execute();
        waitForLooper(() -> request.getStatus() == AsyncTask.Status.FINISHED);

        // rates.csv: 0.92 EUR and 17.10 MXN for one dollar
        assertEquals(100 * 17.10 / 0.92, func.strToDouble(target.getText().toString()), 0.01);
        // The pair is remembered as the two codes joined, source first.
        assertEquals("EURMXN", preferences.getString("yahoo_currencies", ""));
    }

    @Test
    public void converterLeavesTheAmountWhenTheServerIsDown() {
        // Stopped before the request, so the exchange call cannot connect; the target field must
        // stay empty and no yahoo_rate may be stored.
        server.stop();
        EditText source = new EditText(app);
        EditText target = new EditText(app);
        source.setText("100");
        RequestExchange request = new RequestExchange("USD", "EUR");
        request.setEditText(source, target, new Function(app));
        request.execute();
        waitForLooper(() -> request.getStatus() == AsyncTask.Status.FINISHED);

        assertEquals("", target.getText().toString());
        assertFalse(preferences.contains("yahoo_rate"));
    }

    @Test
    public void statsCallsOfTheIosAdAreCounted() throws Exception {
        ActivityAdIOS activity = Robolectric.buildActivity(ActivityAdIOS.class).setup().get();
        // Waits until id_stat is set, because the counts are later looked up in stats.json under
        // that key.
        waitForLooper(() -> !preferences.getString("id_stat", "").isEmpty());
        activity.findViewById(R.id.buttonAppStore).performClick();
        ((CheckBox) activity.findViewById(R.id.checkCancelAd)).setChecked(true);
        // Back with the cancel box checked is expected to send add_cancel, as the App Store button
        // sent add_click; both names are polled for below.
        activity.onBackPressed();
        File file = new File(folder.getRoot(), "stats.json");
        // The file is re-read on every poll; until it exists read gives "", so the condition stays
        // false.
        waitForLooper(() -> read(file).contains("add_cancel") && read(file).contains("add_click"));

        JSONObject json = new JSONObject(read(file));
        JSONObject stat = json.getJSONObject("stats").getJSONObject(preferences.getString("id_stat", ""));
        assertEquals(1, stat.getInt("clicks"));
        assertEquals(1, stat.getInt("cancels"));
        assertEquals("1", stat.getString("screen"));
        // add_stat counted once means the stat record was created a single time for this screen.
        assertEquals(1, json.getJSONObject("calls").getInt("add_stat"));
    }

    /**
     * Any read error also gives "", so a polling condition stays false instead of throwing.
     */
    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (Exception e) {
            return "";
        }
    }
}
