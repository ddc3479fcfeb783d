/*
 * Shows one month of account movements, either as a six-week calendar grid or as a list of day
 * rows, with each day's income, expense and running balance. The user can filter by sign and
 * category, change accounts, open a day's records and export them. Every refresh goes through
 * update, which clears the per-day state, reads each day's sums from Database in readingDatabase,
 * paints the cells and list in updateCalendar, sets the toolbar in updateControls and stores the
 * settings with saveChanges. The month, year, style, sign, filters and category are kept in
 * SharedPreferences, and getCursor reads the stored sign back when a day's records are listed.
 * listCSV and listExport are shared buffers that both the month export and the day dialog refill
 * before handing them to FileShare.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCalendar;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileShare;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCalendar;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelCell;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.MenuRecords;
import mic.app.gastosdiarios.utils.Theme;

/**
 * The cell grid is built for each new view in onCreateView, but data is loaded only by update,
 * which onResume calls, so the cells stay empty until the fragment resumes.
 */
public class FragmentAgenda extends Fragment {

    /**
     * layoutCalendar holds the grid and layoutList the day list; updateControls shows one of them
     * according to calendarStyle, and update hides the grid behind layoutProgress while it reads.
     */
    private LinearLayout layoutCalendar;
    private LinearLayout layoutList;
    private LinearLayout layoutProgress;
    /**
     * The 42 grid cells in row order, r1c1 to r6c7; readingDatabase marks the cells that hold days
     * of the month, and updateCalendar blanks the others.
     */
    private final List<ModelCell> listModelCell = new ArrayList<>();
    /**
     * One entry per day of the shown month, in day order, so list position p is day p + 1; it
     * backs the list view and the month export and is cleared at the start of each update.
     */
    private final List<ModelCalendar> listModelCalendar = new ArrayList<>();
    /**
     * Rows for the Excel export, refilled by createListToExport for the month and by
     * createDetailsFromCell for one day; both methods clear the two lists together and add to both
     * in the same step, so index i of each describes the same row.
     */
    private final List<String[]> listCSV = new ArrayList<>();
    private final List<ModelExport> listExport = new ArrayList<>();
    private TextView textMonth;
    private TextView spinnerCategories;
    private ImageButton imageList;
    private ImageButton imageShare;
    private ImageButton imageIncome;
    private ImageButton imageExpense;
    /**
     * Set when a record in the matching detail dialog is tapped, so closing that dialog reruns
     * update only if a record may have changed.
     */
    private boolean isListEdited;
    private boolean isCellEdited;
    /**
     * When both flags are true the grid shows everything and the category is forced to all; when
     * exactly one is true, calendarSign becomes + or - and the category spinner is enabled.
     */
    private boolean showIncome;
    private boolean showExpense;
    /**
     * calendarMonth runs from 1 to 12 and go carries it into calendarYear; readingDatabase
     * subtracts 1 for java.util.Calendar, whose months start at 0.
     */
    private int calendarYear;
    private int calendarMonth;
    /**
     * CALENDAR shows the grid and LINEAR the day list; the value is stored under agenda_type.
     */
    private int calendarStyle;
    private String calendarCategory;
    private String calendarMonthName;
    /**
     * * means both signs; it becomes + or - when only income or only expense is shown, as set by
     * updateControls and read back from preferences by getCursor.
     */
    private String calendarSign;
    private Context context;
    private Activity activity;
    private View view;
    private Database database;
    private Function func;
    private CustomDialog customDialog;
    private Theme theme;
    private AdapterCalendar adapter;
    private Currency currency;
    private SharedPreferences preferences;
    private static final int GO_LEFT = 0;
    private static final int GO_RIGHT = 1;
    private static final int CALENDAR = 0;
    private static final int LINEAR = 1;
    /**
     * Passed to AdapterList by both detail dialogs.
     */
    private static final int TEXT_SMALL = 0;
    /**
     * Page codes for changeActivity; the first three are also stored as pager_index before
     * ActivityAddRecords starts.
     */
    private static final int FRAGMENT_ADD_INCOME = 0;
    private static final int FRAGMENT_ADD_EXPENSE = 1;
    private static final int FRAGMENT_TRANSFER = 2;
    private static final int LAST_FRAGMENT = 3;
    private String selectedAccount;
    // The values of the ?s in the where that getCursor last stored (the category)
    private String[] cursorArgs = {};
    private static final String MY_TAG = "MY_CALENDAR";
    private ListView listBalance;
    /**
     * Account selection codes stored under account_selection by saveAccountSelection.
     */
    private static final int ONE = 1;
    private static final int MULTIPLE = 2;
    private static final int ALL = 3;
    private TextView textSelectedAccount;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast expects the host to be an Activity; the context is kept because every helper
        // created in onCreateView needs it.
        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The retained instance survives configuration changes, so onCreateView runs again on the
        // same fields with a fresh view.
        setRetainInstance(true);
        view = inflater.inflate(R.layout.fragment_agenda, container, false);
        currency = new Currency(context);
        func = new Function(context);
        customDialog = new CustomDialog(context);
        theme = new Theme(context, view);
        database = new Database(context);
        selectedAccount = func.getSelectedAccounts(database);
        preferences = func.getSharedPreferences();
        // Saved settings are read back with defaults taken from today's date, so a first launch
        // opens on the current month in grid style, with both signs shown and all categories.
        calendarMonthName = preferences.getString("agenda_name_month", func.getMonthName(func.getDate()));
        calendarMonth = preferences.getInt("agenda_number_month", func.getMonthInteger(func.getDate()));
        calendarYear = preferences.getInt("agenda_number_year", func.getYearInteger(func.getDate()));
        calendarSign = preferences.getString("agenda_sign", "*");
        calendarStyle = preferences.getInt("agenda_type", CALENDAR);
        showExpense = preferences.getBoolean("agenda_show_expense", true);
        showIncome = preferences.getBoolean("agenda_show_income", true);
        calendarCategory = preferences.getString("agenda_category", func.getstr(R.string.all));
        // first_date and last_date are reset to empty each time the view is created.
        preferences.edit().putString("first_date", "").apply();
        preferences.edit().putString("last_date", "").apply();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        Objects.requireNonNull(appCompatActivity);
        appCompatActivity.setSupportActionBar(toolbar);
        // The fragment's toolbar becomes the activity's action bar with an empty menu; the image
        // buttons below act as this screen's toolbar actions.
        toolbar.getMenu().clear();

