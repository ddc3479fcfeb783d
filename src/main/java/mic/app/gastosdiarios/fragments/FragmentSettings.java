/*
 * Builds the app's settings screen as a fixed list of headers and options, and turns each tapped
 * row into a dialog or a new activity. onCreateView fills listModelSettings in a set order, and
 * select maps the tapped position back through the HEADER_ and OPTION_ constants, so list order
 * and constant values must stay in step. Most dialogs read their current values from the shared
 * preferences and write each change back as soon as a control changes. This fragment's fields
 * carry state between a dialog and its callbacks. Theme and floating-button changes also go to the
 * hosting activity through the two listener interfaces, which onAttach requires it to implement.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityCurrencyFormat;
import mic.app.gastosdiarios.activities.ActivityDatabase;
import mic.app.gastosdiarios.activities.ActivityDevelopment;
import mic.app.gastosdiarios.activities.ActivityEditCategories;
import mic.app.gastosdiarios.activities.ActivityHelp;
import mic.app.gastosdiarios.activities.ActivityProLicense;
import mic.app.gastosdiarios.adapters.AdapterContribution;
import mic.app.gastosdiarios.adapters.AdapterSettings;
import mic.app.gastosdiarios.dropbox.ActivityDropboxLogin;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelContribution;
import mic.app.gastosdiarios.models.ModelSettings;
import mic.app.gastosdiarios.utils.AlarmNotification;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentSettings extends Fragment
{
    /**
     * Preference key that onDropboxOptionChanged removes when sync is switched off; the constant
     * holds the key's name, not a token.
     */
    private static final String ACCESS_TOKEN = "ACCESS_KEY";
    /**
     * List positions: each value is the index a row gets from the order of the addHeader and
     * addSetting calls in onCreateView. For example, the fifth call (index 4) is the transfers row
     * and the sixth (index 5) is the second header. Inserting or moving a row there shifts every
     * later index, so these constants and the switch in select must be renumbered together.
     */
    private static final int HEADER_BASIC_SETTINGS = 0;
    private static final int OPTION_CATEGORIES = 1;
    private static final int OPTION_CURRENCIES = 2;
    private static final int OPTION_DATE_TIME = 3;
    private static final int OPTION_TRANSFERS = 4;
    private static final int HEADER_APPEARANCE = 5;
    private static final int OPTION_THEMES = 6;
    private static final int OPTION_FLOATING_BUTTON = 7;
    private static final int HEADER_SYSTEM = 8;
    private static final int OPTION_DATABASE = 9;
    private static final int OPTION_PASSWORD = 10;
    private static final int OPTION_DROPBOX = 11;
    private static final int OPTION_NOTIFICATIONS = 12;
    private static final int HEADER_OTHERS = 13;
    private static final int OPTION_DEVELOPMENT = 14;
    private static final int OPTION_ABOUT_PRO = 15;
    private static final int OPTION_RATE_APP = 16;
    private static final int OPTION_ABOUT = 17;
    private static final int OPTION_HELP = 18;
    /**
     * Values stored as an int under "floating_button"; optionFloatingButton maps each to a radio
     * button and a preview image, and an unknown stored value leaves both unset.
     */
    private static final int FLOATING_BUTTON_HIDE = 0;
    private static final int FLOATING_BUTTON_SIMPLE = 1;
    private static final int FLOATING_BUTTON_MENU = 2;
    /**
     * Values stored as an int under "button_save"; optionFloatingButton reads the key with
     * BUTTON_SAVE_DOWN as the default.
     */
    private static final int BUTTON_SAVE_TOP = 0;
    private static final int BUTTON_SAVE_DOWN = 1;
    private static final int BUTTON_SAVE_BOTH = 2;

    /**
     * The swatch buttons are fields rather than locals because getTheme marks the active one after
     * optionChangeColors has looked them up; they are reassigned each time the theme dialog opens.
     */
    private ImageButton buttonDarkBlack;
    private ImageButton buttonDarkBlue;
    private ImageButton buttonDarkGreen;
    private ImageButton buttonDarkPink;
    private ImageButton buttonDarkPurple;
    private ImageButton buttonDarkRed;
    private ImageButton buttonDarkWhite;
    private ImageButton buttonDarkYellow;
    private ImageButton buttonLightBlack;
    private ImageButton buttonLightBlue;
    private ImageButton buttonLightGreen;
    private ImageButton buttonLightPink;
    private ImageButton buttonLightPurple;
    private ImageButton buttonLightRed;
    private ImageButton buttonLightWhite;
    private ImageButton buttonLightYellow;
    /**
     * Text of the last string picked in getListStrings; sendSuggestionTranslation compares the
     * edited text against it and quotes it in the message body.
     */
    private String originalString;
    private ListView listSettings;
    /**
     * Rows of the settings list, appended in order by addHeader and addSetting; the adapter
     * receives this same list, so a row's index here is its list position.
     */
    private final List<ModelSettings> listModelSettings = new ArrayList<>();
    private AdapterSettings adapter;
    private CustomDialog customDialog;
    private Function func;
    /**
     * Obtained from func in onCreateView; every dialog reads its initial state from here and
     * writes its changes back here.
     */
    private SharedPreferences preferences;
    private Theme theme;
    private SetAnalytics analytics;
    /**
     * The hosting activity, cast in onAttach; used to apply a theme change and to refresh the
     * floating button outside this fragment.
     */
    private OnChangeThemeListener commanderTheme;
    private OnFloatingButtonListener commanderFloatingButton;
    /**
     * Working state of the password dialog, loaded in optionPassword and changed by the selector,
     * the biometric switch and updateSelector; savePassword decides what to write from these
     * flags, not from the views.
     */
    private boolean isPasswordEnabled;
    private boolean isPasswordBiometric;
    private boolean isNotificationEnabled;
    /**
     * Working copy of the reminder time edited by the arrow buttons; it wraps within 0 to 23 hours
     * and 0 to 59 minutes and is passed on only when saveNotification runs.
     */
    private int notificationHours;
    private int notificationMinutes;
    private Context context;
    private Activity activity;

    /**
     * Implemented by the hosting activity; receives the theme name chosen in the color dialog,
     * such as "dark_blue".
     */
    public interface OnChangeThemeListener {
        void updateTheme(String theme);
    }
    /**
     * Implemented by the hosting activity; called when the floating-button dialog is closed with
     * its close button, after the preferences have already been written.
     */
    public interface OnFloatingButtonListener {
        void setFloatingButton();
    }
    /**
     * Caches the context and activity and checks that the host implements both listener
     * interfaces. A host that lacks either interface fails here with a ClassCastException. The
     * exception is first recorded with Crashlytics and then rethrown with the activity's text as
     * its message, so the fragment is never attached with only one listener set.
     */
    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        // Precondition: the context is an Activity. Any other context throws a ClassCastException
        // here, outside the try block, so that failure is not recorded.
        activity = (Activity) context;
        this.context = context;
        try {
            commanderTheme = (OnChangeThemeListener) activity;
            commanderFloatingButton = (OnFloatingButtonListener) activity;
        } catch (ClassCastException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new ClassCastException(activity.toString());
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Rebuilt on every resume; setTheme uses it, and it stays null until the first onResume.
        analytics = new SetAnalytics(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes, so its fields, including
        // listModelSettings, outlive the view that is recreated here.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // These helpers must exist before the list is filled: theme wraps the inflated view,
        // preferences come from func, and later dialogs use all of them.
        func = new Function(context);
        customDialog = new CustomDialog(context);
        theme = new Theme(context, view);
        preferences = func.getSharedPreferences();
        // Set theme
        theme.setLayoutMain(R.id.layoutMain);
        // List
        addHeader(R.string.settings_header_01);
        // Each call passes an icon, a title and a description resource; the order of these calls
        // fixes the positions that select expects.
        addSetting(R.drawable.settings_flat_categories, R.string.title_categories, R.string.settings_categories);
        addSetting(R.drawable.settings_flat_currencies, R.string.dialog_currency_format, R.string.settings_currencies);
        addSetting(R.drawable.settings_flat_date_time, R.string.dialog_date_format, R.string.settings_date_time);
        addSetting(R.drawable.settings_flat_transfers, R.string.dialog_transfers, R.string.settings_transfers);
        addHeader(R.string.settings_header_02);
        addSetting(R.drawable.settings_flat_themes, R.string.dialog_change_colors, R.string.settings_themes);
        addSetting(R.drawable.settings_flat_floating_button, R.string.configure_buttons, R.string.settings_floating_button);
        addHeader(R.string.settings_header_03);
        addSetting(R.drawable.settings_flat_database, R.string.dialog_database, R.string.settings_database);
        addSetting(R.drawable.settings_flat_password, R.string.dialog_password, R.string.settings_password);
        addSetting(R.drawable.settings_flat_dropbox, R.string.database_dropbox, R.string.settings_dropbox);
        addSetting(R.drawable.settings_flat_notifications, R.string.dialog_notifications, R.string.settings_notifications);
        addHeader(R.string.settings_header_04);
        addSetting(R.drawable.settings_flat_development, R.string.title_contact, R.string.settings_development);
        addSetting(R.drawable.settings_flat_pro_license, R.string.title_about_pro, R.string.settings_pro_licence);
        addSetting(R.drawable.settings_flat_rate, R.string.dialog_rate, R.string.settings_rate);
        addSetting(R.drawable.settings_flat_about, R.string.dialog_about, R.string.settings_about);
        addSetting(R.drawable.settings_flat_help, R.string.title_help, R.string.settings_help);

        // The adapter gets the list by reference, so a later notifyDataSetChanged redraws the same
        // rows with the new theme colors.
        adapter = new AdapterSettings(context, listModelSettings);
        // theme.setListView finds the list inside the inflated view and returns it; setTheme calls
        // it again after a theme change.
        listSettings = theme.setListView(R.id.listSettings);
        listSettings.setAdapter(adapter);
        // Click list
        listSettings.setOnItemClickListener((parent, v, position, id) -> onSettingClick(parent, v, position, id));

        return view;
    }
    /**
     * Adapter callback that forwards only the position; the row view and id are not used.
     */
    private void onSettingClick(AdapterView<?> parent, View view, int position, long id) {
        select(position);
    }
    /**
     * Dispatches a list position to its option. Header positions do nothing, and so do positions
     * outside 0 to 18, through the default case. The sync row is gated: a user without the PRO
     * license gets the license dialog instead of the sync settings.
     */
    private void select(int option)
    {
        switch (option) {
            case HEADER_BASIC_SETTINGS:
                break;
            case OPTION_CATEGORIES:
                optionEditCategories();
                break;
            case OPTION_CURRENCIES:
                optionCurrencyFormat();
                break;
            case OPTION_DATE_TIME:
                optionDateFormat();
                break;
            case OPTION_TRANSFERS:
                optionTransfers();
                break;
            case HEADER_APPEARANCE:
                break;
            case OPTION_THEMES:
                optionChangeColors();
                break;
            case OPTION_FLOATING_BUTTON:
                optionFloatingButton();
                break;
            case HEADER_SYSTEM:
                break;
            case OPTION_DATABASE:
                optionDatabase();
                break;
            case OPTION_PASSWORD:
                optionPassword();
                break;
            case OPTION_DROPBOX:
                // func.isPRO is checked on every tap, so a license gained while the screen is open
                // takes effect on the next tap.
                if (func.isPRO()) optionDropbox(); else customDialog.dialogLicenseRequired();
                break;
            case OPTION_NOTIFICATIONS:
                optionNotifications();
                break;
            case HEADER_OTHERS:
                break;
            case OPTION_DEVELOPMENT:
                optionDevelopment();
                break;
            case OPTION_ABOUT_PRO:
                optionAboutPRO();
                break;
            case OPTION_RATE_APP:
                optionRateApp();
                break;
            case OPTION_ABOUT:
                // The about dialog is built entirely by customDialog; no state is passed to it
                // from here.
                customDialog.dialogAbout();
                break;
            case OPTION_HELP:
                optionHelp();
                break;
            default:
                break;
        }
    }
    // Header
    private void addHeader(int title) {
        // Headers have no icon or description, so 0 is passed for both, and true marks the row as
        // a header for the adapter.
        listModelSettings.add(new ModelSettings(0, title, 0, true));
    }
    // Setting
    private void addSetting(int drawable, int title, int description) {
        // A regular row; false tells the adapter it is not a header.
        listModelSettings.add(new ModelSettings(drawable, title, description, false));
    }
    // 1.1 EDIT CATEGORIES
    private void optionEditCategories()
    {
        // Both flags are cleared before the category editor starts, so that activity reads false
        // when it opens; the two editors are applied one after the other.
        preferences.edit().putBoolean("hide_tab_layout", false).apply();
        preferences.edit().putBoolean("activity_add_records", false).apply();
        startActivity(new Intent(activity, ActivityEditCategories.class));
        // Called right after startActivity so the slide animation applies to this transition;
        // every activity this screen opens uses the same pair.
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }
    // 1.2 CURRENCY FORMAT
    private void optionCurrencyFormat()
    {
        startActivity(new Intent(activity, ActivityCurrencyFormat.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }
    // 1.3 DATE FORMAT
    private void optionDateFormat()
    {
        // Defaults when nothing is stored: a first open shows day-month-year, the 12-hour clock
        // and a Sunday week start.
        String dateFormat = preferences.getString("date_format", "dd/mm/yyyy");
        String timeFormat = preferences.getString("time_format", "12:00 pm");
        String weekStartDay = preferences.getString("week_start_day", "sunday");
        // Builds the dialog; the setTitleDialog, setRadioButtonDialog and setButtonDialog calls
        // that follow pass only view ids, so they rely on customDialog holding this dialog and
        // must come after this line.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_date_format, true);
        // Title
        customDialog.setTitleDialog(R.id.titleDialog2);
        customDialog.setTitleDialog(R.id.titleDialog3);
        // Set radiobuttons
        customDialog.setRadioButtonDialog(R.id.radioDate1);
        customDialog.setRadioButtonDialog(R.id.radioDate2);
        customDialog.setRadioButtonDialog(R.id.radioDate3);
        customDialog.setRadioButtonDialog(R.id.radioTime1);
        customDialog.setRadioButtonDialog(R.id.radioTime2);
        customDialog.setRadioButtonDialog(R.id.radioWeek1);
        customDialog.setRadioButtonDialog(R.id.radioWeek2);
        // The groups are looked up on the dialog so they can be checked and given listeners here.
        RadioGroup dateGroup = dialog.findViewById(R.id.radioDate);
        RadioGroup timeGroup = dialog.findViewById(R.id.radioTime);
        RadioGroup weekGroup = dialog.findViewById(R.id.radioWeek);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        // Set radiobuttons
        if (dateFormat.equals("dd/mm/yyyy")) dateGroup.check(R.id.radioDate1);
        // Stored strings are matched literally, and a value other than those listed leaves that
        // group with nothing checked. Checks are set before the listeners are attached, so opening
        // the dialog writes nothing back.
        if (dateFormat.equals("mm/dd/yyyy")) dateGroup.check(R.id.radioDate2);
        if (dateFormat.equals("yyyy/mm/dd")) dateGroup.check(R.id.radioDate3);
        if (timeFormat.equals("12:00 pm")) timeGroup.check(R.id.radioTime1);
        if (timeFormat.equals("24:00 hrs")) timeGroup.check(R.id.radioTime2);
        if (weekStartDay.equals("sunday")) weekGroup.check(R.id.radioWeek1);
        if (weekStartDay.equals("monday")) weekGroup.check(R.id.radioWeek2);
        // Radiobuttons
        dateGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> onDateFormatChanged(radioGroup, checkedId));
        // Each change is saved at once with apply; the close button only dismisses, so there is no
        // separate confirm step.
        timeGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> onTimeFormatChanged(radioGroup, checkedId));
        weekGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> onWeekStartChanged(radioGroup, checkedId));
        // Button close
        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }
    /**
     * Writes the exact strings that optionDateFormat compares when it opens; changing the spelling
     * in only one place leaves no radio checked the next time.
     */
    private void onDateFormatChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.radioDate1:
                preferences.edit().putString("date_format", "dd/mm/yyyy").apply();
                break;
            case R.id.radioDate2:
                preferences.edit().putString("date_format", "mm/dd/yyyy").apply();
                break;
            case R.id.radioDate3:
                preferences.edit().putString("date_format", "yyyy/mm/dd").apply();
                break;
        }
    }
    /**
     * Same scheme as onDateFormatChanged, for the clock format; an id other than the two time
     * radios writes nothing.
     */
    private void onTimeFormatChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.radioTime1:
                preferences.edit().putString("time_format", "12:00 pm").apply();
                break;
            case R.id.radioTime2:
                preferences.edit().putString("time_format", "24:00 hrs").apply();
                break;
        }
    }
    /**
     * Stores the first day of the week; only Sunday and Monday are offered.
     */
    private void onWeekStartChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.radioWeek1:
                preferences.edit().putString("week_start_day", "sunday").apply();
                break;
            case R.id.radioWeek2:
                preferences.edit().putString("week_start_day", "monday").apply();
                break;
        }
    }
    // 1.4 TRANSFERS
    private void optionTransfers()
    {
        // Four switches are bound to boolean preferences, each true when unset; the fifth switch
        // in the layout is hidden and gets no state or listener.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_transfers_config, true);
        customDialog.setTextDialog(R.id.textInfo);
        Switch switchTransfer01 = customDialog.setSwitchDialog(R.id.switchTransfer01);
        Switch switchTransfer02 = customDialog.setSwitchDialog(R.id.switchTransfer02);
        Switch switchTransfer03 = customDialog.setSwitchDialog(R.id.switchTransfer03);
        Switch switchTransfer04 = customDialog.setSwitchDialog(R.id.switchTransfer04);
        Switch switchTransfer05 = customDialog.setSwitchDialog(R.id.switchTransfer05);
        switchTransfer05.setVisibility(View.GONE);
        // Set status
        switchTransfer01.setChecked(preferences.getBoolean("transfers_reports_by_date", true));
        // Initial states are applied before the listeners below, so opening the dialog does not
        // rewrite the preferences.
        switchTransfer02.setChecked(preferences.getBoolean("transfers_reports_by_category", true));
        switchTransfer03.setChecked(preferences.getBoolean("transfers_summaries", true));
        switchTransfer04.setChecked(preferences.getBoolean("transfers_budgets", true));
        // Set listener
        switchTransfer01.setOnCheckedChangeListener((buttonView, isChecked) -> onTransfersByDateChanged(buttonView, isChecked));
        // Each switch writes its own key on every toggle, so a toggle is kept even if the dialog
        // is then dismissed.
        switchTransfer02.setOnCheckedChangeListener((buttonView, isChecked) -> onTransfersByCategoryChanged(buttonView, isChecked));
        switchTransfer03.setOnCheckedChangeListener((buttonView, isChecked) -> onTransfersSummariesChanged(buttonView, isChecked));
        switchTransfer04.setOnCheckedChangeListener((buttonView, isChecked) -> onTransfersBudgetsChanged(buttonView, isChecked));
        // Set Button
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        // Close
        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }
    /**
     * Toggle handlers: the button argument is unused, and each key written matches the one read in
     * optionTransfers.
     */
    private void onTransfersByDateChanged(CompoundButton compoundButton, boolean isChecked) {
        preferences.edit().putBoolean("transfers_reports_by_date", isChecked).apply();
    }
    private void onTransfersByCategoryChanged(CompoundButton compoundButton, boolean isChecked) {
        preferences.edit().putBoolean("transfers_reports_by_category", isChecked).apply();
    }
    private void onTransfersSummariesChanged(CompoundButton compoundButton, boolean isChecked) {
        preferences.edit().putBoolean("transfers_summaries", isChecked).apply();
    }
    private void onTransfersBudgetsChanged(CompoundButton compoundButton, boolean isChecked) {
        preferences.edit().putBoolean("transfers_budgets", isChecked).apply();
    }
    // 2.1 THEMES
    private void optionChangeColors()
    {
        // Opens the color picker with eight light and eight dark swatches. The order of steps
        // below matters: the views are looked up, getTheme marks the current swatch, the listeners
        // are attached, and only then are the licensed swatches locked, because attaching a click
        // listener makes a view clickable again.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_change_colors, true);
        // Title
        customDialog.setTextDialog(R.id.textLight);
        customDialog.setTextDialog(R.id.textDark);
        // Looked up on the dialog itself; getTheme and the locking block below work on these
        // fields.
        buttonLightBlack = dialog.findViewById(R.id.buttonLightBlack);
        buttonLightBlue = dialog.findViewById(R.id.buttonLightBlue);
        buttonLightGreen = dialog.findViewById(R.id.buttonLightGreen);
        buttonLightPink = dialog.findViewById(R.id.buttonLightPink);
        buttonLightPurple = dialog.findViewById(R.id.buttonLightPurple);
        buttonLightRed = dialog.findViewById(R.id.buttonLightRed);
        buttonLightWhite = dialog.findViewById(R.id.buttonLightWhite);
        buttonLightYellow = dialog.findViewById(R.id.buttonLightYellow);
        buttonDarkBlack = dialog.findViewById(R.id.buttonDarkBlack);
        buttonDarkBlue = dialog.findViewById(R.id.buttonDarkBlue);
        buttonDarkGreen = dialog.findViewById(R.id.buttonDarkGreen);
        buttonDarkPink = dialog.findViewById(R.id.buttonDarkPink);
        buttonDarkPurple = dialog.findViewById(R.id.buttonDarkPurple);
        buttonDarkRed = dialog.findViewById(R.id.buttonDarkRed);
        buttonDarkWhite = dialog.findViewById(R.id.buttonDarkWhite);
        buttonDarkYellow = dialog.findViewById(R.id.buttonDarkYellow);
        // Button
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        // Closing leaves the theme unchanged; only a swatch tap calls setTheme.
        buttonClose.setOnClickListener(v -> dialog.dismiss());
        // Set
        getTheme();
        // Click
        buttonLightBlack.setOnClickListener(v -> setLightBlackTheme(dialog, v));
        // Each swatch applies its theme name and closes the dialog; the names are the same values
        // getTheme compares against "color_app".
        buttonLightBlue.setOnClickListener(v -> setLightBlueTheme(dialog, v));
        buttonLightGreen.setOnClickListener(v -> setLightGreenTheme(dialog, v));
        buttonLightPink.setOnClickListener(v -> setLightPinkTheme(dialog, v));
        buttonLightPurple.setOnClickListener(v -> setLightPurpleTheme(dialog, v));
        buttonLightRed.setOnClickListener(v -> setLightRedTheme(dialog, v));
        buttonLightWhite.setOnClickListener(v -> setLightWhiteTheme(dialog, v));
        buttonLightYellow.setOnClickListener(v -> setLightYellowTheme(dialog, v));
        buttonDarkBlack.setOnClickListener(v -> setDarkBlackTheme(dialog, v));
        buttonDarkBlue.setOnClickListener(v -> setDarkBlueTheme(dialog, v));
        buttonDarkGreen.setOnClickListener(v -> setDarkGreenTheme(dialog, v));
        buttonDarkPink.setOnClickListener(v -> setDarkPinkTheme(dialog, v));
        buttonDarkPurple.setOnClickListener(v -> setDarkPurpleTheme(dialog, v));
        buttonDarkRed.setOnClickListener(v -> setDarkRedTheme(dialog, v));
        buttonDarkWhite.setOnClickListener(v -> setDarkWhiteTheme(dialog, v));
        buttonDarkYellow.setOnClickListener(v -> setDarkYellowTheme(dialog, v));
        // LIMITED VERSION
        if (!func.isPRO()) {
            // Without the license only light black, dark black and dark white stay usable. If the
            // stored theme is a locked one, the padlock set here replaces the check mark that
            // getTheme set.
            disableButton(buttonLightBlue);
            disableButton(buttonLightGreen);
            disableButton(buttonLightPink);
            disableButton(buttonLightPurple);
            disableButton(buttonLightRed);
            disableButton(buttonLightWhite);
            disableButton(buttonLightYellow);
            disableButton(buttonDarkBlue);
            disableButton(buttonDarkGreen);
            disableButton(buttonDarkPink);
            disableButton(buttonDarkPurple);
            disableButton(buttonDarkRed);
            disableButton(buttonDarkYellow);
        }
        // ANIMATION
        YoYo.with(Techniques.ZoomInLeft).duration(500).playOn(buttonLightBlack);
        // Entrance animations with durations of 500, 750 and 1000 ms spread across the swatches;
        // they are visual only and do not change which buttons respond.
        YoYo.with(Techniques.ZoomInLeft).duration(750).playOn(buttonLightPurple);
        YoYo.with(Techniques.ZoomInRight).duration(1000).playOn(buttonLightPink);
        YoYo.with(Techniques.ZoomInRight).duration(500).playOn(buttonLightYellow);
        YoYo.with(Techniques.ZoomIn).duration(750).playOn(buttonLightBlue);
        YoYo.with(Techniques.ZoomIn).duration(1000).playOn(buttonLightWhite);
        YoYo.with(Techniques.ZoomInDown).duration(500).playOn(buttonLightGreen);
        YoYo.with(Techniques.ZoomInDown).duration(750).playOn(buttonLightRed);
        YoYo.with(Techniques.ZoomInLeft).duration(1000).playOn(buttonDarkBlack);
        YoYo.with(Techniques.ZoomInLeft).duration(500).playOn(buttonDarkPurple);
        YoYo.with(Techniques.ZoomInRight).duration(750).playOn(buttonDarkPink);
        YoYo.with(Techniques.ZoomInRight).duration(1000).playOn(buttonDarkYellow);
        YoYo.with(Techniques.ZoomIn).duration(500).playOn(buttonDarkBlue);
        YoYo.with(Techniques.ZoomIn).duration(750).playOn(buttonDarkWhite);
        YoYo.with(Techniques.ZoomInDown).duration(1000).playOn(buttonDarkGreen);
        YoYo.with(Techniques.ZoomInDown).duration(500).playOn(buttonDarkRed);
    }
    /**
     * Pattern shared by all sixteen swatch handlers below: apply the named theme, then dismiss;
     * the view argument is unused.
     */
    private void setLightBlackTheme(Dialog dialog, View view) {
        setTheme("light_black");
        dialog.dismiss();
    }
    private void setLightBlueTheme(Dialog dialog, View view) {
        setTheme("light_blue");
        dialog.dismiss();
    }
    private void setLightGreenTheme(Dialog dialog, View view) {
        setTheme("light_green");
        dialog.dismiss();
    }
    private void setLightPinkTheme(Dialog dialog, View view) {
        setTheme("light_pink");
        dialog.dismiss();
    }
    private void setLightPurpleTheme(Dialog dialog, View view) {
        setTheme("light_purple");
        dialog.dismiss();
    }
    private void setLightRedTheme(Dialog dialog, View view) {
        setTheme("light_red");
        dialog.dismiss();
    }
    private void setLightWhiteTheme(Dialog dialog, View view) {
        setTheme("light_white");
        dialog.dismiss();
    }
    private void setLightYellowTheme(Dialog dialog, View view) {
        setTheme("light_yellow");
        dialog.dismiss();
    }
    private void setDarkBlackTheme(Dialog dialog, View view) {
        setTheme("dark_black");
        dialog.dismiss();
    }
    private void setDarkBlueTheme(Dialog dialog, View view) {
        setTheme("dark_blue");
        dialog.dismiss();
    }
    private void setDarkGreenTheme(Dialog dialog, View view) {
        setTheme("dark_green");
        dialog.dismiss();
    }
    private void setDarkPinkTheme(Dialog dialog, View view) {
        setTheme("dark_pink");
        dialog.dismiss();
    }
    private void setDarkPurpleTheme(Dialog dialog, View view) {
        setTheme("dark_purple");
        dialog.dismiss();
    }
    private void setDarkRedTheme(Dialog dialog, View view) {
        setTheme("dark_red");
        dialog.dismiss();
    }
    private void setDarkWhiteTheme(Dialog dialog, View view) {
        setTheme("dark_white");
        dialog.dismiss();
    }
    private void setDarkYellowTheme(Dialog dialog, View view) {
        setTheme("dark_yellow");
        dialog.dismiss();
    }
    /**
     * Shows a padlock instead of the swatch and stops it from responding. It must run after
     * setOnClickListener, since registering a listener sets the view clickable and would undo
     * this.
     */
    private void disableButton(ImageButton buttonPRO) {
        buttonPRO.setImageResource(R.drawable.simple_padlock);
        buttonPRO.setClickable(false);
    }
    /**
     * Applies a theme in two places: the host activity through updateTheme and this fragment's own
     * views through theme. The list is restyled and the adapter notified so the existing rows
     * redraw. Then an analytics flag is set and the event is sent with theme.color.
     */
    private void setTheme(String color) {
        commanderTheme.updateTheme(color);
        theme.setNewTheme(color);
        theme.setLayoutMain(R.id.layoutMain);
        // listSettings is reassigned to what theme returns for the same id; the adapter attached
        // in onCreateView is the one notified next.
        listSettings = theme.setListView(R.id.listSettings);
        adapter.notifyDataSetChanged();
        // Set analytics
        preferences.edit().putBoolean("set_analytic_color", true).apply();
        // analytics is created in onResume, so this call depends on the fragment having been
        // resumed.
        analytics.setTracker(theme.color, "application");
    }
    /**
     * Marks the swatch of the stored theme, light black by default, with a check mark. The tint is
     * black for light pink, light white, light yellow, dark white and dark yellow, and white for
     * the rest. An unknown stored name marks nothing.
     */
    private void getTheme() {
        String get_value = preferences.getString("color_app", "light_black");
        if (get_value.equals("light_black")) updateImageButton(buttonLightBlack, Color.WHITE);
        if (get_value.equals("light_blue")) updateImageButton(buttonLightBlue, Color.WHITE);
        if (get_value.equals("light_green")) updateImageButton(buttonLightGreen, Color.WHITE);
        if (get_value.equals("light_pink")) updateImageButton(buttonLightPink, Color.BLACK);
        if (get_value.equals("light_purple")) updateImageButton(buttonLightPurple, Color.WHITE);
        if (get_value.equals("light_red")) updateImageButton(buttonLightRed, Color.WHITE);
        if (get_value.equals("light_white")) updateImageButton(buttonLightWhite, Color.BLACK);
        if (get_value.equals("light_yellow")) updateImageButton(buttonLightYellow, Color.BLACK);
        if (get_value.equals("dark_black")) updateImageButton(buttonDarkBlack, Color.WHITE);
        if (get_value.equals("dark_blue")) updateImageButton(buttonDarkBlue, Color.WHITE);
        if (get_value.equals("dark_green")) updateImageButton(buttonDarkGreen, Color.WHITE);
        if (get_value.equals("dark_pink")) updateImageButton(buttonDarkPink, Color.WHITE);
        if (get_value.equals("dark_purple")) updateImageButton(buttonDarkPurple, Color.WHITE);
        if (get_value.equals("dark_red")) updateImageButton(buttonDarkRed, Color.WHITE);
        if (get_value.equals("dark_white")) updateImageButton(buttonDarkWhite, Color.BLACK);
        if (get_value.equals("dark_yellow")) updateImageButton(buttonDarkYellow, Color.BLACK);
    }
    private void updateImageButton(ImageButton imageButton, int color) {
        // Replaces the swatch image with the check mark; SRC_ATOP then tints only the opaque
        // pixels of that drawable.
        imageButton.setImageResource(R.drawable.ok);
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
    // 2.2 FLOATING BUTTON
    private void optionFloatingButton()
    {
        // Edits two preferences: the floating button style and the save button position. The
        // radios are set from the stored ints before the listeners are attached, and changes are
        // written as they happen. The close button then asks the host to rebuild its floating
        // button.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_floating_button, true);
        // Title
        theme.setTitleDialog(R.id.titleDialog1);
        theme.setTitleDialog(R.id.titleDialog2);
        // Set radiobuttons
        customDialog.setRadioButtonDialog(R.id.radioFloatingButton1);
        customDialog.setRadioButtonDialog(R.id.radioFloatingButton2);
        customDialog.setRadioButtonDialog(R.id.radioFloatingButton3);
        customDialog.setRadioButtonDialog(R.id.radioButtonSave1);
        customDialog.setRadioButtonDialog(R.id.radioButtonSave2);
        customDialog.setRadioButtonDialog(R.id.radioButtonSave3);
        // Set
        ImageView imageFloatingButton = dialog.findViewById(R.id.imageFloatingButton);
        RadioGroup radioGroup = dialog.findViewById(R.id.radioFloatingButton);
        RadioGroup radioGroupSave = dialog.findViewById(R.id.radioButtonSave);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        // Set values
        switch (preferences.getInt("floating_button", FLOATING_BUTTON_SIMPLE)) {
            // Stored values 0, 1 and 2 select the first, second and third radio and the matching
            // preview; SIMPLE is used when the key is missing.
            case FLOATING_BUTTON_HIDE:
                imageFloatingButton.setImageResource(R.drawable.floating_button_01);
                radioGroup.check(R.id.radioFloatingButton1);
                break;
            case FLOATING_BUTTON_SIMPLE:
                imageFloatingButton.setImageResource(R.drawable.floating_button_02);
                radioGroup.check(R.id.radioFloatingButton2);
                break;
            case FLOATING_BUTTON_MENU:
                imageFloatingButton.setImageResource(R.drawable.floating_button_03);
                radioGroup.check(R.id.radioFloatingButton3);
                break;
            default:
                break;
        }
        switch (preferences.getInt("button_save", BUTTON_SAVE_DOWN)) {
            case BUTTON_SAVE_TOP:
                radioGroupSave.check(R.id.radioButtonSave1);
                break;
            case BUTTON_SAVE_DOWN:
                radioGroupSave.check(R.id.radioButtonSave2);
                break;
            case BUTTON_SAVE_BOTH:
                radioGroupSave.check(R.id.radioButtonSave3);
                break;
            default:
                break;
        }
        // Radiobuttons
        radioGroup.setOnCheckedChangeListener((radio, checkedId) -> onFloatingButtonStyleChanged(imageFloatingButton, radio, checkedId));
        // The style listener also gets the preview image so it can swap the picture along with the
        // stored value.
        radioGroupSave.setOnCheckedChangeListener((radio, checkedId) -> onButtonSaveChanged(radio, checkedId));
        // Confirm
        buttonClose.setOnClickListener(v -> onFloatingButtonConfirm(dialog, v));
    }
    /**
     * Keeps the preview and the "floating_button" preference in step; each radio maps to one
     * FLOATING_BUTTON_ value, so the third radio stores 2.
     */
    private void onFloatingButtonStyleChanged(ImageView imageFloatingButton, RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.radioFloatingButton1:
                imageFloatingButton.setImageResource(R.drawable.floating_button_01);
                preferences.edit().putInt("floating_button", FLOATING_BUTTON_HIDE).apply();
                break;
            case R.id.radioFloatingButton2:
                imageFloatingButton.setImageResource(R.drawable.floating_button_02);
                preferences.edit().putInt("floating_button", FLOATING_BUTTON_SIMPLE).apply();
                break;
            case R.id.radioFloatingButton3:
                imageFloatingButton.setImageResource(R.drawable.floating_button_03);
                preferences.edit().putInt("floating_button", FLOATING_BUTTON_MENU).apply();
                break;
        }
    }
    /**
     * Stores the save button position: the first, second and third radios map to 0, 1 and 2.
     */
    private void onButtonSaveChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.radioButtonSave1:
                preferences.edit().putInt("button_save", BUTTON_SAVE_TOP).apply();
                break;
            case R.id.radioButtonSave2:
                preferences.edit().putInt("button_save", BUTTON_SAVE_DOWN).apply();
                break;
            case R.id.radioButtonSave3:
                preferences.edit().putInt("button_save", BUTTON_SAVE_BOTH).apply();
                break;
        }
    }
    /**
     * Only this path calls setFloatingButton; the values it reflects were already written by the
     * radio listeners.
     */
    private void onFloatingButtonConfirm(Dialog dialog, View view) {
        commanderFloatingButton.setFloatingButton();
        dialog.dismiss();
    }
    // 3.1 DATABASE
    private void optionDatabase()
    {
        // This Intent is built with context rather than activity; onAttach sets both fields from
        // the same object.
        startActivity(new Intent(context, ActivityDatabase.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }
    // 3.2 PASSWORD
    private void optionPassword()
    {
        // Snapshot of the stored password settings. The two flags go into fields because the
        // callbacks below change them, while the saved password and email only prefill the form.
        isPasswordEnabled = preferences.getBoolean("password_enabled", false);
        isPasswordBiometric = preferences.getBoolean("password_biometric", false);
        String passwordSaved = preferences.getString("password", "");
        String emailSaved = preferences.getString("password_email", "");
        // Both password boxes are later prefilled with the saved password, so saving again without
        // edits still passes the match check.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_password, true);
        // Titles
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.text3);
        customDialog.setTextDialog(R.id.text4);
        // Set
        LinearLayout layoutSelector = dialog.findViewById(R.id.layoutSelector);
        // The selector is two text views inside a bordered layout; updateSelector swaps their
        // backgrounds to show which one is active.
        layoutSelector.setBackgroundResource(theme.getButtonBorderResource());
        TextView textEnabled = theme.setSelector(dialog, R.id.textEnabled);
        TextView textDisabled = theme.setSelector(dialog, R.id.textDisabled);
        EditText editPassword1 = customDialog.setEditDialog(R.id.editPassword1);
        EditText editPassword2 = customDialog.setEditDialog(R.id.editPassword2);
        EditText editEmail = customDialog.setEditDialog(R.id.editEmail);
        Switch switchBiometric = customDialog.setSwitchDialog(R.id.switchBiometric);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        // Values
        editPassword1.setText(passwordSaved);
        // Prefilled values; the switch below is set before its listener is attached, so this does
        // not run the biometric check.
        editPassword2.setText(passwordSaved);
        editEmail.setText(emailSaved);
        // Set
        switchBiometric.setChecked(isPasswordBiometric);
        // Set status
        updateSelector(isPasswordEnabled, textEnabled, textDisabled, editPassword1, editPassword2, editEmail, switchBiometric);
        // Show biometric only in SDK 23 or higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) switchBiometric.setVisibility(View.GONE);
        // Selectors
        textEnabled.setOnClickListener(v -> enablePasswordSelector(textEnabled, textDisabled, editPassword1, editPassword2, editEmail, switchBiometric, v));
        // Tapping either half changes only the form and isPasswordEnabled; nothing is stored until
        // the save button runs savePassword.
        textDisabled.setOnClickListener(v -> disablePasswordSelector(textEnabled, textDisabled, editPassword1, editPassword2, editEmail, switchBiometric, v));
        // Biometric
        switchBiometric.setOnCheckedChangeListener((buttonView, isChecked) -> onBiometricChanged(switchBiometric, editPassword1, editPassword2, buttonView, isChecked));
        // Confirm
        buttonSave.setOnClickListener(v -> onSavePasswordClick(dialog, editPassword1, editPassword2, editEmail, v));
        // Cancel
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }
    /**
     * Selector handlers; each delegates to updateSelector with a fixed status and ignores the
     * tapped view.
     */
    private void enablePasswordSelector(TextView textEnabled, TextView textDisabled, EditText editPassword1, EditText editPassword2, EditText editEmail, Switch switchBiometric, View v) {
        updateSelector(true, textEnabled, textDisabled, editPassword1, editPassword2, editEmail, switchBiometric);
    }
    private void disablePasswordSelector(TextView textEnabled, TextView textDisabled, EditText editPassword1, EditText editPassword2, EditText editEmail, Switch switchBiometric, View v) {
        updateSelector(false, textEnabled, textDisabled, editPassword1, editPassword2, editEmail, switchBiometric);
    }
    /**
     * Records the switch position, then lets authenticateWithBiometric confirm or revert it. A
     * revert calls setChecked(false), which enters this listener once more with false. With the
     * flag false, the check is skipped and setChecked causes no further change, so it stops there.
     */
    private void onBiometricChanged(Switch switchBiometric, EditText editPassword1, EditText editPassword2, CompoundButton buttonView, boolean isChecked) {
        isPasswordBiometric = isChecked;
        authenticateWithBiometric(switchBiometric, editPassword1, editPassword2);
    }
    /**
     * Save handler; validation and storage are in savePassword.
     */
    private void onSavePasswordClick(Dialog dialog, EditText editPassword1, EditText editPassword2, EditText editEmail, View view) {
        savePassword(dialog, editPassword1, editPassword2, editEmail);
    }
    /**
     * Switches the form between enabled and disabled. Enabling makes the fields editable and
     * focuses the first password box. Disabling locks the fields, clears both password boxes and
     * turns the biometric option off. The email box keeps its text, but the disabled branch of
     * savePassword stores an empty email anyway.
     */
    private void updateSelector(boolean status, TextView textEnabled, TextView textDisabled, EditText editPassword1, EditText editPassword2, EditText editEmail, Switch switchBiometric) {
        // Set state
        editPassword1.setEnabled(status);
        editPassword2.setEnabled(status);
        editEmail.setEnabled(status);
        // Set background
        int background = theme.getButtonFilledResource();
        // Set color
        int colorWhite = context.getResources().getColor(R.color.white);
        // The active half gets the filled background with white text; the other half loses its
        // background and uses the theme's text color.
        int colorDark = theme.getTextColor();
        // Kept in the field so savePassword knows which branch to take.
        isPasswordEnabled = status;
        if (status) {
            textEnabled.setBackgroundResource(background);
            textEnabled.setTextColor(colorWhite);
            textDisabled.setBackgroundResource(0);
            textDisabled.setTextColor(colorDark);
            editPassword1.requestFocus();
        } else {
            textEnabled.setBackgroundResource(0);
            textEnabled.setTextColor(colorDark);
            textDisabled.setBackgroundResource(background);
            textDisabled.setTextColor(colorWhite);
            // Erase
            editPassword1.setText("");
            editPassword2.setText("");
            // Unchecking fires onBiometricChanged with false; the flag is also cleared directly
            // below, so it is false even when the switch was already off.
            switchBiometric.setChecked(false);
            isPasswordBiometric = false;
        }
    }
    /**
     * Acts only when biometric use was just turned on. It requires both password boxes to be
     * filled, then asks BiometricManager whether the device can authenticate. Success keeps the
     * flag. Unavailable hardware, missing hardware or no enrolled biometrics each show a message
     * and clear the flag. Last, the switch is set to match the flag.
     */
    private void authenticateWithBiometric(Switch switchBiometric, EditText editPassword1, EditText editPassword2) {
        if (isPasswordBiometric) {
            // Biometric unlock needs a password as well, so an empty box in either field shows a
            // message and turns the option back off.
            if (!editPassword1.getText().toString().isEmpty() && !editPassword2.getText().toString().isEmpty()) {
                // Check availability
                switch (BiometricManager.from(context).canAuthenticate()) {
                    // canAuthenticate with no argument reports whether biometric authentication
                    // can be used now; each of the error results handled below has its own message
                    // string.
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        // Biometric authentication available
                        isPasswordBiometric = true;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        // Hardware not available
                        func.toast(R.string.biometric_error_01);
                        isPasswordBiometric = false;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                        // No biometrics enrolled
                        func.toast(R.string.biometric_error_03);
                        isPasswordBiometric = false;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                        // No biometric hardware
                        func.toast(R.string.biometric_error_02);
                        isPasswordBiometric = false;
                        break;
                }
            } else {
                func.toast(R.string.biometric_message_01);
                isPasswordBiometric = false;
            }
        }
        // Update status
        switchBiometric.setChecked(isPasswordBiometric);
    }
    /**
     * Validates and stores the password settings, taking the branch from isPasswordEnabled. When
     * enabled, the password must be non-empty, contain no space and equal the confirmation. Any
     * failure shows an attention dialog and leaves this dialog open for correction. When disabled,
     * all four keys are reset and the dialog closes.
     */
    private void savePassword(Dialog dialog, EditText editPassword1, EditText editPassword2, EditText editEmail) {
        String password1 = editPassword1.getText().toString();
        // Index of the first space, or -1 when there is none; for "my pass" it is 2, so the check
        // below rejects that password.
        int space = password1.indexOf(" ");

        if (isPasswordEnabled) {
            // An empty password returns early with the same attention message used for a password
            // that contains a space.
            if (password1.equals("")) {
                customDialog.createDialog(R.string.message_attention_08, "", R.layout.dialog_attention);
                return;
            }
            if (space > -1) {
                customDialog.createDialog(R.string.message_attention_08, "", R.layout.dialog_attention);
            } else {
                // The confirmation must match exactly, including case; a mismatch shows a
                // different attention message.
                if (password1.equals(editPassword2.getText().toString())) {
                    // All four keys go into one editor and one apply, so they are stored together.
                    SharedPreferences.Editor editor = preferences.edit();
                    // Save
                    editor.putBoolean("password_enabled", true);
                    editor.putBoolean("password_biometric", isPasswordBiometric);
                    editor.putString("password", password1);
                    editor.putString("password_email", editEmail.getText().toString());
                    editor.apply();
                    // Message information
                    int messageID = isPasswordBiometric ? R.string.biometric_message_02 : R.string.message_information_03;
                    // The confirmation message differs when biometric unlock was also enabled.
                    customDialog.createDialog(messageID, "", R.layout.dialog_information);
                    // Close dialog
                    dialog.dismiss();
                } else customDialog.createDialog(R.string.message_attention_09, "", R.layout.dialog_attention);
            }
        } else {
            // Turning protection off also clears the stored password, the email and the biometric
            // flag.
            SharedPreferences.Editor editor = preferences.edit();
            // Save
            editor.putBoolean("password_enabled", false);
            editor.putBoolean("password_biometric", false);
            editor.putString("password", "");
            editor.putString("password_email", "");
            editor.apply();
            // Close dialog
            dialog.dismiss();
        }
    }
    // 3.3 DROPBOX SYNC
    private void optionDropbox()
    {
        // Sync setting with two radios backed by the int preference "dropbox": 1 is shown as on
        // and any other value as off. Choosing on is the path from this screen to the login
        // activity.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_dropbox, true);
        // Title
        customDialog.setTitleDialog(R.id.titleDialog);
        customDialog.setTextDialog(R.id.textDropbox);
        // Set radiobuttons
        customDialog.setRadioButtonDialog(R.id.radioEnabled);
        customDialog.setRadioButtonDialog(R.id.radioDisabled);
        // Set
        RadioGroup radioGroup = dialog.findViewById(R.id.radioDropbox);
        // The radio is checked from the stored value before the listener is attached, so opening
        // the dialog neither starts a login nor removes the key.
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        // Set values
        if (preferences.getInt("dropbox", 0) == 1) radioGroup.check(R.id.radioEnabled);
            else radioGroup.check(R.id.radioDisabled);
        // Radiobuttons
        radioGroup.setOnCheckedChangeListener((radio, checkedId) -> onDropboxOptionChanged(dialog, radio, checkedId));
        // Confirm
        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }
    /**
     * Enabling stores the on flag, an action code of 2 and a flag to show a sync message, then
     * starts the login activity and closes this dialog. Disabling stores 0 and removes the stored
     * access key, leaving the dialog open.
     */
    private void onDropboxOptionChanged(Dialog dialog, RadioGroup radio, int checkedId) {
        switch (checkedId) {
            case R.id.radioEnabled:
                // Save configuration
                preferences.edit().putInt("dropbox" , 1).apply();
                // Separate editors are applied one after another; each apply updates the in-memory
                // preferences at once, so all three values are there when the login activity
                // starts.
                preferences.edit().putInt("dropbox_action" , 2).apply();
                // Show synchronized message
                preferences.edit().putBoolean("dropbox_show_message", true).apply();
                // Set credentials
                activity.startActivity(new Intent(activity, ActivityDropboxLogin.class));
                // Dismissed after startActivity, so the dialog closes as the login screen opens.
                dialog.dismiss();
                break;
            case R.id.radioDisabled:
                preferences.edit().putInt("dropbox", 0).apply();
                // Remove Dropbox access key
                preferences.edit().remove(ACCESS_TOKEN).apply();
                break;
        }
    }
    // 3.4 NOTIFICATIONS
    private void optionNotifications()
    {
        // Current values
        isNotificationEnabled = preferences.getBoolean("notifications_enabled", true);
        // Defaults when nothing is stored: reminders on at 20:30. The values are copied into
        // fields so the arrows can change them without writing anything until save.
        notificationHours = preferences.getInt("notification_hours", 20);
        notificationMinutes = preferences.getInt("notification_minutes", 30);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_notifications, true);
        // Set
        LinearLayout panelHours = dialog.findViewById(R.id.layoutHours);
        LinearLayout panelMinutes = dialog.findViewById(R.id.layoutMinutes);
        // Both time panels use the theme's row background.
        panelHours.setBackgroundResource(theme.getRowBackgroundResource());
        panelMinutes.setBackgroundResource(theme.getRowBackgroundResource());
        Switch switchOnOff = customDialog.setSwitchTitleDialog(R.id.switchOnOff);
        ImageView imageHoursUp = customDialog.setImageDialog(R.id.imageHoursUp);
        ImageView imageHoursDown = customDialog.setImageDialog(R.id.imageHoursDown);
        ImageView imageMinutesUp = customDialog.setImageDialog(R.id.imageMinutesUp);
        ImageView imageMinutesDown = customDialog.setImageDialog(R.id.imageMinutesDown);
        customDialog.setTextDialog(R.id.textPoints);
        customDialog.setTextDialog(R.id.textHrs);
        TextView textHours = customDialog.setTextDialog(R.id.textHours);
        TextView textMinutes = customDialog.setTextDialog(R.id.textMinutes);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        // Set theme
        int colorEnabled = theme.getEditTextColor();
        // Hours and minutes use the edit color when reminders are on and the plain text color when
        // they are off, both on opening and when the switch changes.
        int colorDisabled = theme.getTextColor();
        // Numbers colors
        if (isNotificationEnabled) {
            textHours.setTextColor(colorEnabled);
            textMinutes.setTextColor(colorEnabled);
        } else {
            textHours.setTextColor(colorDisabled);
            textMinutes.setTextColor(colorDisabled);
        }
        // Set before the listener is attached, so the initial state does not run the color
        // handler.
        switchOnOff.setChecked(isNotificationEnabled);
        textHours.setText(func.doubleDigit(notificationHours));
        textMinutes.setText(func.doubleDigit(notificationMinutes));
        // Keeps isNotificationEnabled in step with the switch; the alarm itself changes only on
        // save.
        switchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyNotificationSwitchColors(textHours, colorEnabled, textMinutes, colorDisabled, buttonView, isChecked);
            }
        });
        // Change hours
        imageHoursUp.setOnClickListener(v -> incrementHours(textHours, v));
        // The arrows wrap around instead of stopping at a limit, as traced in the handlers below.
        imageHoursDown.setOnClickListener(v -> decrementHours(textHours, v));
        // Change minutes
        imageMinutesUp.setOnClickListener(v -> incrementMinutes(textMinutes, v));
        imageMinutesDown.setOnClickListener(v -> decrementMinutes(textMinutes, v));
        // Save
        buttonSave.setOnClickListener(v -> saveNotificationAndDismiss(dialog, v));
        // Close
        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }
    /**
     * Writes the switch state into the field that saveNotification reads and recolors both
     * numbers.
     */
    private void applyNotificationSwitchColors(TextView textHours, int colorEnabled, TextView textMinutes, int colorDisabled, CompoundButton buttonView, boolean isChecked) {
        isNotificationEnabled = isChecked;
        if (isChecked) {
            textHours.setTextColor(colorEnabled);
            textMinutes.setTextColor(colorEnabled);
        } else {
            textHours.setTextColor(colorDisabled);
            textMinutes.setTextColor(colorDisabled);
        }
    }
    private void incrementHours(TextView textHours, View view) {
        // Increment wraps past the last hour: 22 becomes 23, then 23 becomes 0.
        notificationHours = (notificationHours < 23) ? notificationHours + 1 : 0;
        textHours.setText(func.doubleDigit(notificationHours));
    }
    private void decrementHours(TextView textHours, View view) {
        // Decrement wraps below midnight: 0 becomes 23.
        notificationHours = (notificationHours > 0) ? notificationHours - 1 : 23;
        textHours.setText(func.doubleDigit(notificationHours));
    }
    private void incrementMinutes(TextView textMinutes, View view) {
        // Minutes wrap the same way: 59 becomes 0 going up.
        notificationMinutes = (notificationMinutes < 59) ? notificationMinutes + 1 : 0;
        textMinutes.setText(func.doubleDigit(notificationMinutes));
    }
    private void decrementMinutes(TextView textMinutes, View view) {
        // Going down from 0 gives 59; the hour does not change when the minutes wrap.
        notificationMinutes = (notificationMinutes > 0) ? notificationMinutes - 1 : 59;
        textMinutes.setText(func.doubleDigit(notificationMinutes));
    }
    /**
     * Save stores and schedules first, then closes; the close button drops the edits instead, and
     * the next open reloads the stored values.
     */
    private void saveNotificationAndDismiss(Dialog dialog, View view) {
        saveNotification();
        dialog.dismiss();
    }
    /**
     * Schedules or cancels the reminder, then passes the chosen time and the on/off state to
     * AlarmNotification.save. The time is passed in both branches, including when reminders are
     * turned off.
     */
    private void saveNotification() {
        AlarmNotification alarmNotification = new AlarmNotification(context, true);
        if (isNotificationEnabled) {
            // Enable
            alarmNotification.set(notificationHours, notificationMinutes);
        } else {
            // Disable
            preferences.edit().putBoolean("notifications_enabled", false).apply();
            // The off path writes the preference directly before cancelling; the on path passes
            // true to alarmNotification.save below.
            alarmNotification.cancel();
        }
        // Save
        alarmNotification.save(notificationHours, notificationMinutes, isNotificationEnabled);
    }
    // 4.1 DEVELOPMENT
    private void optionDevelopment()
    {
        // On a tablet in landscape, the contact content is shown in a dialog instead of a full
        // activity. The layout is inflated into the dialog's frame container and styled with a new
        // Theme bound to that view, which shadows the field within this block.
        if (func.isTabletLandscape()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_for_tablet, false);
            // Title
            TextView title = customDialog.setTitleDialog(R.id.titleDialog);
            // Change layout
            ViewGroup frameLayout = dialog.findViewById(R.id.frameContainer);
            // inflate with a parent attaches the layout to frameLayout and returns that parent, so
            // the lookups through the local theme search the frame container.
            View viewLayout = activity.getLayoutInflater().inflate(R.layout.fragment_development, frameLayout);
            // Theme
            Theme theme = new Theme(context, viewLayout);
            // Text
            theme.setTextView(R.id.text1);
            theme.setTextView(R.id.text2);
            theme.setTextView(R.id.text3);
            // Buttons
            Button buttonFAQ = theme.setButton(R.id.buttonFAQ);
            // The suggestions button goes through dialogReadFAQ first, which offers the FAQ before
            // the message form.
            Button buttonSuggestions = theme.setButton(R.id.buttonSuggestions);
            Button buttonTranslations = theme.setButton(R.id.buttonTranslations);
            ListView listContributions;
            // Theme
            title.setText(R.string.title_contact);
            theme.setDialogLayout(R.id.layoutMain);
            listContributions = theme.setListView(R.id.listContributions);
            // The contributions list is built anew from string resources each time the dialog
            // opens.
            listContributions.setAdapter(new AdapterContribution(context, getListContributions()));
            // Buttons
            buttonFAQ.setOnClickListener(v -> onFaqButtonClick(v));
            buttonSuggestions.setOnClickListener(v -> onReadFaqClick(v));
            buttonTranslations.setOnClickListener(v -> onTranslationsClick(v));
            // OK button
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            // Looked up through customDialog, which holds the tablet dialog built above.
            buttonOk.setOnClickListener(v -> dialog.dismiss());
        } else {
            // Phones and portrait tablets open the same content as an activity.
            startActivity(new Intent(context, ActivityDevelopment.class));
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    }
    private void onFaqButtonClick(View v) {
        func.openFAQ();
    }
    private void onReadFaqClick(View v) {
        dialogReadFAQ();
    }
    private void onTranslationsClick(View v) {
        dialogTranslations();
    }
    /**
     * Nine entries in a fixed order, each the text of one string resource: the collaborator line,
     * then eight translation lines.
     */
    private List<ModelContribution> getListContributions() {
        List<ModelContribution> list = new ArrayList<>();
        list.add(new ModelContribution(func.getstr(R.string.development_collaborator)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_01)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_02)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_03)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_04)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_05)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_06)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_07)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_08)));
        return list;
    }
    /**
     * Asks whether the user has read the FAQ before writing. OK leads to the message form; Cancel
     * closes this dialog and opens the FAQ instead.
     */
    private void dialogReadFAQ()
    {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        // Set
        TextView textMessage = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        // Text
        textMessage.setText(R.string.message_question_14);
        // Send
        buttonOk.setOnClickListener(v -> showSuggestionsDialog(dialog, v));
        // Read
        buttonCancel.setOnClickListener(v -> openFaqFromDialog(dialog, v));
    }
    /**
     * Dismissed first, so the next dialog is the only one showing.
     */
    private void showSuggestionsDialog(Dialog dialog, View v) {
        dialog.dismiss();
        dialogSuggestions();
    }
    private void openFaqFromDialog(Dialog dialog, View v) {
        dialog.dismiss();
        func.openFAQ();
    }
    /**
     * Message form with the recipient from the support_email string and no subject row. The send
     * button starts disabled, and the watcher from func.getWatcher is given both the body box and
     * the button so it can change the button's state as the body is edited.
     */
    private void dialogSuggestions()
    {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_send_gmail, true);
        // Lines
        customDialog.setTextDialog(R.id.textGmail);
        customDialog.setTextDialog(R.id.textSendTo);
        dialog.findViewById(R.id.layoutSubject).setVisibility(View.GONE);
        // Contact email
        EditText editSendTo = customDialog.setEditDialog(R.id.editSendTo);
        // The box is only for display: sendSuggestion takes the address from the string resource,
        // not from this field.
        editSendTo.setText(R.string.support_email);
        editSendTo.setEnabled(false);
        // Set
        EditText editBody = customDialog.setEditDialog(R.id.editBody);
        // Set
        Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        // Disabled
        buttonSend.setEnabled(false);
        // Write body
        editBody.addTextChangedListener(func.getWatcher(editBody, buttonSend));
        // Send
        buttonSend.setOnClickListener(v -> onSendSuggestionClick(editBody, dialog, v));
        // Cancel
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }
    private void onSendSuggestionClick(EditText editBody, Dialog dialog, View view) {
        sendSuggestion(editBody, dialog);
    }
    private void sendSuggestion(EditText editBody, Dialog dialog) {
        // Appends two line breaks and the device info from func to the typed text; an empty body
        // gives just the separator and the device info.
        String body = editBody.getText().toString() + "\n \n" + func.getDeviceInfo();
        // Intent to send email
        Intent send = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL expects a String array, hence the one-element array.
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{func.getstr(R.string.support_email)});
        // The subject is the app name and version from func; the translation mail adds a fixed
        // suffix to the same value.
        send.putExtra(Intent.EXTRA_SUBJECT, func.getAppNameAndVersion());
        // The message/rfc822 type set next limits the chooser to apps that handle email messages.
        send.putExtra(Intent.EXTRA_TEXT, body);
        // Requires a MIME type
        send.setType("message/rfc822");
        // Show dialog
        startActivity(Intent.createChooser(send, func.getstr(R.string.app_name)));
        // The form is dismissed only after the chooser has been started.
        dialog.dismiss();
    }
    /**
     * Translation form. The field styled as a spinner opens a list of the app's strings, the
     * picked string fills editString for editing, and send mails the original and the edited text
     * side by side.
     */
    private void dialogTranslations()
    {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_translate, true);
        // Lines
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        // Set
        TextView spinnerString = customDialog.setSpinnerDialog(R.id.spinnerString);
        // Holds the picked string; the user edits it in place to propose the translation.
        EditText editString = customDialog.setEditDialog(R.id.editString);
        // Set
        Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        // Get string
        spinnerString.setOnClickListener(v -> onTranslationFieldClick(editString, v));
        // Send
        buttonSend.setOnClickListener(v -> onSendTranslationClick(editString, dialog, v));
        // Cancel
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }
    private void onTranslationFieldClick(EditText editString, View view) {
        getListStrings(editString);
    }
    private void onSendTranslationClick(EditText editString, Dialog dialog, View view) {
        sendSuggestionTranslation(editString, dialog);
    }
    /**
     * Shows func.getListStrings in a list dialog; picking an entry fills editString and also
     * records it as originalString.
     */
    private void getListStrings(EditText editString)
    {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> array = func.getListStrings();
        // The adapter uses the dialog's context and the platform's single-line item layout.
        ListView listView = dialog.findViewById(R.id.listView);
        // Set adapter
        listView.setAdapter(new ArrayAdapter<>(dialog.getContext(), android.R.layout.simple_list_item_1, array));
        // On click string
        listView.setOnItemClickListener((parent, view, position, id) -> onStringSelected(array, editString, dialog, parent, view, position, id));
    }
    private void onStringSelected(List<String> array, EditText editString, Dialog dialog, AdapterView<?> parent, View view, int position, long id) {
        // Assigns inside the call, so originalString and the box get the same value; an unedited
        // pick is then caught by the equality check in sendSuggestionTranslation.
        editString.setText(originalString = array.get(position));
        dialog.dismiss();
    }
    /**
     * Sends only when there is text and it differs from the picked original; an empty box and an
     * unchanged string each show their own attention dialog and keep the form open.
     */
    private void sendSuggestionTranslation(EditText editString, Dialog dialog) {
        String body;
        // Check blanks
        if (editString.getText().toString().isEmpty()) {
            customDialog.createDialog(R.string.message_attention_36, "", R.layout.dialog_attention);
        } else {
            if (editString.getText().toString().equals(originalString)) {
                customDialog.createDialog(R.string.message_attention_15, "", R.layout.dialog_attention);
            } else {
                // Body layout, for an original Save edited to Guardar: the language string, then
                // 'Save', an arrow line, then 'Guardar', each on its own line.
                body = func.getstr(R.string.language) + "\n'" + originalString + "' \n->\n'" + editString.getText().toString() + "'";
                // Intent to send email
                Intent send = new Intent(Intent.ACTION_SEND);
                send.putExtra(Intent.EXTRA_EMAIL, new String[]{func.getstr(R.string.support_email)});
                // Same recipient and MIME type as sendSuggestion; only the subject differs, by a
                // fixed suffix.
                send.putExtra(Intent.EXTRA_SUBJECT, func.getAppNameAndVersion() + " translation suggestion");
                send.putExtra(Intent.EXTRA_TEXT, body);
                // Requires a MIME type
                send.setType("message/rfc822");
                // Show dialog
                startActivity(Intent.createChooser(send, func.getstr(R.string.app_name)));
                dialog.dismiss();
            }
        }
    }
    // 4.2 PRO
    private void optionAboutPRO() {
        // Opens the license screen with the same slide transition as the other screens.
        startActivity(new Intent(context, ActivityProLicense.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }
    // 4.3 RATE THIS APP
    private void optionRateApp() {
        // Rating prompt: the heart image plays a one-second animation, and OK sends the user to
        // the store page before closing.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_rate_app, true);
        // Heart animation
        YoYo.with(Techniques.Tada).duration(1000).playOn(dialog.findViewById(R.id.imageHeart));
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        // Set button
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        // Dialog response
        buttonOk.setOnClickListener(v -> onRateAppClick(dialog, v));
        // Close
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }
    /**
     * Opens the store first, then dismisses the dialog.
     */
    private void onRateAppClick(Dialog dialog, View view) {
        openGooglePlay();
        dialog.dismiss();
    }
    /**
     * Tries the store app through the market scheme first. When no app handles that scheme,
     * startActivity throws ActivityNotFoundException. The exception is recorded with Crashlytics
     * and answered by opening the store's web address for the same package with ACTION_VIEW.
     */
    private void openGooglePlay() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + func.getPackageApp())));
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + func.getPackageApp())));
        }
    }
    // 4.5 HELP
    private void optionHelp() {
        // Same tablet-landscape split as optionDevelopment: the help layout goes into a dialog
        // styled by a local Theme, and otherwise the help activity opens.
        if (func.isTabletLandscape()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_for_tablet, false);
            // Title
            TextView title = customDialog.setTitleDialog(R.id.titleDialog);
            // Change layout
            ViewGroup frameLayout = dialog.findViewById(R.id.frameContainer);
            // Inflated into the frame container; the returned view is that container, so
            // findViewById and the theme lookups search the help content inside it.
            View viewLayout = activity.getLayoutInflater().inflate(R.layout.fragment_help, frameLayout);
            // Button
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            // Theme
            Theme theme = new Theme(context, viewLayout);
            // Set text
            theme.setTextView(R.id.text1);
            theme.setTextView(R.id.text2);
            // Set images
            theme.setImageView(R.id.image_add_income);
            // Every icon, title and text row is styled through theme one id at a time, so a new
            // help row needs its three ids added in these lists.
            theme.setImageView(R.id.image_add_expense);
            theme.setImageView(R.id.image_transfer);
            theme.setImageView(R.id.image_movement_list);
            theme.setImageView(R.id.image_budgets);
            theme.setImageView(R.id.image_report_by_date);
            theme.setImageView(R.id.image_report_by_category);
            theme.setImageView(R.id.image_trends);
            theme.setImageView(R.id.image_agenda);
            theme.setImageView(R.id.image_accounts);
            theme.setImageView(R.id.image_frequent_records);
            theme.setImageView(R.id.image_settings);
            // Set Text
            theme.setTextView(R.id.title_add_income);
            theme.setTextView(R.id.title_add_expense);
            theme.setTextView(R.id.title_transfer);
            theme.setTextView(R.id.title_movement_list);
            theme.setTextView(R.id.title_budgets);
            theme.setTextView(R.id.title_report_by_date);
            theme.setTextView(R.id.title_report_by_category);
            theme.setTextView(R.id.title_trends);
            theme.setTextView(R.id.title_agenda);
            theme.setTextView(R.id.title_accounts);
            theme.setTextView(R.id.title_frequent_records);
            theme.setTextView(R.id.title_settings);
            // Set Text
            theme.setTextView(R.id.text_add_income);
            theme.setTextView(R.id.text_add_expense);
            theme.setTextView(R.id.text_transfer);
            theme.setTextView(R.id.text_movement_list);
            theme.setTextView(R.id.text_budgets);
            theme.setTextView(R.id.text_report_by_date);
            theme.setTextView(R.id.text_report_by_category);
            theme.setTextView(R.id.text_trends);
            theme.setTextView(R.id.text_agenda);
            theme.setTextView(R.id.text_accounts);
            theme.setTextView(R.id.text_frequent_records);
            theme.setTextView(R.id.text_settings);
            // If FREE, hide views
            if (!func.isPRO()) {
                // Without the license, the budgets, trends, agenda and accounts sections are set
                // to GONE, so they take no space in the dialog.
                LinearLayout viewBudget = viewLayout.findViewById(R.id.layoutBudgets);
                LinearLayout viewTrends = viewLayout.findViewById(R.id.layoutTrends);
                LinearLayout viewAgenda = viewLayout.findViewById(R.id.layoutAgenda);
                LinearLayout viewAccounts = viewLayout.findViewById(R.id.layoutAccounts);
                // Hide views
                viewBudget.setVisibility(View.GONE);
                viewTrends.setVisibility(View.GONE);
                viewAgenda.setVisibility(View.GONE);
                viewAccounts.setVisibility(View.GONE);
            }
            // Theme
            title.setText(R.string.title_help);
            // The title text is set just above; the OK button only closes the dialog.
            buttonOk.setOnClickListener(v -> dialog.dismiss());
        } else {
            startActivity(new Intent(context, ActivityHelp.class));
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    }
}
