/*
 * Main screen of the app. On creation it loads preferences, checks for the separate license
 * package, seeds the database on first run, and builds the toolbar, the floating add menu and the
 * side drawer. It then shows the home screen and starts a background task for schedules, folder
 * cleanup and a reminder alarm. Drawer taps, card callbacks and the back button all go through
 * displayFragment, which hides every toolbar button, shows the ones a screen uses, decides
 * floating button visibility and swaps the fragment in R.id.frameContainer. The drawer list index
 * doubles as the screen id, so the FRAGMENT_ and DRAWER_LINE_ constants must match the row order
 * built in setListDrawer, and displayFragment needs setFloatingButton, setToolbar and
 * setListDrawer to have run first.
 */
package mic.app.gastosdiarios.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.huawei.hms.analytics.HiAnalyticsTools;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterCardViews;
import mic.app.gastosdiarios.adapters.AdapterCurrencies;
import mic.app.gastosdiarios.adapters.AdapterDrawer;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileManager;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import mic.app.gastosdiarios.fragments.FragmentAccounts;
import mic.app.gastosdiarios.fragments.FragmentAgenda;
import mic.app.gastosdiarios.fragments.FragmentBudgets;
import mic.app.gastosdiarios.fragments.FragmentFrequentRecords;
import mic.app.gastosdiarios.fragments.FragmentHome;
import mic.app.gastosdiarios.fragments.FragmentMovementList;
import mic.app.gastosdiarios.fragments.FragmentReportByCategory;
import mic.app.gastosdiarios.fragments.FragmentReportByDate;
import mic.app.gastosdiarios.fragments.FragmentSettings;
import mic.app.gastosdiarios.fragments.FragmentTrends;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.models.ModelDrawer;
import mic.app.gastosdiarios.taptargetview.TapTarget;
import mic.app.gastosdiarios.taptargetview.TapTargetView;
import mic.app.gastosdiarios.utils.AlarmNotification;
import mic.app.gastosdiarios.utils.BannerManager;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.NotificationTools;
import mic.app.gastosdiarios.utils.RequestCountry;
import mic.app.gastosdiarios.utils.RequestPurchasedIcons;
import mic.app.gastosdiarios.utils.Schedules;
import mic.app.gastosdiarios.utils.Theme;
import mic.app.gastosdiarios.widgets.WidgetHandler;

/**
 * Implements the listener interfaces through which the settings screen, the card adapter and the
 * movement list call back into this activity to change the theme, rebuild the floating button,
 * switch screens or reshape the toolbar.
 */
