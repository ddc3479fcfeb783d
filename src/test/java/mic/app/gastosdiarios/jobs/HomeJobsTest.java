/*
 * Exercises the app's main screen under Robolectric: the guided tour overlays, drawer navigation,
 * back handling, the home cards' sums for chosen accounts and periods, card visibility settings,
 * and the offer to restore a backup into an empty database. seed() writes two USD accounts with
 * movements this month and one last year. Most checks compare the balance card's text with sums(),
 * which is built through the same Currency formatter. Helpers read the latest dialog, the latest
 * popup and the next started activity; each only sees the most recent one, so it must be called
 * right after the action that opens it. idle() advances the main looper 500 ms so posted work and
 * short animations finish.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivityStore;
import mic.app.gastosdiarios.adapters.AdapterCardViews;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentAccounts;
import mic.app.gastosdiarios.fragments.FragmentAddExpense;
import mic.app.gastosdiarios.fragments.FragmentAgenda;
import mic.app.gastosdiarios.fragments.FragmentBudgets;
import mic.app.gastosdiarios.fragments.FragmentFrequentRecords;
import mic.app.gastosdiarios.fragments.FragmentHome;
import mic.app.gastosdiarios.fragments.FragmentMovementList;
import mic.app.gastosdiarios.fragments.FragmentReportByCategory;
import mic.app.gastosdiarios.fragments.FragmentReportByDate;
import mic.app.gastosdiarios.fragments.FragmentSettings;
import mic.app.gastosdiarios.fragments.FragmentTrends;
import mic.app.gastosdiarios.taptargetview.TapTargetView;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the main screen: the guided tour, navigation, the home cards and the recover offer. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private Application app;
    private Function func;
    private SharedPreferences preferences;
    private Database database;
    /**
     * Today in the app's own date format; seed dates this month's movements with it, and year is
     * used to build last year's record.
     */
    private String today;
    private int year;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        func = new Function(app);
        preferences = func.getSharedPreferences();
        database = new Database(app);
        today = func.getDate();
        year = func.getYearInteger(today);
    }

    private static void idle() {
        // Advances the main looper clock by 500 ms, so tasks posted with delays up to that also
        // run, not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static Dialog dialog() {
        // Fails the test at once when no dialog has been shown, rather than with a later null
        // dereference.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private String nextStarted() {
        // Takes the next activity started through the application and returns its class name, or
        // null when none was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void clickRow(ListView list, int position) {
        // Builds a real row view from the adapter so click listeners receive a view; the position
        // doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private ListView popupList() {
        // The account and period choices appear in a PopupWindow whose content view is the list
        // itself; asserting that it shows confirms the tap opened it.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView();
    }

    /** An account of the app's currency with an income and an expense this month and an expense last year. */
    private void seed() {
        database.createCurrencies();
        database.setISOCode("USD");
        database.createCategories("Cash");
        database.createCardviews();
        database.writeAccount(0, "Cash", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, true);
        database.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, false);
        // This month: Cash +100 and -30, Bank -50; last year: one Cash expense of 999. So Cash
        // alone this month gives 100, 30, 70; all accounts give 100, 80, 20; and Cash last year
        // gives 0, 999, -999.
        database.writeMovement(0, "Cash", "Salary", "100", "+", "", today, "09:00 am", "", "", true, false);
        database.writeMovement(0, "Cash", "Food", "30", "-", "", today, "10:00 am", "", "", true, false);
        database.writeMovement(0, "Bank", "Food", "50", "-", "", today, "11:00 am", "", "", true, false);
        database.writeMovement(0, "Cash", "Food", "999", "-", "", "15/06/" + (year - 1), "10:00 am", "", "", true, false);
    }

    private RecyclerView cards(Activity main) {
        RecyclerView recyclerView = main.findViewById(R.id.recyclerView);
        // A view built under Robolectric has no size, so the list is measured and laid out at 1080
        // by 20000 px, tall enough for every card to become a child that can be read.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 20000);
        return recyclerView;
    }

    /** Income, expense and balance of the balance card, and the card ids shown. */
    private String balance(Activity main) {
        RecyclerView recyclerView = cards(main);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View card = recyclerView.getChildAt(i);
            // View type 1 marks the balance card; a null return means that card is not shown,
            // which the card settings test relies on.
            if (recyclerView.getChildViewHolder(card).getItemViewType() == 1) {
                return text(card, R.id.textIncome) + " " + text(card, R.id.textExpense) + " " + text(card, R.id.textBalance);
            }
        }
        return null;
    }

    private String sums(Activity main, double income, double expense) {
        Currency currency = new Currency(main);
        // Formatting through the app's Currency keeps the same symbol and separators as the card;
        // the balance is income minus expense, so 100 and 30 give 70.
        return currency.format(income) + " " + currency.format(expense) + " " + currency.format(income - expense);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int count(String table, String where) {
        // Counts the rows that match where, and try-with-resources closes the cursor; the tests
        // pass an empty where to count every row, as the 9 card rows and 4 restored movements
        // show.
        try (Cursor c = database.getCursorWhere(table, "*", where, "")) {
            return c.getCount();
        }
    }

    /** Taps the centre of the target of the tour overlay shown on the activity, and returns whether there was one. */
    private static boolean tapTourTarget(Activity activity, View target) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TapTargetView overlay = null;
        for (int i = 0; i < decor.getChildCount(); i++) {
            // The tour overlay is a child of the window's decor view; if there are several, the
            // last one found is used.
            if (decor.getChildAt(i) instanceof TapTargetView) overlay = (TapTargetView) decor.getChildAt(i);
        }
        if (overlay == null) return false;
        // The overlay is drawn once into a bitmap before the tap; Math.max keeps the bitmap at
        // least 1 px, since createBitmap rejects a zero size.
        overlay.draw(new Canvas(Bitmap.createBitmap(Math.max(1, overlay.getWidth()), Math.max(1, overlay.getHeight()), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2], own = new int[2];
        target.getLocationOnScreen(at);
        overlay.getLocationOnScreen(own);
        // Target centre in the overlay's coordinates: the target's screen position minus the
        // overlay's, plus half the target's size. For example, a 100 px wide target at x 500 over
        // an overlay at 0 gives 550.
        float x = at[0] - own[0] + target.getWidth() / 2f, y = at[1] - own[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at that point serves as the tap on the overlay.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        return true;
    }

    @Test
    public void tourLeadsThroughTheFirstExpenseToTheDrawer() {
        // With tour_add_expense set, the tour starts on the add button; tapping it must start
        // ActivityAddRecords on pager page 1 and leave the flag set for the next step.
        preferences.edit().putBoolean("tour_add_expense", true).apply();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        assertTrue(tapTourTarget(main, ActivityMain.floatingActionButton));
        assertEquals(ActivityAddRecords.class.getName(), nextStarted());
        assertEquals(1, preferences.getInt("pager_index", 0));
        assertTrue(preferences.getBoolean("tour_add_expense", false));

        // The started activity is built by hand from its class, so the tour continues on a real
        // ActivityAddRecords.
        ActivityAddRecords add = Robolectric.buildActivity(ActivityAddRecords.class).setup().get();
        idle();
        View form = null;
        for (Fragment f : add.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentAddExpense) form = f.getView();
        }
        ((EditText) form.findViewById(R.id.editAmount)).setText("12");
        form.findViewById(R.id.spinnerCategory).performClick();
        Dialog categories = dialog();
        clickRow(categories.findViewById(R.id.listView), 0);
        idle();
        assertTrue(tapTourTarget(add, form.findViewById(R.id.buttonSave)));
        assertEquals(1, count("table_movements", "amount=12 AND sign='-'"));
        assertTrue(preferences.getBoolean("tour_show_drawer", false));
        // Dismissing the dialog that follows the save clears tour_add_expense; the close button is
        // the next target, and tapping it finishes the activity.
        dialog().findViewById(R.id.textGotIt).performClick();
        idle();
        assertFalse(preferences.getBoolean("tour_add_expense", true));
        assertTrue(tapTourTarget(add, add.findViewById(R.id.actionButtonClose)));
        assertTrue(add.isFinishing());

        // A new main activity consumes tour_show_drawer and points the tour at the toolbar's
        // navigation button, found as the ImageButton whose drawable is the navigation icon.
        ActivityMain back = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        assertFalse(preferences.getBoolean("tour_show_drawer", true));
        DrawerLayout drawer = back.findViewById(R.id.drawerLayout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        View navigation = null;
        for (int i = 0; i < ActivityMain.toolbar.getChildCount(); i++) {
            if (ActivityMain.toolbar.getChildAt(i) instanceof android.widget.ImageButton
                    && ((android.widget.ImageButton) ActivityMain.toolbar.getChildAt(i)).getDrawable() == ActivityMain.toolbar.getNavigationIcon()) {
                navigation = ActivityMain.toolbar.getChildAt(i);
            }
        }
        assertTrue(tapTourTarget(back, navigation));
        // The drawer slides open as frames are drawn
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // Up to 40 frames of 50 ms, 2 seconds in all, are allowed for the drawer to finish
        // opening, with a draw of the decor view on each frame.
        for (int i = 0; i < 40 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            back.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView drawer = main.findViewById(R.id.listSliderMenu);
        // Each row holds the drawer position, the fragment expected in the container and the
        // expected title; home comes last so the store check below starts from home.
        Object[][] entries = {{2, FragmentMovementList.class, R.string.title_movement_list},
                {3, FragmentAgenda.class, R.string.title_agenda}, {4, FragmentAccounts.class, R.string.title_accounts},
                {5, FragmentBudgets.class, R.string.title_budgets}, {7, FragmentReportByDate.class, R.string.title_report_by_date},
                {8, FragmentReportByCategory.class, R.string.title_report_by_category}, {9, FragmentTrends.class, R.string.title_trends},
                {12, FragmentFrequentRecords.class, R.string.title_frequent_records}, {13, FragmentSettings.class, R.string.title_settings},
                {1, FragmentHome.class, R.string.title_home}};
        for (Object[] entry : entries) {
            clickRow(drawer, (Integer) entry[0]);
            idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
            assertEquals(entry[1], shown.getClass());
            assertEquals(app.getString((Integer) entry[2]), text(ActivityMain.toolbar, R.id.textTitle));
        }
        // Row 11 starts ActivityStore as a separate activity and leaves the home fragment in
        // place.
        clickRow(drawer, 11);
        assertEquals(ActivityStore.class.getName(), nextStarted());
        assertEquals(FragmentHome.class, main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getClass());
    }

    @Test
    public void backLeavesSearchThenGoesHomeThenExitsOnTheSecondPress() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView drawer = main.findViewById(R.id.listSliderMenu);
        clickRow(drawer, 2);
        idle();
        ActivityMain.actionButtonSearch.performClick();
        assertTrue(FragmentMovementList.isSearchModeEnable());

        // One back press leaves search mode, hides the keyboard and returns to home all at once.
        main.onBackPressed();
        idle();
        assertFalse(FragmentMovementList.isSearchModeEnable());
        assertFalse(shadowOf((InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        assertEquals(FragmentHome.class, main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getClass());
        assertEquals(app.getString(R.string.title_home), text(ActivityMain.toolbar, R.id.textTitle));

        // On home, the first back press only shows a toast. After 2100 ms of looper time that
        // press no longer counts, so the next press again only warns, and only a second press
        // right after it finishes the activity.
        main.onBackPressed();
        assertEquals(app.getString(R.string.message_toast_10), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void cardsShowTheSumsOfTheSelectedAccountsAndPeriod() {
        seed();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        // The default view is Cash for this month: 100 income and 30 expense; Bank's 50 and last
        // year's 999 are left out.
        assertEquals(sums(main, 100, 30), balance(main));
        assertEquals("Cash", text(main, R.id.textCurrentAccount));

        // A tap on the balance card opens the report by date on the card's period (month)
        RecyclerView recyclerView = cards(main);
        // Adapter position 0 is the balance card; tapping it opens the report by date and stores 5
        // in report_date_period.
        recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(FragmentReportByDate.class, main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getClass());
        assertEquals(app.getString(R.string.title_report_by_date), text(ActivityMain.toolbar, R.id.textTitle));
        assertEquals(5, preferences.getInt("report_date_period", 0));
    }

    @Test
    public void accountChoiceOneSeveralOrAll() {
        seed();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        // Rows: Bank, Cash, several, all
        main.findViewById(R.id.cardCurrentAccount).performClick();
        clickRow(popupList(), 3);
        // account_selection is not the row index: Bank at row 0 stores 1, while several and all
        // store 2 and 3. All accounts give 100 income and 30 + 50 = 80 expense.
        assertEquals(3, preferences.getInt("account_selection", 0));
        assertEquals(sums(main, 100, 80), balance(main));

        main.findViewById(R.id.cardCurrentAccount).performClick();
        clickRow(popupList(), 0);
        assertEquals(1, preferences.getInt("account_selection", 0));
        assertEquals("Bank", text(main, R.id.textCurrentAccount));
        // Bank alone has no income and the 50 expense.
        assertEquals(sums(main, 0, 50), balance(main));

        // Several: with none chosen the dialog stays open
        main.findViewById(R.id.cardCurrentAccount).performClick();
        clickRow(popupList(), 2);
        Dialog several = dialog();
        ListView list = several.findViewById(R.id.listView);
        // Bank, the current selection, starts checked, so one tap on row 0 unchecks it and OK has
        // nothing to accept.
        clickRow(list, 0);
        several.findViewById(R.id.buttonOk).performClick();
        Dialog attention = dialog();
        // The message text is read through the attention dialog's decor view.
        assertEquals(app.getString(R.string.message_attention_37), text(attention.getWindow().getDecorView(), R.id.textLine1));
        assertTrue(several.isShowing());
        attention.dismiss();

        clickRow(list, 0);
        clickRow(list, 1);
        several.findViewById(R.id.buttonOk).performClick();
        assertFalse(several.isShowing());
        assertEquals(2, preferences.getInt("account_selection", 0));
        assertEquals("Bank, Cash", text(main, R.id.textCurrentAccount));
        // Bank and Cash together match all accounts: 100 income and 80 expense.
        assertEquals(sums(main, 100, 80), balance(main));
    }

    @Test
    public void periodChangesAndSwipesThroughTheYears() {
        seed();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        // Period row 4 is stored as views_period 4. Since one END swipe below reaches last year,
        // this period spans a year, and this year's Cash records equal this month's, so the sums
        // do not change.
        ActivityMain.actionButtonDate.performClick();
        clickRow(popupList(), 4);
        assertEquals(4, preferences.getInt("views_period", 0));
        assertEquals(sums(main, 100, 30), balance(main));

        AdapterCardViews adapter = (AdapterCardViews) cards(main).getAdapter();
        // An END swipe steps one period back, where only the 999 expense lies; START steps forward
        // again and restores this year's sums.
        adapter.onItemSwiped(0, ItemTouchHelper.END);
        assertEquals(sums(main, 0, 999), balance(main));
        // There is no record before last year: the swipe stays there
        adapter.onItemSwiped(0, ItemTouchHelper.END);
        assertEquals("31/12/" + (year - 1), preferences.getString("views_date", ""));
        adapter.onItemSwiped(0, ItemTouchHelper.START);
        assertEquals(sums(main, 100, 30), balance(main));
        // Each swipe binds the cards again: the flow card and the summary by category keep one chart each
        RecyclerView recyclerView = cards(main);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View card = recyclerView.getChildAt(i);
            int type = recyclerView.getChildViewHolder(card).getItemViewType();
            if (type == 0 || type == 4) assertEquals(1, ((ViewGroup) card.findViewById(R.id.frameLayout)).getChildCount());
        }
    }

    @Test
    public void cardsAreHiddenShownAndReset() {
        seed();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        ActivityMain.actionButtonConfig.performClick();
        Dialog config = dialog();
        RecyclerView rows = config.findViewById(R.id.recyclerView);
        // The config dialog's list gets the same manual measure and layout so that its first row
        // exists.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 20000);
        View first = rows.getChildAt(0);
        assertEquals(app.getString(R.string.card_name_balance), text(first, R.id.textTitle));
        ((Switch) first.findViewById(R.id.switchShow)).setChecked(false);
        config.findViewById(R.id.buttonClose).performClick();
        assertNull(balance(main));

        ActivityMain.actionButtonConfig.performClick();
        dialog().findViewById(R.id.buttonReset).performClick();
        Dialog confirm = dialog();
        assertEquals(app.getString(R.string.message_question_restart_views), text(confirm.getWindow().getDecorView(), R.id.textBody));
        // The reset shows the balance card again and leaves 9 rows in table_cardviews.
        confirm.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.message_restarted_views), ShadowToast.getTextOfLatestToast());
        assertEquals(sums(main, 100, 30), balance(main));
        assertEquals(9, count("table_cardviews", ""));
    }

    @Test
    public void emptyDatabaseIsOfferedTheLatestDeviceBackup() {
        seed();
        // The first launch runs with records and is taken down to destroy; the movements are
        // deleted only afterwards. On the second launch the empty table triggers the offer, and
        // accepting it brings back all 4 seeded rows.
        ActivityController<ActivityMain> first = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        first.pause().stop().destroy();
        database.delete("table_movements", "");

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        Dialog offer = dialog();
        assertNotNull(offer.findViewById(R.id.checkDontShow));
        offer.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.message_information_02), ShadowToast.getTextOfLatestToast());
        assertEquals(4, count("table_movements", ""));
        assertFalse(offer.isShowing());
    }

    @Test
    public void recoverOfferCanBeTurnedOff() {
        seed();
        Robolectric.buildActivity(ActivityMain.class).setup().pause().stop().destroy();
        database.delete("table_movements", "");

        Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        Dialog offer = dialog();
        ((android.widget.CheckBox) offer.findViewById(R.id.checkDontShow)).setChecked(true);
        // Checking the don't-show box and cancelling sets show_recover_data to false and restores
        // nothing.
        offer.findViewById(R.id.buttonCancel).performClick();
        assertFalse(preferences.getBoolean("show_recover_data", true));
        assertEquals(0, count("table_movements", ""));

        // ShadowDialog.reset forgets earlier dialogs, so a null latest dialog on the third launch
        // means none was shown; any dialog that does appear must lack the don't-show box.
        ShadowDialog.reset();
        Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == null || latest.findViewById(R.id.checkDontShow) == null);
    }
}
