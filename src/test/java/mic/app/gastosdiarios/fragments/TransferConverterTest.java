/*
 * Checks that saving a transfer from a USD account to a EUR account opens the converter dialog and
 * fills the target amount from the rate served by a local StandInServer. setUp starts the server,
 * points the "url_exchange" preference at its /query path and writes both accounts before any
 * activity exists, so the screen started by the test reads this setup. tearDown stops the server
 * after each test. The choose helper picks an account through the list dialog that a spinner
 * opens.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.utils.Function;
import server.StandInServer;

import static mic.app.gastosdiarios.jobs.UserSteps.waitForLooper;
import static org.junit.Assert.assertEquals;

/** A transfer between accounts of two currencies, with the rate from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TransferConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; getPort then returns the real one for the URL
        // below.
        server = StandInServer.start(0, folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        // The "pager_index" preference makes ActivityAddRecords start on its transfer page, where
        // the source and target spinners and the amount field used below live.
        new Function(app).getSharedPreferences().edit().putInt("pager_index", ActivityAddRecords.FRAGMENT_TRANSFER)
                .putString("url_exchange", "http://127.0.0.1:" + server.getPort() + "/query").apply();
        Database database = new Database(app);
        // Creates the currency rows that the two accounts refer to by ISO code, with USD then set
        // as the main currency.
        database.createCurrencies();
        database.setISOCode("USD");
        database.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, false, true, true);
        database.writeAccount(0, "Savings", "", 0, "+", "EUR", 1, "cash", 0, 0, 0, 0, 0, false, true, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void converterFillsTheConvertedAmountFromTheRate() {
        Activity activity = Robolectric.buildActivity(ActivityAddRecords.class).setup().get();
        choose(activity, R.id.spinnerSource, "Bank");
        choose(activity, R.id.spinnerTarget, "Savings");
        ((EditText) activity.findViewById(R.id.editAmount)).setText("50");
        // Because the two accounts use different currencies, saving opens the converter dialog
        // instead of writing at once; it becomes the latest dialog.
        activity.findViewById(R.id.buttonSave).performClick();

        Dialog converter = ShadowDialog.getLatestDialog();
        EditText target = converter.findViewById(R.id.editTargetAmount);
        // The rate arrives in the background, so the looper runs until the target field is filled;
        // 50 dollars at 0.92 then gives 46, parsed back with the app's strToDouble and compared
        // within 0.001.
        waitForLooper(() -> !target.getText().toString().isEmpty());

        // rates.csv: 0.92 EUR for one dollar
        assertEquals(46.0, new Function(app).strToDouble(target.getText().toString()), 0.001);
        // The converter labels the target amount with the target account's currency.
        assertEquals("EUR", ((TextView) converter.findViewById(R.id.textTargetIsoCode)).getText().toString());
    }

    /**
     * Clicks the spinner, which shows its choices in a dialog holding R.id.listView, then clicks
     * the first row whose ModelAccounts has that name; if no row matches, the test fails with an
     * AssertionError naming the account.
     */
    private static void choose(Activity activity, int spinner, String account) {
        activity.findViewById(spinner).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ModelAccounts) list.getAdapter().getItem(i)).getAccount().equals(account)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No account " + account);
    }
}
