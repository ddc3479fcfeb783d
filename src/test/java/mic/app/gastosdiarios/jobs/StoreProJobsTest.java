/*
 * Runs the store, licence and rewarded-video paths of the app under Robolectric, with a
 * StandInServer serving from a per-test temporary folder. Each test starts ActivityMain through
 * startMain, which lets a second of looper time pass, then drives screens by clicking views and
 * reading the next started intent or the latest dialog. The BillingClient purchase list is set
 * before the main screen starts, so the start already sees an owned pack, and it is emptied again
 * in tearDown. The steps that must pass a free user's licence gate go through
 * UserSteps.watchVideo, which decides whether the video pays out.
 */
package mic.app.gastosdiarios.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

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
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityEditCategories;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivityProLicense;
import mic.app.gastosdiarios.activities.ActivityStore;
import mic.app.gastosdiarios.adapters.AdapterGallerySectioned;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentBudgets;
import mic.app.gastosdiarios.fragments.FragmentProLicense;
import mic.app.gastosdiarios.utils.Function;
import server.StandInServer;

import static mic.app.gastosdiarios.jobs.UserSteps.idleSecond;
import static mic.app.gastosdiarios.jobs.UserSteps.invoke;
import static mic.app.gastosdiarios.jobs.UserSteps.menu;
import static mic.app.gastosdiarios.jobs.UserSteps.startServer;
import static mic.app.gastosdiarios.jobs.UserSteps.waitForSeconds;
import static mic.app.gastosdiarios.jobs.UserSteps.watchVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Icon store on the billing stand-in, the free user's licence gates and PRO screen, the rewarded unlock. */
@RunWith(RobolectricTestRunner.class)
public class StoreProJobsTest {

    /**
     * Page of the licence package; both the PRO screen's button and the update prompt's licence
     * link must start an intent whose data is exactly this string.
     */
    private static final String LICENCE_PAGE = "market://details?id=mic.app.gastosdiarios_licencia";