        // The account button belongs to ActivityMain, so each new view replaces its listener with
        // one that opens this fragment's account popup under the main toolbar.
        ActivityMain.actionButtonAccount.setOnClickListener(v -> showPopupAccounts(ActivityMain.toolbar));
        textSelectedAccount = theme.setTextView(R.id.textSelectedAccount);
        setTextSelectedAccount(selectedAccount);

        theme.setLayoutMain(R.id.layoutMain);
        layoutCalendar = view.findViewById(R.id.layoutCalendar);
        layoutList = view.findViewById(R.id.layoutList);
        layoutProgress = view.findViewById(R.id.layoutProgress);
        listBalance = theme.setListView(R.id.listBalances, 5);
        // The row position indexes listModelCalendar directly, which lines up because
        // updateCalendar builds the list adapter from that same list.
        listBalance.setOnItemClickListener((parent, view, position, id) -> dialogDetailFromList(listModelCalendar.get(position).getDate(), listModelCalendar.get(position).getDayBalance()));

        ImageButton imagePrevious = theme.setImageButtonCell(R.id.buttonLeft);
        ImageButton imageNext = theme.setImageButtonCell(R.id.buttonRight);
        textMonth = theme.setCellSunday(R.id.textMonth);
        imageList = theme.setImageButtonToolbar(R.id.imageList);
        imageShare = theme.setImageButtonToolbar(R.id.imageShare);
        imageIncome = theme.setImageButtonToolbar(R.id.imageIncome);
        imageExpense = theme.setImageButtonToolbar(R.id.imageExpense);
        spinnerCategories = theme.setSpinner(R.id.spinnerCategories);
        imageList.setImageResource(R.drawable.simple_agenda_list_white);
        imageShare.setImageResource(R.drawable.simple_share_white);
        spinnerCategories.setText(calendarCategory);

        imagePrevious.setOnClickListener(v -> go(GO_LEFT));
        imageNext.setOnClickListener(v -> go(GO_RIGHT));
        textMonth.setOnClickListener(v -> getListMonths());
        // Switching style only changes which layout is visible and stores the choice; no data is
        // reread, since every update fills both layouts.
        imageList.setOnClickListener(v -> {
            calendarStyle = calendarStyle == CALENDAR ? LINEAR : CALENDAR;
            updateControls();
            saveChanges();
        });
        imageShare.setOnClickListener(this::exportMonthToExcel);
        // Toggling a sign reruns update, because updateControls derives calendarSign and the
        // category from the two flags, and readingDatabase sums by that category.
        imageIncome.setOnClickListener(v -> {
            showIncome = !showIncome;
            update();
        });
        imageExpense.setOnClickListener(v -> {
            showExpense = !showExpense;
            update();
        });
        spinnerCategories.setOnClickListener(v -> showListCategories());
        // Builds the empty grid and headers; the update in onResume fills them.
        createCalendar();

