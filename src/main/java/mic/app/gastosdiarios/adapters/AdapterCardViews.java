/*
 * Fills a RecyclerView of dashboard cards, each of which draws totals, recent daily flow, the
 * latest records or a category breakdown from the Database for one selected period. update() reads
 * the enabled rows of table_cardviews in their stored order and adds an invisible spacer card at
 * the end; onBindViewHolder then routes each position by its card id to an update method that runs
 * the queries and fills that holder. The period, date, week, biweek, month and year fields are
 * shared by all cards: updateDates loads them from SharedPreferences, onItemSwiped moves them, and
 * saveDates writes them back before update() rebinds everything. Card clicks either write report
 * filter preferences and pass a fragment id to the host activity, or open ActivityAddRecords with
 * a mode.
 */
package mic.app.gastosdiarios.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.adapters.recyclerview.ItemTouchHelperAdapter;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.graphics.ChartView;
import mic.app.gastosdiarios.graphics.FlowView;
import mic.app.gastosdiarios.holders.HolderBalance;
import mic.app.gastosdiarios.holders.HolderBalanceRemainings;
import mic.app.gastosdiarios.holders.HolderButtons01;
import mic.app.gastosdiarios.holders.HolderButtons02;
import mic.app.gastosdiarios.holders.HolderButtons03;
import mic.app.gastosdiarios.holders.HolderChartPie;
import mic.app.gastosdiarios.holders.HolderEmpty;
import mic.app.gastosdiarios.holders.HolderFlowRecentDays;
import mic.app.gastosdiarios.holders.HolderLastTenRecords;
import mic.app.gastosdiarios.holders.HolderManager;
import mic.app.gastosdiarios.holders.HolderSummaryByCategory;
import mic.app.gastosdiarios.models.ModelCardview;
import mic.app.gastosdiarios.models.ModelFlow;
import mic.app.gastosdiarios.models.ModelReportCategory;
import mic.app.gastosdiarios.utils.Colors;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterCardViews extends RecyclerView.Adapter<HolderManager> implements ItemTouchHelperAdapter {

    private static final String TAG = "ADAPTER_CARD_VIEWS";
    /**
     * Helper that supplies the current date, date parts, localized strings, the shared preferences
     * and the tablet flag used throughout the adapter.
     */
    private final Function func;
    private final Activity activity;
    /**
     * The host activity cast to the listener; the constructor throws ClassCastException if the
     * activity does not implement OnChangeFragmentListener.
     */
    private final OnChangeFragmentListener commander;
    private final Context context;
    private final SharedPreferences preferences;
    private final Database database;
    /**
     * Rebuilt from scratch by each update(): visible cards in stored order, followed by the spacer
     * card when the table had any row.
     */
    private ArrayList<ModelCardview> mItems;
    /**
     * Recreated on every update() so formatting follows the current currency settings; used for
     * the period totals, not for the per-record amounts in the last-records card.
     */
    private Currency currency;
    /**
     * Light grey with alpha 150 of 255, painted behind the overlay messages that sit on top of
     * sample or empty charts.
     */
    private final int transparentBackground = Color.argb(150, 240, 240, 240);
    /**
     * Written by getListFlow and read straight afterwards by updateFlowRecentDays, so getListFlow
     * must run before the FlowView is built.
     */
    private boolean isCardFlowEmpty = false;
    /**
     * Guard against starting ActivityAddRecords twice; startActivityAddRecords sets it and clears
     * it again after 1000 ms.
     */
    private boolean isOpeningActivityAddRecords = false;
    private final boolean isTablet;

    // Cardviews
    private static final int CARD_BALANCE = 1;
    /**
     * Card ids serve both as RecyclerView view types and as the id_card values stored in
     * table_cardviews.
     */
    private static final int CARD_BALANCE_REMAINING = 2;
    private static final int CARD_LAST_TEN_RECORDS = 3;
    private static final int CARD_SUMMARY_BY_CATEGORY = 4;
    private static final int CARD_CHART_PIE = 5;
    private static final int CARD_BUTTONS_ADD_01 = 6;
    private static final int CARD_BUTTONS_ADD_02 = 7;
    private static final int CARD_BUTTONS_ADD_03 = 8;
    /**
     * The flow card has id 0, so ids do not follow screen order; the screen order comes from the
     * number column instead.
     */
    private static final int CARD_FLOW_RECENT_DAYS = 0;
    /**
     * No table row carries this id; update() appends it as the last item and marks it visible.
     */
    private static final int CARD_EMPTY = 99;

    // Buttons
    private static final int BUTTON_INCOME = 0;
    /**
     * Mode values stored under pager_index before ActivityAddRecords starts: 0 income, 1 expense,
     * 2 transfer.
     */
    private static final int BUTTON_EXPENSE = 1;
    private static final int BUTTON_TRANSFER = 2;
    /**
     * Fragment ids handed to commander.changeFragment; they are a separate numbering from the
     * button modes even where the values coincide.
     */
    private static final int FRAGMENT_MOVEMENT_LIST = 2;
    private static final int FRAGMENT_REPORTS_BY_DATE = 7;
    private static final int FRAGMENT_REPORTS_BY_CATEGORY = 8;
    /**
     * Period codes as stored under views_period; they select the SQL filter, the titles and the
     * swipe step.
     */
    private static final int FILTER_BY_DAY = 0;
    private static final int FILTER_BY_WEEK = 1;
    private static final int FILTER_BY_FORTNIGHT = 2;
    private static final int FILTER_BY_MONTH = 3;
    private static final int FILTER_BY_YEAR = 4;
    /**
     * START is a right-to-left swipe and moves forward in time; END is a left-to-right swipe and
     * moves back.
     */
    private static final int SWIPE_RIGHT_TO_LEFT = ItemTouchHelper.START;
    private static final int SWIPE_LEFT_TO_RIGHT = ItemTouchHelper.END;
    /**
     * Duration in milliseconds of the Swing animations played on empty cards.
     */
    private static final int ANIMATION_DELAY = 500;
    /**
     * Values of the account_selection preference; only SELECTION_ALL_ACCOUNTS changes behaviour,
     * in getSum.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_ALL_ACCOUNTS = 3;
    /**
     * Selected period state shared by every card; updateDates fills it and onItemSwiped and
     * saveDates change and persist it.
     */
    private int period;
    private String date;
    private int minYear;
    private int maxYear;
    private int month;
    private int week;
    private int biweek;
    private int year;
    /**
     * Category rows rebuilt by createListRowCategory and read right after by the summary and pie
     * binders.
     */
    private ArrayList<ModelReportCategory> listModelReportCategory;

    /**
     * The context must be an Activity that implements OnChangeFragmentListener, or one of the
     * casts throws. resetDates runs first and overwrites the saved views_* values with today's
     * date, so the update() that follows, which reloads them through updateDates, starts every new
     * adapter on the current date; the period itself is kept from preferences.
     */
    public AdapterCardViews(Context context, Database database, Function func) {
        this.activity = (Activity) context;
        this.context = context;
        this.func = func;
        this.database = database;
        this.preferences = func.getSharedPreferences();
        this.isTablet = func.isTablet();

        // Implementation interface OnChangeFragmentListener
        commander = (OnChangeFragmentListener) activity;

        // Restore values used to set date and number of period of the application
        resetDates();

        // Update items
        update();
    }

    // Save values used to set date and number of week if swipe action is performed
    private void saveDates(String date) {
        // Stores the date parts under the views_* keys that updateDates reads back; views_period
        // is not written here. apply() updates the in-memory preferences immediately and writes to
        // disk in the background.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("views_month_number", month);
        editor.putInt("views_year", year);
        editor.putInt("views_week", week);
        editor.putInt("views_biweek", biweek);
        editor.putString("views_date", date);
        editor.apply();
    }

    // Restore values used to set date and number of period of the application
    private void resetDates() {
        // Use the current date
        date = func.getDate();
        // All four period numbers come from today's date so that every period mode starts on the
        // current day.
        week = func.getWeekInteger(date);
        biweek = func.getBiweekInteger(date);
        month = func.getMonthInteger(date);
        year = func.getYearInteger(date);

        // Save values used to set date and number of period of the application
        saveDates(date);

        // Get list of unique years from Movements table
        List<String> years = database.getYears("ASC");

        // If there are not movement records in database
        if (years.isEmpty()) {
            // With no movements the swipe range shrinks to the current year, so swiping can only
            // move within it.
            minYear = maxYear = year;
        } else {
            // The years come in ascending order, so the first entry is the oldest year and the
            // last the newest; they bound how far onItemSwiped can go.
            minYear = func.strToInt(years.get(0));
            maxYear = func.strToInt(years.get(years.size() - 1));
        }
    }

    // Creates the view holder for each card type
    @NonNull
    @Override
    public HolderManager onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflate the layout, initialize the View Holder based Card Layout Type
        switch (viewType) {
            // The layout chosen here must fit the holder class that the matching update method
            // casts to.
            case CARD_FLOW_RECENT_DAYS:
                return new HolderFlowRecentDays(getView(parent, R.layout.card_flow_recent_days));
            case CARD_BALANCE:
                return new HolderBalance(getView(parent, R.layout.card_balance));
            case CARD_BALANCE_REMAINING:
                return new HolderBalanceRemainings(getView(parent, R.layout.card_balance_remainings));
            case CARD_LAST_TEN_RECORDS:
                return new HolderLastTenRecords(getView(parent, R.layout.card_list));
            case CARD_SUMMARY_BY_CATEGORY:
                return new HolderSummaryByCategory(getView(parent, R.layout.card_summary_by_category));
            case CARD_CHART_PIE:
                return new HolderChartPie(getView(parent, R.layout.card_chart));
            case CARD_BUTTONS_ADD_01:
                return new HolderButtons01(getView(parent, R.layout.card_buttons_01));
            case CARD_BUTTONS_ADD_02:
                return new HolderButtons02(getView(parent, R.layout.card_buttons_02));
            case CARD_BUTTONS_ADD_03:
                return new HolderButtons03(getView(parent, R.layout.card_buttons_03));
            // Any id not listed, including CARD_EMPTY, gets the empty holder, so an unexpected
            // id_card still produces a view.
            case CARD_EMPTY:
            default:
                return new HolderEmpty(getView(parent, R.layout.card_empty));
        }
    }

    // Returns layout used for to inflate card views
    private View getView(ViewGroup parent, int layout) {
        // Passing parent with attachToRoot false applies the parent's layout params while leaving
        // the attaching to the RecyclerView.
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    // Update data in card views items using Holders objects
    @Override
    public void onBindViewHolder(@NonNull HolderManager holder, int position) {
        // Because the view type is the card id, the holder created in onCreateViewHolder is the
        // class each update method casts to.
        int type = getItemViewType(position);
        switch (type) {
            case CARD_FLOW_RECENT_DAYS:
                updateFlowRecentDays(holder, position);
                break;
            case CARD_BALANCE:
                updateBalance(holder, position);
                break;
            case CARD_BALANCE_REMAINING:
                updateBalanceRemainings(holder, position);
                break;
            case CARD_LAST_TEN_RECORDS:
                updateLastTenRecords(holder, position);
                break;
            case CARD_SUMMARY_BY_CATEGORY:
                updateSummaryByCategory(holder, position);
                break;
            case CARD_CHART_PIE:
                updateChartPie(holder, position);
                break;
            case CARD_BUTTONS_ADD_01:
                updateButtonsAdd01(holder);
                break;
            case CARD_BUTTONS_ADD_02:
                updateButtonsAdd02(holder);
                break;
            case CARD_BUTTONS_ADD_03:
                updateButtonsAdd03(holder);
                break;
            case CARD_EMPTY:
                updateEmpty(holder);
                break;
        }
    }

    // Returns number of elements
    @Override
    public int getItemCount() {
        // Never null after construction, since update() assigns a new list before anything can
        // fail.
        return mItems.size();
    }

    // Returns type of view (card view) based in position of element in list
    @Override
    public int getItemViewType(int position) {
        // The view type is the stored card id, for example 4 for the summary by category.
        return mItems.get(position).getIdCard();
    }

    // Returns the shown cards in screen order, the empty card last
    public ArrayList<ModelCardview> getArrayList() {
        // Hands out the adapter's own list, not a copy, so the caller's changes alter what is
        // displayed.
        return mItems;
    }

    // Rearrange elements when movement of them is detected on touchscreen
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Swap first, then notify, then persist, so the stored numbers reflect the order now on
        // screen.
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        updateCardviewIndex();
    }

    // Update number assigned to element depending of final position has after exchanged
    private void updateCardviewIndex() {
        // Each item, including the spacer with id 99, gets its list position written as its index,
        // starting at 0.
        if (!mItems.isEmpty()) {
            for (int i = 0; i < mItems.size(); i++) {
                ModelCardview modelCardview = mItems.get(i);
                database.setCardviewIndex(modelCardview.getIdCard(), i);
            }
        }
    }

    // Method for check if a value is odd number
    private boolean isOddNumber(int number) {
        // The % operator keeps the sign, so -3 gives -1 and still counts as odd.
        return (number % 2) != 0;
    }

    // Update date and number (week, biweek y month) if swipe action is detected
    @Override
    public void onItemSwiped(int position, int direction) {
        // The swiped position is ignored: a swipe on any card shifts the shared period for all
        // cards. Each case clamps at minYear and maxYear; at either end the value stays put and
        // the cards simply redraw.
        switch (period) {
            case FILTER_BY_YEAR:
                if (direction == SWIPE_LEFT_TO_RIGHT) {
                    // Year mode only steps between minYear and maxYear.
                    if (year > minYear) {
                        year--;
                    }
                } else if (direction == SWIPE_RIGHT_TO_LEFT) {
                    if (year < maxYear) {
                        year++;
                    }
                }
                // In year mode the date is the last day of the selected year.
                date = "31/12/" + year;
                break;
            case FILTER_BY_MONTH:
                if (direction == SWIPE_LEFT_TO_RIGHT) {
                    // Stepping back from month 1 wraps to month 12 of the previous year, unless
                    // the year is already minYear.
                    if (month > 1) {
                        month--;
                    } else if (year > minYear) {
                        month = 12;
                        year--;
                    }
                } else if (direction == SWIPE_RIGHT_TO_LEFT) {
                    if (month < 12) {
                        month++;
                    } else if (year < maxYear) {
                        month = 1;
                        year++;
                    }
                }
                // The date becomes the first of the selected month, for example month 3 gives
                // "01/03/" plus the year.
                date = "01/" + func.doubleDigit(month) + "/" + year;
                break;
            case FILTER_BY_FORTNIGHT:
                if (direction == SWIPE_LEFT_TO_RIGHT) {
                    // Fortnights are numbered 1 to 24, two per month; stepping back from 1 wraps
                    // to 24 of the previous year.
                    if (biweek > 1) {
                        biweek--;
                    } else if (year > minYear) {
                        biweek = 24;
                        year--;
                    }
                } else if (direction == SWIPE_RIGHT_TO_LEFT) {
                    if (biweek < 24) {
                        biweek++;
                    } else if (year < maxYear) {
                        biweek = 1;
                        year++;
                    }
                }
                // Odd fortnights are first halves and even ones second halves: fortnight 5 gives
                // month (5+1)/2 = 3, dated the 1st; fortnight 6 gives month 6/2 = 3, dated the
                // 16th.
                if (isOddNumber(biweek)) {
                    date = "01/" + func.doubleDigit((biweek + 1) / 2) + "/" + year;
                } else {
                    date = "16/" + func.doubleDigit(biweek / 2) + "/" + year;
                }
                break;
            case FILTER_BY_WEEK:
                if (direction == SWIPE_LEFT_TO_RIGHT) {
                    // Weeks run from 1 to 52 here, and stepping past either end wraps into the
                    // neighbouring year.
                    if (week > 1) {
                        week--;
                    } else if (year > minYear) {
                        week = 52;
                        year--;
                    }
                } else if (direction == SWIPE_RIGHT_TO_LEFT) {
                    if (week < 52) {
                        week++;
                    } else if (year < maxYear) {
                        week = 1;
                        year++;
                    }
                }
                date = func.getWeekDate(week, year);
                break;
            case FILTER_BY_DAY:
                // The day comes from the current date string, while maxDay and maxPreview are
                // measured for the month before any change is made.
                int day = func.getDayInteger(date);
                int maxDay = func.getMaxDayOfMonth(month, year);
                int maxPreview = func.getMaxDayOfPreviewMonth(month, year);

                // Is this the month of February?
                if (month == 2) {
                    // Is this a leap year?
                    if (func.isLeapYear(year)) {
                        maxDay = 29;
                    } else {
                        maxDay = 28;
                    }
                }

                // If the user swiped to previous page
                if (direction == SWIPE_LEFT_TO_RIGHT) {

                    // See if we are a day from the beginning of the month...
                    if (day > 1) {
                        day--;
                    }
                    else {
                        // It is the first day of the month. Going back from the 1st lands on the
                        // last day of the month before the starting month, if there is one.
                        if (month > 1) {
                            // maxPreview was computed for the month being left, so the date lands
                            // on the last day of the new, earlier month.
                            month--;
                            day = maxPreview;
                        }
                        else {
                            // On day 1 of month 1 in minYear nothing changes and the same date is
                            // rebuilt.
                            if (year > minYear) {
                                month = 12;
                                year--;
                                day = maxPreview;
                            }
                        }
                    }
                }
                else if (direction == SWIPE_RIGHT_TO_LEFT) {
                    // Past maxDay the date rolls to day 1 of the next month, or of January next
                    // year; on the last day of December in maxYear it stays.
                    if (day < maxDay) {
                        day++;
                    }
                    else {
                        // It is the last day of the month
                        if (month < 12) {
                            month++;
                            day = 1;
                        } else {
                            if (year < maxYear) {
                                month = 1;
                                year++;
                                day = 1;
                            }
                        }
                    }
                }
                // Rebuilt as dd/MM/yyyy, for example day 5 of month 3 gives "05/03/" plus the
                // year.
                date = func.doubleDigit(day) + "/" + func.doubleDigit(month) + "/" + year;
                Log.i("INFORMATION", "month: " + month + ", day: " + day + ", max: " + maxDay + ", maxPreview: "+ maxPreview);
                break;
        }

        // Save values used to set date and number of period of the application
        saveDates(date);

        // Renew the items in card views
        update();
    }

    // Charge items for use in card views
    public void update() {
        // Each reload reads the current currency settings and starts from an empty item list.
        currency = new Currency(context);
        mItems = new ArrayList<>();

        // Restore dates and period
        updateDates();

        try {
            // Rows come sorted by the number column, which updateCardviewIndex keeps in step with
            // the on-screen order.
            Cursor cursor = database.getCursorOrder("table_cardviews", "*", "number");
            if (cursor.moveToFirst()) {
                do {
                    // Hidden cards are never added, so positions in mItems count only the visible
                    // cards.
                    boolean show = database.getBoolean(cursor, "show");
                    int cardview_id = database.getInteger(cursor, "id_card");
                    int cardview_number = database.getInteger(cursor, "number");

                    // Set new values if they were modified
                    ModelCardview modelCardview = new ModelCardview(cardview_id, cardview_number, show);

                    // If it is enabled, add to items
                    if (show) {
                        mItems.add(modelCardview);
                    }

                } while (cursor.moveToNext());

                // Adding Empty Item as Last Item in Last Position
                mItems.add(new ModelCardview(CARD_EMPTY, CARD_EMPTY, true));
            }

            cursor.close();
            // The whole list is redrawn, because the period or the card set may have changed.
            notifyDataSetChanged();

        } catch (SQLiteException e) {
            // On a database error the exception is reported, the database is told it changed
            // through a fresh writable handle, and the user is asked to restart; mItems keeps
            // whatever rows were read before the failure.
            FirebaseCrashlytics.getInstance().recordException(e);
            database.onDatabaseChanged(database.getWritableDatabase());
            Toast.makeText(context, "Restart the app", Toast.LENGTH_LONG).show();
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    // Update Flow-Recent-Days card view,
    private void updateFlowRecentDays(HolderManager holder, int position) {

        // Check if card view is enable
        if (mItems.get(position).isVisible()) {
            // The visibility check guards the whole body, so a card marked hidden keeps whatever
            // its recycled holder showed before.
            HolderFlowRecentDays holderFlowRecentDays = (HolderFlowRecentDays) holder;

            Theme theme = new Theme(context, holderFlowRecentDays.cardView);
            holderFlowRecentDays.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            holderFlowRecentDays.textTitle.setTextColor(theme.getCardviewTitleColor());
            holderFlowRecentDays.textTitle.setText(R.string.card_flow_recent_days);
            holderFlowRecentDays.textMessage.setTextColor(theme.getTextColor());
            holderFlowRecentDays.textMessage.setBackgroundColor(transparentBackground);

            // Get the data to be shown in the bar chart
            ArrayList<ModelFlow> list = getListFlow();

            FrameLayout frameLayout = holderFlowRecentDays.frameLayout;
            frameLayout.setVisibility(View.VISIBLE);
            int mainTextColor = theme.getCardviewTextColor();
            int backgroundColor = theme.getCardviewBackgroundColor();
            // A new FlowView is built on every bind and replaces any earlier child of the frame.
            FlowView flowView = new FlowView(context, mainTextColor, backgroundColor, 3, list, isCardFlowEmpty);
            frameLayout.removeAllViews();
            frameLayout.addView(flowView);

            // The message overlay is shown only when the chart is drawing sample values.
            if (isCardFlowEmpty) {
                holderFlowRecentDays.textMessage.setVisibility(View.VISIBLE);
            } else {
                holderFlowRecentDays.textMessage.setVisibility(View.GONE);
            }

            holderFlowRecentDays.cardView.setOnClickListener(this::onFlowRecentDaysClick);
        }
    }

    // Method called when Flow-Recent-Days card view is clicked
    private void onFlowRecentDaysClick(View view) {
        changeFragment(FRAGMENT_REPORTS_BY_DATE);
    }

    // Get the list of items to be display in the bar chart
    private ArrayList<ModelFlow> getListFlow() {
        // Always walks back seven days from today, not from the selected date, so swiping does not
        // move this card.
        ArrayList<ModelFlow> list = new ArrayList<>();
        String date = func.getDate();
        int day = func.getDayInteger(date);
        int month = func.getMonthInteger(date);
        int year = func.getYearInteger(date);
        double totalIncome = 0, totalExpense = 0;
        Cursor cursor = database.getCursorOrder("table_movements", "*", "");

        // Fill values from flow list for 7 days ago
        for (int i = 0; i < 7; i++) {

            // Get date to search in database
            String dateSearchable = func.doubleDigit(day) + "/" + func.doubleDigit(month) + "/" + year;
            double dbIncome = database.getSumMultiCurrency("+", "date='" + dateSearchable + "'", getClass().getSimpleName() + " (421)");
            double dbExpense = database.getSumMultiCurrency("-", "date='" + dateSearchable + "'", getClass().getSimpleName() + " (422)");
            String monthName = func.getShortMonthName(dateSearchable);
            // Entries are labelled day-month, with index 0 for today and index 6 for six days ago.
            list.add(new ModelFlow(day + "-" + monthName, dbIncome, dbExpense));
            totalIncome += dbIncome;
            totalExpense += dbExpense;

            // If day is one, change month and day and subtract 1 to month
            if (day <= 1) {
                if (month <= 1) {
                    month = 12;
                    year--;
                } else {
                    month--;
                }

                // Get the last day of month
                day = func.getLastDayOfMonth(func.doubleDigit(day) + "/" + func.doubleDigit(month) + "/" + year);
            } else {
                // Decrease 1 to day
                day--;
            }
        }

        // Close cursor
        cursor.close();

        // If there are no totals, fill with pre-recoded values for show sample data to user
        if (totalIncome == 0 && totalExpense == 0) {
            isCardFlowEmpty = true;

            setValues(0, list, 600.00, 150.00);
            setValues(1, list, 1200.00, 500.00);
            setValues(2, list, 850.00, 0.00);
            setValues(3, list, 700.00, 550.00);
            setValues(4, list, 980.00, 250.00);
            setValues(5, list, 1110.00, 100.00);
            setValues(6, list, 1400.00, 50.00);

        } else {
            isCardFlowEmpty = false;
        }

        return list;
    }

    // Set values in Bar Flow sample graph
    private void setValues(int position, ArrayList<ModelFlow> list, double income, double expense) {
        // The position must be below the list size; getListFlow always builds seven entries, so 0
        // to 6 are valid.
        ModelFlow modelFlow = list.get(position);
        modelFlow.setIncome(income);
        modelFlow.setExpense(expense);
    }

    // Update Balance card view
    private void updateBalance(HolderManager holder, int position) {
        // Check if card view is enable
        if (mItems.get(position).isVisible()) {
            // The holder cast depends on onCreateViewHolder having created a HolderBalance for
            // CARD_BALANCE.
            HolderBalance holderBalance = (HolderBalance) holder;
            Theme theme = new Theme(context, holderBalance.cardView);

            holderBalance.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            holderBalance.textTitle.setTextColor(theme.getCardviewTitleColor());
            holderBalance.textSubTitle.setTextColor(theme.getRowTextDiscreteColor());
            int textColor = theme.getCardviewTextColor();
            holderBalance.text1.setTextColor(textColor);
            holderBalance.text2.setTextColor(textColor);
            holderBalance.text3.setTextColor(textColor);
            holderBalance.text3.setText(R.string.add_balance);
            holderBalance.textIncome.setTextColor(textColor);
            holderBalance.textExpense.setTextColor(textColor);
            holderBalance.textBalance.setTextColor(textColor);
            setCurrencyLabel(holderBalance.textCurrencyUsed, theme.getRowTextDiscreteColor());

            // Get data from database
            double totalIncome = getTotal("+");
            double totalExpense = getTotal("-");
            double balance = totalIncome - totalExpense;

            // Set text to views
            holderBalance.textTitle.setText(getCardTitle(CARD_BALANCE));
            holderBalance.textSubTitle.setText(getCardSubtitle());
            holderBalance.textIncome.setText(currency.format(totalIncome));
            holderBalance.textExpense.setText(currency.format(totalExpense));
            holderBalance.textBalance.setText(currency.format(balance));

            // If device is tablet use small icons
            if (isTablet) {
                updateDrawable(holderBalance.textIncome, R.drawable.sign_small_income);
                updateDrawable(holderBalance.textExpense, R.drawable.sign_small_expense);
                updateDrawable(holderBalance.textBalance, R.drawable.sign_small_result);
            }

            holderBalance.cardView.setOnClickListener(this::onBalanceClick);

            // Format resulting balance
            if (currency.cleanMinus(balance) >= 0) {
                holderBalance.textBalance.setTextColor(context.getResources().getColor(R.color.green_900));
            } else {
                holderBalance.textBalance.setTextColor(context.getResources().getColor(R.color.red_900));
            }
        }
    }

    // Method called when Balance card view is clicked
    private void onBalanceClick(View view) {
        changeFragment(FRAGMENT_REPORTS_BY_DATE);
    }

    // Update Balance Remainings card view
    private void updateBalanceRemainings(HolderManager holder, int position) {
        // Check if card view is enable
        if (mItems.get(position).isVisible()) {
            HolderBalanceRemainings holderBalanceRemainings = (HolderBalanceRemainings) holder;
            Theme theme = new Theme(context, holderBalanceRemainings.cardView);

            holderBalanceRemainings.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            holderBalanceRemainings.textTitle.setTextColor(theme.getCardviewTitleColor());
            holderBalanceRemainings.textSubTitle.setTextColor(theme.getRowTextDiscreteColor());
            int textColor = theme.getCardviewTextColor();
            holderBalanceRemainings.text1.setTextColor(textColor);
            holderBalanceRemainings.text2.setTextColor(textColor);
            holderBalanceRemainings.text3.setTextColor(textColor);
            holderBalanceRemainings.text4.setTextColor(textColor);
            holderBalanceRemainings.textIncome.setTextColor(textColor);
            holderBalanceRemainings.textRemaining.setTextColor(textColor);
            holderBalanceRemainings.textExpense.setTextColor(textColor);
            holderBalanceRemainings.textBalance.setTextColor(textColor);
            setCurrencyLabel(holderBalanceRemainings.textCurrencyUsed, theme.getRowTextDiscreteColor());

            double totalIncome = getTotal("+");
            double totalExpense = getTotal("-");
            // Remaining is everything before the selected period plus the initial balance, as
            // computed by getRemaining.
            double remaining = getRemaining();
            // For example, income 500, remaining 1000 and expense 300 give a balance of 1200.
            double balance = totalIncome + remaining - totalExpense;

            // Set text to views
            holderBalanceRemainings.textTitle.setText(getCardTitle(CARD_BALANCE_REMAINING));
            holderBalanceRemainings.textSubTitle.setText(getCardSubtitle());
            holderBalanceRemainings.textIncome.setText(currency.format(totalIncome));
            holderBalanceRemainings.textRemaining.setText(currency.format(remaining));
            holderBalanceRemainings.textExpense.setText(currency.format(totalExpense));
            holderBalanceRemainings.textBalance.setText(currency.format(balance));

            // If device is tablet use small icons
            if (isTablet) {
                updateDrawable(holderBalanceRemainings.textIncome, R.drawable.sign_small_income);
                // The remaining amount uses the same small icon as income.
                updateDrawable(holderBalanceRemainings.textRemaining, R.drawable.sign_small_income);
                updateDrawable(holderBalanceRemainings.textExpense, R.drawable.sign_small_expense);
                updateDrawable(holderBalanceRemainings.textBalance, R.drawable.sign_small_result);
            }

            holderBalanceRemainings.cardView.setOnClickListener(this::onBalanceRemainingsClick);

            // Format resulting balance
            if (currency.cleanMinus(balance) >= 0) {
                holderBalanceRemainings.textBalance.setTextColor(context.getResources().getColor(R.color.green_900));
            } else {
                holderBalanceRemainings.textBalance.setTextColor(context.getResources().getColor(R.color.red_900));
            }
        }
    }

    // Method called when Balance Remainings card view is clicked
    private void onBalanceRemainingsClick(View view) {
        changeFragment(FRAGMENT_REPORTS_BY_DATE);
    }

    // Update Buttons-Add card view
    private void updateButtonsAdd01(HolderManager holder) {
        // The button cards have no visibility check and are themed on every bind.
        HolderButtons01 holderButtons01 = (HolderButtons01) holder;
        Theme theme = new Theme(context, holderButtons01.layoutMain);

        holderButtons01.buttonAddIncome.setTextColor(theme.getButtonTextColor());
        holderButtons01.buttonAddIncome.setBackgroundResource(theme.getButtonResource());
        holderButtons01.buttonAddExpense.setTextColor(theme.getButtonTextColor());
        holderButtons01.buttonAddExpense.setBackgroundResource(theme.getButtonResource());

        holderButtons01.buttonAddIncome.setOnClickListener(this::onAddIncomeButtonClick);
        holderButtons01.buttonAddExpense.setOnClickListener(this::onAddExpenseButtonClick);
    }

    // Update Buttons-Add card view
    private void updateButtonsAdd02(HolderManager holder) {
        // Only click listeners are set here; the colours come from the layout.
        HolderButtons02 holderButtons02 = (HolderButtons02) holder;
        holderButtons02.textAddIncome.setOnClickListener(this::onAddIncomeTextClick);
        holderButtons02.textAddExpense.setOnClickListener(this::onAddExpenseTextClick);
        holderButtons02.textTransfer.setOnClickListener(this::onTransferButtonClick);
    }

    // Update Buttons-Add card view
    private void updateButtonsAdd03(HolderManager holder) {
        HolderButtons03 holderButtons03 = (HolderButtons03) holder;
        holderButtons03.imageAddIncome.setOnClickListener(this::onAddIncomeImageClick);
        holderButtons03.imageAddExpense.setOnClickListener(this::onAddExpenseImageClick);
        holderButtons03.imageTransfer.setOnClickListener(this::onTransferImageClick);
    }

    // Update Last-Ten-Records card view
    private void updateLastTenRecords(HolderManager holder, int position) {

        // Check if card view is enable
        if (mItems.get(position).isVisible()) {
            HolderLastTenRecords holderLastTenRecords = (HolderLastTenRecords) holder;
            Theme theme = new Theme(context, holderLastTenRecords.cardView);

            holderLastTenRecords.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            holderLastTenRecords.textTitle.setTextColor(theme.getCardviewTitleColor());
            holderLastTenRecords.textMessage.setTextColor(theme.getTextColor());
            holderLastTenRecords.textMessage.setBackgroundColor(transparentBackground);
            holderLastTenRecords.textTitle.setText(R.string.card_last_ten_records);

            int textColor = theme.getCardviewTextColor();
            int secondaryTextColor = theme.getRowTextDiscreteColor();
            holderLastTenRecords.cardView.setOnClickListener(this::onMovementListClick);

            // Get the row widgets of the card
            ArrayList<RelativeLayout> listRelativeLayout = holderLastTenRecords.listLayouts;
            ArrayList<ImageView> listImageViews = holderLastTenRecords.listIcons;
            ArrayList<TextView> listTextViewsCategory = holderLastTenRecords.listCategories;
            ArrayList<TextView> listTextViewsAmount = holderLastTenRecords.listAmounts;
            ArrayList<TextView> listTextViewsDetail = holderLastTenRecords.listDetails;

            // Every row is hidden first so rows left over from an earlier bind with more records
            // do not remain.
            for (RelativeLayout row : listRelativeLayout) {
                row.setVisibility(View.GONE);
            }

            // Rows are limited to the selected accounts and sorted newest first by date_idx; the
            // selected period is not applied here.
            Cursor cursor = database.getCursorWhere("table_movements", "*", database.getSqlAccounts(), "date_idx DESC");
            if (cursor.moveToFirst()) {
                holderLastTenRecords.layoutList.setVisibility(View.VISIBLE);
                holderLastTenRecords.layoutEmpty.setVisibility(View.GONE);

                // Retrieve data from cursor, we create a loop that will iterate for 10 time or less
                for (int counter = 0; counter < 10; counter++) {
                    String account = database.getString(cursor, "account");
                    String category = database.getString(cursor, "category");
                    String detail = database.getString(cursor, "detail");
                    String sign = database.getString(cursor, "sign");
                    String iso = database.getString(cursor, "iso_code");
                    double amount = database.getDouble(cursor, "amount");
                    boolean b_transfer = database.getBoolean(cursor, "transfer");

                    // Get image asset
                    int image = database.getCategoryIcon(category, sign, account, b_transfer);

                    // An empty ISO code falls back to the account's code; a null code is left as
                    // it is.
                    if (iso != null) {
                        if (iso.isEmpty()) iso = database.getISOCodeFromAccount(account);
                    }

                    ImageView imageView = listImageViews.get(counter);
                    TextView textViewCategory = listTextViewsCategory.get(counter);
                    TextView textViewAmount = listTextViewsAmount.get(counter);
                    TextView textViewDetail = listTextViewsDetail.get(counter);

                    // Show the row and fill it with the record data
                    listRelativeLayout.get(counter).setVisibility(View.VISIBLE);
                    imageView.setImageResource(image);
                    textViewCategory.setText(category);
                    textViewCategory.setTextColor(textColor);
                    textViewDetail.setText(detail);
                    textViewDetail.setTextColor(secondaryTextColor);

                    // Get sign and draw it on the right side of the TexView
                    int sign_image = R.drawable.sign_xsmall_expense;
                    if (isTablet) {
                        if (sign.equals("+")) {
                            sign_image = R.drawable.sign_small_income;
                        } else {
                            sign_image = R.drawable.sign_small_expense;
                        }
                    } else {
                        if (sign.equals("+")) {
                            sign_image = R.drawable.sign_xsmall_income;
                        } else {
                            sign_image = R.drawable.sign_xsmall_expense;
                        }
                    }

                    // Each row gets its own Currency so that amounts show in the record's
                    // currency, not the shared one.
                    Currency currency = new Currency(context);
                    currency.setIsoCode(iso);
                    textViewAmount.setText(currency.format(amount));
                    textViewAmount.setTextColor(textColor);
                    updateDrawable(textViewAmount, sign_image);

                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            } else {
                // Without records the empty layout is shown and swings on every bind.
                holderLastTenRecords.layoutEmpty.setVisibility(View.VISIBLE);
                holderLastTenRecords.layoutList.setVisibility(View.GONE);
                YoYo.with(Techniques.Swing).duration(ANIMATION_DELAY).playOn(holderLastTenRecords.layoutEmpty);
            }

            cursor.close();
        }
    }

    // Method called when Last Ten Records card view is clicked
    private void onMovementListClick(View view) {
        changeFragment(FRAGMENT_MOVEMENT_LIST);
    }

    // Update Summary-by-Category card view
    private void updateSummaryByCategory(HolderManager holder, int position) {
        // Check if card view is enable
        if (mItems.get(position).isVisible()) {

            HolderSummaryByCategory holderSummaryByCategory = (HolderSummaryByCategory) holder;
            Theme theme = new Theme(context, holderSummaryByCategory.cardView);

            holderSummaryByCategory.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            holderSummaryByCategory.textTitle.setTextColor(theme.getCardviewTitleColor());
            holderSummaryByCategory.textSubTitle.setTextColor(theme.getRowTextDiscreteColor());
            holderSummaryByCategory.textMessage.setTextColor(theme.getTextColor());
            holderSummaryByCategory.textMessage.setBackgroundColor(transparentBackground);
            int textColor = theme.getCardviewTextColor();

            // Set title and subtitle to summary-card-view
            holderSummaryByCategory.textTitle.setText(getCardTitle(CARD_SUMMARY_BY_CATEGORY));
            holderSummaryByCategory.textSubTitle.setText(getCardSubtitle());

            // Get circle background resources and bind resources o circular text-views
            ArrayList<Integer> ListResources = getListCircles();

            // Get arrays widgets
            ArrayList<TextView> listTextViewsColors = holderSummaryByCategory.listColors;
            ArrayList<TextView> listTextViewsDescription = holderSummaryByCategory.listDescriptions;
            ArrayList<TextView> listTextViewsAmount = holderSummaryByCategory.listAmounts;
            ArrayList<RelativeLayout> listRelativeLayouts = holderSummaryByCategory.listLayouts;

            // Get array colors to be used in the chart
            ArrayList<Integer> colors = new Colors(context).getListColors(CARD_SUMMARY_BY_CATEGORY);
            FrameLayout frameLayout = holderSummaryByCategory.frameLayout;

            // Rows are hidden first so a shorter list leaves no stale rows.
            for (RelativeLayout row : listRelativeLayouts) {
                row.setVisibility(View.GONE);
            }

            // Create ModelReportCategory list for grouping expense by categories and add the percentage stats
            boolean flag_cursor_fetch = createListRowCategory(true);

            // Open up Reports-by-Categories Fragment when clicked
            holderSummaryByCategory.cardView.setOnClickListener(this::onReportsByCategoryClick);

            // If cursor don't have data set text-view message
            if (flag_cursor_fetch) {
                holderSummaryByCategory.layoutEmpty.setVisibility(View.VISIBLE);
                holderSummaryByCategory.layoutList.setVisibility(View.GONE);

                // The preference defaults to true, so the empty card swings only after
                // tour_add_expense has been stored as false.
                if (!preferences.getBoolean("tour_add_expense", true)) {
                    // Animate card
                    YoYo.with(Techniques.Swing).duration(ANIMATION_DELAY).playOn(holderSummaryByCategory.layoutEmpty);
                }
            } else {
                holderSummaryByCategory.layoutList.setVisibility(View.VISIBLE);
                holderSummaryByCategory.layoutEmpty.setVisibility(View.GONE);

                // Fill layouts with data. Add up 10-end accounts and add into last-item
                int icon = R.drawable.sign_xsmall_expense;
                double lastAmount = 0;
                for (int position_list = 0; position_list < listModelReportCategory.size(); position_list++) {
                    ModelReportCategory modelReportCategory = listModelReportCategory.get(position_list);

                    // Choose the sign icon size
                    if (isTablet) {
                        icon = R.drawable.sign_small_expense;
                    } else {
                        icon = R.drawable.sign_xsmall_expense;
                    }

                    // Rows 0 to 8 show one category each with its record count in the circle;
                    // every category from index 9 on is summed into row 9 under "...". For
                    // example, 12 categories give nine single rows, and row 9 holds the sum of
                    // categories 9, 10 and 11.
                    if (position_list < 9) {
                        listTextViewsColors.get(position_list).setText(String.valueOf(modelReportCategory.getCounter()));
                        listTextViewsColors.get(position_list).setBackgroundResource(ListResources.get(position_list));
                        listTextViewsDescription.get(position_list).setText(modelReportCategory.getCategory());
                        listTextViewsDescription.get(position_list).setTextColor(textColor);
                        listTextViewsAmount.get(position_list).setText(currency.format(modelReportCategory.getAmount()));
                        updateDrawable(listTextViewsAmount.get(position_list), icon);
                        listTextViewsAmount.get(position_list).setTextColor(textColor);
                        listRelativeLayouts.get(position_list).setVisibility(View.VISIBLE);
                    } else {
                        lastAmount = lastAmount + modelReportCategory.getAmount();
                        listTextViewsDescription.get(9).setText("...");
                        listTextViewsDescription.get(9).setTextColor(textColor);
                        listTextViewsAmount.get(9).setText(currency.format(lastAmount));
                        updateDrawable(listTextViewsAmount.get(9), icon);
                        listTextViewsAmount.get(9).setTextColor(textColor);
                        listRelativeLayouts.get(9).setVisibility(View.VISIBLE);
                    }
                }

                // The chart gets the full, unfolded list; the frame may be absent from some
                // layouts, so null is checked.
                ChartView chartView = new ChartView(context, theme.getCardviewBackgroundColor(), listModelReportCategory, colors);
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                    frameLayout.addView(chartView);
                }
            }
        }
    }

    // Returns the circle background drawables
    private ArrayList<Integer> getListCircles() {
        // Order matters: index i styles summary row i.
        ArrayList<Integer> list = new ArrayList<>();
        list.add(R.drawable.circle_shape_01);
        list.add(R.drawable.circle_shape_02);
        list.add(R.drawable.circle_shape_03);
        list.add(R.drawable.circle_shape_04);
        list.add(R.drawable.circle_shape_05);
        list.add(R.drawable.circle_shape_06);
        list.add(R.drawable.circle_shape_07);
        list.add(R.drawable.circle_shape_08);
        list.add(R.drawable.circle_shape_09);
        return list;
    }

    // Method called when Summary-By-Category card view is clicked
    private void onReportsByCategoryClick(View view) {
        changeFragment(FRAGMENT_REPORTS_BY_CATEGORY);
    }

    // Method called when Buttons-Add-Id01 card view is clicked
    private void onAddIncomeButtonClick(View view) {
        startActivityAddRecords(BUTTON_INCOME);
    }

    // Method called when Buttons-Add-Id01 card view is clicked
    private void onAddExpenseButtonClick(View view) {
        startActivityAddRecords(BUTTON_EXPENSE);
    }

    // Method called when Buttons-Add-Id02 card view is clicked
    private void onAddIncomeTextClick(View view) {
        startActivityAddRecords(BUTTON_INCOME);
    }

    // Method called when Buttons-Add-Id02 card view is clicked
    private void onAddExpenseTextClick(View view) {
        startActivityAddRecords(BUTTON_EXPENSE);
    }

    // Method called when Buttons-Add-Id02 card view is clicked
    private void onTransferButtonClick(View view) {
        startActivityAddRecords(BUTTON_TRANSFER);
    }

    // Method called when Buttons-Add-Id03 card view is clicked
    private void onAddIncomeImageClick(View view) {
        startActivityAddRecords(BUTTON_INCOME);
    }

    // Method called when Buttons-Add-Id03 card view is clicked
    private void onAddExpenseImageClick(View view) {
        startActivityAddRecords(BUTTON_EXPENSE);
    }

    // Method called when Buttons-Add-Id03 card view is clicked
    private void onTransferImageClick(View view) {
        startActivityAddRecords(BUTTON_TRANSFER);
    }

    // Start a new activity, with a flag to avoid opening multiple instances of AddRecords Activity
    private void startActivityAddRecords(int mode) {

        // Open AddRecordsActivity
        if (!isOpeningActivityAddRecords) {
            // The mode is stored under pager_index before the activity starts, so
            // ActivityAddRecords can read which page to open.
            preferences.edit().putInt("pager_index", mode).apply();
            context.startActivity(new Intent(activity, ActivityAddRecords.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
            // Taps within one second of a launch are ignored; the Handler runs the reset on the
            // looper of the thread that created it.
            isOpeningActivityAddRecords = true;
            new Handler().postDelayed(this::resetAddRecordsFlag, 1000);
        }
    }

    // Stub for empty-card view
    private void updateEmpty(HolderManager holder) {
        HolderEmpty holderEmpty = (HolderEmpty) holder;
        // INVISIBLE keeps the spacer's space in the list while showing nothing.
        holderEmpty.cardView.setVisibility(View.INVISIBLE);
    }

    // Update Chart-Pie card view
    private void updateChartPie(HolderManager holder, int position) {
        // Check if card view is enable
        if (mItems.get(position).isVisible()) {
            // The holder's chartView is used here as a pie chart with data, legend and highlight
            // calls.
            HolderChartPie holderChartPie = (HolderChartPie) holder;

            Theme theme = new Theme(context, holderChartPie.cardView);
            holderChartPie.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            holderChartPie.textTitle.setTextColor(theme.getCardviewTitleColor());
            holderChartPie.textSubTitle.setTextColor(theme.getRowTextDiscreteColor());
            holderChartPie.textMessage.setTextColor(theme.getTextColor());
            holderChartPie.textMessage.setBackgroundColor(transparentBackground);

            // Set title and subtitle to summary-card-view
            holderChartPie.textTitle.setText(getCardTitle(CARD_CHART_PIE));
            holderChartPie.textSubTitle.setText(getCardSubtitle());

            // Create ModelReportCategory list for grouping expense by categories and add the percentage stats
            boolean flag_cursor_fetch = createListRowCategory(false);

            // Tapping this card only plays an animation; it opens no fragment.
            holderChartPie.cardView.setOnClickListener(view -> YoYo.with(Techniques.Swing).duration(ANIMATION_DELAY).playOn(holderChartPie.cardView));

            // If cursor don't have data set text-view message
            if (flag_cursor_fetch) {
                holderChartPie.layoutEmpty.setVisibility(View.VISIBLE);
                holderChartPie.chartView.setVisibility(View.GONE);

                // Animate card
                YoYo.with(Techniques.Swing).duration(ANIMATION_DELAY).playOn(holderChartPie.layoutEmpty);
            } else {
                holderChartPie.chartView.setVisibility(View.VISIBLE);
                holderChartPie.layoutEmpty.setVisibility(View.GONE);

                // Fill lists
                ArrayList<Entry> entries = new ArrayList<>();
                ArrayList<String> labels = new ArrayList<>();

                // The list is not sorted here, so slices follow the order in which categories
                // first appear in the cursor. At most ten entries are kept: from index 10 on,
                // amounts are added into entry 9 and its label becomes "...". With exactly ten
                // categories, entry 9 keeps its own name, unlike row 9 of the summary card.
                for (int i = 0; i < listModelReportCategory.size(); i++) {
                    ModelReportCategory modelReportCategory = listModelReportCategory.get(i);
                    float amount = (float) modelReportCategory.getAmount();

                    if (i <= 9) {
                        // Entry(value, index) places the slice at x index i, which pairs it with
                        // labels.get(i).
                        entries.add(new Entry(amount, i));
                        labels.add(modelReportCategory.getCategory());
                    } else {
                        Entry entry = entries.get(9);
                        entry.setVal(amount + entry.getVal());
                        entries.set(9, entry);
                        labels.set(9, "...");
                    }
                }

                // Create color instance and set values to pie chart
                PieDataSet dataSet = new PieDataSet(entries, "");
                dataSet.setSliceSpace(2f);
                dataSet.setSelectionShift(5f);

                // We use Method from Colors class for set colors in chart
                Colors colors = new Colors(context);
                dataSet.setColors(colors.getListColors(1));

                // Instantiate a pie object for set data to chart
                PieData data = new PieData(labels, dataSet);
                // PercentFormatter formats slice values as percentages.
                data.setValueFormatter(new PercentFormatter());
                data.setValueTextSize(11f);
                data.setValueTextColor(Color.BLACK);
                holderChartPie.chartView.setData(data);

                // Clears any slice left highlighted from earlier data.
                holderChartPie.chartView.highlightValues(null);
                holderChartPie.chartView.setRotationEnabled(false);
                holderChartPie.chartView.setDrawSliceText(false);

                Legend legend = holderChartPie.chartView.getLegend();
                legend.setWordWrapEnabled(true);
                legend.setYOffset(5);
                // invalidate forces a redraw with the new data.
                holderChartPie.chartView.invalidate();
            }
        }
    }

    // Reset value of the flag used to prevent opening multiple instances of AddRecords Activity
    private void resetAddRecordsFlag() {
        // Runs from the Handler one second after a launch.
        isOpeningActivityAddRecords = false;
    }

    // Update data from card view movement record list
    private void changeFragment(int fragment) {
        // The stored date is today's date, while month, year, week and biweek come from the
        // selected period. Each report fragment has its own period numbering: month mode stores 5
        // for the date report and 4 for the category report. The local period shadows the field,
        // which is read as this.period.
        SharedPreferences.Editor editor = preferences.edit();
        String date = func.getDate();
        int period = 0;

        switch (fragment) {
            case FRAGMENT_MOVEMENT_LIST:
                // The movement list always opens on today's month, newest first, whatever period
                // is selected.
                editor.putString("list_name_month", func.getMonthName(date));
                editor.putInt("list_month_number", func.getMonthInteger(date));
                editor.putInt("list_year_number", func.getYearInteger(date));
                editor.putString("list_order", "DESC");
                editor.apply();
                break;

            case FRAGMENT_REPORTS_BY_DATE:
                switch (this.period) {
                    case FILTER_BY_DAY:
                        period = 0;
                        break;
                    case FILTER_BY_WEEK:
                        period = 3;
                        break;
                    case FILTER_BY_FORTNIGHT:
                        period = 4;
                        break;
                    case FILTER_BY_MONTH:
                        period = 5;
                        break;
                    case FILTER_BY_YEAR:
                        period = 6;
                        break;
                }
                editor.putString("report_date_date", date);
                editor.putInt("report_date_type", 0);
                editor.putInt("report_date_period", period);
                editor.putInt("report_date_month_number", month);
                editor.putInt("report_date_year_number", year);
                editor.apply();
                break;

            case FRAGMENT_REPORTS_BY_CATEGORY:
                switch (this.period) {
                    case FILTER_BY_DAY:
                        period = 0;
                        break;
                    case FILTER_BY_WEEK:
                        period = 2;
                        break;
                    case FILTER_BY_FORTNIGHT:
                        period = 3;
                        break;
                    case FILTER_BY_MONTH:
                        period = 4;
                        break;
                    case FILTER_BY_YEAR:
                        period = 5;
                        break;
                }
                editor.putString("report_category_date", date);
                editor.putInt("report_category_type", 1);
                editor.putInt("report_category_period", period);
                editor.putInt("report_category_week_number", week);
                editor.putInt("report_category_biweek_number", biweek);
                editor.putInt("report_category_month_number", month);
                editor.putInt("report_category_year_number", year);
                editor.apply();
                break;
        }
        // apply() has already updated the in-memory preferences, so the fragment reads the new
        // values when the activity switches.
        commander.changeFragment(fragment);
    }

    // Set a drawable on the right side of the text view
    private void updateDrawable(TextView textView, int id) {
        // Sets only the right-hand drawable; passing 0 for the other sides clears any left, top or
        // bottom drawable.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, id, 0);
    }

    // Returns the card subtitle based on the current period
    private String getCardSubtitle() {
        // Year mode reads the year from the date string, while the other modes use the week,
        // biweek, month and year fields; an unknown period gives "".
        switch (period) {
            case FILTER_BY_DAY:
                return func.getDateToDisplay(date);
            case FILTER_BY_WEEK:
                return func.getWeekPeriod(week, year) + ", " + year;
            case FILTER_BY_FORTNIGHT:
                return getBiweek(date) + ", " + year;
            case FILTER_BY_MONTH:
                return func.getMonthName(date) + ", " + year;
            case FILTER_BY_YEAR:
                return String.valueOf(func.getYearInteger(date));
        }

        return "";
    }

    // Creates card title
    private String getCardTitle(int id) {
        // Only the two balance cards, the pie card and the summary card have titles; any other id,
        // or an unknown period, gives "".
        switch (period) {
            case FILTER_BY_DAY:
                switch (id) {
                    case CARD_BALANCE:
                        return func.getstr(R.string.card_balance_by_day);
                    case CARD_BALANCE_REMAINING:
                        return func.getstr(R.string.card_balance_remainings_by_day);
                    case CARD_CHART_PIE:
                        return func.getstr(R.string.card_chart_pie_by_day);
                    case CARD_SUMMARY_BY_CATEGORY:
                        return func.getstr(R.string.card_summary_by_category_by_day);
                }
                break;
            case FILTER_BY_WEEK:
                switch (id) {
                    case CARD_BALANCE:
                        return func.getstr(R.string.card_balance_weekly);
                    case CARD_BALANCE_REMAINING:
                        return func.getstr(R.string.card_balance_remainings_weekly);
                    case CARD_CHART_PIE:
                        return func.getstr(R.string.card_chart_pie_weekly);
                    case CARD_SUMMARY_BY_CATEGORY:
                        return func.getstr(R.string.card_summary_by_category_weekly);
                }
                break;
            case FILTER_BY_FORTNIGHT:
                switch (id) {
                    case CARD_BALANCE:
                        return func.getstr(R.string.card_balance_biweekly);
                    case CARD_BALANCE_REMAINING:
                        return func.getstr(R.string.card_balance_remainings_biweekly);
                    case CARD_CHART_PIE:
                        return func.getstr(R.string.card_chart_pie_biweekly);
                    case CARD_SUMMARY_BY_CATEGORY:
                        return func.getstr(R.string.card_summary_by_category_biweekly);
                }
                break;
            case FILTER_BY_MONTH:
                switch (id) {
                    case CARD_BALANCE:
                        return func.getstr(R.string.card_balance_monthly);
                    case CARD_BALANCE_REMAINING:
                        return func.getstr(R.string.card_balance_remainings_monthly);
                    case CARD_CHART_PIE:
                        return func.getstr(R.string.card_chart_pie_monthly);
                    case CARD_SUMMARY_BY_CATEGORY:
                        return func.getstr(R.string.card_summary_by_category_monthly);
                }
                break;
            case FILTER_BY_YEAR:
                switch (id) {
                    case CARD_BALANCE:
                        return func.getstr(R.string.card_balance_yearly);
                    case CARD_BALANCE_REMAINING:
                        return func.getstr(R.string.card_balance_remainings_yearly);
                    case CARD_CHART_PIE:
                        return func.getstr(R.string.card_chart_pie_yearly);
                    case CARD_SUMMARY_BY_CATEGORY:
                        return func.getstr(R.string.card_summary_by_category_yearly);
                }
                break;
        }

        return "";
    }

    // Update date and period based in last user preferences
    private void updateDates() {
        // Restore dates and period from interaction user with card views
        period = preferences.getInt("views_period", FILTER_BY_MONTH);
        date = preferences.getString("views_date", func.getDate());
        month = preferences.getInt("views_month_number", func.getMonthInteger(date));
        week = preferences.getInt("views_week", func.getWeekInteger(date));
        biweek = preferences.getInt("views_biweek", func.getBiweekInteger(date));
        year = preferences.getInt("views_year", func.getYearInteger(date));
    }

    // Return a biweek description based in date
    private String getBiweek(String date) {
        // The 1-based fortnight number is turned into a 0-based index into the year's list of
        // fortnight labels.
        int biweek = func.getBiweekInteger(date) - 1;
        return func.getBiweekList(year).get(biweek);
    }

    // Returns the balance accumulated before the current period
    private double getRemaining() {
        // These locals shadow the fields and are derived from the date field alone, not from the
        // stored week, biweek or month.
        int week = func.getWeekInteger(date);
        int biweek = func.getBiweekInteger(date);
        int month = func.getMonthInteger(date);
        int year = func.getYearInteger(date);
        double income, expense, accumulated_income = 0, accumulated_expense = 0;
        StringBuilder query = new StringBuilder();

        // Get totals from previous years
        income = getSum("+", "year<'" + year + "'");
        expense = getSum("-", "year<'" + year + "'");
        Log.i("DATABASE_SUM", "total of last years: " + currency.format(income) + " - " + currency.format(expense) + " = " + currency.format(income - expense));

        // Get remaining based in program period mode
        switch (period) {
            // Builds an OR list of the weeks before the current one; for week 4 it becomes
            // (week='1' OR week='2' OR week='3'). In week 1 nothing is appended, the length check
            // fails and the accumulated sums stay 0.
            case FILTER_BY_WEEK:
                for (int i = 1; i <= 52; i++) {
                    if (i < week) {
                        query.append("week='").append(i).append("' OR ");
                    }
                }

                // Get the totals of records from this year
                if (query.length() > 4) {
                    // Drops the trailing " OR ", which is four characters, and wraps the rest in
                    // parentheses.
                    query = new StringBuilder("(" + query.substring(0, query.length() - 4) + ")");
                    accumulated_income = getSum("+", "year=" + year + " AND " + query);
                    accumulated_expense = getSum("-", "year=" + year + " AND " + query);
                }
                break;
            case FILTER_BY_FORTNIGHT:
                for (int i = 1; i <= 24; i++) {
                    if (i < biweek) {
                        query.append("fortnight='").append(i).append("' OR ");
                    }
                }

                // Get the totals of records from this year
                if (query.length() > 4) {
                    query = new StringBuilder("(" + query.substring(0, query.length() - 4) + ")");
                    accumulated_income = getSum("+", "year=" + year + " AND " + query);
                    accumulated_expense = getSum("-", "year=" + year + " AND " + query);
                }
                break;
            case FILTER_BY_MONTH:
                for (int i = 1; i <= 12; i++) {
                    if (i < month) {
                        query.append("month='").append(i).append("' OR ");
                    }
                }

                // Get the totals of records from this year
                if (query.length() > 4) {
                    query = new StringBuilder("(" + query.substring(0, query.length() - 4) + ")");
                    accumulated_income = getSum("+", "year='" + year + "' AND " + query);
                    accumulated_expense = getSum("-", "year='" + year + "' AND " + query);
                }
                break;
            // The current day is subtracted from the year-to-day totals, leaving only the earlier
            // days of the year.
            case FILTER_BY_DAY:
                // Get totals for this year
                String first_of_january = func.getDateIdx("01/01/" + year, "00:00:00");
                String end_of_day = func.getDateIdx(date, "23:59:59");

                // Get totals income, expense for current day
                double current_day_income = getSum("+", "date='" + date + "'");
                double current_day_expense = getSum("-", "date='" + date + "'");

                // Get partial totals history from current year
                double total_income = getSum("+", "date_idx BETWEEN '" + first_of_january + "' AND '" + end_of_day + "'");
                double total_expense = getSum("-", "date_idx BETWEEN '" + first_of_january + "' AND '" + end_of_day + "'");

                // Calc total history income and total expense
                accumulated_income = total_income - current_day_income;
                accumulated_expense = total_expense - current_day_expense;
                break;
        }

        // Earlier income minus earlier expense, plus the initial balance from the database.
        return (income + accumulated_income) - (expense + accumulated_expense) + database.getInitialBalance();
    }

    // Get data from Database using cursor
    private Cursor getCursor() {
        // Starts from the selected-accounts clause and adds " AND " conditions, so getSqlAccounts
        // must give a condition that can be extended this way; an unknown period adds no period
        // condition.
        String query = database.getSqlAccounts() + " ";

        switch (period) {
            case FILTER_BY_DAY:
                query += "AND date='" + date + "'";
                break;
            case FILTER_BY_WEEK:
                query += "AND year='" + year + "' AND week='" + week + "'";
                break;
            case FILTER_BY_FORTNIGHT:
                query += "AND year='" + year + "' AND fortnight='" + biweek + "'";
                break;
            case FILTER_BY_MONTH:
                query += "AND year='" + year + "' AND month='" + month + "'";
                break;
            case FILTER_BY_YEAR:
                query += "AND year='" + year + "'";
                break;
        }

        String sql_transfer_id = func.getSqlTransfer("transfers_summaries");

        // Only expense rows are returned, filtered by the transfer clause.
        return database.getCursorWhere("table_movements", "*", query +" AND sign='-' " + sql_transfer_id, "");
    }

    // Get totals for income and expense based if Transfer are filter or not
    private double getSum(String sign, String where) {
        int selection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        String sql_transfer_id = func.getSqlTransfer("transfers_summaries");

        // With all accounts selected the transfer clause is left out; otherwise it is appended to
        // the where text.
        if (selection == SELECTION_ALL_ACCOUNTS) {
            return database.getSumMultiCurrency(sign, where, getClass().getSimpleName() + " (632)");
        } else {
            return database.getSumMultiCurrency(sign, where + " " + sql_transfer_id, getClass().getSimpleName() + " (634)");
        }
    }

    // Get total by date or period
    private double getTotal(String type) {
        // Same period conditions as getCursor but without the account clause; the transfer clause
        // is always appended.
        String query = "";
        switch (period) {
            case FILTER_BY_DAY:
                query = "date='" + date + "'";
                break;
            case FILTER_BY_WEEK:
                query = "year='" + year + "' AND week='" + week + "'";
                break;
            case FILTER_BY_FORTNIGHT:
                query = "year='" + year + "' AND fortnight='" + biweek + "'";
                break;
            case FILTER_BY_MONTH:
                query = "year='" + year + "' AND month='" + month + "'";
                break;
            case FILTER_BY_YEAR:
                query = "year='" + year + "'";
                break;
        }

        // Check if record also show in transfer summary accounts
        String sql_transfer_id = " " + func.getSqlTransfer("transfers_summaries");
        return database.getSumMultiCurrency(type, query + sql_transfer_id, getClass().getSimpleName() + " (593)");
    }

    // Get list from the database
    private boolean createListRowCategory(boolean sort_by_amount) {
        // Returns true when the period has no expense record, and false as soon as one row exists.
        listModelReportCategory = new ArrayList<>();
        boolean flag_cursor_fetch = true;
        // Every row gets the period's total expense so that its share can be worked out.
        double totalExpense = getTotal("-");
        Cursor cursor = getCursor();

        // If the cursor has a record
        if (cursor.moveToFirst()) {
            flag_cursor_fetch = false;

            // Iterate cursor and get data needed for report
            do {

                // Read account, category and amount of the record
                String account = database.getString(cursor, "account");
                String category = database.getString(cursor, "category");
                double amount = database.getDouble(cursor, "amount");

                // Check if object is in the list and adds new if it not exists or update data for repeated records
                int index = search(category, listModelReportCategory);

                // If the object doesn't exist
                if (index == -1) {
                    listModelReportCategory.add(new ModelReportCategory(category, "-", account, amount, totalExpense, 1, false));
                } else {
                    // Increase the counter by one and add the amount
                    ModelReportCategory modelReportCategory = listModelReportCategory.get(index);
                    int number = modelReportCategory.getCounter() + 1;
                    amount = modelReportCategory.getAmount() + amount;

                    // Update values in ModelReport for calc percentage
                    modelReportCategory.setAmount(amount);
                    modelReportCategory.setCounter(number);

                    // Set values and update into the array
                    listModelReportCategory.set(index, modelReportCategory);
                }
            } while (cursor.moveToNext());
        }

        // Sort the list, highest amount to lower
        if (sort_by_amount && !listModelReportCategory.isEmpty()) {

            for (int position_list = 0; position_list < listModelReportCategory.size(); position_list++) {
                ModelReportCategory modelReportCategory = listModelReportCategory.get(position_list);
                modelReportCategory.setCategory(modelReportCategory.getCategory());
            }

            // Sort the reports list
            Collections.sort(listModelReportCategory, (element1, element2) -> {
                double amount1 = element1.getAmount();
                double amount2 = element2.getAmount();
                return Double.compare(amount2, amount1);
            });
        }

        // Close cursor
        cursor.close();
        return flag_cursor_fetch;
    }

    // Return if element is included in list
    private static int search(String element, ArrayList<ModelReportCategory> list) {
        // Returns the index of the first row with an equal category name, or -1 if none matches.
        for (int cont = 0; cont < list.size(); cont++) {
            if (list.get(cont).getCategory().equals(element)) {
                return cont;
            }
        }
        return -1;
    }

    // Manage the visibility of an ISO currency label
    private void setCurrencyLabel(TextView textView, int color) {
        textView.setTextColor(color);
        // The label is shown only when currency.isCurrencyHidden() is true, naming the ISO code in
        // use.
        if (currency.isCurrencyHidden()) {
            textView.setText(func.getstr(R.string.currency_used) + " " + currency.getIsoCode());
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    // Interface implemented by the host activity
    public interface OnChangeFragmentListener {
        /**
         * Implemented by the host activity, which switches to the fragment with the given id.
         */
        void changeFragment(int id);
    }
}
