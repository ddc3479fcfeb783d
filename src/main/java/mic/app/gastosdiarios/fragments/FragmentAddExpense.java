/*
 * Builds the screen for entering one expense: amount, detail, account, category, date, time and up
 * to three photos, with a button that validates the fields and writes a movement row to the
 * database. onCreateView wires the views and click handlers and registers saveMovement with the
 * host activity, so the host can also trigger a save. The picker dialogs write their results back
 * into the fields currentDate, hour, minute, amPm and account, and saveMovement reads those values
 * when it saves. Shared preferences carry state across screens: a freshly created category, the
 * guided-tour flag, the save-button setting and the rate-the-app counters. When the tour flag is
 * set, a chain of tooltips leads the user from the amount to the category and then to the save
 * button, ending in a dialog that hands the final tooltip to the host.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.florent37.viewtooltip.ViewTooltip;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityEditCategories;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.dialogfragments.DialogFragmentCalculator;
import mic.app.gastosdiarios.dialogfragments.DialogFragmentCalendar;
import mic.app.gastosdiarios.dialogfragments.datetime.time.RadialPickerLayout;
import mic.app.gastosdiarios.dialogfragments.datetime.time.TimePickerDialog;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.taptargetview.TapTarget;
import mic.app.gastosdiarios.taptargetview.TapTargetView;
import mic.app.gastosdiarios.utils.CapturePhotos;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Encapsulates fragment for adding expenses.
 */
public class FragmentAddExpense extends Fragment {
    /**
     * Log tag used by this fragment's Log calls.
     */
    private static final String TAG = "FRAGMENT_ADD_EXPENSE";
    /**
     * Length in milliseconds of the shake played on a field that fails validation.
     */
    private static final int SHAKE_ANIMATION_DELAY = 1500;
    /**
     * Milliseconds for each half of the save animation, and also the delay before the second half
     * starts.
     */
    private static final int SAVE_ANIMATION_DELAY = 180;
    /**
     * Handles camera and gallery capture and holds the photos picked for the record being entered.
     */
    private CapturePhotos capture;
    private Function func;
    private Theme theme;
    private Activity activity;
    private Context context;
    private SharedPreferences preferences;
    private SetAnalytics analytics;
    private Database database;
    private CustomDialog customDialog;
    private EditText editAmount, editDetail;
    private TextView spinnerAccount, spinnerCategory, textDate, textTime;
    private Button buttonSave;
    private CardView cardView;
    private RelativeLayout layoutAmount, layoutAccount, layoutCategory;
    private ImageView imageAccount, imageCategory;
    /**
     * account is the account the next record is filed under; currentDate is the chosen date in the
     * format func.getDate returns.
     */
    private String account, currentDate;
    private OnToolTipListener toolTipListener;
    /**
     * Chosen time of day, kept apart from the text shown so the time picker can reopen at the same
     * values.
     */
    private int hour, minute, amPm;
    /**
     * isSaving blocks a second save until resetViews runs; isOnTour mirrors the tour_add_expense
     * preference; isShownCategory makes the category tooltip appear once; isFirstOpen guards the
     * one-time date and time setup.
     */
    private boolean isSaving = false, isOnTour = false, isShownCategory = false,
            isFirstOpen = true;
    /**
     * Values passed as the type argument of OnToolTipListener.show to say which closing tooltip
     * the host should display.
     */
    public static final int TOOLTIP_EXIT = 1, TOOLTIP_REMEMBER = 2;

    /**
     * Must be implemented by the host activity; the fragment asks it to show the last tour tooltip
     * and passes a listener plus one of the TOOLTIP_ constants.
     */
    public interface OnToolTipListener {
        void show(TapTargetView.Listener listener, int type);
    }

