/*
 * Edits or copies one stored movement row. onCreate builds the themed form and wires its
 * listeners, picks which save button to show from a preference, then calls updateView. updateView
 * loads the table_movements row whose _id comes from the intent's "id" extra and fills the fields,
 * photos and icons. The row's sign, date, time, isoCode and dateIdx are kept in fields that the
 * pickers update and that saveMovement later writes back. In copy mode, id is reset to 0 before
 * the save. Transfers block category, account and date changes and are saved through
 * updateTransfer instead of writeMovement. A missing row shows an error dialog whose button closes
 * the activity.
 */
package mic.app.gastosdiarios.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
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
import mic.app.gastosdiarios.models.ModelPhoto;
import mic.app.gastosdiarios.utils.BannerManager;
import mic.app.gastosdiarios.utils.CapturePhotos;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityEditRecords extends AppCompatActivity {

    /**
     * Log tag for the id, SQL and permission messages below.
     */
    private static final String TAG = "ACTIVITY_EDIT_RECORDS";
    private Theme theme;
    private Database database;
    private CapturePhotos capture;
    private BannerManager bannerManager;
    private CustomDialog customDialog;
    private Function func;
    /**
     * Read from the row in updateView. It switches the click listeners in updateView and picks the
     * save path in saveMovement.
     */
    private boolean isTransfer;
    /**
     * Taken from the row and passed back unchanged to writeMovement; nothing on this screen edits
     * it.
     */
    private boolean isConfirmed;
    private CardView cardViewPhotos;
    private ImageView imageCategory,imageAccount;
    private TextView spinnerAccount, spinnerCategory, textDate, textTime;
    private EditText editAmount, editDetail;
    /**
     * date and time hold the stored forms, turned into display text only through getDateToDisplay
     * and getTimeToDisplay. showDialogTime reads time by fixed character positions.
     */
    private String sign, time, detail, account, category, date, dateIdx, isoCode;
    /**
     * Row id from the intent; 0 in copy mode.
     */
    private long id;



    // Click listener
    private void onCalculatorClick(View view) {
        showDialogCalculator();
    }


    // Click listener
    private void onCategoryClick(View view) {
        showListCategories();
    }


    // Click listener
    private void onAccountClick(View view) {
        showListAccounts();
    }


    // Click listener
    private void onCategoryTransferClick(View view) {
        showDialogMessage();
    }


    // Click listener
    private void onDateClick(View view) {
        showDialogCalendar();
    }


    // Click listener
    private void onDateTransferClick(View view) {
        showDialogMessage();
    }


    // Click listener
    private void onTimeClick(View view) {
        showDialogTime();
    }


    // Click listener
    private void onAccountTransferClick(View view) {
        showDialogMessage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_records);

        capture = new CapturePhotos(this);
        database = new Database(this);
        customDialog = new CustomDialog(this);
        func = new Function(this);
        // A starting value that updateView overwrites with the row's account whenever the row is
        // found.
        account = getSelectedAccount();
        bannerManager = new BannerManager(this);
        bannerManager.setBanner(R.string.id_banner_edit_records);
        theme = new Theme(this, findViewById(android.R.id.content));
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // Layout
        theme.setLayoutMain(R.id.layoutActivityMain);
        // Both the outer activity layout and the inner main layout get the theme's main styling.
        theme.setLayoutMain(R.id.layoutMain);
        theme.setCardView(R.id.cardView1);
        cardViewPhotos = theme.setCardView(R.id.cardView2);
        ImageView imageCalculator = theme.setImageView(R.id.imageCalculator);
        ImageView imageAmount = findViewById(R.id.imageAmount);
        imageAmount.setImageResource(R.drawable.cristal_add_expense);

        imageCategory = findViewById(R.id.imageCategory);
        imageAccount = findViewById(R.id.imageAccount);
        editAmount = theme.setEditText(R.id.editAmount);
        editDetail = theme.setEditText(R.id.editDetail);
        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
        spinnerCategory = theme.setSpinner(R.id.spinnerCategory);
        textDate = theme.setSpinner(R.id.textDate);
        textTime = theme.setSpinner(R.id.textTime);

        // photos
        ImageView imagePhoto1 = findViewById(R.id.imagePhoto01);
        ImageView imagePhoto2 = findViewById(R.id.imagePhoto02);
        ImageView imagePhoto3 = findViewById(R.id.imagePhoto03);
        LinearLayout layoutPhotos = findViewById(R.id.layoutPhotos);
        capture.setImageViews(imagePhoto1, imagePhoto2, imagePhoto3);
        capture.setLayoutPhotos(layoutPhotos);

        theme.setLayoutLine(R.id.layoutLine1);
        theme.setLayoutLine(R.id.layoutLine2);

        // The sign comes from the stored row and no control here changes it, so the income/expense
        // category buttons and their line are hidden.
        theme.setImageView(R.id.imageIncomeCategory).setVisibility(View.GONE);
        theme.setImageView(R.id.imageExpenseCategory).setVisibility(View.GONE);
        findViewById(R.id.layoutLine2).setVisibility(View.GONE);

        ImageView imageCamera = theme.setImageView(R.id.imageCamera);
        imageCamera.setOnClickListener( view -> onCameraClick(view) );
        ImageView imageGallery = theme.setImageView(R.id.imageGallery);
        imageGallery.setOnClickListener( view -> onGalleryClick(view) );
        imagePhoto1.setOnClickListener( view -> onPhoto1Click(view) );
        imagePhoto2.setOnClickListener( view -> onPhoto2Click(view) );
        imagePhoto3.setOnClickListener( view -> onPhoto3Click(view) );

        ImageButton actionClose = theme.setActionButton(R.id.actionButtonClose);
        actionClose.setOnClickListener( view -> onCloseClick(view) );
        ImageButton actionSave = theme.setActionButton(R.id.actionButtonSave);
        actionSave.setOnClickListener( view -> onActionSaveClick(view) );

        imageCalculator.setOnClickListener( view -> onCalculatorClick(view) );
        spinnerCategory.setOnClickListener( view -> onCategoryClick(view) );
        spinnerAccount.setOnClickListener( view -> onAccountClick(view) );
        textDate.setOnClickListener( view -> onDateClick(view) );
        textTime.setOnClickListener( view -> onTimeClick(view) );
        Button buttonSave = theme.setButtonSave(R.id.buttonSave);
        buttonSave.setOnClickListener( view -> onSaveClick(view) );

        // Preference "button_save" defaults to 1. With 0 the bottom button is hidden and the
        // toolbar save action stays; with 1 the toolbar action is hidden. Any other value leaves
        // both visible.
        int mode = func.getSharedPreferences().getInt("button_save", 1);
        if (mode == 0) buttonSave.setVisibility(View.INVISIBLE);
        if (mode == 1) actionSave.setVisibility(View.INVISIBLE);
        // Runs last because it may replace the listeners set above (for transfers) and fills views
        // that must already be found.
        updateView();
    }


    /**
     * Falls back when the first selected account equals the "all" label. It then uses the first
     * account in the list, or the cash label if the list is empty. Any other selection is returned
     * as is.
     */
    private String getSelectedAccount() {
        String selection = database.getFirstSelectedAccount();
        if (selection.equals(func.getstr(R.string.all))) {
            List<String> list = database.getListAccounts();
            if (list.isEmpty()) {
                selection = func.getstr(R.string.cash);
            } else {
                selection = list.get(0);
            }
        }
        return selection;
    }


    private void updateView() {

        Intent intent = getIntent();
        boolean isCopyRecord = intent.getBooleanExtra("copy_record", false);
        id = intent.getLongExtra("id", 0);
        // A missing "id" extra gives 0, which the id > 0 check below routes to the error dialog
        // even though the query still runs.
        String stringSQL = "SELECT * FROM table_movements WHERE _id = '" + id + "'";

        Cursor cursor = database.getCursor(stringSQL);
        Log.i(TAG, "id: " + id);

        // Both a positive id and an existing row are needed; otherwise showDialogError, whose
        // button finishes the activity.
        if (id > 0 && cursor.moveToFirst()) {

            Currency currency = new Currency(this);
            Log.i(TAG, "sql: " + stringSQL);
            category = database.getString(cursor, "category");
            account = database.getString(cursor, "account");
            double amount = database.getDouble(cursor, "amount");
            sign = database.getString(cursor, "sign");
            detail = database.getString(cursor, "detail");
            date = database.getString(cursor, "date");
            time = database.getString(cursor, "time");
            isoCode = database.getString(cursor, "iso_code");
            dateIdx = database.getString(cursor, "date_idx");
            isTransfer = database.getBoolean(cursor, "transfer");
            isConfirmed = database.getBoolean(cursor, "confirmed");

            // Photos are loaded before the copy check, so a copy starts with the same photos as
            // the original.
            capture.setPhotos( getPhotos(cursor) );
            capture.loadPhotos();

            // Copy record
            if (isCopyRecord) {
                // With id 0, saveMovement passes 0 to writeMovement instead of the original row's
                // id, and the title shows the copy label.
                id = 0;
                TextView textTitle = findViewById(R.id.textTitle);
                textTitle.setText( R.string.copy );
            }


            // For transfers the photo card is hidden, and taps on category, account and date show
            // the transfer message instead of a picker. Amount, detail and time stay editable.
            if (isTransfer) {
                cardViewPhotos.setVisibility(View.GONE);
                spinnerCategory.setOnClickListener( view -> onCategoryTransferClick(view) );
                spinnerAccount.setOnClickListener( view -> onAccountTransferClick(view) );
                textDate.setOnClickListener( view -> onDateTransferClick(view) );
            }

            // The category icon lookup depends on sign, account and the transfer flag, not on the
            // category name alone.
            int category_resource = database.getCategoryIcon(category, sign, account, isTransfer);
            int account_resource = database.getAccountIcon(account);
            imageAccount.setImageResource(account_resource);
            imageCategory.setImageResource(category_resource);
            editAmount.setText(currency.roundDouble(amount));
            spinnerAccount.setText(account);
            spinnerCategory.setText(category);
            editDetail.setText(detail);
            textDate.setText( func.getDateToDisplay(date) );
            textTime.setText( func.getTimeToDisplay(time) );

            // Only "+" switches to the income icon; any other sign keeps the expense icon set in
            // onCreate.
            if (sign.equals("+")) {
                ImageView imageAmount = findViewById(R.id.imageAmount);
                imageAmount.setImageResource(R.drawable.cristal_add_income);
            }

        } else {
            showDialogError();
        }
        // Closed on both branches, after every field has been read.
        cursor.close();
    }


    /**
     * Checks run in order, and only the first failure is shown: empty or "0" amount, category
     * still the placeholder, then an amount that isNotValidDouble rejects. Only the literal "0" is
     * caught by the first check, so "0.00" passes it.
     */
    private void saveMovement() {

        // The placeholder text that resetSpinnerCategory puts back after an account change; a
        // match means no category was picked.
        String emptyCategory = func.getstr(R.string.spinner_category);
        String number = editAmount.getText().toString();
        detail = editDetail.getText().toString();
        String time = textTime.getText().toString();
        // This local copy shadows the field. It is read back from the displayed text, converted
        // with getTimeApp, and is the value that gets saved.
        time = func.getTimeApp(time);
        account = spinnerAccount.getText().toString();
        category = spinnerCategory.getText().toString();

        int result = 0;

        if (number.equals("") || number.equals("0")) {

            customDialog.createDialog(R.string.message_attention_01, "", R.layout.dialog_attention);

        } else if (category.equals(emptyCategory)) {

            customDialog.createDialog(R.string.message_attention_03, "", R.layout.dialog_attention);

        } else if ( func.isNotValidDouble(number) ) {

            String message = func.getstr(R.string.message_attention_46);
            customDialog.createDialog(R.string.message_attention_01, message, R.layout.dialog_attention);

        } else {
            result = 1;
        }

        // Computed before the result check but only used when validation passed.
        String value = func.getFormattedValue(number);

        if (result != 0) {

            // The transfer path updates by dateIdx and isoCode and never writes account, category
            // or photos. The normal path saves the temporary photos first so getPhotoNames
            // includes the new ones.
            if (isTransfer) {

                database.updateTransfer(value, detail, date, time, dateIdx, isoCode);
                Log.i(TAG, "update transfer: " + dateIdx);

            } else {
                capture.saveTempPhotos();
                // The long id is narrowed to int for writeMovement; 0 here comes from copy mode.
                database.writeMovement((int)id, account, category, value, sign, detail, date, time, capture.getPhotoNames(),
                        "", isConfirmed, isTransfer);
            }

            func.toast(R.string.message_toast_01);
            finish();
            // The same fade-in/bottom-out pair as onBackPressed, so saving and leaving look the
            // same.
            overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
        }
    }


    private List<ModelPhoto> getPhotos(Cursor cursor) {
        // The picture column holds the photo names as one string; stringToList splits it, and each
        // name becomes one ModelPhoto in the same order.
        String photos = database.getString(cursor, "picture");
        List<String> list = func.stringToList(photos);
        List<ModelPhoto> items = new ArrayList<>();
        for (String name : list) {
            items.add(new ModelPhoto(name));
        }
        return items;
    }


    // Click listener
    private void onCameraClick(View view) {
        capture.takePhotoFromCamera();
    }


    // Click listener
    private void onGalleryClick(View view) {
        capture.takePhotoFromGallery();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult()");
        // Only RESULT_OK is handled, so a cancelled camera or gallery pick changes nothing.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case CapturePhotos.REQUEST_GALLERY : capture.attendImageFromGallery(data); break;
                case CapturePhotos.REQUEST_CAMERA : capture.attendImageFromCamera(); break;
            }
        }
    }


    // Click listener
    private void onPhoto1Click(View view) {
        // Indexes 0 to 2 match imagePhoto1 to imagePhoto3.
        capture.dialogViewPhoto( 0 );
    }


    // Click listener
    private void onPhoto2Click(View view) {
        capture.dialogViewPhoto( 1 );
    }


    // Click listener
    private void onPhoto3Click(View view) {
        capture.dialogViewPhoto( 2 );
    }


    // Click listener
    private void onCloseClick(View view) {
        onBackPressed();
    }


    // Click listener
    private void onActionSaveClick(View view) {
        saveMovement();
    }


    // Click listener
    private void onSaveClick(View view) {
        saveMovement();
    }


    // Listener
    private void onAccountSelected(List<ModelAccounts> accounts, Dialog dialog, AdapterView<?> parent, View view,
                                   int position, long id) {
        ModelAccounts item = accounts.get(position);
        account = item.getAccount();
        spinnerAccount.setText(account);
        imageAccount.setImageResource(item.getResource());
        // showListCategories looks categories up by account, so the chosen category is cleared
        // back to the placeholder when the account changes.
        resetSpinnerCategory();
        dialog.dismiss();
    }


    // Listener
    private void onCategorySelected(List<ModelCategories> categories, Dialog dialog, AdapterView<?> parent, View view,
                                    int position, long id) {
        ModelCategories item = categories.get(position);
        spinnerCategory.setText(item.getCategory());
        // Restores the normal text color that resetSpinnerCategory replaced for the placeholder.
        spinnerCategory.setTextColor( theme.getEditTextColor() );
        imageCategory.setImageResource(item.getResource());
        dialog.dismiss();
    }


    // Listener
    private void closeErrorDialog(Dialog dialog, View view) {
        dialog.dismiss();
        // There is no row to edit, so closing the error dialog also ends the activity.
        finish();
    }


    // Listener
    private void setAmountText(String val) {
        // An empty calculator result leaves the amount field unchanged.
        if ( !val.isEmpty() ) editAmount.setText( val );
    }


    // Listener
    private void setDate(String val) {
        // An empty result from the calendar keeps the previous date.
        if ( !val.isEmpty() ) {
            date = val;
            textDate.setText( func.getDateToDisplay(date) );
        }
    }


    // Listener
    private void setTime(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        // Seconds are ignored; the am/pm flag is derived from the 24-hour hourOfDay before
        // formatting.
        time = func.getTime(hourOfDay, minute, func.getAmPm(hourOfDay));
        textTime.setText( func.getTimeToDisplay(time) );
    }


    // Dialog fragment
    private void showDialogCalculator() {
        DialogFragmentCalculator dialogFragmentCalculator = DialogFragmentCalculator.newInstance(this,
                editAmount.getText().toString(), val -> setAmountText(val));
        dialogFragmentCalculator.show(getSupportFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
    }


    // Dialog fragment
    private void showDialogCalendar() {
        DialogFragmentCalendar dialogFragmentCalendar = DialogFragmentCalendar.newInstance(this, date,
                val -> setDate(val));
        dialogFragmentCalendar.show(getSupportFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }


    // Dialog fragment
    @SuppressLint("SetTextI18n")
    private void showDialogError() {
        String idText = "id = " + id;
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, true);
        TextView textView1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textView2 = customDialog.setTextDialog(R.id.textLine2);
        textView1.setText( R.string.message_error_try_again );
        textView2.setText( idText );
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOk.setText(R.string.button_close);
        buttonOk.setOnClickListener( view -> closeErrorDialog(dialog, view) );
    }


    // Dialog
    private void showDialogMessage() {
        String text = func.getstr(R.string.message_transfer_02);
        customDialog.createDialog(R.string.message_transfer_01, text, R.layout.dialog_attention);
    }


    // Dialog
    private void showDialogTime() {
        // time is parsed at fixed positions, e.g. "09:30 pm" gives hour 9, minute 30 and am_pm 1.
        // Any suffix other than "am" counts as pm.
        int hour = func.strToInt(time.substring(0, 2));
        int minute = func.strToInt(time.substring(3, 5));
        int am_pm;
        if ( time.substring(6, 8).equals("am") ) am_pm = 0; else am_pm = 1;
        TimePickerDialog dialog = TimePickerDialog.newInstance( (view, hourOfDay, minuteOfHour, second) ->
                setTime(view, hourOfDay, minuteOfHour, second), hour, minute, func.is24HoursMode(), am_pm);
        // Shown with getFragmentManager, while the calculator and calendar dialogs use the support
        // fragment manager.
        dialog.show(getFragmentManager(), "dialog_fragment_time");
    }


    // Dialog
    private void showListAccounts() {
        // The current account is passed to the lookup that builds the rows.
        List<ModelAccounts> items = database.getListRowAccounts(account);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(this, func.isTablet(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener( (parent, view, position, id) ->
                onAccountSelected(items, dialog, parent, view, position, id) );
    }


    // Dialog
    private void showListCategories() {
        String category = spinnerCategory.getText().toString();
        // Lists categories for the record's sign and the current account. When there are none, the
        // create-categories dialog for that account opens instead.
        List<ModelCategories> items = database.getListRowCategories(category, sign, account, false);
        if ( !items.isEmpty() ) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            AdapterCategoriesSelection adapter = new AdapterCategoriesSelection(this, func.isTablet(), items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener( (parent, view, position, id) ->
                    onCategorySelected(items, dialog, parent, view, position, id) );
        } else {
            customDialog.dialogCreateCategories(account);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "requestCode: " + requestCode);
        switch (requestCode) {
            case CapturePhotos.REQUEST_PERMISSION_CAMERA : {
                // Only an explicit first-result denial shows the permission dialog. An empty
                // grantResults falls to else and launches the camera intent anyway.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    customDialog.dialogPermission(CapturePhotos.REQUEST_CAMERA);
                } else {
                    capture.dispatchIntentCamera();
                }
                break;
            }
            case CapturePhotos.REQUEST_PERMISSION_GALLERY : {
                // Same rule as for the camera: only an explicit denial in the first result shows
                // the dialog; otherwise the gallery intent is launched.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    customDialog.dialogPermission(CapturePhotos.REQUEST_GALLERY);
                } else {
                    capture.dispatchIntentGallery();
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onDestroy() {
        // The banner is torn down before super.onDestroy, while onResume resumes it after
        // super.onResume.
        bannerManager.setDestroy();
        super.onDestroy();
    }


    @Override
    public void onPause() {
        bannerManager.setPause();
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        bannerManager.setResume();
        // A new SetAnalytics is built on each resume and no reference to it is kept.
        new SetAnalytics(this);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            onBackPressed();
        }
        // Returns false for every key after routing back to onBackPressed, without calling
        // super.onKeyDown.
        return false;
    }


    /**
     * Puts back the placeholder text, tinted empty icon and plain text color, so saveMovement will
     * reject the save until a category is picked.
     */
    private void resetSpinnerCategory() {
        imageCategory.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageCategory, theme.getTextColor());
        spinnerCategory.setText(R.string.spinner_category);
        spinnerCategory.setTextColor( theme.getTextColor() );
    }

}