    /**
     * A fresh folder per test, used as the StandInServer's root, so files the server writes in one
     * test are gone in the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private Application app;
    private Function func;

    @Before
    public void setUp() throws Exception {
        // Started before any activity, because startServer writes the server's URLs into the
        // preferences that the screens read when they start.
        server = startServer(folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        // Shared by the tests to read the same preferences the app writes, such as the icon_pack
        // flags and the PRO state.
        func = new Function(app);
    }

    @After
    public void tearDown() {
        // Called with no purchases so that a purchase set by one test does not make the next
        // test's user an owner; it runs before the server stops.
        BillingClient.setPurchasesForTest();
        server.stop();
    }

    @Test
    public void iconStoreListsThePacksAndThePurchaseEndsUnpaid() {
        // Store entry is position 11 of the drawer; openStore checks that the started intent names
        // ActivityStore.
        ActivityMain main = startMain();
        ActivityStore store = openStore(main);
        RecyclerView packs = store.findViewById(R.id.recyclerView);
        // Two packs in the store; row 0 is icon_pack_01, not yet owned, so its button reads
        // button_buy.
        assertEquals(2, packs.getAdapter().getItemCount());
        View row = row(packs, 0);
        assertEquals(app.getString(R.string.icon_pack_01), ((TextView) row.findViewById(R.id.textTitle)).getText().toString());
        assertEquals(app.getString(R.string.button_buy), ((Button) row.findViewById(R.id.buttonBuy)).getText().toString());

        // Cleared so the search below only finds log lines written by this click.
        ShadowLog.clear();
        row.findViewById(R.id.buttonBuy).performClick();
        idleSecond();
        // Purchase flow ends in a cancel, logged under this tag, so nothing is paid and the pack's
        // preference flag stays false.
        assertTrue(ShadowLog.getLogsForTag("BILLING_LIBRARY_2").stream()
                .anyMatch(log -> log.msg.equals("User cancelled the purchase flow.")));
        assertFalse(func.getSharedPreferences().getBoolean("icon_pack_01", false));
        // Yields null both when no dialog was ever shown and when the latest one has no imageHeart
        // view, so either case passes.
        assertNull(ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.imageHeart));

        // Nothing bought: the gallery has the free icons alone
        AdapterGallerySectioned gallery = categoryGallery();
        // Gallery count without any pack; the next test reaches 16 with icon_pack_02 owned, so
        // that pack adds 5 entries.
        assertEquals(11, gallery.getItemCount());
    }

    @Test
    public void ownedPacksAreShownInTheStoreAndTheIconGalleries() {
        // Set before startMain, so the purchases the main screen reads on start already hold this
        // PURCHASED entry and it writes the icon_pack_02 flag checked next.
        BillingClient.setPurchasesForTest(new Purchase("icon_pack_02", "token-2", Purchase.PurchaseState.PURCHASED));
        ActivityMain main = startMain();
        assertTrue(func.getSharedPreferences().getBoolean("icon_pack_02", false));

        ActivityStore store = openStore(main);
        // Row 1 is icon_pack_02; as it is owned it shows the check mark and its button has
        // icon_store_button text instead of button_buy.
        View row = row(store.findViewById(R.id.recyclerView), 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageCheck).getVisibility());
        assertEquals(app.getString(R.string.icon_store_button), ((Button) row.findViewById(R.id.buttonBuy)).getText().toString());
        // On an owned pack the button opens a dialog showing the pack's icons (it has
        // textCategory1) rather than a purchase.
        row.findViewById(R.id.buttonBuy).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textCategory1));

        AdapterGallerySectioned gallery = categoryGallery();
        assertEquals(16, gallery.getItemCount());
        // Owned pack's icons come first in the gallery: position 1 is icon_pack_02_01, and
        // getItem(5) gives null.
        assertEquals("icon_pack_02_01", gallery.getItem(1).getName());
        assertNull(gallery.getItem(5));
    }

    @Test
    public void freeUserGetsTheLicenceDialogAndTheProScreen() {
        ActivityMain main = startMain();
        assertFalse(func.isPRO());
        // No dialog shown at start may be the licence update prompt, since a free user has no
        // licence app to update.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertNull(dialog.findViewById(R.id.textUpdateLicense));
        assertEquals(View.VISIBLE, main.findViewById(R.id.textGetPRO).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.imagePro).getVisibility());

        // A PRO-only entry (Budgets "+") gives the licence dialog; its benefits text opens the PRO screen
        ((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(null, 5, 5);
        idleSecond();
        // Static field on ActivityMain, holding the add button of the screen now shown; here the
        // Budgets "+" that a free user cannot pass.
        ActivityMain.actionButtonAdd.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textBenefits).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityProLicense.class.getName(), intent.getComponent().getClassName());

        // Built from the intent the benefits link started, as the system would, so the screen gets
        // the same extras.
        Activity pro = Robolectric.buildActivity(ActivityProLicense.class, intent).setup().get();
        idleSecond();
        assertTrue(((ActivityProLicense) pro).getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof FragmentProLicense);
        // FragmentProLicense fills textState with pro_license_how when no licence is found.
        assertEquals(app.getString(R.string.pro_license_how), ((TextView) pro.findViewById(R.id.textState)).getText().toString());
        pro.findViewById(R.id.buttonGetLicense).performClick();
        // Read from the application's shadow, which also records starts made through contexts
        // other than the main activity.
        assertEquals(LICENCE_PAGE, shadowOf(app).getNextStartedActivity().getDataString());

        // The drawer's "Get PRO" text opens it too
        main.findViewById(R.id.textGetPRO).performClick();
        assertEquals(ActivityProLicense.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void installedLicenceAppShowsProFromTheFirstStart() {
        PackageInfo licence = new PackageInfo();
        licence.packageName = "mic.app.gastosdiarios_licencia";
        licence.versionName = "1.6.15";
        shadowOf(app.getPackageManager()).installPackage(licence);
        ActivityMain main = startMain();
        // Expected text is built as version, " - ", then the professional string, e.g. "x - PRO"
        // if those were the two values.
        assertEquals(func.getAppVersion() + " - " + app.getString(R.string.professional),
                ((TextView) main.findViewById(R.id.textAppVersion)).getText().toString());
    }

    @Test
    public void licenceUpdatePromptOpensTheStorePages() throws Exception {
        ActivityMain main = startMain();
        invoke(main, "dialogUpdateLicense");
        ShadowDialog.getLatestDialog().findViewById(R.id.textUpdateApp).performClick();
        // Update-app link opens the store page of this app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        invoke(main, "dialogUpdateLicense");
        ShadowDialog.getLatestDialog().findViewById(R.id.textUpdateLicense).performClick();
        assertEquals(LICENCE_PAGE, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void videoLetsOneExportThrough() throws Exception {
        ActivityMain main = startMain();
        Database database = new Database(app);
        // One movement dated today in the first selected account, written straight to the database
        // before the Budgets screen loads.
        database.writeMovement(0, database.getFirstSelectedAccount(), "Food", "8", "-", "", func.getDate(), "09:00", "", "", true, false);
        ((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(null, 5, 5);
        idleSecond();
        FragmentBudgets budgets = (FragmentBudgets) main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
        // Budgets list fills in the background; layoutProgress is hidden once it has, so the
        // adapter is read only after that.
        waitForSeconds(() -> main.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        ListView list = main.findViewById(R.id.listBudgets);
        // Id of the first budget row; menu finds the row by this id and opens entry 2, the details
        // dialog.
        int id = (int) list.getAdapter().getItemId(0);

        menu(budgets, list, id, 2);
        Dialog detail = ShadowDialog.getLatestDialog();
        detail.findViewById(R.id.buttonExport).performClick();
        // Name read before the video step, because after the send the latest dialog is the result
        // dialog, not the export one.
        String fileName = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textFileName)).getText().toString();
        watchVideo(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonSend).performClick(), true);
        Dialog saved = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_information_04), ((TextView) saved.findViewById(R.id.textLine1)).getText().toString());
        // Result dialog shows the saved file's full path in textLine2, so its last part must equal
        // the proposed name.
        File exported = new File(((TextView) saved.findViewById(R.id.textLine2)).getText().toString());
        assertEquals(fileName, exported.getName());
        assertTrue(exported.isFile());

        // The next export asks again; a video closed with no reward sends nothing
        exported.delete();
        detail.findViewById(R.id.buttonExport).performClick();
        watchVideo(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonSend).performClick(), false);
        // Closing the video without a reward leaves the rewarded_not_seen_2 message on top.
        assertNotSeen();
        assertFalse(exported.exists());
    }

    @Test
    public void videoLetsOnePhotoThrough() {
        // Storage permissions granted before the screen starts so the gallery tap goes on to the
        // licence gate.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startMain();
        // Put before ActivityAddRecords is built, so it opens on the add-expense page that holds
        // imageGallery.
        func.getSharedPreferences().edit().putInt("pager_index", ActivityAddRecords.FRAGMENT_ADD_EXPENSE).apply();
        Activity add = Robolectric.buildActivity(ActivityAddRecords.class).setup().get();
        idleSecond();
        View gallery = add.findViewById(R.id.imageGallery);
        watchVideo(gallery::performClick, true);
        // Rewarded tap starts a chooser for a result, wrapping an ACTION_PICK intent in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The next photo asks again; a video closed with no reward attaches nothing
        watchVideo(gallery::performClick, false);
        assertNotSeen();
        // Null here means the unrewarded tap started nothing after the chooser taken above.
        assertNull(shadowOf(add).getNextStartedActivityForResult());
    }

    /**
     * Message a free user gets when the video is closed before it pays out.
     */
    private void assertNotSeen() {
        assertEquals(app.getString(R.string.rewarded_not_seen_2),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLine1)).getText().toString());
    }

    private ActivityMain startMain() {
        // setup runs create, start and resume; idleSecond then lets the start's posted and
        // background work finish.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idleSecond();
        return main;
    }

    private ActivityStore openStore(ActivityMain main) {
        ((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(null, 11, 11);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityStore.class.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent, since Robolectric only records starts and does not run
        // the new activity.
        ActivityStore store = Robolectric.buildActivity(ActivityStore.class, intent).setup().get();
        idleSecond();
        return store;
    }

    private static View row(RecyclerView recycler, int position) {
        // Null for a position that is not laid out on screen, hence the assertion before itemView
        // is read.
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    // The icon gallery of a new category (Settings > Categories > "+" > icon)
    private AdapterGallerySectioned categoryGallery() {
        // New categories screen each call; its "+" opens the add dialog, and the category icon
        // there opens the gallery dialog whose RecyclerView is read.
        Activity categories = Robolectric.buildActivity(ActivityEditCategories.class).setup().get();
        idleSecond();
        categories.findViewById(R.id.actionButtonAdd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.imageCategory).performClick();
        RecyclerView recycler = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        return (AdapterGallerySectioned) recycler.getAdapter();
    }
}