@SuppressLint({"StaticFieldLeak", "UseCompatLoadingForDrawables"})
public class ActivityMain extends AppCompatActivity implements
        FragmentSettings.OnChangeThemeListener,
        FragmentSettings.OnFloatingButtonListener,
        AdapterCardViews.OnChangeFragmentListener,
        FragmentMovementList.OnUpdateToolbarListener {

    // Log tag used only by requestNewInterstitial and showInterstitial.
    private static final String ADS = "ADVERTISING";
    private static final String TAG = "ACTIVITY_MAIN";

    // Indexes of the three separator rows in the drawer list, which displayFragment ignores. They
    // must stay equal to the positions of the "line" entries added in setListDrawer: 0, 6 and 10.
    private static final int DRAWER_LINE_01 = 0;
    private static final int DRAWER_LINE_02 = 6;
    private static final int DRAWER_LINE_03 = 10;
    // Screen ids equal the drawer list index of their row, so setChecked can pass them straight to
    // listModelDrawer.get. For example FRAGMENT_TRENDS is 9 because trends follows the separator
    // at 6 and the two report rows at 7 and 8.
    private static final int FRAGMENT_HOME = 1;
    private static final int FRAGMENT_MOVEMENT_LIST = 2;
    private static final int FRAGMENT_AGENDA = 3;
    private static final int FRAGMENT_ACCOUNTS = 4;
    private static final int FRAGMENT_BUDGETS = 5;
    private static final int FRAGMENT_REPORTS_BY_DATE = 7;
    private static final int FRAGMENT_REPORTS_BY_CATEGORY = 8;
    private static final int FRAGMENT_TRENDS = 9;
    // Index 11 opens a separate activity, not a fragment, so it is never passed to setChecked and
    // never becomes currentFragment.
    private static final int FRAGMENT_ICON_STORE = 11;
    private static final int FRAGMENT_FREQUENT_RECORDS = 12;
    private static final int FRAGMENT_SETTINGS = 13;

    private AdapterDrawer adapterDrawer;
    // Drawer rows in display order; setChecked sets the checked flag on these rows and then
    // refreshes AdapterDrawer from them.
    private ArrayList<ModelDrawer> listModelDrawer;
    private Context context;
    private Database database;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Function func;
    private InterstitialAd interstitialAd;
    private LinearLayout layoutLandScape;
    private ListView listDrawer;
    private RelativeLayout layoutDrawer;
    private RelativeLayout layoutSearch;
    private RelativeLayout layoutCategories;
    private SharedPreferences preferences;
    private TextView textTitle;
    private SetAnalytics analytics;
    private BannerManager bannerManager;
    // Drawer index of the last screen marked checked. It stays 0 until the first displayFragment
    // call in onCreate sets it to FRAGMENT_HOME, and is read by onBackPressed, onResume,
    // onConfigurationChanged and the enable-floating-button dialog.
    private int currentFragment;
    // Whether the current screen uses the floating add menu. displayFragment sets it true only for
    // home, movement list and agenda, and showFloatingButton will not make the button visible
    // while it is false.
    private boolean isFragmentForFAB = true;
    private boolean isTablet;
    private boolean isLandscape;
    // Set by the first back press on the home screen and cleared two seconds later by
    // resetDoubleBackPressed; a second press while it is true exits.
    private boolean doubleBackToExitPressedOnce = false;
    // Text shown under the app name in the drawer, built in onCreate from the app version and the
    // free or professional label.
    private String appVersion = "";
    private Theme theme;
    private CustomDialog customDialog;
    private Button actionButtonIGetIt;
    private TextView textFilter;

    // These toolbar and floating-menu views are static so code outside this instance can reach
    // them. setToolbar and setFloatingButton reassign them, so after a theme change or a tablet
    // rotation they refer to the newly found views.
    public static ImageButton actionButtonAccount;
    public static ImageButton actionButtonAdd;
    public static ImageButton actionButtonAddCategories;
    public static ImageButton actionButtonConfig;
    public static ImageButton actionButtonDate;
    public static ImageButton actionButtonMenu;
    public static ImageButton actionButtonSave;
    public static ImageButton actionButtonScheduled;
    public static ImageButton actionButtonSearch;
    public static ImageButton actionButtonShare;
    public static ImageButton actionButtonTransfer;
    public static EditText editSearch;
    public static FloatingActionButton floatingActionButton;
    public static FloatingActionMenu actionMenu;
    public static IconFactory iconFactory;
    public static ImageView imageCancelFilter;
    public static ImageView imageCancelSearch;
    public static SubActionButton buttonTransfer;
    public static SubActionButton buttonAddIncome;
    public static SubActionButton buttonAddExpense;
    public static TextView spinnerCategories;
    public static Toolbar toolbar;

    /** slide menu item click listener */
    private class SlideMenuClickListener implements AdapterView.OnItemClickListener {

        /**
         * The tapped row position is passed unchanged as the screen id; separator rows are
         * filtered out inside displayFragment.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            displayFragment(position);
        }
    }

    /** Close the drawer */
    private void closeDrawer(View view) {
        // Bound to the drawer header, so tapping the header closes the drawer.
        drawerLayout.closeDrawer(layoutDrawer);
    }

    /** Confirm way to add records */
    private void confirmWayToAddRecords() {
        // Asks the user about the floating add menu only when the database flag for showing add
        // buttons is off and the floating button setting is also off. If either one is on, no
        // dialog is shown.
        boolean isEnabledFAB = func.isEnabledFloatingButton();

        if (database.isShownViewButtonsAdd()) {
            Log.i(TAG, "Enable buttons to add records");
        } else {
            if (!isEnabledFAB) {
                dialogWayToAddRecords();
            }
        }
    }

    /** Create the floating button */
    private FloatingActionButton FloatingButton(int backgroundDrawable) {
        // The main button always shows the edit icon; only its background, passed in from the
        // current theme by setFloatingButton, changes.
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.fab_image_edit));

        return new FloatingActionButton.Builder(this)
                .setContentView(icon)
                .setBackgroundDrawable(backgroundDrawable)
                .build();
    }

    /** Start the ProLicense activity */
    private void startProLicenseActivity(View view) {
        // The drawer is closed before leaving, so it is already shut when this screen is seen
        // again.
        drawerLayout.closeDrawer(layoutDrawer);
        startActivity(new Intent(context, ActivityProLicense.class));
        // Same slide transition used when opening the icon store.
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /** Show the home fragment */
    private void showHomeFragment(View view) {
        // Wired to the toolbar's actionButtonIGetIt button in setToolbar to return to the home
        // screen.
        displayFragment(FRAGMENT_HOME);
    }

    /** Create a sub button */
    private SubActionButton NewSubActionButton(int iconImage, int backgroundImage) {
        // Both arguments are drawable resource ids: iconImage becomes the content and
        // backgroundImage the round background, for example fab_image_income on
        // floating_button_green for the income button.
        SubActionButton.Builder builder = new SubActionButton.Builder(this);
        builder.setBackgroundDrawable(getResources().getDrawable(backgroundImage));
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getResources().getDrawable(iconImage));
        return builder.setContentView(icon).build();
    }

    /** Verify license on device */
    private void checkLicenseOnDevice(boolean show_update_dialog) {
        // Pro status here depends only on func.existPackageLicence(). The result is written under
        // "is_pro" on every call, once from onCreate and again from each onResume.
        boolean isPRO = false;

        if (func.existPackageLicence()) {
            Log.d(TAG, "mic.app.gastosdiarios_licencia");
            isPRO = true;

            // When the installed license reports neither of the two accepted versions, the update
            // dialog is offered, but only on the onCreate call, because onResume passes false.
            if (!func.isRightVersion("1.6.14") && !func.isRightVersion("1.6.15")) {
                if (show_update_dialog) {
                    dialogUpdateLicense();
                }
            }
            // A device with the license also turns off the "show_about_pro" preference.
            preferences.edit().putString("show_about_pro", "no").apply();
        } else {
            Log.d(TAG, "mic.app.gastosdiarios");
        }
        preferences.edit().putBoolean("is_pro", isPRO).apply();

        // Each license analytics event is sent at most once per install, guarded by its own flag.
        // A device that starts free and later installs the license therefore sends free_user on an
        // early check and pro_user on a later one.
        boolean isSet_analytic_free_user = preferences.getBoolean("set_analytic_free_user", false);
        boolean isSet_analytic_pro_user = preferences.getBoolean("set_analytic_pro_user", false);

        if (!isSet_analytic_pro_user && isPRO) {
            analytics.setTracker("pro_user", "license");
            preferences.edit().putBoolean("set_analytic_pro_user", true).apply();
        }

        if (!isSet_analytic_free_user && !isPRO) {
            analytics.setTracker("free_user", "license");
            preferences.edit().putBoolean("set_analytic_free_user", true).apply();
        }
    }

    /** Display fragment view */
    private void displayFragment(int position) {

        // Separator rows are not screens; tapping one leaves the current screen, drawer and
        // toolbar buttons untouched.
        if (position == DRAWER_LINE_01 || position == DRAWER_LINE_02 || position == DRAWER_LINE_03) {
            return;
        }

        // Opening one of these four screens starts loading an interstitial, so one may be ready
        // when the user comes back to home. For example, Settings followed by Back requests an ad,
        // and showInterstitial shows it if it has finished loading.
        if (position == FRAGMENT_MOVEMENT_LIST
                || position == FRAGMENT_REPORTS_BY_DATE
                || position == FRAGMENT_REPORTS_BY_CATEGORY
                || position == FRAGMENT_SETTINGS) {
            requestNewInterstitial();
        }

        if (position == FRAGMENT_HOME) {
            showInterstitial();
        }

        Fragment fragment = null;
        // Reset before the switch; only the home, movement list and agenda cases set it back to
        // true.
        isFragmentForFAB = false;
        isLandscape = func.isTabletLandscape();

        // An open floating menu is collapsed so its sub-buttons do not stay over the new screen.
        if (actionMenu.isOpen()) {
            actionMenu.close(true);
        }

        // Every toolbar button starts hidden, and each case below shows only the ones its screen
        // uses. A screen with no buttons made visible gets a toolbar with just the title.
        actionButtonAccount.setVisibility(View.GONE);
        actionButtonAdd.setVisibility(View.GONE);
        actionButtonAddCategories.setVisibility(View.GONE);
        actionButtonDate.setVisibility(View.GONE);
        actionButtonConfig.setVisibility(View.GONE);
        actionButtonMenu.setVisibility(View.GONE);
        actionButtonSave.setVisibility(View.GONE);
        actionButtonSearch.setVisibility(View.GONE);
        actionButtonShare.setVisibility(View.GONE);
        actionButtonScheduled.setVisibility(View.GONE);
        actionButtonTransfer.setVisibility(View.GONE);
        actionButtonIGetIt.setVisibility(View.GONE);

        Log.i(TAG, "position: " + position);

        // Negative positions skip the check mark and the drawer close, then reach the switch,
        // where no case matches, so the fragment is not replaced.
        if (position >= 0) {
            // The icon store is not checked, so the drawer keeps highlighting the screen the user
            // came from and currentFragment stays as it was.
            if (position != FRAGMENT_ICON_STORE) {
                setChecked(position);
            }
            drawerLayout.closeDrawer(layoutDrawer);
        }

        // Each case picks the fragment to show and the toolbar buttons it needs; positions with no
        // case leave fragment null.
        switch (position) {
            case FRAGMENT_HOME:
                isFragmentForFAB = true;
                actionButtonDate.setVisibility(View.VISIBLE);
                actionButtonConfig.setVisibility(View.VISIBLE);
                fragment = new FragmentHome();
                break;
            case FRAGMENT_MOVEMENT_LIST:
                isFragmentForFAB = true;
                actionButtonMenu.setVisibility(View.VISIBLE);
                actionButtonSearch.setVisibility(View.VISIBLE);
                actionButtonAccount.setVisibility(View.VISIBLE);
                fragment = new FragmentMovementList();
                break;
            case FRAGMENT_AGENDA:
                isFragmentForFAB = true;
                actionButtonAccount.setVisibility(View.VISIBLE);
                fragment = new FragmentAgenda();
                break;
            case FRAGMENT_ACCOUNTS:
                actionButtonMenu.setVisibility(View.VISIBLE);
                actionButtonAdd.setVisibility(View.VISIBLE);
                fragment = new FragmentAccounts();
                break;
            case FRAGMENT_BUDGETS:
                actionButtonAdd.setVisibility(View.VISIBLE);
                fragment = new FragmentBudgets();
                break;
            case FRAGMENT_REPORTS_BY_DATE:
                actionButtonAccount.setVisibility(View.VISIBLE);
                fragment = new FragmentReportByDate();
                break;
            case FRAGMENT_REPORTS_BY_CATEGORY:
                actionButtonAccount.setVisibility(View.VISIBLE);
                fragment = new FragmentReportByCategory();
                break;
            case FRAGMENT_TRENDS:
                actionButtonAccount.setVisibility(View.VISIBLE);
                fragment = new FragmentTrends();
                break;
            case FRAGMENT_ICON_STORE:
                // The store opens as its own activity; fragment stays null, so the container keeps
                // its current fragment.
                startActivity(new Intent(this, ActivityStore.class));
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                break;
            case FRAGMENT_FREQUENT_RECORDS:
                actionButtonAdd.setVisibility(View.VISIBLE);
                fragment = new FragmentFrequentRecords();
                break;
            case FRAGMENT_SETTINGS:
                fragment = new FragmentSettings();
                break;
        }

        // isFragmentForFAB was just set by the switch, so visibility follows the chosen screen,
        // subject to the user's floating button setting.
        if (isFragmentForFAB) {
            showFloatingButton();
        } else {
            hideFloatingButton();
        }

        // Menu items left by the previous fragment are cleared before the swap.
        // commitAllowingStateLoss lets the transaction run even when it arrives after the
        // activity's state would normally have been saved.
        if (fragment != null && toolbar != null) {
            toolbar.getMenu().clear();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frameContainer, fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /** Dialog to set currency */
    private void dialogCurrency() {
        // Shown when no currency ISO code is stored. With the dialog non-cancelable and the
        // placeholder check in confirmCurrencySelection, the user cannot leave it without choosing
        // a currency.
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_currency_verify, true);
        dialog.setCancelable(false); // Prevent the dialog from closing when user click on the outside the dialog

        customDialog.setImageDialog(R.id.imageCurrency);
        customDialog.setTextDialog(R.id.textBody);
        customDialog.setTextDialog(R.id.text1);
        final TextView spinnerCurrency = customDialog.setSpinnerDialog(R.id.spinnerCurrency);
        // Tapping the pseudo spinner opens a second dialog listing currencies, which writes the
        // chosen ISO code back into this TextView.
        spinnerCurrency.setOnClickListener(v -> showCurrencyList(spinnerCurrency, v));

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        // The OK handler reads whatever code the spinner text holds at the moment of the click.
        buttonOk.setOnClickListener(v -> confirmCurrencySelection(spinnerCurrency, dialog, v));
    }

    /** Dialog for agree update license */
    private void dialogUpdateLicense() {
        // Offered when the license app is installed but its version is not one of the accepted
        // ones. The user can open the store page of the app, open the page of the license, or just
        // close.
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_update, false);

        customDialog.setTextDialog(R.id.textMessage1);
        customDialog.setTextDialog(R.id.textMessage2);
        TextView textUpdateApp = customDialog.setTextAccent(R.id.textUpdateApp);
        TextView textUpdateLicense = customDialog.setTextAccent(R.id.textUpdateLicense);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        textUpdateApp.setOnClickListener(v -> openAppStorePage(dialog, v));
        textUpdateLicense.setOnClickListener(v -> openLicenseStorePage(dialog, v));
        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }

    /** Dialog for confirmation yes or no */
    private void dialogWayToAddRecords() {
        // Shown from onCreate when neither add-record option is enabled. Yes saves the floating
        // button setting and redraws the current screen; No only closes the dialog.
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        // Get the fields
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Set the values
        textBody.setText(R.string.message_enable_add_buttons);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        // Functionality for the buttons
        buttonOk.setOnClickListener(v -> enableFloatingButtonAndDismiss(dialog, v));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /** Get list of all currencies */
    private void getListCurrencies(final TextView spinner) {
        // Each call queries the currency rows again and builds a new list dialog. The click lambda
        // captures this same list, so a clicked position maps to the row the adapter displayed.
        List<ModelCurrency> list = database.getListRowCurrencies("XXX");

        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterCurrencies(context, list));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Only the ISO code goes into the spinner text; confirmCurrencySelection later
            // compares that text with the placeholder string.
            String currency_code = list.get(position).getIsoCode();
            spinner.setText(currency_code);
            dialog.dismiss();
        });
    }

    /** Hide the floating button */
    private void hideFloatingButton() {
        // The menu is closed first so its sub-buttons do not remain on screen after the main
        // button disappears.
        if (actionMenu.isOpen()) {
            actionMenu.close(true);
        }
        floatingActionButton.setVisibility(View.GONE);
    }

    /** Open database and create main tables */
    private void openDatabase() {
        Log.i(TAG, "openDatabase()");

        // The three verify calls run on every launch, before the emptiness checks and inserts
        // below.
        database = new Database(context);
        database.verifyColumns();
        database.verifyDeleteOldTables();
        database.verifyBudgets();

        // An empty categories table is treated as a first run. Default categories, accounts and
        // budgets are created, and the first-run preferences are seeded, including floating_button
        // = 1, the same value the enable-floating-button dialog stores.
        if (database.isTableEmpty("table_categories")) {
            database.createCategories(func.getstr(R.string.cash));
            database.createAccounts(true);
            database.createBudgets();
            func.toast(R.string.message_toast_03);

            preferences.edit().putBoolean("show_update_fragment", false).apply();
            preferences.edit().putInt("floating_button", 1).apply();
            preferences.edit().putString("verify_accounts", "si").apply();
            preferences.edit().putString("verify_categories", "si").apply();
            preferences.edit().putBoolean("verify_frequent_records", true).apply();
        }

        // Accounts and card views are recreated on their own when only their table is empty; the
        // accounts call here passes false, where the first-run call passes true.
        if (database.isTableEmpty("table_accounts")) {
            database.createAccounts(false);
        }

        if (database.isTableEmpty("table_cardviews")) {
            database.createCardviews();
        }

        // Verify if table currencies is empty and set the currency USD if table is empty
        if (database.isTableEmpty("table_currencies")) {
            database.createCurrencies();
            database.updateCurrencyAccounts("USD");
            database.setISOCode("USD");
        }

        // The automatic backup step runs on every launch, after all seeding is done.
        BackupManager backupManager = new BackupManager(context);
        backupManager.createAutomaticBackup();
    }

    /** Confirmation for selected currency */
    private void confirmCurrencySelection(TextView spinner, Dialog dialog, View v) {
        String isoCode = spinner.getText().toString();

        // While nothing has been picked, the spinner still shows the placeholder spinner_text, so
        // an attention dialog appears and the currency dialog stays open. Otherwise the code is
        // applied to accounts that have no currency and stored as the app currency.
        if (!isoCode.equals(func.getstr(R.string.spinner_text))) {
            database.updateEmptyCurrencyAccounts(isoCode);
            database.setISOCode(isoCode);
            func.toast(R.string.message_toast_01);
            dialog.dismiss();
        } else {
            customDialog.createDialog(R.string.currency_message, "", R.layout.dialog_attention);
        }
    }

    /** Show the list of all currencies iso codes */
    private void showCurrencyList(TextView spinner, View v) {
        getListCurrencies(spinner);
    }

    /** Request the country from Internet */
    private void requestCountry() {
        Log.i(TAG, "RequestCountry()");
        // A request is started only while "user_country" is empty; once that preference has a
        // value, launches just log it.
        String country = preferences.getString("user_country", "");
        if (country.isEmpty()) {
            Log.i(TAG, "Getting country from Internet!");
            new RequestCountry(this).execute();
        } else {
            Log.i(TAG, "country: " + country);
        }
    }

    /** Request a new interstitial */
    private void requestNewInterstitial() {
        // Pro users get no interstitials; this check and the one in showInterstitial both rely on
        // func.isPRO().
        if (func.isPRO()) {
            return;
        }

        Log.i(ADS, "requestNewInterstitial()");

        // Each call replaces any previous ad object with a new one, so showInterstitial only sees
        // the most recently requested ad.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(func.getstr(R.string.id_interstitial_home));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.i(ADS, "failed to load interstitial: " + adError.getMessage());
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(ADS, "interstitial has been loaded!");
            }
        });
    }

    /** Restore the toolbar */
    private void restoreToolbar() {
        // Both static modes of the movement list are cleared, so later back presses do not run
        // this restore again.
        FragmentMovementList.setSearchModeEnable(false);
        FragmentMovementList.setFilterModeEnable(false);

        // Unblock the drawer
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.setDrawerIndicatorEnabled(true);

        // Hide views of the toolbar
        layoutCategories.setVisibility(View.GONE);
        layoutSearch.setVisibility(View.GONE);

        // Shows the views of the toolbar
        actionButtonDate.setVisibility(View.VISIBLE);
        actionButtonConfig.setVisibility(View.VISIBLE);
        textTitle.setVisibility(View.VISIBLE);
        floatingActionButton.setVisibility(View.VISIBLE);
        drawerToggle.syncState();

        // The keyboard opened for the search field is hidden using that field's window token.
        InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
        }
    }

    /** Start tracking the application color */
    private void setApplicationColor() {
        // The theme color is reported once per install; the flag is stored before the event is
        // sent.
        if (!preferences.getBoolean("set_analytic_color", false)) {
            preferences.edit().putBoolean("set_analytic_color", true).apply();
            analytics.setTracker(theme.color, "application");
        }
    }

    /** Highlight the selected menu item in the drawer */
    private void setChecked(int number_item) {
        // Remove the check mark from all menu items
        for (ModelDrawer item : listModelDrawer) {
            item.setChecked(false);
        }

        // Checked the selected menu item by position in list
        ModelDrawer modelDrawer = listModelDrawer.get(number_item);
        // number_item must be a valid row index, 0 to 13; displayFragment only calls this for
        // non-negative positions other than the icon store.
        modelDrawer.setChecked(true);

        // This is the only place currentFragment changes, so the icon store, which skips
        // setChecked, leaves it unchanged.
        currentFragment = number_item;

        // The drawer row's title resource becomes the toolbar title, and the adapter redraws the
        // check marks.
        setToolbarTitle(modelDrawer.getItem());
        adapterDrawer.notifyDataSetChanged();
    }

    /** Enable Huawei Analytics */
    private void setHuaweiAnalytics() {
        // Turns on analytics logging and enables data collection for this app instance.
        HiAnalyticsTools.enableLog();

        HiAnalyticsInstance instance = HiAnalytics.getInstance(this);
        instance.setAnalyticsEnabled(true);
    }

    /** Sets the slide list menu */
    private void setListDrawer() {
        // Row order defines the screen ids: indexes 0, 6 and 10 are separators, and the rest must
        // match the FRAGMENT_ constants, so inserting a row here shifts every later id.
        listModelDrawer = new ArrayList<>();
        listModelDrawer.add(new ModelDrawer("line"));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_home, R.string.title_home, false));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_movement_list, R.string.title_movement_list, false));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_agenda, R.string.title_agenda, true));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_accounts, R.string.title_accounts, true));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_budgets, R.string.title_budgets, true));
        listModelDrawer.add(new ModelDrawer("line"));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_report_by_date, R.string.title_report_by_date, false));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_report_by_category, R.string.title_report_by_category, false));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_trends, R.string.title_trends, true));
        listModelDrawer.add(new ModelDrawer("line"));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_icon_store, R.string.icon_store_title, false));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_frequent_records, R.string.title_frequent_records, false));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_settings, R.string.title_settings, false));

        // Both the drawer panel and the landscape layout get the theme's drawer background;
        // updateTheme refreshes both.
        layoutDrawer = findViewById(R.id.layoutDrawer);
        layoutDrawer.setBackgroundResource(theme.getDrawerBackgroundResource());

        drawerLayout = findViewById(R.id.drawerLayout);
        layoutLandScape = findViewById(R.id.layoutLandscape);
        layoutLandScape.setBackgroundResource(theme.getDrawerBackgroundResource());

        View layoutHeader = findViewById(R.id.layoutHeader);
        layoutHeader.setOnClickListener(v -> closeDrawer(v));
        ImageView imagePro = findViewById(R.id.imagePro);

        theme.setTextDrawer(R.id.textAppName);
        TextView textAppVersion = theme.setTextDrawer(R.id.textAppVersion);
        textAppVersion.setText(appVersion);

        TextView textGetPRO = findViewById(R.id.textGetPRO);
        // Pro users see the pro image and not the get-PRO link; free users see the link and not
        // the image.
        if (func.isPRO()) {
            textGetPRO.setVisibility(View.GONE);
        } else {
            imagePro.setVisibility(View.GONE);
        }
        textGetPRO.setOnClickListener(v -> startProLicenseActivity(v));
        listDrawer = theme.setListDrawer(R.id.listSliderMenu);
        listDrawer.setOnItemClickListener(new SlideMenuClickListener());

        adapterDrawer = new AdapterDrawer(getApplicationContext(), func, listModelDrawer);
        listDrawer.setAdapter(adapterDrawer);

        // Opening the drawer hides the floating button and closing it shows it again, though
        // showFloatingButton still respects the current screen and the user setting.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                showFloatingButton();
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideFloatingButton();
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(true);

        if (func.isTabletLandscape()) {
            isTablet = true;
            isLandscape = true;
        }

        // In tablet landscape the drawer layout is hidden and locked closed, and the toolbar loses
        // its navigation icon. In tablet portrait the drawer is shown and unlocked, with the
        // toggle icon. Phones skip this block and keep the drawer set up above.
        if (isTablet) {
            if (isLandscape) {
                drawerLayout.setVisibility(View.GONE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                drawerToggle.setDrawerIndicatorEnabled(false);
                toolbar.setNavigationIcon(null);
            } else {
                drawerLayout.setVisibility(View.VISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerToggle.setDrawerIndicatorEnabled(true);
                toolbar.setNavigationIcon(R.drawable.toggle_button);
            }
            drawerToggle.syncState();
        }
    }

    /** Set the floating button */
    @Override
    public void setFloatingButton() {
        // Called from onCreate, after tablet rotations and from the settings screen through its
        // listener. Each call builds a new button and menu and stores them in the static fields.
        floatingActionButton = FloatingButton(theme.getFloatingButtonBackgroundDrawable());

        buttonTransfer = NewSubActionButton(R.drawable.fab_image_transfer, R.drawable.floating_button_purple);
        buttonAddIncome = NewSubActionButton(R.drawable.fab_image_income, R.drawable.floating_button_green);
        buttonAddExpense = NewSubActionButton(R.drawable.fab_image_expense, R.drawable.floating_button_red);

        // The three sub-buttons are attached in the order transfer, income, expense, and the menu
        // opens around the main button.
        actionMenu = new FloatingActionMenu.Builder(this)
                .addSubActionView(buttonTransfer)
                .addSubActionView(buttonAddIncome)
                .addSubActionView(buttonAddExpense)
                .attachTo(floatingActionButton)
                .enableAnimations()
                .build();
        hideFloatingButton(); // Configure to initially hide the button
    }

    /** Sets the toolbar and their buttons */
    private void setToolbar() {
        // Also runs again from updateTheme and, on tablets, from onConfigurationChanged; each run
        // finds every toolbar view again and reapplies the theme colors.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        theme.setToolbar(R.id.toolbar);
        toolbar.setBackgroundResource(theme.getToolbarBackgroundResource());
        textTitle = toolbar.findViewById(R.id.textTitle);
        textTitle.setTextColor(theme.getToolbarTextColor());

        // The search text, the cancel icons and the category spinner take the toolbar text color,
        // matching the theme's toolbar background.
        int toolbarTextColor = theme.getToolbarTextColor();
        actionButtonAccount = theme.setActionButton(R.id.actionButtonAccount);
        actionButtonAdd = theme.setActionButton(R.id.actionButtonAdd);
        actionButtonDate = theme.setActionButton(R.id.actionButtonDate);
        actionButtonConfig = theme.setActionButton(R.id.actionButtonConfig);
        actionButtonAddCategories = theme.setActionButton(R.id.actionButtonAddCategories);
        actionButtonSave = theme.setActionButton(R.id.actionButtonSave);
        actionButtonScheduled = theme.setActionButton(R.id.actionButtonSheduled);
        actionButtonTransfer = theme.setActionButton(R.id.actionButtonTransfer);
        actionButtonShare = theme.setActionButton(R.id.actionButtonShare);
        actionButtonSearch = theme.setActionButton(R.id.actionButtonSearch);
        actionButtonMenu = theme.setActionButton(R.id.actionButtonMenu);

        layoutSearch = toolbar.findViewById(R.id.layoutSearch);
        editSearch = theme.setEditText(R.id.editSearch);
        editSearch.setTextColor(toolbarTextColor);
        imageCancelSearch = toolbar.findViewById(R.id.imageCancelSearch);
        theme.changeDrawableColor(imageCancelSearch, toolbarTextColor);
        imageCancelFilter = toolbar.findViewById(R.id.imageCancelFilter);
        theme.changeDrawableColor(imageCancelFilter, toolbarTextColor);
        layoutCategories = toolbar.findViewById(R.id.layoutCategories);
        spinnerCategories = theme.setSpinner(R.id.spinnerCategories);
        spinnerCategories.setTextColor(toolbarTextColor);
        textFilter = toolbar.findViewById(R.id.textFilter);
        // The filter label uses a fixed grey, not the theme color.
        textFilter.setTextColor(getResources().getColor(R.color.grey_500));
        actionButtonIGetIt = toolbar.findViewById(R.id.actionButtonIGetIt);
        actionButtonIGetIt.setOnClickListener(v -> showHomeFragment(v));
    }

    /** Sets the toolbar title */
    private void setToolbarTitle(int title) {
        // Sets both the toolbar's own title and the custom textTitle view. The action bar's title
        // display is turned off in setToolbar, so textTitle is the one the user sees.
        toolbar.setTitle(title);
        textTitle.setText(title);
    }

    /** Shows the floating button */
    private void showFloatingButton() {
        // When the user setting is on but the current screen does not use the button, its
        // visibility is left as it is; displayFragment hides it first through hideFloatingButton.
        if (func.isEnabledFloatingButton()) {
            if (isFragmentForFAB) {
                floatingActionButton.setVisibility(View.VISIBLE);
            }
        } else {
            floatingActionButton.setVisibility(View.GONE);
        }
    }

    /** Show interstitial */
    private void showInterstitial() {
        // Nothing is shown to pro users or before the first requestNewInterstitial call, and an ad
        // that is still loading is skipped, not waited for.
        if (func.isPRO() || interstitialAd == null) {
            return;
        }

        Log.i(ADS, "showInterstitial()");
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            Log.i(ADS, "interstitial was not loaded");
        }
    }

    /** Start displaying a guide to show the side menu */
    private void startToolShowDrawer() {
        // Skipped in tablet landscape, where setListDrawer removes the navigation icon this guide
        // points at.
        if (!func.isTabletLandscape()) {
            TapTargetView.Listener listener = new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    // Tapping the highlighted icon opens the drawer, as a normal tap on the icon
                    // would.
                    drawerLayout.openDrawer(GravityCompat.START);
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                }
            };

            String title = func.getstr(R.string.tutor_drawer_title_01);
            String description = func.getstr(R.string.tutor_drawer_text_01);
            // cancelable(true) lets the user dismiss the guide by tapping outside, and the empty
            // onTargetDismissed means dismissal has no further effect.
            TapTarget target = TapTarget.forToolbarNavigationIcon(toolbar, title, description)
                    .id(1)
                    .outerCircleColor(R.color.tourBackground)
                    .targetCircleColor(R.color.tourCircle)
                    .textColor(R.color.tourTextColor)
                    .cancelable(true)
                    .drawShadow(true)
                    .tintTarget(false);

            TapTargetView.showFor(this, target, listener);
        }
    }

    /** Click event for button open AppStore */
    private void openAppStorePage(Dialog dialog, View v) {
        // The dialog closes first, then the store app is tried. If no activity handles the market
        // scheme, the same package page is opened in a browser.
        dialog.dismiss();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + func.getPackageApp())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + func.getPackageApp())));
        }
    }

    /** Update the numeric preferences */
    private void updateNumericPreferences() {

        // Runs once per install. The flag is written in the same edit as the values, so all of
        // them are seeded together from today's date. For example, if getMonthInteger returns 3,
        // all six month keys receive 3, along with the current week and year.
        if (!preferences.getBoolean("update_numeric_preferences", false)) {

            String date = func.getDate();
            int week = func.getWeekInteger(date);
            int month = func.getMonthInteger(date);
            int year = func.getYearInteger(date);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("update_numeric_preferences", true);
            editor.putInt("automatic_backup_weekly", week);
            editor.putInt("report_category_month_number", month);
            editor.putInt("report_date_month_number", month);
            editor.putInt("trend_month_number", month);
            editor.putInt("views_month_number", month);
            editor.putInt("automatic_backup_monthly", month);
            editor.putInt("list_month_number", month);
            editor.putInt("list_year_number", year);
            editor.apply();
        }
    }

    /** Click event for button open the license in the AppStore */
    private void openLicenseStorePage(Dialog dialog, View v) {
        // Same flow as openAppStorePage, but for the license package.
        dialog.dismiss();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + func.getPackageLicense())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + func.getPackageLicense())));
        }
    }

    /** Verify that a currency ISO code is set */
    private void verifyCurrency() {
        // An empty ISO code means no currency was ever chosen, so the mandatory currency dialog
        // opens. Either way the code, or EMPTY, is sent as an analytics event.
        String isoCode = database.getISOCode();

        if (isoCode.isEmpty()) {
            Log.i(TAG, "Currency is empty!");
            analytics.setTracker("currency", "EMPTY");
            dialogCurrency();
        } else {
            Log.i(TAG, "Currency: " + database.getISOCode());
            analytics.setTracker("currency", isoCode);
        }
    }

    /** Save the preference to show the floating button */
    private void enableFloatingButtonAndDismiss(Dialog dialog, View v) {
        // The preference is saved before the screen is shown again: displayFragment decides
        // visibility from func.isEnabledFloatingButton(), and the screen wires the button.
        preferences.edit().putInt("floating_button", 1).apply();
        displayFragment(currentFragment);
        dialog.dismiss();
    }

    /** Reset the boolean for the press back button */
    private void resetDoubleBackPressed() {
        // Posted from onBackPressed with a 2000 ms delay, which ends the window for a second back
        // press.
        doubleBackToExitPressedOnce = false;
    }

    //region Overridden methods
    @Override
    public void changeFragment(int position) {
        // Lets the home cards switch screens through the same path as the drawer, with the
        // position given as a drawer index.
        displayFragment(position);
    }

    @Override
    public void onBackPressed() {
        // The drawer is closed first in every case.
        drawerLayout.closeDrawer(layoutDrawer);

        // Removes focus view search and filter
        if (currentFragment == FRAGMENT_MOVEMENT_LIST && (FragmentMovementList.isSearchModeEnable() || FragmentMovementList.isFilterModeEnable())) {
            restoreToolbar();
        }

        // On back pressed goes to the main fragment
        if (currentFragment != FRAGMENT_HOME) {
            // Any screen other than home returns to home instead of exiting, which also calls
            // showInterstitial.
            displayFragment(FRAGMENT_HOME);
            return;
        }

        // Close the application
        if (this.doubleBackToExitPressedOnce) {
            // A second press within two seconds runs the default back handling and closes the
            // database. For example, a press at 0 s shows the toast, a press at 1.5 s exits, and a
            // press at 2.5 s would only show the toast again.
            super.onBackPressed();
            database.closeDatabase();
            return;
        }
        // On the first press at home the flag is set, the floating menu is closed, a hint toast is
        // shown and a reset is scheduled two seconds later.
        this.doubleBackToExitPressedOnce = true;

        if (actionMenu.isOpen()) {
            actionMenu.close(true);
        }

        func.toast(R.string.message_toast_10);
        new Handler().postDelayed(() -> resetDoubleBackPressed(), 2000);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The drawer toggle is passed every configuration change so its icon stays in step.
        drawerToggle.onConfigurationChanged(configuration);

        // isTablet only ever becomes true here, never false, while isLandscape follows the new
        // orientation.
        if (getResources().getBoolean(R.bool.isTablet)) isTablet = true;
        isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Only tablets rebuild. The layout is inflated again, so the floating menu, toolbar and
        // drawer are rebuilt in that order, the banner is reattached and the last checked screen
        // is shown again. Phones keep their current views.
        if (isTablet) {
            setContentView(R.layout.activity_main);
            setFloatingButton();
            setToolbar();
            setListDrawer();
            bannerManager.setBanner(R.string.id_banner_main);
            displayFragment(currentFragment);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // These helpers are created before any step that reads preferences, the theme or dialogs.
        context = this;
        func = new Function(this);
        preferences = func.getSharedPreferences();
        theme = new Theme(this, findViewById(android.R.id.content));
        customDialog = new CustomDialog(this);
        isTablet = func.isTablet();
        isLandscape = func.isTabletLandscape();
        analytics = new SetAnalytics(this);
        iconFactory = new IconFactory(context);
        requestCountry();
        checkLicenseOnDevice(true);
        // Built after checkLicenseOnDevice has written "is_pro" for this launch.
        appVersion = func.getAppVersion() + " - " + func.getstr(func.isPRO()? R.string.professional : R.string.free);
        updateNumericPreferences();
        // The database is opened before confirmWayToAddRecords and before the background task,
        // whose onPostExecute reads the currency from it.
        openDatabase();

        // The floating menu, toolbar and drawer must exist before displayFragment, which uses
        // actionMenu, the static toolbar buttons and listModelDrawer.
        setFloatingButton();
        setToolbar();
        setListDrawer();
        bannerManager = new BannerManager(context);
        bannerManager.initializeAdMob();
        bannerManager.setBanner(R.string.id_banner_main);
        // The banner manager is given the floating button built just above.
        bannerManager.setFloatingActionButton(floatingActionButton);

        setHuaweiAnalytics();
        getHuaweiPushToken();
        displayFragment(FRAGMENT_HOME);

        // Schedules, folder cleanup and the reminder alarm run off the main thread; the currency
        // check runs when the task finishes.
        new Initialize().execute();

        new RequestPurchasedIcons(this);
        confirmWayToAddRecords();

        new NotificationTools(this);
    }

    @Override
    public void onDestroy() {
        // The banner is released before the activity itself is destroyed.
        bannerManager.setDestroy();
        super.onDestroy();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        /* Do Nothing */
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The license is checked again on every return, this time without the update dialog, so
        // "is_pro" follows whether the license app is installed.
        checkLicenseOnDevice(false);
        // Home screen widgets are refreshed only when at least one is active.
        WidgetHandler handler = new WidgetHandler(this, this);

        if (handler.isActiveAnyWidget()) {
            handler.getValues();
            handler.update();
        }

        // Home's toolbar title is set again on resume; other screens keep the title setChecked
        // gave them.
        if (currentFragment == FRAGMENT_HOME) {
            setToolbarTitle(R.string.title_home);
        }

        // The floating button is shown again only on screens that use it and only while its menu
        // is closed.
        if (isFragmentForFAB) {
            if (!actionMenu.isOpen()) {
                showFloatingButton();
            }
        }

        // One-shot flag: it is cleared before the guide starts, so the guide shows once for each
        // time the flag is set.
        if (preferences.getBoolean("tour_show_drawer", false)) {
            preferences.edit().putBoolean("tour_show_drawer", false).apply();
            startToolShowDrawer();
        }

        bannerManager.setResume();
        setApplicationColor();
    }

    private void getHuaweiPushToken() {
    }

    /**
     * Updates the toolbar when you click on a menu
     * @param isEnabled Change the toolbar status
     * @param tag can be "search" or "filter"
     */
    @Override
    public void setToolbarEnabled(boolean isEnabled, String tag) {
        // Configure the drawer which is blocked when entering the fragment
        if (isEnabled) {
            // tag must not be null. isEnabled true restores the normal movement list toolbar;
            // false enters search or filter mode, locking the drawer closed and hiding the title,
            // the three list buttons and the floating button.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerToggle.setDrawerIndicatorEnabled(true);
            actionButtonAccount.setVisibility(View.VISIBLE);
            actionButtonSearch.setVisibility(View.VISIBLE);
            actionButtonMenu.setVisibility(View.VISIBLE);
            textTitle.setVisibility(View.VISIBLE);
            showFloatingButton();
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.setDrawerIndicatorEnabled(false);
            actionButtonAccount.setVisibility(View.GONE);
            actionButtonSearch.setVisibility(View.GONE);
            actionButtonMenu.setVisibility(View.GONE);
            textTitle.setVisibility(View.GONE);
            floatingActionButton.setVisibility(View.GONE);
        }

        // Hide the view of the toolbar to perform a search
        if (tag.equals("search")) {
            // If the system returns no input manager, the search layout is not toggled either.
            InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) {
                if (isEnabled) {
                    keyboard.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
                    // Leaving search hides the keyboard and then the search field.
                    layoutSearch.setVisibility(View.GONE);
                } else {
                    // The search layout becomes visible and takes focus before the keyboard is
                    // requested, so typing goes straight into editSearch.
                    layoutSearch.setVisibility(View.VISIBLE);
                    editSearch.requestFocus();
                    keyboard.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT);
                }
            }
            drawerToggle.syncState();
        }

        // Hide the view of the toolbar for filtering records
        if (tag.equals("filter")) {
            // Leaving filter mode hides the share button and category selector; entering it shows
            // them, with the add-category prompt in textFilter.
            if (isEnabled) {
                actionButtonShare.setVisibility(View.GONE);
                layoutCategories.setVisibility(View.GONE);
            } else {
                actionButtonShare.setVisibility(View.VISIBLE);
                layoutCategories.setVisibility(View.VISIBLE);
                textFilter.setText(R.string.add_category);
            }
        }
    }

    @Override
    public void updateTheme(String value) {
        // Called by the settings screen with the new theme value. The drawer, landscape panel,
        // banner area and floating button get the new backgrounds, and setToolbar restyles every
        // toolbar view.
        theme.setNewTheme(value);
        layoutDrawer.setBackgroundResource(theme.getDrawerBackgroundResource());
        layoutLandScape.setBackgroundResource(theme.getDrawerBackgroundResource());
        findViewById(R.id.layoutBanner).setBackgroundResource(theme.getBackgroundResource());
        listDrawer.setBackgroundResource(theme.getDrawerBackgroundResource());

        adapterDrawer.notifyDataSetChanged();
        floatingActionButton.setBackgroundResource(theme.getFloatingButtonBackgroundDrawable());

        theme.setTextDrawer(R.id.textAppName);
        TextView textAppVersion = theme.setTextDrawer(R.id.textAppVersion);
        textAppVersion.setText(appVersion);
        setToolbar();
    }
    //endregion

    @SuppressLint("StaticFieldLeak")
    private class Initialize extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "Opening application Daily Expenses...");
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Computed on the background thread from the tablet resource flag and the current
            // orientation, replacing the value set in onCreate.
            isLandscape = getResources().getBoolean(R.bool.isTablet)
                    && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

            // Failures in the schedule update or folder cleanup are logged and swallowed, so the
            // alarm setup below still runs.
            try {
                Schedules schedules = new Schedules(context);
                schedules.updateSchedules();

                FileManager fm = new FileManager(context);
                fm.cleanFolderBackups();
                fm.cleanFolderTemporary();
            } catch (RuntimeException e) {
                Log.i(TAG, "Error: " + e.getMessage());
            }

            // With notifications on and no alarm already set, the daily alarm is scheduled at the
            // stored time, or at 20:30 when none is saved.
            boolean notifications_enabled = preferences.getBoolean("notifications_enabled", true);
            if (notifications_enabled) {
                AlarmNotification alarm = new AlarmNotification(context, false);
                if (!alarm.isSetAlarm()) {
                    int hours = preferences.getInt("notification_hours", 20);
                    int minutes = preferences.getInt("notification_minutes", 30);
                    alarm.set(hours, minutes);
                }
            }

            // onPostExecute ignores the result, so null is returned.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The currency check opens a dialog, so it is skipped when the activity is finishing
            // or the task was cancelled.
            if (!isFinishing() && !isCancelled()) {
                verifyCurrency();
            }
        }
    }
}