    /**
     * Keeps the host as both Activity and Context and requires it to implement OnToolTipListener;
     * if it does not, the cast failure is reported to Crashlytics and rethrown with the activity's
     * description.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
        this.context = context;

        try {
            toolTipListener = (OnToolTipListener) activity;
        } catch (ClassCastException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle bundle) {
        // A retained instance keeps its fields across configuration changes, so isFirstOpen stays
        // false and the chosen date and time are not reset to the current time when the view is
        // rebuilt.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.fragment_add_records, container, false);

        // The helpers are recreated on each view creation because they hold references to this
        // view or its context.
        capture = new CapturePhotos(context, this);
        database = new Database(context);
        customDialog = new CustomDialog(context);
        func = new Function(context);
        theme = new Theme(context, view);
        // Resolved before setAccount runs, since setAccount needs the account name to look up its
        // icon.
        account = getSelectedAccount();
        preferences = func.getSharedPreferences();
        theme.setLayoutMain(R.id.layoutMain);
        cardView = theme.setCardView(R.id.cardView1);
        theme.setCardView(R.id.cardView2);
        layoutAmount = view.findViewById(R.id.layoutAmount);
        layoutAccount = view.findViewById(R.id.layoutAccount);
        layoutCategory = view.findViewById(R.id.layoutCategory);
        ImageView imageCalculator = theme.setImageView(R.id.imageCalculator);

        ImageView imageAmount = view.findViewById(R.id.imageAmount);
        imageAmount.setImageResource(R.drawable.cristal_add_expense);

        imageCategory = view.findViewById(R.id.imageCategory);
        imageAccount = view.findViewById(R.id.imageAccount);
        editAmount = theme.setEditText(R.id.editAmount);
        editDetail = theme.setEditText(R.id.editDetail);
        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
        spinnerCategory = theme.setSpinner(R.id.spinnerCategory);
        textDate = theme.setSpinner(R.id.textDate);
        textTime = theme.setSpinner(R.id.textTime);

        ImageView imagePhoto01 = view.findViewById(R.id.imagePhoto01);
        ImageView imagePhoto02 = view.findViewById(R.id.imagePhoto02);
        ImageView imagePhoto03 = view.findViewById(R.id.imagePhoto03);
        theme.setLayoutLine(R.id.layoutLine1);
        theme.setLayoutLine(R.id.layoutLine2);
        LinearLayout layoutPhotos = view.findViewById(R.id.layoutPhotos);

        // The three photo slots and their container are handed to the capture helper, which fills
        // and clears them.
        capture.setImageViews(imagePhoto01, imagePhoto02, imagePhoto03);
        capture.setLayoutPhotos(layoutPhotos);
        // Shows the starting account with its icon; this also puts the category back to its
        // placeholder.
        setAccount(account, database.getAccountIcon(account));

        // The date and time start as "now" only on the first creation; later rebuilds show the
        // values already chosen.
        if(isFirstOpen) {
            isFirstOpen = false;
            currentDate = func.getDate();
            hour = func.getHour();
            minute = func.getMinute();
            amPm = func.getAmPm();
        }

        textDate.setText(func.getDateToDisplay(currentDate));
        textTime.setText(func.getTimeToDisplay(func.getTime(hour, minute, amPm)));

        // The tour runs only while this preference is true; startToolRememberExit and
        // startToolExit set it back to false.
        isOnTour = preferences.getBoolean("tour_add_expense", false);
        Log.i("APP_TOUR", "isOnTour: " + isOnTour);

        if(isOnTour) {
            // Only registered during the tour, to show the category tooltip once the user has
            // begun typing an amount.
            editAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                    // The check runs before the edit, so it sees the previous text: typing "5"
                    // then "0" shows nothing on the first key and shows the tooltip on the second,
                    // because the field already held "5".
                    String amount = editAmount.getText().toString();
                    if(!amount.equals("0") && !amount.isEmpty()) {
                        startToolTipAddCategory();
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            setTourGuide();
            startToolTipAddExpense();
        }

        imageCalculator.setOnClickListener(this::onCalculatorClicked);
        spinnerCategory.setOnClickListener(this::onCategoryClicked);
        spinnerAccount.setOnClickListener(this::onAccountClicked);
        textDate.setOnClickListener(this::onDateClicked);
        textTime.setOnClickListener(this::onTimeClicked);
        theme.setImageView(R.id.imageCamera).setOnClickListener(this::onCameraClicked);
        theme.setImageView(R.id.imageGallery).setOnClickListener(this::onGalleryClicked);
        imagePhoto01.setOnClickListener(this::onPhoto01Clicked);
        imagePhoto02.setOnClickListener(this::onPhoto02Clicked);
        imagePhoto03.setOnClickListener(this::onPhoto03Clicked);
        // Only the expense category editor is offered; the income one is hidden.
        theme.setImageView(R.id.imageIncomeCategory).setVisibility(View.GONE);
        theme.setImageView(R.id.imageExpenseCategory).setOnClickListener(this::onEditCategoriesClicked);
        buttonSave = theme.setButtonSave(R.id.buttonSave);
        buttonSave.setOnClickListener(this::onSaveClicked);
        ((ActivityAddRecords) activity).setSaveExpense(() -> saveMovement());

        // A stored value of 0 hides the save button but keeps its space in the layout; saving is
        // still possible through the callback registered with the host activity.
        int showButtonTab = preferences.getInt("button_save", 1);
        if(showButtonTab == 0) {
            buttonSave.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private void setTourGuide() {

    }

    /**
     * Only successful results are handled; a cancelled camera or gallery pick leaves the photos
     * unchanged, and any other request code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult()");

        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == CapturePhotos.REQUEST_CAMERA) {
                capture.attendImageFromCamera();
            } else if (requestCode == CapturePhotos.REQUEST_GALLERY) {
                capture.attendImageFromGallery(data);
            }
        }
    }

    /**
     * If the first permission was denied, a dialog explaining the permission is shown; otherwise
     * the capture intent starts. An empty result array falls to the else branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(TAG, "requestCode: " + requestCode);

        switch (requestCode) {
            // camera permission
            case CapturePhotos.REQUEST_PERMISSION_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    customDialog.dialogPermission(CapturePhotos.REQUEST_CAMERA);
                } else {
                    capture.dispatchIntentCamera();
                }
                break;
            }

            // gallery permission
            case CapturePhotos.REQUEST_PERMISSION_GALLERY: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    customDialog.dialogPermission(CapturePhotos.REQUEST_GALLERY);
                } else {
                    capture.dispatchIntentGallery();
                }
                break;
            }

            // Request codes that are not the capture permissions go to the default handling.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Picks up a category chosen or deleted elsewhere while this screen was paused, creates the
     * analytics tracker used by saveMovement, and focuses the amount field only when the pager's
     * saved index is this page.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateCategoryNew();
        analytics = new SetAnalytics(context);

        int pagerIndex = preferences.getInt("pager_index", 0);
        if(pagerIndex == ActivityAddRecords.FRAGMENT_ADD_EXPENSE) {
             editAmount.requestFocus();
        }
    }

    private void onCameraClicked(View view) {
        capture.takePhotoFromCamera();
    }

    private void onGalleryClicked(View view) {
        capture.takePhotoFromGallery();
    }

    private void onPhoto01Clicked(View view) {
        capture.dialogViewPhoto(0);
    }

    private void onPhoto02Clicked(View view) {
        capture.dialogViewPhoto(1);
    }

    private void onPhoto03Clicked(View view) {
        capture.dialogViewPhoto(2);
    }

    private void onCalculatorClicked(View view) {
        showDialogCalculator();
    }

    private void onCategoryClicked(View view) {
        showListCategories();
    }

    private void onEditCategoriesClicked(View view) {
        startActivityEditCategories();
    }

    private void onSaveClicked(View view) {
        saveMovement();
    }

    private void onAccountClicked(View view) {
        showListAccounts();
    }

    private void onDateClicked(View view) {
        showDialogCalendar();
    }

    private void onTimeClicked(View view) {
        showDialogTime();
    }

    /**
     * Shows the icon stored with a new category; if the stored id is not a drawable resource, the
     * generic category symbol is used.
     */
    private void updateIcon() {
        try {
            int icon = preferences.getInt("icon_category", R.drawable.cat_symbol_10);
            imageCategory.setImageResource(icon);
        } catch (Resources.NotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            imageCategory.setImageResource(R.drawable.cat_symbol_10);
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Reads the new_category preference: the value "delete_category" resets the category field to
     * its placeholder, an empty value changes nothing, and any other value becomes the chosen
     * category with its stored icon. Both keys are then cleared, so each value is applied once.
     */
    private void updateCategoryNew() {
        String categoryName = preferences.getString("new_category", "");
        Log.i(TAG, "updateCategoryNew() - " + categoryName);

        if(!categoryName.isEmpty()) {
            if(categoryName.equals("delete_category")) {
                resetSpinnerCategory();
            } else {
                updateIcon();
                spinnerCategory.setText(categoryName);
                spinnerCategory.setTextColor(theme.getEditTextColor());
            }
        }

        preferences.edit().putInt("icon_category", R.drawable.category_empty).apply();
        preferences.edit().putString("new_category", "").apply();
    }

    /**
     * Opens the calculator with the current amount; setAmountText receives the result and ignores
     * an empty string.
     */
    private void showDialogCalculator() {
        String amount = editAmount.getText().toString();
        DialogFragment newFragment = DialogFragmentCalculator.newInstance(context, amount,
                this::setAmountText);
        newFragment.show(Objects.requireNonNull(getFragmentManager()), "DIALOG_FRAGMENT_CALCULATOR");
    }

    /**
     * Opens the calendar at currentDate; setDate stores the picked date and refreshes the label.
     */
    private void showDialogCalendar() {
        DialogFragment newFragment = DialogFragmentCalendar.newInstance(context, currentDate,
                this::setDate);
        newFragment.show(Objects.requireNonNull(getFragmentManager()), "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * The time picker uses the framework fragment manager of the activity, unlike the calculator
     * and calendar, which use this fragment's manager.
     */
    private void showDialogTime() {
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this::onTimeSet, hour,
                minute, func.is24HoursMode(), amPm);
        timePickerDialog.show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    /**
     * Lists accounts from the database for the current account and files the next record under the
     * account the user taps.
     */
    private void showListAccounts() {
        final List<ModelAccounts> listAccounts = database.getListRowAccounts(account);
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        final ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapterAccounts =
                new AdapterAccountsSelection(context, func.isTablet(), listAccounts);
        listView.setAdapter(adapterAccounts);
        listView.setOnItemClickListener((adapterView, view, position, id) ->
                onAccountSelected(listAccounts, dialog, adapterView, view, position, id));
    }

    /**
     * The current category text is passed to the query as a filter together with the account; the
     * "-" argument is the same value saveMovement writes as the record's format.
     */
    private void showListCategories() {
        final String filterCategory = spinnerCategory.getText().toString();
        final List<ModelCategories> listCategories = database.getListRowCategories(filterCategory,
                "-", account, false);

        // With no matching categories there is nothing to list, so the user is offered a dialog to
        // create categories for this account instead.
        if(!listCategories.isEmpty()) {
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            final ListView listView = customDialog.setListViewDialog(R.id.listView);
            AdapterCategoriesSelection adapterCategories =
                    new AdapterCategoriesSelection(context, func.isTablet(), listCategories);
            listView.setAdapter(adapterCategories);
            listView.setOnItemClickListener((adapterView, view, position, id) ->
                    onCategorySelected(listCategories, dialog, adapterView, view, position, id));
        } else {
            customDialog.dialogCreateCategories(account);
        }
    }

    /**
     * Stores the picked account and shows it; setAccount also clears the category, since
     * categories are listed per account.
     */
    private void onAccountSelected(List<ModelAccounts> list, Dialog dialog, AdapterView<?> adapterView,
                                         View view, int position, long id) {
        // Assumes adapter positions match the list order.
        ModelAccounts model = list.get(position);
        account = model.getAccount();
        setAccount(model.getAccount(), model.getResource());
        dialog.dismiss();
    }

    /**
     * Fills the category field from the tapped row, then moves the tour on to the save tooltip
     * when a tour is running.
     */
    private void onCategorySelected(List<ModelCategories> list, Dialog dialog, AdapterView<?> adapterView,
                                          View view, int position, long id) {
        ModelCategories model = list.get(position);
        imageCategory.setImageResource(model.getResource());
        spinnerCategory.setText(model.getCategory());
        spinnerCategory.setTextColor(theme.getEditTextColor());
        startToolTipSave();
        dialog.dismiss();
    }

    /**
     * Sets three flags in shared preferences and then opens the category editor with a slide-up
     * entrance.
     */
    private void startActivityEditCategories() {
        preferences.edit().putBoolean("hide_tab_layout", true).apply();
        preferences.edit().putInt("fragment_categories_list", 1).apply();
        preferences.edit().putBoolean("activity_add_records", true).apply();
        startActivity(new Intent(activity, ActivityEditCategories.class));
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    /**
     * Shakes the category row and shows a toast; used when saveMovement finds the placeholder text
     * still in the category field.
     */
    private void startAnimationCategory() {
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutCategory);
        func.toast(R.string.message_attention_11);
    }

    /**
     * Shakes the amount row and shows a toast; used when the amount is empty or exactly "0".
     */
    private void startAnimationAmount() {
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutAmount);
        func.toast(R.string.message_attention_01);
    }

    /**
     * Shakes the account row and shows a toast; used when no account name is set.
     */
    private void startAnimationAccount() {
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutAccount);
        func.toast(R.string.message_attention_24);
    }

    /**
     * Plays the first half of the save animation on the card, then posts the second half
     * SAVE_ANIMATION_DELAY ms later; on API 19 and below a zoom pair replaces the roll pair.
     */
    private void startAnimationSave() {
        Techniques startTech = Techniques.RollOut;
        Techniques endTech = Techniques.RollIn;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            startTech = Techniques.ZoomOut;
            endTech = Techniques.ZoomIn;
        }

        YoYo.with(startTech)
                .duration(SAVE_ANIMATION_DELAY)
                .playOn(cardView);

        final Techniques finalEndTech = endTech;
        new Handler().postDelayed(() -> playSaveAnimationThenReset(finalEndTech),
                SAVE_ANIMATION_DELAY);
    }

    /**
     * Second half of the save animation; resetViews clears the form and ends the isSaving lock, so
     * no new save is accepted during the 180 ms between the two halves.
     */
    private void playSaveAnimationThenReset(Techniques endTech) {
        YoYo.with(endTech)
                .duration(SAVE_ANIMATION_DELAY)
                .playOn(cardView);
        resetViews();
    }

    /**
     * Counts saved expenses and offers to rate the app once the count reaches the goal. With the
     * defaults, the dialog first appears when saved_expenses has reached 20; "later" raises the
     * goal to 40, and so on in steps of 20.
     */
    private void suggestionToRateApp() {
        boolean isNotCanceled = preferences.getBoolean("ask_rate", true);
        int record = preferences.getInt("saved_expenses", 1);
        int goal = preferences.getInt("goal_to_ask", 20);

        // Nothing is shown after the user rated the app or ticked "don't show", because ask_rate
        // is then false.
        if(record >= goal && isNotCanceled) {
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_rate_app, true);
            YoYo.with(Techniques.Tada).duration(1000).playOn(dialog.findViewById(R.id.imageHeart));
            customDialog.setTextDialog(R.id.text1);
            customDialog.setTextDialog(R.id.text2);
            final Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            final Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
            final CheckBox checkDontShow = customDialog.setCheckBoxDialog(R.id.checkDontShow);
            checkDontShow.setVisibility(View.VISIBLE);
            buttonOk.setOnClickListener(view -> rateApp(dialog, view));
            buttonCancel.setOnClickListener(view -> postponeRateApp(goal, dialog, view));

            checkDontShow.setOnCheckedChangeListener((compoundButton, isChecked) ->
                    onDontShowRateChanged(compoundButton, isChecked));
        }

        // The counter grows on every save, whether or not the dialog was shown.
        record++;
        preferences.edit().putInt("saved_expenses", record).apply();
    }

