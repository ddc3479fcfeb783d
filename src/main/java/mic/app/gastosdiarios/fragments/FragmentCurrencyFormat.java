/*
 * Lets the user set how amounts are displayed (separator style, symbol or ISO code, which side
 * they go on, number of decimals) and manage the stored currency rows. onCreateView loads the
 * saved settings and the selected currency, then wires the selectors. Each selector change updates
 * a field and calls updateSample, which formats a fixed number and writes all five settings back
 * to SharedPreferences. The currency list is backed by the cursor field. A tap stores the row id
 * in pointer, and edit, delete and apply each move that shared cursor to pointer before reading
 * from it. After a database write, updateAdapter swaps in a freshly queried cursor, and onDestroy
 * closes the last one.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityCurrencyFormat;
import mic.app.gastosdiarios.adapters.AdapterCurrenciesCursor;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterSimpleText;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.models.ModelSimpleText;
import mic.app.gastosdiarios.utils.AddNewCurrencies;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentCurrencyFormat extends Fragment {

    private Function func;
    private Theme theme;
    private Activity activity;
    private Context context;
    private SharedPreferences preferences;
    private AdapterCurrenciesCursor adapter;
    private Database database;
    private CustomDialog customDialog;
    private TextView textSample;
    private TextView textFormat1;
    private TextView textFormat2;
    private TextView textLeft;
    private TextView textRight;
    private TextView spinnerDecimals;

    /**
     * ISO code and symbol of the currency currently marked as selected; updateSample uses them and
     * applyCurrency replaces them.
     */
    private String isoCode;
    private String symbol;
    /**
     * Only 0, 2, 3, 4, 5 or 6 can be set through the decimals dialog; the default is 2 when
     * nothing is saved.
     */
    private int decimals;
    private int gravity;
    /**
     * 0 means ',' grouping with '.' decimals, and 1 means the reverse; updateSelectors treats any
     * value other than 0 like 1.
     */
    private int format;
    /**
     * Row id of the last tapped currency, which moveToId, delete and writeCurrency all use as the
     * _id.
     */
    private int pointer;

    private boolean isVisibleSymbol;
    private boolean isVisibleIsoCode;

    private Cursor cursor;

    private static final int GRAVITY_LEFT = 0;
    private static final int GRAVITY_RIGHT = 1;

    /**
     * These values must match the order of the items added in showListActions, because
     * onListActionClick switches on the tapped position.
     */
    private static final int CURRENCY_EDIT = 0;
    private static final int CURRENCY_DELETE = 1;
    private static final int CURRENCY_APPLY = 2;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast assumes the host is an Activity; AdapterImageText and the delete animation use
        // it.
        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_currency_format, container, false);
        func = new Function(context);
        customDialog = new CustomDialog(context);
        preferences = func.getSharedPreferences();
        database = new Database(context);
        theme = new Theme(context, view);

        theme.setLayoutMain(R.id.layoutMain);

        // Defaults used when nothing is saved yet: no symbol, no ISO code, left side, format 0 and
        // 2 decimals.
        isVisibleSymbol = preferences.getBoolean("symbol_visible", false);
        isVisibleIsoCode = preferences.getBoolean("iso_code_visible", false);
        gravity = preferences.getInt("currency_gravity", GRAVITY_LEFT);
        format = preferences.getInt("currency_format", 0);
        decimals = preferences.getInt("decimals_number", 2);

        // The instance is created only for what its constructor does and is not kept.
        new AddNewCurrencies(context);

        isoCode = database.getISOCode();
        symbol = database.getSymbol();

        // When no currency is selected, USD with "$" becomes the selection, using the same
        // clear-then-set pair as applyCurrency.
        if (isoCode.isEmpty()) {
            isoCode = "USD";
            symbol = "$";
            database.unSelectAllCurrencies();
            database.setISOCode(isoCode);
        }

        textSample = theme.setTextView(R.id.textSample);
        textSample.setTextColor(theme.getAccentColor());
        // This runs before the selectors and switches exist and only needs textSample. It also
        // saves preferences, which rewrites the values just read.
        updateSample();

        LinearLayout layoutFormat = view.findViewById(R.id.layoutFormat);
        layoutFormat.setBackgroundResource(theme.getButtonBorderResource());

        textFormat1 = theme.setSelector(view, R.id.textFormat1);
        textFormat2 = theme.setSelector(view, R.id.textFormat2);

        LinearLayout layoutDirection = view.findViewById(R.id.layoutDirection);
        layoutDirection.setBackgroundResource(theme.getButtonBorderResource());

        textLeft = theme.setSelector(view, R.id.textLeft);
        textRight = theme.setSelector(view, R.id.textRight);

        List<String> gravitiesList = func.getListFromResource(R.array.gravities);
        textLeft.setText(gravitiesList.get(0));
        textRight.setText(gravitiesList.get(1));

        // Must follow the four setSelector calls, since it writes to all four text views.
        updateSelectors();

        theme.setTextView(R.id.textDecimals);
        spinnerDecimals = theme.setSpinner(R.id.spinnerDecimals);
        spinnerDecimals.setText(String.valueOf(decimals));

        Switch switchSymbol = theme.setSwitch(R.id.switchSymbol);
        Switch switchIso = theme.setSwitch(R.id.switchIsoCode);

        // The switches are set before their listeners are attached at the lines below, so the
        // initial state does not call updateSample or save again.
        switchSymbol.setChecked(isVisibleSymbol);
        switchIso.setChecked(isVisibleIsoCode);

        textFormat1.setOnClickListener(this::onFormatOneClick);
        textFormat2.setOnClickListener(this::onFormatTwoClick);
        textLeft.setOnClickListener(this::onGravityLeftClick);
        textRight.setOnClickListener(this::onGravityRightClick);
        spinnerDecimals.setOnClickListener(this::showListDecimals);
        switchSymbol.setOnCheckedChangeListener(this::onSymbolVisibleChanged);
        switchIso.setOnCheckedChangeListener(this::onIsoCodeVisibleChanged);

        ListView listCurrencies = theme.setListView(R.id.listCurrencies);
        // The cursor is kept in a field because scrolling, editing, deleting and applying all read
        // from it.
        cursor = getCursor();
        adapter = new AdapterCurrenciesCursor(context, cursor, database);
        listCurrencies.setAdapter(adapter);
        scrollListCurrencies(listCurrencies);

        listCurrencies.setOnItemClickListener(this::onCurrencyItemClick);

        ((ActivityCurrencyFormat) Objects.requireNonNull(getActivity())).setAddListener(this::addCurrency);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        new SetAnalytics(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (cursor != null) cursor.close();
    }

    /**
     * Registered with the host activity as its add listener, so its action opens the editor in
     * insert mode.
     */
    private void addCurrency() {
        editCurrency(true);
    }

    private void scrollListCurrencies(ListView listView) {
        // The handler is created on the calling thread's looper, so the scroll runs 200 ms after
        // onCreateView has returned the view.
        new Handler().postDelayed(() -> scrollToSelectedCurrency(listView), 200);
    }

    /**
     * Walks every row and scrolls to each one whose selected flag is set. This leaves the shared
     * cursor past its last row; later readers reposition it with moveToId first.
     */
    private void scrollToSelectedCurrency(ListView listView) {
        if (cursor.moveToFirst()) {
            do {
                if (database.getBoolean(cursor, "selected")) listView.smoothScrollToPosition(cursor.getPosition());
            } while (cursor.moveToNext());
        }
    }

    /**
     * Highlights the active option in each of the two button pairs: filled background and white
     * text, while the other button loses its background and takes the theme text color.
     */
    private void updateSelectors() {
        // The selected button gets this drawable resource; a background of 0 clears the other
        // button.
        int selectedBackground = theme.getButtonFilledResource();
        int textColor1 = context.getResources().getColor(R.color.white);
        int textColor2 = theme.getTextColor();

        if (format == 0) {
            textFormat1.setBackgroundResource(selectedBackground);
            textFormat1.setTextColor(textColor1);
            textFormat2.setBackgroundResource(0);
            textFormat2.setTextColor(textColor2);
        } else {
            textFormat1.setBackgroundResource(0);
            textFormat1.setTextColor(textColor2);
            textFormat2.setBackgroundResource(selectedBackground);
            textFormat2.setTextColor(textColor1);
        }

        if (gravity == GRAVITY_LEFT) {
            textLeft.setBackgroundResource(selectedBackground);
            textLeft.setTextColor(textColor1);
            textRight.setBackgroundResource(0);
            textRight.setTextColor(textColor2);
        } else {
            textLeft.setBackgroundResource(0);
            textLeft.setTextColor(textColor2);
            textRight.setBackgroundResource(selectedBackground);
            textRight.setTextColor(textColor1);
        }
    }

    /**
     * Formats 6785.0 with the current settings into textSample, then persists every setting. For
     * example, format 0, decimals 2, symbol "$" shown on the left gives "$ 6,785.00"; with format
     * 1 it gives "$ 6.785,00".
     */
    private void updateSample() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        char decimalSeparator;
        char groupingSeparator;
        // getDecimals gives one more zero than decimals, so decimals 2 builds "#,##0.000".
        // setMaximumFractionDigits below lowers the fraction length to 2, and DecimalFormat lowers
        // the minimum to match, giving "6,785.00".
        String pattern = "#,##0." + getDecimals(decimals);
        String sample;

        if (format == 1) {
            groupingSeparator = '.';
            decimalSeparator = ',';
        } else {
            groupingSeparator = ',';
            decimalSeparator = '.';
        }

        if (isVisibleSymbol) {
            symbols.setCurrencySymbol(symbol);

            if (gravity == GRAVITY_RIGHT) {
                pattern = "#,##0." + getDecimals(decimals) + " \u00A4";
            } else {
                pattern = "\u00A4 #,##0." + getDecimals(decimals);
            }
        }

        symbols.setGroupingSeparator(groupingSeparator);
        // With the currency sign in the pattern, API 34 and up group with the monetary separator;
        // lower levels use the grouping separator there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            symbols.setMonetaryGroupingSeparator(groupingSeparator);
        symbols.setDecimalSeparator(decimalSeparator);
        // With the currency sign in the pattern, DecimalFormat uses the monetary decimal
        // separator, so both are set to the same char.
        symbols.setMonetaryDecimalSeparator(decimalSeparator);

        // This local DecimalFormat hides the int field format for the rest of the method; the
        // choice between separators was already made above.
        DecimalFormat format = new DecimalFormat(pattern, symbols);
        // With decimals 0 and the pattern "#,##0.00", both minimum and maximum fraction digits
        // become 0, so the sample is "6,785" without a separator.
        format.setMaximumFractionDigits(Math.max(decimals, 0));

        sample = format.format(6785.0);

        // The ISO code is added outside the formatted number. With the symbol also shown on the
        // left, the text is "USD $ 6,785.00".
        if (isVisibleIsoCode) {
            if (gravity == GRAVITY_RIGHT) {
                sample = format.format(6785.0) + " " + isoCode;
            } else {
                sample = isoCode + " " + format.format(6785.0);
            }
        }

        textSample.setText(sample);
        // Every sample refresh persists all five settings; apply() writes in the background
        // without waiting.
        savePreferences();
    }

    /**
     * Uses the same keys that onCreateView reads, so a rename has to be made in both places.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("decimals_number", decimals);
        editor.putBoolean("symbol_visible", isVisibleSymbol);
        editor.putBoolean("iso_code_visible", isVisibleIsoCode);
        editor.putInt("currency_gravity", gravity);
        editor.putInt("currency_format", format);
        editor.apply();
    }

    private void onFormatOneClick(View v) {
        format = 0;
        updateSelectors();
        updateSample();
    }

    private void onFormatTwoClick(View v) {
        format = 1;
        updateSelectors();
        updateSample();
    }

    private void onGravityLeftClick(View v) {
        gravity = GRAVITY_LEFT;
        updateSelectors();
        updateSample();
    }

    private void onGravityRightClick(View v) {
        gravity = GRAVITY_RIGHT;
        updateSelectors();
        updateSample();
    }

    private void onSymbolVisibleChanged(CompoundButton v, boolean isChecked) {
        isVisibleSymbol = isChecked;
        updateSample();
    }

    private void onIsoCodeVisibleChanged(CompoundButton v, boolean isChecked) {
        isVisibleIsoCode = isChecked;
        updateSample();
    }

    private void showListDecimals(View v) {
        final Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);

        List<ModelSimpleText> arrayList = new ArrayList<>();
        // There is no 1 in the list, so positions after the first map to position + 1 in
        // onDecimalsSelected. The entry equal to the current value is flagged.
        arrayList.add(new ModelSimpleText("0", decimals == 0));
        arrayList.add(new ModelSimpleText("2", decimals == 2));
        arrayList.add(new ModelSimpleText("3", decimals == 3));
        arrayList.add(new ModelSimpleText("4", decimals == 4));
        arrayList.add(new ModelSimpleText("5", decimals == 5));
        arrayList.add(new ModelSimpleText("6", decimals == 6));

        AdapterSimpleText adapter = new AdapterSimpleText(context, arrayList);
        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onDecimalsSelected(dialog, parent, view, position, id));

        customDialog.setPositionChange(dialog, v);
    }

    private void onDecimalsSelected(Dialog dialog, AdapterView<?> parent, View view, int position,
                                   long id) {
        // Must stay in step with the list built in showListDecimals; a position with no case
        // leaves decimals unchanged but still refreshes and dismisses.
        switch (position) {
            case 0:
                decimals = 0;
                break;
            case 1:
                decimals = 2;
                break;
            case 2:
                decimals = 3;
                break;
            case 3:
                decimals = 4;
                break;
            case 4:
                decimals = 5;
                break;
            case 5:
                decimals = 6;
                break;
        }

        spinnerDecimals.setText(String.valueOf(decimals));
        updateSample();
        dialog.dismiss();
    }

    /**
     * Returns n + 1 zeros, or "00" for n = 0. updateSample then sets the real fraction length with
     * setMaximumFractionDigits.
     */
    private String getDecimals(int n) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i <= n; i++) {
            builder.append("0");
        }

        if (n == 0) builder = new StringBuilder("00");
        return builder.toString();
    }

    private void onCurrencyItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list item id is taken as the row's _id and narrowed to int.
        pointer = (int) id;
        showListActions(view);
    }

    private void showListActions(View v) {
        final Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);
        List<ModelImageText> itemList = new ArrayList<>();
        itemList.add(new ModelImageText(R.drawable.option_edit, R.string.edit));
        itemList.add(new ModelImageText(R.drawable.option_delete, R.string.delete));
        itemList.add(new ModelImageText(R.drawable.option_change_icon, R.string.select_currency));

        ListView listView = dialog.findViewById(R.id.listView);
        AdapterImageText adapterImageText = new AdapterImageText(activity, func.isTablet(),
                itemList, true);

        listView.setAdapter(adapterImageText);
        // v is the tapped currency row; it is passed on so delete can animate that row.
        listView.setOnItemClickListener((parent, view, position, id) ->
                onListActionClick(v, dialog, parent, view, position, id));

        customDialog.setPositionChange(dialog, v);
    }

    private void onListActionClick(View v, Dialog dialog, AdapterView<?> parent, View view,
            int position, long id) {
        switch (position) {
            case CURRENCY_EDIT:
                editCurrency(false);
                break;
            case CURRENCY_DELETE:
                deleteCurrency(v);
                break;
            case CURRENCY_APPLY:
                applyCurrency();
                break;
        }

        // Dismisses the actions popup after any choice, including when the choice opened a second
        // dialog.
        dialog.dismiss();
    }

    private void deleteCurrency(View v) {
        database.moveToId(cursor, pointer);
        // The selected currency cannot be deleted; an attention message is shown instead of the
        // confirmation.
        if (database.getBoolean(cursor, "selected")) {
            customDialog.createDialog(R.string.message_attention_45, "", R.layout.dialog_attention);
        } else {
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
            TextView text = customDialog.setTextDialog(R.id.textBody);
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

            text.setText(R.string.message_question_01);
            // Deletion only happens after OK; Cancel just closes the dialog.
            buttonOk.setOnClickListener(button -> confirmDelete(dialog, v, button));
            buttonCancel.setOnClickListener(button -> dialog.dismiss());
        }
    }

    private void confirmDelete(Dialog dialog, View v, View view) {
        dialog.dismiss();
        delete(v);
    }

    private void delete(View v) {
        // pointer is an int, so the where clause holds only digits, quoted as a string.
        database.delete("table_currencies", "_id=\'" + pointer + "'");
        func.toast(R.string.message_toast_02);

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.delete);
        v.startAnimation(animation);

        // The cursor is replaced only after the animation delay, so the delete animation plays on
        // the row that is still shown.
        new Handler().postDelayed(this::updateAdapter, func.getAnimationDelay());
    }

    /**
     * Queries again and hands the new cursor to the adapter; the field is updated too, so later
     * moveToId calls see current rows.
     */
    private void updateAdapter() {
        cursor = getCursor();
        adapter.changeCursor(cursor);
    }

    /**
     * insert is true from the activity's add action and false from the Edit item in the list
     * actions. Only edit mode reads the row at pointer.
     */
    private void editCurrency(boolean insert) {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_currency, true);
        TextView dialogTitle = customDialog.setTitleDialog(R.id.titleDialog);
        TextView text1 = customDialog.setTextDialog(R.id.text1);
        TextView text2 = customDialog.setTextDialog(R.id.text2);
        EditText editISOCode = customDialog.setEditDialog(R.id.editISOCode);
        EditText editSymbol = customDialog.setEditDialog(R.id.editSymbol);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        dialogTitle.setText(insert ? R.string.currency_new : R.string.currency_edit);
        // AllCaps upper-cases the ISO code as it is typed; the symbol field has no filter.
        editISOCode.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        if (insert) {
            editISOCode.setText("");
            editSymbol.setText("");
        } else {
            // Edit mode fills the fields from the row of pointer.
            database.moveToId(cursor, pointer);
            editISOCode.setText(database.getString(cursor, "iso_code"));
            editSymbol.setText(database.getString(cursor, "symbol"));
        }

        buttonSave.setOnClickListener(v -> onSaveCurrencyClick(insert, editISOCode, editSymbol, dialog, v));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void onSaveCurrencyClick(boolean insert, EditText code, EditText symbol, Dialog dialog, View v) {
        saveCurrency(insert, code, symbol, dialog);
    }

    private void saveCurrency(boolean insert, EditText code, EditText symbol, Dialog dialog) {
        // Both values are trimmed, so input made only of spaces counts as empty below.
        String iso = code.getText().toString().trim();
        String sym = symbol.getText().toString().trim();

        // The duplicate check runs before the empty checks. In edit mode it also passes pointer,
        // the row being edited. Each failed check shows an attention dialog and leaves the editor
        // open.
        if (insert) {
            if (database.existISOCode(iso)) {
                customDialog.createDialog(R.string.message_exist_iso_code, "", R.layout.dialog_attention);
                return;
            }
        } else {
            if (database.existISOCode(iso, pointer)) {
                customDialog.createDialog(R.string.message_exist_iso_code, "", R.layout.dialog_attention);
                return;
            }
        }

        if (iso.isEmpty()) {
            customDialog.createDialog(R.string.message_attention_43, "", R.layout.dialog_attention);
            return;
        }

        if (sym.isEmpty()) {
            customDialog.createDialog(R.string.message_attention_44, "", R.layout.dialog_attention);
            return;
        }

        String category = "";
        // Passes 0 as the id when inserting and pointer when editing; the category is always an
        // empty string here.
        database.writeCurrency(insert ? 0 : pointer, iso, sym, category);
        updateAdapter();

        dialog.dismiss();
    }

    /**
     * Makes the tapped row the selected currency. The sample and list update at once, while
     * changing the accounts' currency waits for the user to confirm in the dialog.
     */
    private void applyCurrency() {
        database.moveToId(cursor, pointer);
        isoCode = database.getString(cursor, "iso_code");
        symbol = database.getString(cursor, "symbol");

        // All rows are cleared before setISOCode, the same pair used in the fallback in
        // onCreateView.
        database.unSelectAllCurrencies();
        database.setISOCode(isoCode);

        dialogUpdateCurrencyAccounts(isoCode);
        // A new cursor is needed so the list reflects the changed selection.
        updateAdapter();
        updateSample();
    }

    /**
     * Asks whether the accounts should take the new ISO code; No only closes the dialog and leaves
     * them unchanged.
     */
    private void dialogUpdateCurrencyAccounts(String isoCode) {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView text = customDialog.setTextDialog(R.id.textBody);
        Button buttonYes = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonNo = customDialog.setButtonDialog(R.id.buttonCancel);

        text.setText(R.string.message_question_17);
        buttonYes.setOnClickListener(v -> confirmUpdateCurrencyAccounts(isoCode, dialog, v));
        buttonNo.setOnClickListener(v -> dialog.dismiss());
    }

    private void confirmUpdateCurrencyAccounts(String isoCode, Dialog dialog, View view) {
        updateCurrencyAccounts(isoCode, dialog);
    }

    private void updateCurrencyAccounts(String isoCode, Dialog dialog) {
        // Runs only after Yes; the toast confirms the change and the dialog closes afterward.
        database.updateCurrencyAccounts(isoCode);

        Toast.makeText(context, R.string.message_toast_01, Toast.LENGTH_LONG).show();
        dialog.dismiss();
    }

    /**
     * Returns all columns of table_currencies, ordered by iso_code, which gives the list order and
     * the positions that scrollToSelectedCurrency scrolls to.
     */
    private Cursor getCursor() {
        return database.getCursorOrder("table_currencies", "*", "iso_code");
    }
}