        return view;
    }

    private void exportMonthToExcel(View v) {
        // Exporting requires the PRO license; without it only the license dialog is shown.
        if (func.isPRO()) {
            // The rows come from listModelCalendar as the last update left it, and textMonth
            // supplies the title.
            createListToExport();
            FileShare fileShare = new FileShare(context);
            fileShare.setFileExcelFromAgenda(textMonth.getText().toString(), listCSV, listExport);
        } else {
            customDialog.dialogLicenseRequired();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The month is reread each time the fragment resumes, for example after ActivityAddRecords
        // closes.
        update();
        new SetAnalytics(context);
        // floating_button chooses how the shared ActivityMain buttons behave. A value of 1 makes
        // the single floating button open the add screen without changing the stored pager_index.
        // A value of 2 wires the three menu buttons to income, expense and transfer. Any other
        // value leaves their listeners untouched.
        int type = preferences.getInt("floating_button", 1);
        if (type == 1) {
            ActivityMain.floatingActionButton.setOnClickListener(v -> {
                ActivityMain.actionMenu.close(true);
                changeActivity(LAST_FRAGMENT);

            });
        }
        if (type == 2) {
            ActivityMain.buttonAddIncome.setOnClickListener(v -> {
                ActivityMain.actionMenu.close(true);
                changeActivity(FRAGMENT_ADD_INCOME);
            });
            ActivityMain.buttonAddExpense.setOnClickListener(v -> {
                ActivityMain.actionMenu.close(true);
                changeActivity(FRAGMENT_ADD_EXPENSE);
            });
            ActivityMain.buttonTransfer.setOnClickListener(v -> {
                ActivityMain.actionMenu.close(true);
                changeActivity(FRAGMENT_TRANSFER);
            });
        }
    }

    //method on click: spinnerCategories
    private void showListCategories() {
        // Categories are listed for the current sign and the first selected account, with the
        // current category passed in; the spinner is enabled only when exactly one sign is shown,
        // so calendarSign is + or - here.
        String firstSelectedAccount = database.getFirstSelectedAccount();
        List<ModelCategories> listRow = database.getListRowCategories(calendarCategory, calendarSign, firstSelectedAccount, true);
        // When there are no categories to pick, the user is offered the create-categories dialog
        // instead.
        if (!listRow.isEmpty()) {
            Dialog dialog;
            dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView;
            listView = customDialog.setListViewDialog(R.id.listView);
            AdapterCategoriesSelection adapterCategories;
            adapterCategories = new AdapterCategoriesSelection(context, func.isTablet(), listRow);
            listView.setAdapter(adapterCategories);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The choice takes effect through a full update, which also saves it as
                // agenda_category.
                calendarCategory = listRow.get(position).getCategory();
                spinnerCategories.setText(calendarCategory);
                update();
                dialog.dismiss();
            });
        } else {
            customDialog.dialogCreateCategories(selectedAccount);
        }
    }

    private void updateCalendar() {
        // Cells in the month are first reset to the normal style, then given the Sunday style and
        // finally the today style, so the today style is applied last.
        for (ModelCell cell : listModelCell) {
            if (cell.isCalendarDay()) {
                cell.setCellNormal();
                if (cell.isSunday()) cell.setCellSunday();
                if (cell.isToday()) cell.setCellToday();
                String day = String.valueOf(cell.getDay());
                String inc = "";
                // Income and expense stay blank when they are zero, while the balance is always
                // shown. For example, a day with income 0, expense 12.5 and balance 300 shows an
                // empty income line.
                if (cell.getIncome() > 0d) inc = currency.format(cell.getIncome());
                String exp = "";
                if (cell.getExpense() > 0d) exp = currency.format(cell.getExpense());
                String bal = currency.format(cell.getBalance());
                cell.updateCellData(day, inc, exp, bal);
            } else {
                // Cells outside the month are marked unused and all four of their texts are
                // emptied.
                cell.setCellUnused();
                cell.updateCellData("", "", "", "");
            }
        }
        // readingDatabase creates each ModelCalendar with day 0, so the days are numbered here
        // from the list order.
        for (int i = 0; i < listModelCalendar.size(); i++) listModelCalendar.get(i).setDay(i+1);
        // A new adapter is created on every call, replacing the one that readingDatabase notifies.
        adapter = new AdapterCalendar(context, func, currency, listModelCalendar);
        listBalance.setAdapter(adapter);
    }

    private void createCalendar() {
        // 6 rows by 7 columns gives 42 cells, which is enough for a 31-day month that starts in
        // the last column (6 + 31 = 37). Each cell's view id is found by the name r<row>c<col>,
        // for example r2c3. A view made again (the instance is retained) drops the cells of the
        // view it replaces.
        listModelCell.clear();
        for (int i = 1; i <= 6; i++) {
            for (int j = 1; j <= 7; j++) {
                ModelCell cell;
                String cellName = "r" + i + "c" + j;
                cell = new ModelCell(getResource(cellName));
                listModelCell.add(cell);
            }
        }
        // A Sunday start shows week_days indexes 0 to 6 in order; a Monday start shows 1 to 6 and
        // moves index 0 to the last column, the same column readingDatabase uses for a Sunday
        // under that setting.
        TextView header1 = theme.setHeaderText(R.id.h1);
        TextView header2 = theme.setHeaderText(R.id.h2);
        TextView header3 = theme.setHeaderText(R.id.h3);
        TextView header4 = theme.setHeaderText(R.id.h4);
        TextView header5 = theme.setHeaderText(R.id.h5);
        TextView header6 = theme.setHeaderText(R.id.h6);
        TextView header7 = theme.setHeaderText(R.id.h7);
        List<String> weekDays = func.getListFromResource(R.array.week_days);
        if (preferences.getString("week_start_day", "sunday").equals("monday")) {
            header1.setText(shortDay(weekDays.get(1)));
            header2.setText(shortDay(weekDays.get(2)));
            header3.setText(shortDay(weekDays.get(3)));
            header4.setText(shortDay(weekDays.get(4)));
            header5.setText(shortDay(weekDays.get(5)));
            header6.setText(shortDay(weekDays.get(6)));
            header7.setText(shortDay(weekDays.get(0)));
        } else {
            header1.setText(shortDay(weekDays.get(0)));
            header2.setText(shortDay(weekDays.get(1)));
            header3.setText(shortDay(weekDays.get(2)));
            header4.setText(shortDay(weekDays.get(3)));
            header5.setText(shortDay(weekDays.get(4)));
            header6.setText(shortDay(weekDays.get(5)));
            header7.setText(shortDay(weekDays.get(6)));
        }
        // The four head views are only styled here; no text is set on them.
        theme.setHeaderText(R.id.head1);
        theme.setHeaderText(R.id.head2);
        theme.setHeaderText(R.id.head3);
        theme.setHeaderText(R.id.head4);
        for (ModelCell cell : listModelCell) {
            // Each cell inflates its own cell_agenda view inside the layout whose id getResource
            // resolved.
            ViewGroup layout = view.findViewById(cell.getId());
            View cellView = activity.getLayoutInflater().inflate(R.layout.cell_agenda, layout, false);
            cell.setCellView(context, layout, cellView);
            // The listener reads the cell's date and balance at click time, so it sees whatever
            // the latest update stored.
            cell.getLayoutCell().setOnClickListener(v -> dialogDetailFromCell(cell.getDate(), cell.getBalance()));
        }
    }

    /**
     * Cuts a day name to its first three characters and keeps shorter names whole; for example,
     * Monday becomes Mon.
     */
    private String shortDay(String dayName) {
        String result = dayName;
        if (result.length() >= 3) result = result.substring(0, 3);
        return result;
    }

    /**
     * Resolves a view id from its resource name at run time; Resources.getIdentifier returns 0
     * when no id has that name.
     */
    private int getResource(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Computes the opening balance of the shown month: the initial balance plus income minus
     * expense for every earlier year and for each earlier month of calendarYear. For March 2024 it
     * adds every stored year before 2024, then January and February 2024. These sums are called
     * without a category argument.
     */
    private double getRemaining() {
        double income = 0, expense = 0;
        List<String> years = database.getYears("DESC");
        // Years are compared as numbers after strToInt, so the DESC order does not affect the
        // total.
        if (years.size() > 0)
            for (int i = 0; i < years.size(); i++) {
                int year = func.strToInt(years.get(i));
                if (year < calendarYear) {
                    income = income + getSum("+", "year='" + year + "'");
                    expense = expense + getSum("-", "year='" + year + "'");
                }
            }
        // Months are written into the where without padding, for example month='2'.
        for (int i = 1; i <= 12; i++) {
            if (i < calendarMonth) {
                income = income + getSum("+", "year='" + calendarYear + "' AND month='" + i + "'");
                expense = expense + getSum("-", "year='" + calendarYear + "' AND month='" + i + "'");
            }
        }
        double initialBalance = database.getInitialBalance();
        return income - expense + initialBalance;
    }

    //This method display the income and expense for each cell in the agenda
    private void readingDatabase() {
        Calendar calendar = Calendar.getInstance();
        String weekStartDay = preferences.getString("week_start_day", "sunday");
        // Calendar months start at 0, so calendarMonth 3 becomes month 2 here, and the date string
        // adds the 1 back.
        int month = calendarMonth - 1;
        int year = calendarYear;
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);
        // Moving to the 1st gives the month's length and the weekday of the 1st, where DAY_OF_WEEK
        // runs from SUNDAY = 1 to SATURDAY = 7.
        calendar.set(year, month, 1);
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // offset shifts cell indexes so that the first cell used satisfies index + offset = the
        // DAY_OF_WEEK of the 1st. With a Sunday start, offset is 1, so a month starting on a
        // Wednesday (4) begins at cell 3, the fourth column. With a Monday start, offset 2 puts a
        // Monday 1st (2) at cell 0 and a Wednesday 1st at cell 2, while a Sunday 1st gets offset
        // -5 and starts at cell 6, the last column.
        int offset = 1;
        if (weekStartDay.equals("monday")) {
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            switch (firstDayOfWeek) {
                case Calendar.SUNDAY:
                    offset = -5;
                    break;
                default:
                    offset = 2;
            }
        }
        // remaining starts as the balance before the 1st and then adds each day's income minus
        // expense, so every cell shows the balance at the end of its day.
        double remaining = getRemaining();
        // A chosen category is the value of the ? that getSql adds.
        String[] args = calendarCategory.equals(func.getstr(R.string.all)) ? new String[0] : new String[]{calendarCategory};
        int day = 1;
        for (int index = 0; index < listModelCell.size(); index++) {
            ModelCell cell = listModelCell.get(index);
            // Once the first cell passes the offset test, every later cell passes too, so the days
            // fill consecutive cells until daysInMonth is reached.
            if ((index + offset) >= firstDayOfWeek && day <= daysInMonth) {
                String date = func.doubleDigit(day) + "/" + func.doubleDigit(month+1) + "/" + year;
                double income = getSum("+", getSql(date), args);
                double expense = getSum("-", getSql(date), args);
                remaining = remaining + income - expense;
                // The calendar is moved to each day only to read its weekday for the Sunday mark.
                calendar.set(year, month, day);
                cell.setCellData(date, day, income, expense, remaining);
                cell.setCalendarDay(true);
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek == Calendar.SUNDAY) cell.setSunday(true);
                // month and Calendar.MONTH are both zero-based, so the today test compares like
                // values.
                if (day == currentDay && month == currentMonth && year == currentYear) cell.setToday(true);
                ModelCalendar modelCalendar;
                // The day number stays 0 here; updateCalendar sets it later from the list order.
                modelCalendar = new ModelCalendar(selectedAccount, calendarCategory, date, 0, month, year, income, expense, remaining);
                listModelCalendar.add(modelCalendar);
                if (adapter != null) adapter.notifyDataSetChanged();
                day++;
            }
        }
    }

    /**
     * The number of ? marks here must match the args readingDatabase passes: none for all
     * categories and one otherwise.
     */
    private String getSql(String date) {
        String where = "date='" + date + "'";
        if (!calendarCategory.equals(func.getstr(R.string.all))) where = where + " AND category=?";
        return where;
    }

    /**
     * Sums one sign over the rows matching where through Database.getSumMultiCurrency, passing the
     * class's simple name with a fixed suffix as a label; with no args the call receives an empty
     * array.
     */
    private double getSum(String sign, String where, String... args) {
        return database.getSumMultiCurrency(sign, where, getClass().getSimpleName() + " (664)", args);
    }

    /**
     * Each move reruns update, which also stores the new month and year.
     */
    private void go(int where) {
        // Going left from January gives December of the previous year, and going right from
        // December gives January of the next.
        if (where == GO_LEFT) {
            if (calendarMonth > 1) calendarMonth = calendarMonth - 1;
            else {
                calendarMonth = 12;
                calendarYear = calendarYear - 1;
            }
            update();
        }
        if (where == GO_RIGHT) {
            if (calendarMonth < 12) calendarMonth = calendarMonth + 1;
            else {
                calendarMonth = 1;
                calendarYear = calendarYear + 1;
            }
            update();
        }
    }

    /**
     * Applies visibility values such as View.VISIBLE to the income and expense lines of all 42
     * cells, unused ones included.
     */
    private void show(int incomeVisibility, int expenseVisibility) {
        for (ModelCell cell : listModelCell) {
            cell.showIncome(incomeVisibility);
            cell.showExpense(expenseVisibility);
        }
    }

    // This method restores the default settings after refreshing the information
    private void updateControls() {
        // The sign is reset to * here and becomes + or - below only when exactly one flag is true.
        // When both flags are false, the sign stays *, the spinner stays disabled and the cell
        // lines keep their previous visibility.
        calendarSign = "*";
        imageIncome.setImageResource(R.drawable.simple_income_white);
        imageExpense.setImageResource(R.drawable.simple_expense_white);
        spinnerCategories.setText(calendarCategory);
        spinnerCategories.setEnabled(false);
        // In LINEAR style the sign buttons and the spinner are hidden, but the flags keep their
        // values and still shape the data.
        if (calendarStyle == CALENDAR) {
            imageList.setImageResource(R.drawable.simple_agenda_list_white);
            layoutList.setVisibility(View.GONE);
            layoutCalendar.setVisibility(View.VISIBLE);
            imageShare.setVisibility(View.GONE);
            imageIncome.setVisibility(View.VISIBLE);
            imageExpense.setVisibility(View.VISIBLE);
            spinnerCategories.setVisibility(View.VISIBLE);
        } else {
            imageList.setImageResource(R.drawable.simple_agenda_white);
            layoutList.setVisibility(View.VISIBLE);
            layoutCalendar.setVisibility(View.GONE);
            spinnerCategories.setVisibility(View.INVISIBLE);
            imageShare.setVisibility(View.VISIBLE);
            imageIncome.setVisibility(View.INVISIBLE);
            imageExpense.setVisibility(View.INVISIBLE);
        }
        // Tint the toolbar buttons with the theme's text color
        int textColor = theme.getTextColor();
        theme.changeDrawableColor(imageList, textColor);
        theme.changeDrawableColor(imageShare, textColor);
        theme.changeDrawableColor(imageIncome, textColor);
        theme.changeDrawableColor(imageExpense, textColor);
        // When both signs are shown the category filter is dropped, so a category picked under a
        // single sign does not carry over.
        if (showIncome && showExpense) {
            calendarCategory = func.getstr(R.string.all);
            spinnerCategories.setText(calendarCategory);
            imageIncome.setImageResource(R.drawable.simple_income_enabled);
            imageExpense.setImageResource(R.drawable.simple_expense_enabled);
            show(View.VISIBLE, View.VISIBLE);
        } else {
            if (showIncome) {
                calendarSign = "+";
                imageIncome.setImageResource(R.drawable.simple_income_enabled);
                spinnerCategories.setEnabled(true);
                show(View.VISIBLE, View.INVISIBLE);
            }
            // The two ifs are independent, but because the case where both are true is handled
            // above, at most one of them runs.
            if (showExpense) {
                calendarSign = "-";
                imageExpense.setImageResource(R.drawable.simple_expense_enabled);
                spinnerCategories.setEnabled(true);
                show(View.INVISIBLE, View.VISIBLE);
            }
        }

    }

    /**
     * Writes every agenda setting through one editor so they are applied together; getCursor later
     * reads agenda_sign from these values.
     */
    private void saveChanges() {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putInt("agenda_number_month", calendarMonth);
        editor.putInt("agenda_number_year", calendarYear);
        editor.putString("agenda_name_month", calendarMonthName);
        editor.putString("agenda_sign", calendarSign);
        editor.putInt("agenda_type", calendarStyle);
        editor.putBoolean("agenda_show_expense", showExpense);
        editor.putBoolean("agenda_show_income", showIncome);
        editor.putString("agenda_category", calendarCategory);
        editor.apply();
    }

    /**
     * For calendarMonth 3 and year 2024 this takes months entry 2 and appends ", 2024"; a month
     * outside 1 to 12 leaves the title empty.
     */
    private void updateNameMonth() {
        String result = "";
        if (calendarMonth >= 1 && calendarMonth <= 12) {
            result = func.getElementFromResource(calendarMonth-1, R.array.months) + ", " + calendarYear;
        }
        Log.i(MY_TAG, "month: "+result);

        textMonth.setText(result);
    }

    private void dialogDetailFromCell(String date, double balance) {
        // Both detail dialogs require the PRO license.
        if (!func.isPRO()) {
            customDialog.dialogLicenseRequired();
        } else {
            // The flag is reset for each dialog, so a later close refreshes only for edits made in
            // that dialog.
            isCellEdited = false;
            final Dialog dialog;
            dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
            ListView listDetail;
            listDetail = customDialog.setListViewDialog(R.id.listDetail, 5);
            TextView textTotal;
            textTotal = customDialog.setTotalText(R.id.textTotal);
            Button buttonExport;
            buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
            Button buttonClose;
            buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
            textTotal.setText(currency.format(balance));
            TextView textCurrencyUsed = customDialog.setTextDialog(R.id.textCurrencyUsed);
            // When currency.isCurrencyHidden() is true, the dialog spells out the ISO code in use;
            // otherwise that line is removed.
            if (currency.isCurrencyHidden()) {
                String currencyUsed = func.getstr(R.string.currency_used);
                currencyUsed += " " + currency.getIsoCode();
                textCurrencyUsed.setText(currencyUsed);
                textCurrencyUsed.setVisibility(View.VISIBLE);
            } else {
                textCurrencyUsed.setVisibility(View.GONE);
            }
            // This call also refills listCSV and listExport with the same records, which the
            // export button below sends.
            Cursor cursor = createDetailsFromCell(date);
            final AdapterList adapter = new AdapterList(context, cursor, database, func, currency, TEXT_SMALL, true);
            listDetail.setAdapter(adapter);
            listDetail.setOnItemClickListener((parent, view, position, id) -> {
                    isCellEdited = true;
                    // cursorArgs is read when the item is tapped, so the menu receives the
                    // category value that getCursor set for this day's query.
                    editRecords(view, adapter, id, textTotal, cursorArgs);
            });
            // With no records, the export button stays disabled.
            if (cursor.getCount() == 0) buttonExport.setEnabled(false);
            buttonExport.setOnClickListener(v -> {
                FileShare fileShare = new FileShare(context);
                fileShare.setFileExcelAgendaDetail2(func.getCompleteDate(date), listCSV, listExport);
            });
            buttonClose.setOnClickListener(v -> {
                // The cursor handed to the adapter is closed only by this button, after the
                // optional update.
                if (isCellEdited) update();
                cursor.close();
                dialog.dismiss();
            });
        }
    }

    private void dialogDetailFromList(String date, double balance) {
        if (!func.isPRO()) {
            customDialog.dialogLicenseRequired();
        } else {
            isListEdited = false;
            final Dialog dialog;
            dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
            ListView listDetail;
            listDetail = customDialog.setListViewDialog(R.id.listDetail, 5);
            TextView textTotal;
            textTotal = customDialog.setTotalText(R.id.textTotal);
            Button buttonExport;
            buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
            Button buttonClose;
            buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
            textTotal.setText(currency.format(balance));
            TextView textCurrencyUsed;
            textCurrencyUsed = customDialog.setTextDialog(R.id.textCurrencyUsed);
            if (currency.isCurrencyHidden()) {
                String currencyUsed = func.getstr(R.string.currency_used);
                currencyUsed += " " + currency.getIsoCode();
                textCurrencyUsed.setText(currencyUsed);
                textCurrencyUsed.setVisibility(View.VISIBLE);
            } else textCurrencyUsed.setVisibility(View.GONE);
            // Unlike the cell dialog, this list shows every record of the selected accounts on
            // that date with no sign or category filter, and its export receives the cursor itself
            // instead of the shared buffers.
            Cursor cursor = database.getCursorWhere("table_movements", "*", database.getSqlAccounts()+" AND date='"+date+"'", "");
            final AdapterList adapter = new AdapterList(context, cursor, database, func, currency, TEXT_SMALL, true);
            listDetail.setAdapter(adapter);
            listDetail.setOnItemClickListener((parent, view, position, id) -> {
                    isListEdited = true;
                    // No args are given, so MenuRecords receives an empty array, while the cell
                    // dialog passes cursorArgs.
                    editRecords(view, adapter, id, textTotal);
            });
            if (cursor.getCount() == 0) buttonExport.setEnabled(false);
            buttonExport.setOnClickListener(v -> {
                FileShare fileShare = new FileShare(context);
                // The export reads from the open cursor, so it has to run before the close button
                // closes it.
                fileShare.setFileExcelAgendaDetail1(func.getCompleteDate(date), cursor);
            });
            buttonClose.setOnClickListener(v -> {
                if (isListEdited) update();
                cursor.close();
                dialog.dismiss();
            });
        }
    }

    /**
     * Formats one day for the CSV buffer: the day number as text, followed by the three amounts
     * through currency.format.
     */
    private String[] convertToArray(int day, double income, double expense, double balance) {
        return new String[]{String.valueOf(day), currency.format(income),
                currency.format(expense), currency.format(balance)};

    }

    /**
     * Rebuilds both export buffers from listModelCalendar, one row per day of the shown month;
     * before any update has read a month, the buffers end up empty.
     */
    private void createListToExport() {
        listCSV.clear();
        listExport.clear();
        for (int i = 0; i < listModelCalendar.size(); i++) {
            ModelCalendar modelCalendar = listModelCalendar.get(i);
            listExport.add(new ModelExport(modelCalendar.getDay(),
                                            modelCalendar.getDayIncome(),
                                            modelCalendar.getDayExpense(),
                                            modelCalendar.getDayBalance()));
            listCSV.add(convertToArray(modelCalendar.getDay(),
                                        modelCalendar.getDayIncome(),
                                        modelCalendar.getDayExpense(),
                                        modelCalendar.getDayBalance()));
        }
    }

    /**
     * Lists one day's records for the cell dialog and fills the export buffers with them,
     * numbering rows from 1.
     */
    private Cursor createDetailsFromCell(String date) {
        listCSV.clear();
        listExport.clear();
        int row = 1;
        Cursor cursor = database.getCursorWhere("table_movements", "*", database.getSqlAccounts(), "");
        // Both branches below replace this cursor.
        cursor.close();
        // When neither sign is shown, a query with month='0' is returned instead and the buffers
        // stay empty.
        if (showIncome || showExpense) {
            String sign;
            cursor = getCursor(date);
            // The loop reads the cursor all the way through before it is returned to the caller.
            if (cursor.moveToFirst()) {
                do {
                    String recordDate = database.getString(cursor,"date");
                    String time = database.getString(cursor,"time");
                    String account = database.getString(cursor,"account");
                    String category = database.getString(cursor,"category");
                    sign = database.getString(cursor,"sign");
                    String detail = database.getString(cursor,"detail");
                    double amount = database.getDouble(cursor, "amount");
                    // For example, a record with sign - and amount 25 gives income 0, expense 25
                    // and -25 in the CSV row. Any sign other than + is negated in that row, while
                    // only + and - feed the income and expense fields.
                    double income = sign.equals("+") ? amount : 0d;
                    double expense = sign.equals("-") ? amount : 0d;
                    if (!sign.equals("+")) {
                        amount = amount * -1;
                    }
                    listCSV.add(addRow(row, recordDate, time, account, category, amount, detail));
                    listExport.add(new ModelExport(row, recordDate, time, account, category, detail, income, expense));
                    row++;
                } while (cursor.moveToNext());
            }
        } else cursor = database.getCursorWhere("table_movements", "*", "month='0'", "");
        return cursor;
    }

    /**
     * Builds one day's query from the sign stored in preferences. The sign * gives every record of
     * the selected accounts on that date, + or - adds a sign test, and a chosen category adds
     * category=? with its value kept in cursorArgs. Results are ordered by sign.
     */
    private Cursor getCursor(String date) {
        String where, sign = preferences.getString("agenda_sign", "*");
        cursorArgs = new String[0];
        if (sign.equals("*")) {
            where = database.getSqlAccounts() + " AND date='" + date + "'";
        } else {
            if (calendarCategory.equals(func.getstr(R.string.all)))
                where = database.getSqlAccounts() + " AND date='" + date + "'" + " AND sign='" + sign + "'";
            else {
                where = database.getSqlAccounts() + " AND date='" + date + "'" + " AND sign='" + sign + "'" + " AND category=?";
                cursorArgs = new String[]{calendarCategory};
            }
        }
        // The where and the order are also stored in preferences, and sum_where is emptied.
        preferences.edit().putString("sum_where", "").apply();
        preferences.edit().putString("cursor_where", where).apply();
        preferences.edit().putString("cursor_order", "sign").apply();
        return database.getCursorWhere("table_movements", "*", where, "sign", cursorArgs);
    }

    private String[] addRow(int row, String date, String time, String account, String category, double amount, String detail) {
        return new String[]{String.valueOf(row), date, time, account, category, currency.format(amount), detail};
    }

    /**
     * Opens a month picker marked with the current title; choosing position p sets calendarMonth
     * to p + 1 and keeps calendarYear, and update then rebuilds the title from calendarMonth.
     */
    private void getListMonths() {
        String currentMonth;
        currentMonth = textMonth.getText().toString();
        final Dialog dialog;
        dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> months = getMonths();
        final ListView listView;
        listView = func.createListToChoose(dialog, currentMonth, months);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            calendarMonth = position + 1;
            String monthName = months.get(position);
            calendarMonthName = monthName;
            String monthText = monthName + ", " + calendarYear;
            textMonth.setText(monthText);
            update();
            dialog.dismiss();
        });
    }

    /**
     * Copies the months resource into a list whose order matches the picker positions.
     */
    private ArrayList<String> getMonths() {
        String[] months = this.getResources().getStringArray(R.array.months);
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list, months);
        return list;
    }

    /**
     * Opens the record menu for row id, anchored at the tapped view, and hands MenuRecords any
     * args along with the total view.
     */
    private void editRecords(View v, AdapterList adapter, long id, TextView textTotal, String... args) {
        MenuRecords menuRecords = new MenuRecords(context, adapter);
        menuRecords.setValues(id, "*");
        menuRecords.setArgs(args);
        menuRecords.setTotal(textTotal);
        menuRecords.show(v);
    }

    private void update() {
        // Order matters here. Cells and listModelCalendar are cleared first because
        // readingDatabase appends one entry per day, and without the clear the previous month's
        // days would remain. updateCalendar needs the filled list. updateControls sets the sign
        // and may reset the category before the reading, and the views again after it.
        // saveChanges writes everything last.
        layoutCalendar.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
        for (ModelCell cell : listModelCell) cell.clear();
        listModelCalendar.clear();
        updateNameMonth();
        updateControls();
        readingDatabase();
        layoutCalendar.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);
        updateCalendar();
        updateControls();
        saveChanges();
    }

    /**
     * The last entry of the account list is the ALL choice and the one before it is MULTIPLE;
     * every earlier position is a single account. Each choice stores its code under
     * account_selection before the database changes.
     */
    private void showPopupAccounts(View v) {
        final List<ModelAccounts> accounts = func.getListRowAccounts(database);
        final PopupWindow popupWindow;
        popupWindow = customDialog.buildPopupWindow(v);
        final ListView listView;
        listView = new ListView(context);
        final AdapterAccountsSelection adapter;
        adapter = new AdapterAccountsSelection(context, func.isTablet(), accounts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            popupWindow.dismiss();
            if (position == (accounts.size() - 1)) { // ALL
                saveAccountSelection(ALL);
                // setAccount with an empty name keeps the selection just made and only refreshes.
                database.selectAllAccounts();
                setAccount("");
            } else if (position == (accounts.size() - 2)) { // MULTIPLE
                saveAccountSelection(MULTIPLE);
                // The multi-selection dialog refreshes the screen when its OK button is pressed.
                dialogMultiSelection();
            } else { // ONE
                saveAccountSelection(ONE);
                String account;
                // A single account replaces the whole selection, and Currency is rebuilt
                // afterwards.
                account = accounts.get(position).getAccount();
                setAccount(account);
            }
        });
        customDialog.displayPopup(popupWindow, v, listView);
    }

    private void saveAccountSelection(int selection) {
        preferences.edit().putInt("account_selection", selection).apply();
    }

    private void dialogMultiSelection() {
        // Each tap selects or unselects the account in the database at once and mirrors the change
        // on the model so the adapter redraws. The dialog cannot be cancelled, so it ends only
        // through OK with at least one account selected.
        List<ModelAccounts> accounts = database.getListRowAccounts(false, false);
        final Dialog dialog;
        dialog = customDialog.buildDialog(R.layout.dialog_list_accounts, true);
        final ListView listView;
        listView = customDialog.setListViewDialog(R.id.listView);
        final AdapterAccountsSelection adapter;
        adapter = new AdapterAccountsSelection(context, func.isTablet(), accounts);
        dialog.setCancelable(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelAccounts modelAccount;
            modelAccount = accounts.get(position);
            String accountName = modelAccount.getAccount();
            if (modelAccount.isSelected()) {
                database.unSelectAccount(accountName);
                modelAccount.setSelected(false);
            } else {
                database.selectAccount(accountName);
                modelAccount.setSelected(true);
            }
            accounts.set(position, modelAccount);
            adapter.notifyDataSetChanged();
        });
        Button buttonOk;
        buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOk.setOnClickListener(v -> {
            List<String> selectedAccounts;
            selectedAccounts = database.getListSelectedAccounts();
            // An empty selection shows an attention message and keeps the dialog open.
            if (selectedAccounts.isEmpty()) {
                customDialog.createDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
            } else {
                // A multi-selection that ends with a single account is stored as ONE.
                if (selectedAccounts.size() == 1) saveAccountSelection(ONE);
                setAccount("");
                dialog.dismiss();
            }
        });
    }

    /**
     * A non-empty name becomes the only selected account, while an empty one keeps the current
     * database selection; either way the label and the data are refreshed from that selection.
     */
    private void setAccount(String account) {
        if (!account.isEmpty()) {
            database.unSelectAllAccounts();
            database.selectAccount(account);
            currency = new Currency(context);
        }
        selectedAccount = func.getSelectedAccounts(database);

        setTextSelectedAccount(selectedAccount);
        update();
    }

    private void setTextSelectedAccount(String text) {
        // For example, with getMaxLength() of 10, a 12-character name shows its first 10
        // characters followed by "..."; a name of exactly 10 characters is also cut and gets "..."
        // appended.
        if (text.length() >= func.getMaxLength()) {
            String s = text.substring(0, func.getMaxLength()) + "...";
            textSelectedAccount.setText(s);
        } else textSelectedAccount.setText(text);
    }

    /**
     * Starts ActivityAddRecords only while the fragment is attached to an activity.
     */
    private void changeActivity(int page) {
        if ((activity != null) && (isAdded())) {
            Class<?> clas;
            clas = null;
            switch (page) {
                case FRAGMENT_ADD_EXPENSE:
                case FRAGMENT_ADD_INCOME:
                case FRAGMENT_TRANSFER:
                    // For the three add pages the page code is stored as pager_index first,
                    // whereas LAST_FRAGMENT leaves pager_index unchanged.
                    preferences.edit().putInt("pager_index", page).apply();
                    clas = ActivityAddRecords.class;
                    break;
                case LAST_FRAGMENT:
                    clas = ActivityAddRecords.class;
            }
            startActivity(new Intent(activity, clas));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        }
    }

}