    /**
     * Turns off future prompts and opens the store page through the market: scheme; if no app
     * handles that scheme, the web store address is opened instead.
     */
    private void rateApp(Dialog dialog, View view) {
        preferences.edit().putBoolean("ask_rate", false).apply();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://" + func.getPackageApp())));
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/" + func.getPackageApp())));
        }
        dialog.dismiss();
    }

    /**
     * Moves the next prompt 20 saves further than the goal that triggered this one.
     */
    private void postponeRateApp(int goal, Dialog dialog, View view) {
        preferences.edit().putInt("goal_to_ask", goal + 20).apply();
        dialog.dismiss();
    }

    /**
     * Ticking the box stores ask_rate as false and unticking it stores true, so the choice can
     * still be undone while the dialog is open.
     */
    private void onDontShowRateChanged(CompoundButton compoundButton, boolean isChecked) {
        preferences.edit().putBoolean("ask_rate", !isChecked).apply();
    }

    /**
     * Starts from the first selected account in the database; when that is the localized "all"
     * label, the first account in the list is used, or the localized "cash" label when the list is
     * empty.
     */
    private String getSelectedAccount() {
        String account = database.getFirstSelectedAccount();
        if(account.equals(func.getstr(R.string.all))) {
            List<String> listAccounts = database.getListAccounts();

            if(!listAccounts.isEmpty()) {
                account = listAccounts.get(0);
            } else {
                account = func.getstr(R.string.cash);
            }
        }

        return account;
    }

    /**
     * Validates the form, writes one expense movement with its photos, then plays the save
     * animation, which clears the form. A call while isSaving is true does nothing.
     */
    private void saveMovement() {
        if(!isSaving) {
            String amount = editAmount.getText().toString();
            String strCategory = spinnerCategory.getText().toString();
            String defCategory = func.getstr(R.string.spinner_category);
            boolean isCompleted = true;

            // Checks run in order and only the first failure is reported: with an empty amount and
            // no category, only the amount row shakes.
            if (amount.equals("") || amount.equals("0")) {
                isCompleted = false;
                startAnimationAmount();
            } else if (strCategory.equals(defCategory)) {
                isCompleted = false;
                startAnimationCategory();
            } else if (account.equals("")) {
                isCompleted = false;
                startAnimationAccount();
            } else if (func.isNotValidDouble(amount)) {
                isCompleted = false;
                String message = func.getstr(R.string.message_attention_46);
                customDialog.createDialog(R.string.message_attention_01, message, R.layout.dialog_attention);
            }

            // isSaving is set before writing and cleared only by resetViews after the animation,
            // so a double tap or the host's save callback cannot store the record twice.
            if (isCompleted) {
                isSaving = true;
                String format = "-";
                // The account written is the text shown in the account field, not the account
                // field of the class.
                String account = spinnerAccount.getText().toString();
                String category = spinnerCategory.getText().toString();
                // Amount text is converted by func.getFormattedValue into the form written to the
                // database.
                String value = func.getFormattedValue(amount);
                String detail = editDetail.getText().toString();
                String date = currentDate;
                // The displayed time text is converted back by func.getTimeApp into the form
                // written to the database.
                String time = func.getTimeApp(textTime.getText().toString());
                boolean classify = true;
                boolean repeat = false;

                // Temporary photos are made permanent first, so getPhotoNames returns the names
                // that are then stored with the record.
                capture.saveTempPhotos();
                String photoNames = capture.getPhotoNames();
                database.writeMovement(0, account, category, value, format, detail, date, time,
                        photoNames, "", classify, repeat);
                editAmount.requestFocus();

                func.toast(R.string.message_toast_01);
                startAnimationSave();
                // Runs after the record is written, so the counter it increments counts this save.
                suggestionToRateApp();

                analytics.setTracker("new_record", "expense");
            }
        }
    }

    /**
     * An empty result from the calculator keeps the amount already entered.
     */
    private void setAmountText(String amount) {
        if(!amount.isEmpty()) {
            editAmount.setText(amount);
        }
    }

    /**
     * An empty result from the calendar keeps the previous date.
     */
    private void setDate(String dateTime) {
        if(!dateTime.isEmpty()) {
            currentDate = dateTime;
            textDate.setText(func.getDateToDisplay(dateTime));
        }
    }

    /**
     * The picker's seconds are ignored; amPm is recomputed from the 24-hour hourOfDay so the
     * stored hour, minute and amPm stay consistent.
     */
    private void onTimeSet(RadialPickerLayout view, int hourOfDay, int minuteOfHour,
                           int seconds) {
        hour = hourOfDay;
        minute = minuteOfHour;
        amPm = func.getAmPm(hour);
        textTime.setText(func.getTimeToDisplay(func.getTime(hour, minute, amPm)));
    }

    /**
     * First tour tooltip, under the amount field; it hides after 3 seconds or on a tap.
     */
    private void startToolTipAddExpense() {
        String tooltipTitle = func.getstr(R.string.tutor_add_expenses_title_02);
        String tooltipText = func.getstr(R.string.tutor_add_expenses_text_02);
        ViewTooltip
                .on(editAmount)
                .text(tooltipTitle + ": " + tooltipText)
                .textSize(TypedValue.COMPLEX_UNIT_DIP, 25)
                .textColor(getResources().getColor(R.color.tourTextColor))
                .color(getResources().getColor(R.color.tourBackground))
                .position(ViewTooltip.Position.BOTTOM)
                .autoHide(true, 3000)
                .clickToHide(true)
                .show();
    }

    /**
     * Second tour tooltip, under the category field; isShownCategory limits it to one showing
     * however many amount edits follow.
     */
    private void startToolTipAddCategory() {
        if(isOnTour && !isShownCategory) {
            String tooltipTitle = func.getstr(R.string.tutor_add_expenses_title_03);
            String tooltipText = func.getstr(R.string.tutor_add_expenses_text_03);
            ViewTooltip
                    .on(spinnerCategory)
                    .text(tooltipTitle + ": " + tooltipText)
                    .textSize(TypedValue.COMPLEX_UNIT_DIP, 25)
                    .textColor(getResources().getColor(R.color.tourTextColor))
                    .color(getResources().getColor(R.color.tourBackground))
                    .position(ViewTooltip.Position.BOTTOM)
                    .autoHide(true, 3000)
                    .clickToHide(true)
                    .show();
            isShownCategory = true;
        }
    }

    /**
     * Empties the amount, detail, category and photos but keeps the chosen account, date and time,
     * so several expenses can be entered in a row; ends the save lock last.
     */
    private void resetViews() {
        editAmount.setText("");
        editDetail.setText("");
        resetSpinnerCategory();
        spinnerAccount.setText(account);
        capture.clearPhotos();
        isSaving = false;
    }

    /**
     * Shows the account name and icon and clears the category, because a category chosen for one
     * account may not belong to another.
     */
    private void setAccount(String account, int icon) {
        imageAccount.setImageResource(icon);
        spinnerAccount.setText(account);
        resetSpinnerCategory();
    }

    /**
     * Restores the placeholder text and empty icon, tinted with the theme's plain text color;
     * saveMovement treats this placeholder text as "no category".
     */
    private void resetSpinnerCategory() {
        imageCategory.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageCategory, theme.getTextColor());
        spinnerCategory.setText(R.string.spinner_category);
        spinnerCategory.setTextColor(theme.getTextColor());
    }

    /**
     * Third tour step: highlights the save button with a tap target; only runs while the tour is
     * active.
     */
    private void startToolTipSave() {
        if(isOnTour) {
            TapTargetView.Listener listener = new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    saveMovement();
                    // isSaving is set only when the record was written.
                    if (isSaving) dialogCongratulations();
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {

                }
            };

            String tooltipTitle = func.getstr(R.string.tutor_add_expenses_title_04);
            String tooltipText = func.getstr(R.string.tutor_add_expenses_text_04);
            // cancelable(false) means the tour can only continue by tapping the save button. The
            // tap saves the record and, once it is saved, congratulates.
            TapTargetView.showFor(activity,
                    TapTarget.forView(buttonSave, tooltipTitle, tooltipText)
                            .outerCircleColor(R.color.tourBackground)
                            .targetCircleColor(R.color.tourCircle)
                            .textColor(R.color.tourTextColor)
                            .cancelable(false)
                            .drawShadow(true)
                            .tintTarget(false),
                    listener);
        }
    }

    /**
     * Last tour step: marks the drawer tour as due and offers two choices, each of which ends this
     * screen's tour through the host's tooltip.
     */
    private void dialogCongratulations() {
        if(isOnTour) {
            preferences.edit().putBoolean("tour_show_drawer", true).apply();
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_congratulations, true);
            TextView textGotIt = dialog.findViewById(R.id.textGotIt);
            TextView textRepeat = dialog.findViewById(R.id.textRepeat);
            textGotIt.setOnClickListener(view -> onTourGotItClicked(dialog, view));
            textRepeat.setOnClickListener(view -> onTourRepeatClicked(dialog, view));
        }
    }

    /**
     * "Got it" ends the tour with the exit tooltip.
     */
    private void onTourGotItClicked(Dialog dialog, View view) {
        startToolExit();
        dialog.dismiss();
    }

    /**
     * "Repeat" ends the tour with the reminder tooltip.
     */
    private void onTourRepeatClicked(Dialog dialog, View view) {
        startToolRememberExit();
        dialog.dismiss();
    }

    /**
     * Ends the tour for good by clearing isOnTour and the stored flag, then asks the host to show
     * the reminder tooltip; tapping it does nothing more here.
     */
    private void startToolRememberExit() {
        if(isOnTour) {
            isOnTour = false;
            preferences.edit().putBoolean("tour_add_expense", false).apply();
            TapTargetView.Listener tooltipListener = new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {

                }
            };

            toolTipListener.show(tooltipListener, TOOLTIP_REMEMBER);
        }
    }

    /**
     * Ends the tour the same way as startToolRememberExit, but asks the host for the exit tooltip;
     * tapping that target acts as the back button.
     */
    private void startToolExit() {
        if(isOnTour) {
            isOnTour = false;
            preferences.edit().putBoolean("tour_add_expense", false).apply();
            TapTargetView.Listener listener = new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    activity.onBackPressed();
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {

                }
            };

            toolTipListener.show(listener, TOOLTIP_EXIT);
        }
    }
}
