/*
 * Collects one income record (amount, category, account, date, time, detail and three photo slots)
 * and writes it through Database with the "+" sign. onCreateView builds the helpers, styles and
 * binds the views through Theme, and picks the default account. It sets date and time only on the
 * first view creation, wires the click handlers, and hands saveMovement to the host
 * ActivityAddRecords so the activity can also trigger a save. saveMovement validates the fields,
 * is guarded by isSaving, and after writing plays an out animation; after SAVE_ANIMATION_DELAY an
 * in animation runs, resetViews clears the form and the guard is released. A category passed
 * through SharedPreferences is applied in onResume, and permission and activity results are
 * forwarded to CapturePhotos.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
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
import mic.app.gastosdiarios.utils.CapturePhotos;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentAddIncome extends Fragment {
    private static final String TAG = "FRAGMENT_ADD_INCOME";
    /**
     * Shake length in milliseconds, shared by the amount, category and account error animations.
     */
    private static final int SHAKE_ANIMATION_DELAY = 1500;
    /**
     * Length in milliseconds of each half of the save animation, and also the delay before the
     * second half starts, so the out and in animations run back to back.
     */
    private static final int SAVE_ANIMATION_DELAY = 180;
    private EditText editAmount, editDetail;
    /**
     * account is the account name used for category and account lookups and restored by
     * resetViews; currentDate is the raw date string given to Database and the calendar, formatted
     * only for display.
     */
    private String account, currentDate;
    private TextView spinnerAccount, spinnerCategory;
    private RelativeLayout layoutAccount, layoutCategory, layoutAmount;
    private ImageView imageCategory, imageAccount;
    private TextView textDate;
    /**
     * Set on the first view creation and afterwards only by the time picker; kept across view
     * recreation because the instance is retained.
     */
    private int hour, minute, amPm;
    private SharedPreferences preferences;
    private CustomDialog customDialog;
    private Theme theme;
    private Activity activity;
    private Database database;
    private CapturePhotos capture;
    private CardView cardView;
    private Function func;
    private Context context;
    private SetAnalytics analytics;
    private TextView textTime;
    // Avoid saving movement twice.
    private boolean isSaving = false;

    /**
     * With setRetainInstance(true) the same instance survives configuration changes, so this flag
     * stops onCreateView from overwriting a chosen date and time with the current ones.
     */
    private boolean isFirstOpen = true;

    private void onAccountClick(View view) {
        showListAccounts();
    }

    /**
     * Stores the name in the account field as well as showing it, because showListCategories,
     * showListAccounts and resetViews read that field rather than the TextView.
     */
    private void selectAccountFromList(List<ModelAccounts> items, Dialog dialog, AdapterView<?> parent, View v,
                                       int position, long id) {
        // Save account name.
        ModelAccounts item = items.get(position);
        account = item.getAccount();

        setAccount(item.getAccount(), item.getResource());

        dialog.dismiss();
    }

    /**
     * Reached from saveMovement only when the account field is an empty string.
     */
    private void startAnimationAccount() {
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutAccount);
        func.toast(R.string.message_attention_24);
    }

    private void onCategoryClick(View view) {
        showListCategories();
    }

    private void onIncomeCategoryEditClick(View view) {
        startActivityEditCategories();
    }

    private void onSaveClick(View view) {
        saveMovement();
    }

    /**
     * position indexes the same list the adapter was built from, so the row tapped matches the
     * model read.
     */
    private void selectCategoryFromList(List<ModelCategories> items, Dialog dialog, AdapterView<?> parent, View view,
                                        int position, long id) {
        // Show the selected category and its icon.
        ModelCategories item = items.get(position);
        imageCategory.setImageResource(item.getResource());
        spinnerCategory.setText(item.getCategory());
        spinnerCategory.setTextColor(theme.getEditTextColor());
        dialog.dismiss();
    }

    /**
     * Runs SAVE_ANIMATION_DELAY after the out animation started, so the card rolls back in with
     * the form already cleared.
     */
    private void finishSaveAnimation(Techniques technique) {
        YoYo.with(technique).duration(SAVE_ANIMATION_DELAY).playOn(cardView);
        resetViews();
    }

    private void onCalculatorClick(View view) {
        showDialogCalculator();
    }

    /**
     * Checks run in order and only the first failing one gives feedback: empty or exactly "0"
     * amount, placeholder category text, empty account, then func.isNotValidDouble. An amount such
     * as "00" passes the "0" string check and reaches the later checks.
     */
    private void saveMovement() {
        // Prevent savings duplications.
        if (isSaving) return;

        String sAmount = editAmount.getText().toString();
        String category = spinnerCategory.getText().toString();
        String categoryDefault = func.getstr(R.string.spinner_category);
        boolean isValid = false;

        // Exact string comparison: only "" and "0" are caught here.
        if (sAmount.equals("") || sAmount.equals("0")) {
            startAnimationAmount();

        } else if (category.equals(categoryDefault)) {
            startAnimationCategory();

        } else if (account.equals("")) {
            startAnimationAccount();

        } else if (func.isNotValidDouble(sAmount)) {
            String message = func.getstr(R.string.message_attention_46);
            customDialog.createDialog(R.string.message_attention_01, message,
                    R.layout.dialog_attention);

        } else {
            isValid = true;
        }

        // When a check fails, isSaving is never set, so the user can correct the field and save
        // again.
        if (isValid) {
            // Prevent savings duplications.
            isSaving = true;

            String time = textTime.getText().toString();
            // The displayed time text is converted by func.getTimeApp into the form that is
            // stored.
            time = func.getTimeApp(time);

            // Save photos as temporary.
            capture.saveTempPhotos();

            // Account and category are read from the displayed TextViews, the amount goes through
            // func.getFormattedValue, and "+" is the same sign showListCategories uses to list
            // this screen's categories.
            database.writeMovement(0, spinnerAccount.getText().toString(),
                    spinnerCategory.getText().toString(), func.getFormattedValue(sAmount),
                    "+", editDetail.getText().toString(), currentDate,
                    time, capture.getPhotoNames(), "", true, false);

            // Moves focus back to the amount so the next record can be typed right away.
            editAmount.requestFocus();

            func.toast(R.string.message_toast_01);

            // The form is cleared by this animation chain, not here, so the fields keep their
            // values until the delayed reset runs.
            startAnimationSave();

            // --- Google Analytics ---
            analytics.setTracker("new_record", "income");
        }
    }

    private void startAnimationCategory() {
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutCategory);
        func.toast(R.string.message_attention_11);
    }

    private void startAnimationSave() {
        Techniques outAnim = Techniques.RollOut;
        Techniques inAnim = Techniques.RollIn;
        // On API level 19 and below, Zoom animations replace the Roll ones.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            outAnim = Techniques.ZoomOut;
            inAnim = Techniques.ZoomIn;
        }

        YoYo.with(outAnim).duration(SAVE_ANIMATION_DELAY).playOn(cardView);

        // Copied into a variable that is never reassigned so the lambda can capture it, because
        // inAnim may be reassigned above.
        Techniques finalInAnim = inAnim;
        // The Handler is bound to the calling thread's looper, so finishSaveAnimation and
        // resetViews run on that thread after the delay.
        new Handler().postDelayed(() -> finishSaveAnimation(finalInAnim), SAVE_ANIMATION_DELAY);
    }

    private void startAnimationAmount() {
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutAmount);
        func.toast(R.string.message_attention_01);
    }

    /**
     * An empty calculator result leaves the current amount unchanged.
     */
    private void setAmountFromCalculator(String amount) {
        if (!amount.isEmpty()) editAmount.setText(amount);
    }

    private void onDateClick(View view) {
        showDialogCalendar();
    }

    private void onTimeClick(View view) {
        showDialogTime();
    }

    private void onCameraClick(View view) {
        capture.takePhotoFromCamera();
    }

    private void onGalleryClick(View view) {
        capture.takePhotoFromGallery();
    }

    private void onFirstPhotoClick(View view) {
        capture.dialogViewPhoto(0);
    }

    private void onSecondPhotoClick(View view) {
        capture.dialogViewPhoto(1);
    }

    private void onThirdPhotoClick(View view) {
        capture.dialogViewPhoto(2);
    }

    /**
     * resource is the drawable id of the account icon; the category is cleared on every account
     * change, so a category must be picked again after switching account.
     */
    private void setAccount(String accountName, int resource) {
        imageAccount.setImageResource(resource);
        spinnerAccount.setText(accountName);
        resetSpinnerCategory();
    }

    /**
     * Date and time are left as they are, so consecutive records keep them; isSaving is cleared
     * last, which allows saves again.
     */
    private void resetViews() {
        editAmount.setText("");
        editDetail.setText("");

        resetSpinnerCategory();

        // Restores the account row from the account field, which selectAccountFromList keeps in
        // step with the last selection.
        spinnerAccount.setText(account);

        capture.clearPhotos();

        isSaving = false;
    }

    /**
     * Restores the placeholder text that saveMovement compares against to detect a missing
     * category.
     */
    private void resetSpinnerCategory() {
        imageCategory.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageCategory, theme.getTextColor());
        spinnerCategory.setText(R.string.spinner_category);
        spinnerCategory.setTextColor(theme.getTextColor());
    }

    /**
     * Applies a category name left in preferences: "delete_category" clears the selection and any
     * other non-empty name becomes the selection. Both keys are reset afterwards so the same value
     * is not applied again on the next resume.
     */
    private void updateCategoryNew() {
        String categoryName = preferences.getString("new_category", "");

        if (!categoryName.isEmpty()) {
            if (categoryName.equals("delete_category")) {
                resetSpinnerCategory();

            } else {
                // Update icon.
                updateIcon();
                spinnerCategory.setText(categoryName);
                spinnerCategory.setTextColor(theme.getEditTextColor());
            }
        }

        // Reset values.
        preferences.edit().putInt("icon_category", R.drawable.category_empty).apply();
        preferences.edit().putString("new_category", "").apply();
    }

    /**
     * If the stored id is not a valid drawable, the NotFoundException is reported to Crashlytics
     * and cat_symbol_10 is shown instead.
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
     * When the first selected account equals the localized "all" string, the first account in the
     * list is used, or the localized "cash" string if the list is empty. For example, a selection
     * of "all" with accounts [Bank, Wallet] gives Bank.
     */
    private String getSelectedAccount() {
        String account = database.getFirstSelectedAccount();

        if (account.equals(func.getstr(R.string.all))) {
            List<String> listAccounts = database.getListAccounts();

            if (!listAccounts.isEmpty()) {
                account = listAccounts.get(0);

            } else {
                account = func.getstr(R.string.cash);
            }
        }

        return account;
    }

    private void showDialogCalendar() {
        // The calendar starts from the raw currentDate; an empty result leaves the date unchanged.
        DialogFragment calendar = DialogFragmentCalendar.newInstance(context, currentDate, date -> {
            if (!date.isEmpty()) {
                currentDate = date;
                textDate.setText(func.getDateToDisplay(date));
            }
        });

        calendar.show(Objects.requireNonNull(getFragmentManager()), "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * The seconds value is ignored; amPm is derived again from the picked hours through
     * func.getAmPm.
     */
    private void onTimeSelected(RadialPickerLayout viewLayout, int hours, int minutes, int second) {
        hour = hours;
        minute = minutes;
        amPm = func.getAmPm(hours);

        textTime.setText(func.getTimeToDisplay(func.getTime(hour, minute, amPm)));
    }

    private void showDialogCalculator() {
        // Send old amount to set in to calculator.
        String amount = editAmount.getText().toString();

        DialogFragment calculator = DialogFragmentCalculator
                .newInstance(context, amount, result -> setAmountFromCalculator(result));

        calculator.show(Objects.requireNonNull(getFragmentManager()), "DIALOG_FRAGMENT_CALCULATOR");
    }

    /**
     * Called before {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        // The cast requires the hosting context to be an Activity; both references are kept for
        // the helpers built in onCreateView.
        super.onAttach(context);

        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance and its fields across configuration changes, so only the view is
        // rebuilt.
        setRetainInstance(true);

        View v = inflater.inflate(R.layout.fragment_add_records, container, false);

        capture = new CapturePhotos(context, this);

        database = new Database(context);

        customDialog = new CustomDialog(context);

        func = new Function(context);

        theme = new Theme(context, v);

        // Worked out before setAccount below, which needs both the name and its icon.
        account = getSelectedAccount();

        preferences = func.getSharedPreferences();

        theme.setLayoutMain(R.id.layoutMain);

        cardView = theme.setCardView(R.id.cardView1);
        // Only cardView1 is kept, because it is the card the save animation plays on.
        theme.setCardView(R.id.cardView2);

        layoutAmount = v.findViewById(R.id.layoutAmount);
        layoutAccount = v.findViewById(R.id.layoutAccount);
        layoutCategory = v.findViewById(R.id.layoutCategory);

        ImageView imageCalculator = theme.setImageView(R.id.imageCalculator);

        ImageView imageAmount = v.findViewById(R.id.imageAmount);
        imageAmount.setImageResource(R.drawable.cristal_add_income);

        imageCategory = v.findViewById(R.id.imageCategory);
        imageAccount = v.findViewById(R.id.imageAccount);

        editAmount = theme.setEditText(R.id.editAmount);
        editDetail = theme.setEditText(R.id.editDetail);
        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
        spinnerCategory = theme.setSpinner(R.id.spinnerCategory);
        textDate = theme.setSpinner(R.id.textDate);
        textTime = theme.setSpinner(R.id.textTime);

        ImageView image1 = v.findViewById(R.id.imagePhoto01);
        ImageView image2 = v.findViewById(R.id.imagePhoto02);
        ImageView image3 = v.findViewById(R.id.imagePhoto03);

        theme.setLayoutLine(R.id.layoutLine1);
        theme.setLayoutLine(R.id.layoutLine2);

        LinearLayout layoutPhotos = v.findViewById(R.id.layoutPhotos);

        capture.setImageViews(image1, image2, image3);
        capture.setLayoutPhotos(layoutPhotos);

        // Set default account and icon.
        setAccount(account, database.getAccountIcon(account));

        if (isFirstOpen) {
            // The log tag text names the expense screen although this is the income fragment.
            Log.i(TAG, "FragmentAddExpense(): " + isFirstOpen);
            isFirstOpen = false;

            currentDate = func.getDate();

            hour = func.getHour();
            minute = func.getMinute();
            amPm = func.getAmPm();
        }

        // Date and time are always shown from the fields, whether they were just set or kept from
        // a retained instance.
        textDate.setText(func.getDateToDisplay(currentDate));
        textTime.setText(func.getTimeToDisplay(func.getTime(hour, minute, amPm)));

        imageCalculator.setOnClickListener(this::onCalculatorClick);
        spinnerCategory.setOnClickListener(this::onCategoryClick);
        spinnerAccount.setOnClickListener(this::onAccountClick);
        textDate.setOnClickListener(this::onDateClick);
        textTime.setOnClickListener(this::onTimeClick);

        theme.setImageView(R.id.imageCamera).setOnClickListener(this::onCameraClick);

        theme.setImageView(R.id.imageGallery).setOnClickListener(this::onGalleryClick);

        image1.setOnClickListener(this::onFirstPhotoClick);
        image2.setOnClickListener(this::onSecondPhotoClick);
        image3.setOnClickListener(this::onThirdPhotoClick);

        // The layout is shared with the expense screen: its category edit icon is hidden and the
        // income one is wired instead.
        theme.setImageView(R.id.imageExpenseCategory).setVisibility(View.GONE);

        ImageView editCategory = theme.setImageView(R.id.imageIncomeCategory);
        editCategory.setOnClickListener(this::onIncomeCategoryEditClick);

        // Button save.
        Button buttonSave = theme.setButtonSave(R.id.buttonSave);
        buttonSave.setOnClickListener(this::onSaveClick);

        // --- Reference to save action ---
        ((ActivityAddRecords) activity).setSaveIncome(this::saveMovement);

        // --- Show button save ---
        int buttonSaveEnable = preferences.getInt("button_save", 1);

        if (buttonSaveEnable == 0)
            buttonSave.setVisibility(View.INVISIBLE);

        return v;
    }

    /**
     * Writes three preference flags before opening the category editor, then applies a bottom-in
     * and fade-out transition.
     */
    private void startActivityEditCategories() {
        // Set to hidden the tab-layout.
        preferences.edit().putBoolean("hide_tab_layout", true).apply();
        preferences.edit().putInt("fragment_categories_list", 0).apply();
        preferences.edit().putBoolean("activity_add_records", true).apply();

        Intent intent = new Intent(activity, ActivityEditCategories.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    /**
     * Lists categories with the "+" sign for the current account; if none are returned, it offers
     * a dialog to create categories for that account instead of showing an empty list.
     */
    private void showListCategories() {
        String category = spinnerCategory.getText().toString();

        List<ModelCategories> items = database.getListRowCategories(category, "+", account, false);

        if (!items.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

            ListView listview = customDialog.setListViewDialog(R.id.listView);
            listview.setAdapter(new AdapterCategoriesSelection(context, func.isTablet(), items));
            listview.setOnItemClickListener((parent, view, position, id) -> selectCategoryFromList(items, dialog, parent, view, position, id));

        } else {
            customDialog.dialogCreateCategories(account);
        }
    }

    /**
     * Unlike the category list, the account dialog is built even when the returned list is empty.
     */
    private void showListAccounts() {
        List<ModelAccounts> items = database.getListRowAccounts(account);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        ListView listview = customDialog.setListViewDialog(R.id.listView);
        listview.setAdapter(new AdapterAccountsSelection(context, func.isTablet(), items));

        // Set the item selected.
        listview.setOnItemClickListener((parent, view, position, id) -> selectAccountFromList(items, dialog, parent, view, position, id));
    }

    /**
     * Get the result of the method requestPermissions().
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(TAG, "requestCode: " + requestCode);

        // The denial dialog appears only when the first result is PERMISSION_DENIED; an empty
        // grantResults array goes to the else branch and dispatches the intent.
        switch (requestCode) {
            case CapturePhotos.REQUEST_PERMISSION_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    customDialog.dialogPermission(CapturePhotos.REQUEST_CAMERA);

                } else {
                    // Request granted, open camera.
                    capture.dispatchIntentCamera();
                }
                break;

            case CapturePhotos.REQUEST_PERMISSION_GALLERY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    customDialog.dialogPermission(CapturePhotos.REQUEST_GALLERY);

                } else {
                    // Request granted, open gallery.
                    capture.dispatchIntentGallery();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void showDialogTime() {
        // The picker starts from the stored hour, minute and amPm, using the 24-hour setting from
        // func.
        TimePickerDialog timePickerDialog = TimePickerDialog
                .newInstance((view, hourOfDay, minute, second) -> onTimeSelected(view, hourOfDay, minute, second),
                        hour, minute, func.is24HoursMode(), amPm);

        // Shown with the activity's framework FragmentManager rather than the fragment's own
        // manager used by the other dialogs.
        timePickerDialog.show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    /**
     * Get the intent result from image captures.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled, so cancelled captures change nothing; the camera
        // branch does not use data, while the gallery branch passes the Intent on.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CapturePhotos.REQUEST_CAMERA:
                    capture.attendImageFromCamera();
                    break;

                case CapturePhotos.REQUEST_GALLERY:
                    capture.attendImageFromGallery(data);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a category name written to preferences while away is applied
        // when the user returns.
        updateCategoryNew();

        // --- Google Analytics setup ---
        analytics = new SetAnalytics(context);

        // Focuses the amount only when the stored pager index shows this fragment is the current
        // page.
        if (preferences.getInt("pager_index", 0) == ActivityAddRecords.FRAGMENT_ADD_INCOME) {
            editAmount.requestFocus();
        }
    }
}
