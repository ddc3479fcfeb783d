/*
 * Manages frequent records, which are operations stored in table_automatics that generate dated
 * rows in table_movements. The list shows every row of table_automatics through one cursor, and
 * updateAdapter queries it again after each change. Tapping a row stores its id in pointer and
 * opens an action menu to edit, delete, view created records or reactivate. editOperation fills
 * one dialog from defaults or from the cursor row and keeps the edited values in fragment fields,
 * which the pickers update and saveOperation writes back. Saving an enabled record, or
 * reactivating one, runs an AsyncTask that asks Schedules to create the records and then shows a
 * summary dialog.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.adapters.AdapterFrequentRecords;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.dialogfragments.DialogFragmentCalendar;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.MenuRecords;
import mic.app.gastosdiarios.utils.Schedules;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentFrequentRecords extends Fragment
{
    private static final String ADS = "ADVERTISING";
    private static final String TAG = "SCHEDULE_RECORDS";

    /**
     * Positions in the action menu built by showMenuActions. onMenuActionSelected switches on the
     * clicked position, so each constant must match the place of its item in that list.
     */
    private static final int OPERATION_EDIT = 0;
    private static final int OPERATION_DELETE = 1;
    private static final int OPERATION_RECORDS_VIEW = 2;
    private static final int OPERATION_RESET = 3;

    /**
     * Values of period. onFrequentSelected takes the clicked position in the frequent_list array
     * as the period, so each constant is that entry's index. Weekly uses each as a weekday, and
     * the monthly to biannual periods use it as a day of the month.
     */
    private static final int PERIOD_WEEKLY = 1;
    private static final int PERIOD_MONTHLY = 3;
    private static final int PERIOD_BIMONTHLY = 4; //2 Months
    private static final int PERIOD_QUARTERLY = 5; //3 Months
    private static final int PERIOD_BIANNUAL = 6; //6 Months

    /**
     * Values of the account_selection preference, which editOperation reads to choose the default
     * account for a new record.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;
    /**
     * Text mode passed to AdapterList for the list of created records.
     */
    private static final int TEXT_SMALL = 0;

    private Context context;
    private Function func;
    private Theme theme;
    private SetAnalytics analytics;
    private CustomDialog customDialog;
    private Database database;
    private Schedules schedules;

    private Switch switchOnOff;
    private TextView spinnerFrequent, spinnerStartDate, spinnerRepeat, spinnerEach;
    private EditText editAmount, editDetail;
    private TextView spinnerAccount, spinnerCategory, textTitle;
    private ImageButton imageIncome, imageExpense;
    private ImageView imageAccount, imageCategory;
    private LinearLayout layoutEach;

    /**
     * Cursor over all of table_automatics ordered by _id. The list adapter uses it, and so do
     * getString, getInteger and isEnabled, which read its current row. updateAdapter replaces it
     * after each change and onDestroy closes it.
     */
    private Cursor cursor;
    private AdapterFrequentRecords adapter;
    private SharedPreferences preferences;
    private InterstitialAd interstitialAd;

    /**
     * Id of the operation being edited, deleted or reactivated, taken from the tapped row in
     * showMenuActions. editOperation sets it to 0 for a new record. It is passed as the row key to
     * writeAutomatic, operationActivate and operationDeactivate.
     */
    private int pointer;
    /**
     * Edit state of the dialog. period is a frequent_list index and repeat is a getRepetitions
     * index, where 0 means no limit. each is the day of the month (1 to 31) or of the week (1 to
     * 7, Calendar numbering).
     */
    private int period;
    private int repeat;
    private int each;
    /**
     * "+" for income, "-" for expense; the category lists and the sign buttons both depend on it.
     */
    private String sign;
    private String accountName;
    /**
     * isEnabled mirrors the dialog switch. With isMaximum it decides which message getInfoMessage
     * shows, so both are set before a list of created records is opened.
     */
    private boolean isEnabled;
    private String code;
    /**
     * Dates are held as dd/MM/yyyy text; updateTextEach reads the day, month and year at fixed
     * offsets.
     */
    private String initialDate;
    private String nextDate;
    private boolean isMaximum;

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // Kept here because onCreateView uses it to build the helpers and database access before
        // any view exists.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        // The fragment instance is kept across configuration changes, so the edit-state fields and
        // the cursor survive them.
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_frequent_records, container, false);

        /* --- inicializa variables --- */
        func = new Function(context);
        schedules = new Schedules(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        preferences = func.getSharedPreferences();
        theme = new Theme(context, rootView);

        theme.setLayoutMain(R.id.layoutMain);

        // The floating add button belongs to the main activity; here it is set to open a blank
        // frequent record dialog.
        ActivityMain.actionButtonAdd.setOnClickListener(v -> addOperation(v));

        cursor = database.getCursorOrder("table_automatics", "*", "_id");

        adapter = new AdapterFrequentRecords(context, cursor, database, func);

        ListView listView = theme.setListView(R.id.listOperations, 5);

        listView.setAdapter(adapter);

        // Every row action treats the id given to this listener as the table_automatics _id.
        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            onOperationItemClick(parent, view, position, id);
        });

        // The ad is requested once per view. showInterstitial displays it only after a change to
        // the list.
        requestNewInterstitial();

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Closes the list cursor held at this moment. Cursors opened for the created-records
        // dialog are closed by that dialog's Close button.
        if (cursor != null) cursor.close();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // saveOperation calls analytics, so a save depends on onResume having run first.
        analytics = new SetAnalytics(context);
    }

    private void addOperation(View view)
    {
        editOperation(true);
    }

    private void onOperationItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        showMenuActions(view, id);
    }

    /**
     * Builds the record dialog, loads the edit-state fields from defaults or from the row at
     * pointer, shows them, and wires each picker to a handler that updates the matching field. The
     * views are stored in fragment fields, so the handlers always act on the most recently built
     * dialog.
     */
    private void editOperation(boolean newOperation)
    {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_frequent_record, true);
        switchOnOff = customDialog.setSwitchTitleDialog(R.id.switchOnOff);
        textTitle = customDialog.setTitleDialog(R.id.titleDialog);

        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.text3);
        customDialog.setTextDialog(R.id.text4);

        imageIncome = dialog.findViewById(R.id.imageIncome);
        imageExpense = dialog.findViewById(R.id.imageExpense);

        imageAccount = dialog.findViewById(R.id.imageAccount);
        imageCategory = dialog.findViewById(R.id.imageCategory);

        layoutEach = dialog.findViewById(R.id.layoutEach);

        spinnerFrequent = customDialog.setSpinnerDialog(R.id.spinnerFrequent);
        spinnerStartDate = customDialog.setSpinnerDialog(R.id.spinnerStartDate);
        spinnerRepeat = customDialog.setSpinnerDialog(R.id.spinnerRepeat);
        spinnerEach = customDialog.setSpinnerDialog(R.id.spinnerEach);

        editAmount = customDialog.setEditDialog(R.id.editAmount);
        spinnerAccount = customDialog.setSpinnerDialog(R.id.spinnerAccount);
        spinnerCategory = customDialog.setSpinnerDialog(R.id.spinnerCategory);
        editDetail = customDialog.setEditDialog(R.id.editDetail);

        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        if (newOperation) // * nuevo reg. frecuente
        {
            // This id only builds a default title; the row itself is written later with pointer 0.
            int id = database.getLastId("table_automatics") + 1;
            String text = func.getstr(R.string.operations_title) + " " + id;
            textTitle.setText(text);
            initialDate = func.getDate();

            // Default one account. With several or all accounts selected, the first selected
            // one is used.
            int selection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
            if (selection == SELECTION_MULTIPLE || selection == SELECTION_ALL_ACCOUNTS)
            {
                accountName = database.getFirstSelectedAccount();
            }
            else
            {
                accountName = func.getSelectedAccounts(database);
            }

            // pointer 0 is what saveOperation passes to writeAutomatic for a new record. The
            // record starts disabled, as a monthly expense with no repeat limit and a newly
            // created code.
            pointer = 0;
            isEnabled = false;
            sign = "-";
            period = PERIOD_MONTHLY;
            repeat = 0;
            // each starts as the day of the start date. updateTextEach then sets the label from
            // the same date and keeps each at 1 or more.
            each = func.getDayInteger(initialDate);
            code = func.createCode();
            nextDate = "";

            updateTextEach(initialDate);

            // resetSpinnerCategory below overwrites this text, so a new record starts with the
            // category placeholder, which saveOperation rejects.
            String sCategory = func.getElementFromResource(0, R.array.categories_expense);
            spinnerCategory.setText(sCategory);
            editAmount.setText("");
            editDetail.setText("");

            resetSpinnerCategory();
        }
        else // * reg. frecuente existente
        {
            // Positions the shared cursor on the tapped row; every getString and getInteger call
            // below reads that row.
            database.moveToId(cursor, pointer);
            initialDate = getString("initial_date");
            accountName = getString("account");
            isEnabled = isEnabled();
            sign = getString("sign");
            period = getInteger("period");
            repeat = getInteger("repeat");
            each = getInteger("each");
            code = getString("code");
            nextDate = getString("next_date");

            double amount = database.getDouble(cursor,"amount");
            editAmount.setText(func.roundDouble(amount));
            String detail = getString("detail");
            editDetail.setText(detail);

            String title = getString("title");
            textTitle.setText(title);

            // Uses the stored each rather than the start date, so a day picked earlier is kept.
            updateTextEach(each);

            String category = getString("category");
            int icon = database.getCategoryIcon(category, sign, accountName, false);
            updateSpinnerCategory(category, icon);
        }

        // getTextFrequent and getTextRepeat index straight into their lists. period must be a
        // valid frequent_list index and repeat must be between 0 and 50, or the lookup throws.
        spinnerFrequent.setText(getTextFrequent(period));
        spinnerRepeat.setText(getTextRepeat(repeat));

        customDialog.setDate(initialDate);
        spinnerStartDate.setText(func.getDateToDisplay(initialDate));
        spinnerAccount.setText(accountName);

        int iconAccount = database.getAccountIcon(accountName);
        imageAccount.setImageResource(iconAccount);

        // updateDialog runs before the listeners are attached, so its setChecked call does not
        // reach onSwitchChecked here.
        updateDialog();

        switchOnOff.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChecked(buttonView, isChecked));
        imageIncome.setOnClickListener(view -> selectIncome(view));
        imageExpense.setOnClickListener(view -> selectExpense(view));
        spinnerEach.setOnClickListener(view -> onEachSpinnerClick(view));
        spinnerFrequent.setOnClickListener(view -> onFrequentSpinnerClick(view));
        spinnerStartDate.setOnClickListener(view -> pickStartDate(view));
        spinnerRepeat.setOnClickListener(view -> pickRepetitions(view));
        spinnerAccount.setOnClickListener(view -> onAccountSpinnerClick(view));
        spinnerCategory.setOnClickListener(view -> onCategorySpinnerClick(view));
        buttonSave.setOnClickListener(view -> onSaveClick(dialog, view));
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void onCategorySpinnerClick(View view)
    {
        showListCategories();
    }

    private void onAccountSpinnerClick(View view)
    {
        showListAccounts();
    }

    private void pickRepetitions(View view)
    {
        showListRepetitions();
    }

    private void pickStartDate(View view)
    {
        showDialogCalendar();
    }

    private void onFrequentSpinnerClick(View view)
    {
        showListFrequents();
    }

    /**
     * Weekly shows weekday names and the monthly to biannual periods show days 1 to 31. Any other
     * period opens nothing, which matches updateDialog hiding this selector for those periods.
     */
    private void onEachSpinnerClick(View view)
    {
        switch (period)
        {
            case PERIOD_WEEKLY:
                showListWeeks();
                break;
            case PERIOD_MONTHLY:
            case PERIOD_BIMONTHLY:
            case PERIOD_QUARTERLY:
            case PERIOD_BIANNUAL:
                showListDays();
                break;
        }
    }

    /**
     * Categories are listed per sign, so switching between expense and income clears the chosen
     * category and its icon.
     */
    private void selectExpense(View view)
    {
        sign = "-";
        resetSpinnerCategory();
        updateDialog();
    }

    private void selectIncome(View view)
    {
        sign = "+";
        resetSpinnerCategory();
        updateDialog();
    }

    private void onSwitchChecked(CompoundButton buttonView, boolean isChecked)
    {
        isEnabled = isChecked;
    }

    private void showDialogCalendar()
    {
        // The calendar opens at the current start date and passes the picked date to
        // onDateSelected.
        DialogFragment dialogFragment = DialogFragmentCalendar.newInstance(context, initialDate, date -> onDateSelected(date));
        FragmentManager fragmentManager = getFragmentManager();
        // Throws a NullPointerException here when the fragment has no manager, instead of failing
        // later inside show.
        Objects.requireNonNull(fragmentManager);
        dialogFragment.show(fragmentManager, "DIALOG_FRAGMENT_CALENDAR");
    }

    private void showMenuActions(View view, long id)
    {
        // The row id is stored because the menu callbacks, and the dialogs they open, read pointer
        // rather than this parameter.
        pointer = (int) id;

        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);

        // onMenuActionSelected maps positions through the OPERATION constants, so the two items
        // added here must end up at the positions those constants name.
        List<ModelImageText> list = func.getListActions(false);

        ModelImageText item;
        item = new ModelImageText(R.drawable.option_details, R.string.operations_menu_02);
        list.add(item);

        item = new ModelImageText(R.drawable.option_change_icon, R.string.operations_menu_03);
        list.add(item);

        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterImageText adapter = new AdapterImageText(context, func.isTablet(), list, true);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, itemView, position, itemId) ->
        {
            onMenuActionSelected(view, dialog, parent, itemView, position, itemId);
        });

        customDialog.setPositionChange(dialog, view);
    }

    private void showListWeeks()
    {
        String text = spinnerEach.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = func.getListFromResource(R.array.week_days);
        ListView listView = func.createListToChoose(dialog, text, list);

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            onWeekSelected(list, dialog, parent, view, position, id);
        });
    }

    private void showListRepetitions()
    {
        List<String> list = getRepetitions();
        String text = spinnerRepeat.getText().toString();

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = func.createListToChoose(dialog, text, list);

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            onRepeatSelected(list, dialog, parent, view, position, id);
        });
    }

    private void showListFrequents()
    {
        String text = spinnerFrequent.getText().toString();

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = func.getListFromResource(R.array.frequent_list);
        ListView listView = func.createListToChoose(dialog, text, list);

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            onFrequentSelected(list, dialog, parent, view, position, id);
        });
    }

    private void showListDays()
    {
        String text = spinnerEach.getText().toString();

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = getDays();
        ListView listView = func.createListToChoose(dialog, text, list);

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            onDaySelected(list, dialog, parent, view, position, id);
        });
    }

    private void showListAccounts()
    {
        // The current accountName is passed along with the query that builds the selectable
        // accounts.
        List<ModelAccounts> list = database.getListRowAccounts(accountName);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, func.isTablet(), list);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            onAccountSelected(list, dialog, parent, view, position, id);
        });
    }

    private void showListCategories()
    {
        String text = spinnerCategory.getText().toString();
        List<ModelCategories> list = database.getListRowCategories(text, sign, accountName, false);

        // With no category for this sign and account there is nothing to choose, so the user is
        // offered to create categories instead.
        if (list.isEmpty())
        {
            customDialog.dialogCreateCategories(accountName);
        }
        else
        {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            AdapterCategoriesSelection adapter = new AdapterCategoriesSelection(context, func.isTablet(), list);

            listView.setAdapter(adapter);

            listView.setOnItemClickListener((parent, view, position, id) ->
            {
                onCategorySelected(list, dialog, parent, view, position, id);
            });
        }
    }

    private void onSaveClick(Dialog dialog, View view)
    {
        saveOperation(dialog);
    }

    /**
     * Summarises a save. The title and sign icon are looked up again by code, and the two text
     * lines depend on how many records were created. With repeat 5 and 5 or more created, it shows
     * 5 and the maximum message. With repeat 0 (no limit) and 3 created, it shows 3 and the next
     * date. With 0 created, View Records is disabled and the first date is shown.
     */
    private void dialogSaved(String code, String nextDate, int createdRecords, int repeat)
    {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_operation_saved, false);
        TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
        Button buttonViewRecords = customDialog.setButtonDialog(R.id.buttonViewRecords);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

        TextView textTitle = customDialog.setTitleDialog(R.id.titleDialog);
        updateTitle(code, textTitle);

        // Left set for getInfoMessage, which reads it when View Records opens the list from this
        // dialog.
        isMaximum = false;

        if (createdRecords > 0)
        {
            if (createdRecords >= repeat && repeat != 0)
            {
                String amount = getMessage(repeat);
                textLine1.setText(amount);
                textLine2.setText(R.string.operations_maximum);
                isMaximum = true;
            }
            else
            {
                String amount = getMessage(createdRecords);
                textLine1.setText(amount);
                textLine2.setText(concatenate(nextDate, R.string.operations_next_record));
            }
        }
        else // * saved but without records - message and disable View Records button
        {
            buttonViewRecords.setEnabled(false);
            textLine1.setText(R.string.operations_saved_not);
            textLine2.setText(concatenate(nextDate, R.string.operations_first_record));
        }

        buttonViewRecords.setOnClickListener(v -> onViewRecordsClick(dialog, code, nextDate, v));
        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    private void onViewRecordsClick(Dialog dialog, String code, String nextDate, View v)
    {
        dialog.dismiss();
        dialogListCreatedRecords(code, nextDate);
    }

    /**
     * Asks for confirmation; the reactivation itself runs in confirmReactivate on the row at
     * pointer.
     */
    private void reactivateOperation()
    {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textBody.setText(R.string.message_question_18);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(v -> confirmReactivate(dialog, v));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void deleteOperation(View view)
    {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textBody.setText(R.string.message_question_05);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(v -> confirmDelete(view, dialog, v));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * moveToId must come first: ResetOperation reads the operation's fields from the shared
     * cursor's current row.
     */
    private void confirmReactivate(Dialog dialog, View view)
    {
        database.moveToId(cursor, pointer);
        new ResetOperation().execute();
        dialog.dismiss();
    }

    /**
     * Lists the table_movements rows that share the operation's code, with their total and a
     * status line. The local cursor hides the fragment's list cursor and is closed by the Close
     * button. Delete All is disabled when there are no rows.
     */
    private void dialogListCreatedRecords(String code, String nextDate)
    {
        Currency currency = new Currency(context);
        Cursor cursor = getCursorMovements(code);
        AdapterList adapter = new AdapterList(context, cursor, database, func, currency, TEXT_SMALL, false);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_schedule, true);
        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        // getTotal walks the whole cursor and leaves it on the first row before the list displays
        // it.
        textTotal.setText(currency.format(getTotal(cursor)));

        ListView listView = customDialog.setListViewDialog(R.id.listSchedule, 5);
        listView.setAdapter(adapter);

        Button buttonDeleteAll = customDialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        TextView textInfo = customDialog.setTextDialog(R.id.textInfo);
        // An empty list counts as not started yet, so the status shows the first date instead of
        // the next one.
        textInfo.setText(getInfoMessage(nextDate, cursor.getCount() == 0));
        buttonDeleteAll.setEnabled(cursor.getCount() != 0);

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            onRecordItemClick(adapter, textTotal, parent, view, position, id);
        });

        buttonDeleteAll.setOnClickListener(v -> onDeleteAllClick(code, listView, buttonDeleteAll, textTotal, textInfo, v));
        buttonClose.setOnClickListener(v ->
        {
            cursor.close();
            dialog.dismiss();
        });
    }

    /**
     * Loads the row at pointer and sets isEnabled and isMaximum before opening the list, because
     * getInfoMessage reads those fields.
     */
    private void menuCreatedRecords()
    {
        database.moveToId(cursor, pointer);
        isEnabled = isEnabled();
        String code = getString("code");
        String nextDate = getString("next_date");

        isMaximum = false;
        int repeat = getInteger("repeat");
        // Example: repeat 12 with counter 12 sets isMaximum; repeat 0 never does, since 0 means no
        // limit.
        int counter = getInteger("counter");

        // *.the user reached the max. number of operations to create
        if (repeat != 0 && counter >= repeat) isMaximum = true;

        dialogListCreatedRecords(code, nextDate);
    }

    private void confirmDelete(View view, Dialog dialog, View v)
    {
        delete(view);
        dialog.dismiss();
    }

    private void delete(View view)
    {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.delete));
        // The row is removed only after the delete animation has finished. Its id is taken now,
        // because a tap on another row in between changes pointer.
        int id = pointer;
        new Handler().postDelayed(() -> removeOperation(id), func.getAnimationDelay());
    }

    private void removeOperation(int pointer)
    {
        // The id is quoted into the where clause as text.
        database.delete("table_automatics", "_id='" + pointer + "'");
        updateAdapter();
        func.toast(R.string.message_toast_02);
    }

    /**
     * Deletes every record created with this code, marks the operation inactive, and reloads the
     * open list from the now empty query with a zero total. pointer must still hold the
     * operation's id, since it names the row to deactivate.
     */
    private void delete(String code, ListView listView, Button buttonDelete, TextView textTotal)
    {
        database.delete("table_movements", "code='" + code + "'"); // *.delete records
        database.operationDeactivate(pointer); // *.deactivate operation
        Currency currency = new Currency(context);
        textTotal.setText(currency.format(0.0));
        Cursor cursor = getCursorMovements(code);
        listView.setAdapter(new AdapterList(context, cursor, database, func, currency, TEXT_SMALL, false));
        buttonDelete.setEnabled(false);
        // The main list is refreshed as well, because the row's enabled state changed.
        updateAdapter();
    }

    private void confirmDeleteAll(String code, ListView listView, Button buttonDelete, TextView textTotal, TextView textInfo, Dialog dialog, View v)
    {
        delete(code, listView, buttonDelete, textTotal);
        textInfo.setText(R.string.operations_inactive);
        dialog.dismiss();
    }

    private void onWeekSelected(List<String> list, Dialog dialog, AdapterView<?> parent, View view, int position, long id)
    {
        // Position 0 is the first name in week_days and is stored as 1, so each stays in the 1 to
        // 7 range that updateTextEach uses for weekly periods.
        each = position + 1; // * 1, 2, ...
        String text = list.get(position);
        spinnerEach.setText(text);
        dialog.dismiss();
    }

    private void onFrequentSelected(List<String> list, Dialog dialog, AdapterView<?> parent, View view, int position, long id)
    {
        // The position is stored as is, so the frequent_list order defines the PERIOD constants:
        // position 1 is weekly and position 3 is monthly.
        period = position; // *.0, 1, ...
        String text = list.get(position);
        spinnerFrequent.setText(text);

        // The label and each are recomputed from the start date for the new period.
        updateTextEach(initialDate);

        updateDialog();
        dialog.dismiss();
    }

    private void onRepeatSelected(List<String> list, Dialog dialog, AdapterView<?> parent, View view, int position, long id)
    {
        // Index 0 is no limit and index n is n repetitions, as built by getRepetitions.
        repeat = position;
        String text = list.get(position);
        spinnerRepeat.setText(text);
        dialog.dismiss();
    }

    private void onDateSelected(String date)
    {
        // An empty string means no date was picked, and the previous date stays.
        if (date.isEmpty()) return;
        initialDate = date; // * dd/MM/yyyy
        int iDay = func.getDayInteger(initialDate);
        // each is reset from the new start date: the day of the month, or of the week when weekly.
        each = iDay;
        date = func.getDateToDisplay(initialDate);
        spinnerStartDate.setText(date);
        updateTextEach(initialDate);
    }

    private void onAccountSelected(List<ModelAccounts> list, Dialog dialog, AdapterView<?> parent, View view, int position, long id)
    {
        // Changing the account also replaces the category with the account's first one for the
        // current sign. If the account has none, getFirstCategory returns the placeholder, which
        // is shown here and which saveOperation then rejects.
        ModelAccounts account = list.get(position);
        accountName = account.getAccount();
        spinnerAccount.setText(accountName);
        int image = account.getResource();
        imageAccount.setImageResource(image);
        String category = getFirstCategory();
        int resource = database.getCategoryIcon(category, sign, accountName, false);
        updateSpinnerCategory(category, resource);
        dialog.dismiss();
    }

    private void onCategorySelected(List<ModelCategories> list, Dialog dialog, AdapterView<?> parent, View view, int position, long id)
    {
        ModelCategories category = list.get(position);
        String name = category.getCategory();
        int resource = category.getResource();
        updateSpinnerCategory(name, resource);
        dialog.dismiss();
    }

    private void onDaySelected(List<String> list, Dialog dialog, AdapterView<?> parent, View view, int position, long id)
    {
        // Position 0 is day 1, so each runs from 1 to 31.
        each = position + 1; // * 1, 2, ...
        String text = list.get(position);
        spinnerEach.setText(text);
        dialog.dismiss();
    }

    private void onRecordItemClick(AdapterList adapter, TextView textTotal, AdapterView<?> parent, View view, int position, long id)
    {
        // The record menu receives the list adapter, the record id and the total view of this
        // dialog.
        MenuRecords menuRecords = new MenuRecords(context, adapter);
        menuRecords.setValues(id, "*");
        menuRecords.setTotal(textTotal);
        menuRecords.show(view);
    }

    private void onMenuActionSelected(View view, Dialog dialog, AdapterView<?> parent, View itemView, int position, long id)
    {
        // Positions come from the list built in showMenuActions; a position without a constant
        // only closes the menu.
        switch (position)
        {
            case OPERATION_EDIT: // *.edit
                editOperation(false);
                break;
            case OPERATION_DELETE:
                deleteOperation(view);
                break;
            case OPERATION_RECORDS_VIEW: // *.created records
                menuCreatedRecords();
                break;
            case OPERATION_RESET:
                reactivateOperation();
                break;
        }

        // The menu closes after the chosen action has opened its own dialog.
        dialog.dismiss();
    }

    private void onDeleteAllClick(String code, ListView listView, Button buttonDelete, TextView textTotal, TextView textInfo, View view)
    {
        deleteAllCreatedRecords(code, listView, buttonDelete, textTotal, textInfo);
    }

    private void deleteAllCreatedRecords(String code, ListView listView, Button buttonDelete, TextView textTotal, TextView textInfo)
    {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textBody.setText(R.string.message_question_16); // *.confirm delete all
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(v -> confirmDeleteAll(code, listView, buttonDelete, textTotal, textInfo, dialog, v));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Validates the dialog, writes the operation and, when it is enabled, creates its records in
     * the background. A zero amount or an empty field shows one warning. A category still at the
     * placeholder shows an income or expense warning, chosen by sign. Nothing is written unless
     * both checks pass.
     */
    private void saveOperation(Dialog dialog)
    {
        String sTitle = textTitle.getText().toString();
        String sAccount = spinnerAccount.getText().toString();
        String sCategory = spinnerCategory.getText().toString();
        String sAmount = editAmount.getText().toString();
        double amount = func.strToDouble(sAmount);
        String sDetail = editDetail.getText().toString();
        boolean isCorrect = false;

        // *.in case the amount field is empty
        if (amount != 0 && !sAmount.isEmpty())
        {
            // The placeholder text stands for no category chosen.
            if (sCategory.equals(func.getstr(R.string.spinner_category)))
            {
                if (sign.equals("+")) // *.is income
                {
                    customDialog.createDialog(R.string.message_attention_11, "", R.layout.dialog_attention);
                }
                else // * is expense
                {
                    customDialog.createDialog(R.string.message_attention_02, "", R.layout.dialog_attention);
                }
            }
            else isCorrect = true;
        }
        else
        {
            customDialog.createDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
        }

        if (isCorrect)
        {
            analytics.setTracker("new_frequent_record", "frequent_records");
            // The next date starts at the start date, so scheduling begins from the first
            // occurrence.
            nextDate = initialDate;
            Log.i(TAG, sTitle + " > initialDate: " + initialDate + ", nextDate: " + nextDate);
            // pointer is 0 for a new record and the row id for an edit.
            database.writeAutomatic(pointer, sTitle, period, repeat, each, isEnabled, sAccount, sCategory, amount, sign, sDetail, code, initialDate, nextDate);

            if (isEnabled)
            {
                // The current values are copied into the task, so changes to the fields while it
                // runs do not affect it.
                new StartOperation(code, initialDate, period, each, repeat).execute();
            }
            else
            {
                // A disabled record is only saved; no records are created for it.
                func.toast(R.string.message_toast_01);
            }

            // Runs before the background task ends; the task's onPostExecute refreshes the list
            // again once its records exist.
            updateAdapter();
            dialog.dismiss();
        }
    }

    private void resetSpinnerCategory()
    {
        // The empty-category icon is tinted with the theme text color, like the placeholder text.
        imageCategory.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageCategory, theme.getTextColor());
        spinnerCategory.setText(R.string.spinner_category);
        spinnerCategory.setTextColor(theme.getTextColor());
    }

    private void requestNewInterstitial()
    {
        // PRO users never load an ad, so interstitialAd stays null for them.
        if (!func.isPRO())
        {
            Log.i(ADS, "requestNewInterstitial()");
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(func.getstr(R.string.id_interstitial_frequent_records));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);

            interstitialAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError)
                {
                    Log.i(ADS, "failed to load interstitial: " + loadAdError.getMessage());
                }

                @Override
                public void onAdLoaded()
                {
                    super.onAdLoaded();
                    Log.i(ADS, "interstitial has been loaded!");
                }
            });
        }
    }

    private void showInterstitial()
    {
        // Shows the ad only once it has finished loading; otherwise the call only logs.
        if (!func.isPRO() && interstitialAd != null)
        {
            Log.i(ADS, "showInterstitial()");
            if (interstitialAd.isLoaded())
            {
                interstitialAd.show();
            }
            else Log.i(ADS, "interstitial was not loaded");
        }
    }

    /**
     * Reactivates the operation at the cursor's current row. Its created records are deleted, it
     * is marked active from its start date, and its records are created again. The row's values
     * are read in doInBackground, so confirmReactivate must move the cursor first. A
     * RuntimeException is logged and reported to Crashlytics, and the task still returns true, so
     * the summary shows whatever values were set before the failure.
     */
    @SuppressLint("StaticFieldLeak")
    private class ResetOperation extends AsyncTask<Void, Long, Boolean>
    {
        private ProgressDialog dlg;
        private int repeat, createdRecords;
        private String code, finalDate;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                Log.i(TAG, "reactivate() - " + getString("title"));
                int period = getInteger("period");
                int each = getInteger("each");
                repeat = getInteger("repeat");

                String initialDate = getString("initial_date");
                code = getString("code");

                // Sets the fragment's isEnabled, so a later list of created records reports the
                // operation as active.
                isEnabled = true;

                // Old records are removed first, so the new set replaces them instead of adding to
                // them.
                database.delete("table_movements", "code='" + code + "'"); // *.delete existing records
                database.operationActivate(pointer, initialDate);
                schedules.createRecordsFromOperation(code);

                // getMatches gives the count shown in the summary, and getFinalDate gives the date
                // shown with it.
                createdRecords = schedules.getMatches(initialDate, period, each, repeat);
                finalDate = schedules.getFinalDate(initialDate, period, each);
                Log.i(TAG, "createdRecords: " + createdRecords);
            }
            catch (RuntimeException e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.i(TAG, "Error: " + e.getMessage());
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The progress dialog from onPreExecute cannot be cancelled by the user, so it is
            // closed here.
            if (!isCancelled())
            {
                dlg.dismiss();

                if (result)
                {
                    func.toast(R.string.message_toast_01);

                    dialogSaved(code, finalDate, createdRecords, repeat);

                    updateAdapter();
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            dlg = ProgressDialog.show(context, func.getstr(R.string.dialog_progress), func.getstr(R.string.message_progress_02));
            dlg.setCancelable(false);
        }
    }

    /**
     * Creates the records for a just-saved enabled operation from values fixed at construction,
     * then shows the same summary as ResetOperation. Unlike ResetOperation, it deletes nothing
     * first. A RuntimeException is handled the same way, and the task still returns true.
     */
    @SuppressLint({"StaticFieldLeak", "WeakerAccess"})
    private class StartOperation extends AsyncTask<Void, Long, Boolean>
    {
        private ProgressDialog dlg;
        private final String code;
        private final String initialDate;
        private final int period;
        private final int each;
        private final int repeat;
        private int createdRecords;
        private String finalDate;

        StartOperation(String code, String initialDate, int period, int each, int repeat)
        {
            this.code = code;
            this.initialDate = initialDate;
            this.period = period;
            this.each = each;
            this.repeat = repeat;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                schedules.createRecordsFromOperation(code);

                createdRecords = schedules.getMatches(initialDate, period, each, repeat);
                finalDate = schedules.getFinalDate(initialDate, period, each);
                Log.i(TAG, "createdRecords: " + createdRecords);
            }
            catch (RuntimeException e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.i(TAG, "Error: " + e.getMessage());
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (!isCancelled())
            {
                dlg.dismiss();

                if (result)
                {
                    func.toast(R.string.message_toast_01);

                    dialogSaved(code, finalDate, createdRecords, repeat);

                    updateAdapter();
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            dlg = ProgressDialog.show(context, func.getstr(R.string.dialog_progress), func.getstr(R.string.message_progress_02));
            dlg.setCancelable(false);
        }
    }

    private String getString(String fieldName)
    {
        // These read the current row of the list cursor. Callers first put that cursor on the
        // selected operation's row with database.moveToId, and nothing here moves it.
        return database.getString(cursor, fieldName);
    }

    private int getInteger(String fieldName)
    {
        return database.getInteger(cursor, fieldName);
    }

    private boolean isEnabled()
    {
        return database.getBoolean(cursor, "enabled");
    }

    /**
     * Queries the whole table again and swaps the new cursor into the list. Every change to the
     * operations ends here, so this is also where the interstitial is offered.
     */
    private void updateAdapter()
    {
        cursor = database.getCursorOrder("table_automatics", "*", "_id");
        adapter.changeCursor(cursor);
        showInterstitial();
    }

    private void updateDialog()
    {
        // Keeps the switch, the sign buttons and the each selector in step with the fields after
        // any of them changes.
        switchOnOff.setChecked(isEnabled);

        if (sign.equals("+")) // * income
        {
            imageIncome.setImageResource(R.drawable.circular_plus);
            imageExpense.setImageResource(R.drawable.circular_minus_off);
        }
        else // * expense
        {
            imageIncome.setImageResource(R.drawable.circular_plus_off);
            imageExpense.setImageResource(R.drawable.circular_minus);
        }

        // The weekly to biannual periods have a day to pick; every other period (0, 2, or a value
        // above 6) hides the selector.
        if (period == PERIOD_WEEKLY ||
                period == PERIOD_MONTHLY ||
                period == PERIOD_BIMONTHLY ||
                period == PERIOD_QUARTERLY ||
                period == PERIOD_BIANNUAL)
            layoutEach.setVisibility(View.VISIBLE);
        else
            layoutEach.setVisibility(View.GONE);
    }

    /**
     * Parses a dd/MM/yyyy date by position and sets both the each label and each from it. The
     * month is lowered by one for Calendar. For weekly, DAY_OF_WEEK gives 1 for Sunday up to 7 for
     * Saturday, and that value minus one indexes week_days. Otherwise day 15 selects index 14, the
     * getDays entry for 15, and sets each to 15. A day that parses to 0 or less falls back to day
     * 1.
     */
    private void updateTextEach(String date)
    {
        // Shorter text, such as an empty string, is ignored and leaves the label and each
        // unchanged.
        if (date.length() >= 10)
        {
            int iDay = func.strToInt(date.substring(0, 2));
            int iMonth = func.strToInt(date.substring(3, 5)) - 1;
            int iYear = func.strToInt(date.substring(6, 10));

            if (period == PERIOD_WEEKLY) // WEEKLY
            {
                Calendar calendar = Calendar.getInstance();
                calendar.set(iYear, iMonth, iDay);
                List<String> days = func.getListFromResource(R.array.week_days);
                int day = calendar.get(Calendar.DAY_OF_WEEK);

                if (day >= 1 && day <= 7)
                {
                    String text = days.get(day - 1);
                    spinnerEach.setText(text);
                    each = day;
                }
            }
            else
            {
                List<String> days = getDays();
                String text;
                if (iDay > 0)
                    text = days.get(iDay - 1);
                else
                    text = func.getstr(R.string.day) + " 1";

                spinnerEach.setText(text);
                each = Math.max(iDay, 1);
            }
        }
    }

    /**
     * Sets only the label from a stored each. A value outside the list, such as 0 or 32 for a
     * monthly period or 8 for weekly, shows "?".
     */
    private void updateTextEach(int each)
    {
        int day = each - 1;

        List<String> days;

        if (period == PERIOD_WEEKLY)
            days = func.getListFromResource(R.array.week_days);
        else
            days = getDays();

        String text = "?";
        if (day >= 0 && day < days.size()) text = days.get(day);

        spinnerEach.setText(text);
    }

    private void updateTitle(String code, TextView textTitle)
    {
        // Looks the operation up by code rather than through the list cursor, whose position is
        // not on this row after a save.
        Cursor cursor = database.getCursorWhere("table_automatics", "*", "code='" + code + "'", "_id");

        if (cursor.moveToFirst())
        {
            String title = database.getString(cursor, "title");
            String sign = database.getString(cursor, "sign");
            int resource;

            if (sign.equals("+")) // * income
                resource = R.drawable.sign_round_income;
            else
                resource = R.drawable.sign_round_expense;

            textTitle.setText(title);
            // The sign icon is drawn below the title, the fourth drawable slot.
            textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, resource);
        }

        cursor.close();
    }

    private void updateSpinnerCategory(String category, int icon)
    {
        imageCategory.setImageResource(icon);
        spinnerCategory.setText(category);
        spinnerCategory.setTextColor(theme.getEditTextColor());
    }

    @NonNull
    private String concatenate(String date, int resource)
    {
        // The label goes on the first line and the full date on the second.
        return func.getstr(resource) + "\n" + func.getCompleteDate(date);
    }

    /**
     * Builds the 31 day labels; index i holds the label for day i + 1.
     */
    private List<String> getDays()
    {
        List<String> list = new ArrayList<>();

        for (int i = 1; i <= 31; i++)
            list.add(func.getstr(R.string.day) + " " + i);

        return list;
    }

    private String getTextRepeat(int index)
    {
        List<String> list = getRepetitions();
        return list.get(index);
    }

    /**
     * Builds 51 labels. Index 0 is forever, index 1 is one time, and indexes 2 to 50 are that many
     * times, so the index itself is the repeat count.
     */
    private List<String> getRepetitions()
    {
        List<String> list = new ArrayList<>();

        list.add(func.getstr(R.string.forever));
        list.add("1 " + func.getstr(R.string.time));

        for (int i = 2; i <= 50; i++)
        {
            String text = i + " " + func.getstr(R.string.times);
            list.add(text);
        }

        return list;
    }

    private String getTextFrequent(int index)
    {
        // Throws for an index outside the frequent_list array.
        List<String> list = func.getListFromResource(R.array.frequent_list);
        return list.get(index);
    }

    private String getFirstCategory()
    {
        // Defaults to the placeholder. With no categories for this account and sign, the spinner
        // is also reset to the empty-category look.
        String category = func.getstr(R.string.spinner_category);
        List<String> list = database.getCategories(accountName, sign);

        if (!list.isEmpty()) category = list.get(0);
        else resetSpinnerCategory();

        return category;
    }

    /**
     * Replaces the first "%1" in the operations_saved text with the number; for a text "%1
     * records" and 4, the result is "4 records". The text must contain "%1", because an index of
     * -1 makes substring throw.
     */
    private String getMessage(int amount)
    {
        String text = func.getstr(R.string.operations_saved);
        int index = text.indexOf("%1");
        String before = text.substring(0, index) + amount;
        String endOf = text.substring(index + 2);
        text = before + endOf;
        return text;
    }

    private String getInfoMessage(String nextDate, boolean isFirst)
    {
        // A disabled operation always reports inactive. An enabled one reports the maximum, or
        // else the first or next date depending on isFirst.
        if (isEnabled)
        {
            if (isMaximum)
            {
                return func.getstr(R.string.operations_maximum);
            }
            else
            {
                return concatenate(nextDate, (isFirst ? R.string.operations_first_record : R.string.operations_next_record));
            }
        }
        else
        {
            return func.getstr(R.string.operations_inactive);
        }
    }

    private Cursor getCursorMovements(String code)
    {
        // Stores the same filter and order in the preferences under cursor_where and cursor_order,
        // then queries the movements ordered by date_idx.
        preferences.edit().putString("cursor_where", "code='" + code + "'").putString("cursor_order", "date_idx").apply();
        return database.getCursorWhere("table_movements", "*", "code='" + code + "'",  "date_idx");
    }

    /**
     * Sums the amount column over all rows and returns 0 for an empty cursor. It then moves back
     * to the first row, so the cursor is at the start for the list that shares it.
     */
    private double getTotal(Cursor cursor)
    {
        double total = 0;

        if (cursor.moveToFirst())
        {
            do
            {
                total += database.getDouble(cursor, "amount");
            }
            while (cursor.moveToNext());

            cursor.moveToFirst();
        }

        return total;
    }
}
