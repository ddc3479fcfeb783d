/*
 * Exercises the home cards' drag and swipe handling without real touch events. setUp builds a Host
 * activity, seeds the card rows and one movement dated a year back, then wires the adapter,
 * RecyclerView and ItemTouchHelper and lays them out so every card has a view holder. The tests
 * call the callback's onMove and onSwiped directly with those holders. They then check three
 * places: the adapter's list, the order stored in table_cardviews, and the period saved in shared
 * preferences.
 */
package mic.app.gastosdiarios.adapters;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.recyclerview.ItemTouchCallback;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelCardview;
import mic.app.gastosdiarios.utils.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home cards joined as FragmentHome joins them: AdapterCardViews in a RecyclerView with an
 * ItemTouchHelper driven by ItemTouchCallback. A drag reorders the cards and stores the order; a
 * swipe moves the cards' period.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterCardViewsTouchTest {

    /**
     * A minimal host activity. It sets the app theme before super.onCreate so the theme is in
     * place when the window is made. Its empty changeFragment means card clicks lead nowhere in
     * these tests.
     */
    public static class Host extends AppCompatActivity implements AdapterCardViews.OnChangeFragmentListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void changeFragment(int id) {
        }
    }

    private Host activity;
    private Database database;
    private Function func;
    private AdapterCardViews adapter;
    private RecyclerView recyclerView;
    private ItemTouchCallback callback;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Host.class).setup().get();
        database = new Database(activity);
        // Seeds the card rows that AdapterCardViews reads to build its list.
        database.createCardviews();
        func = new Function(activity);
        // A record of last year lets the period move back past January
        int year = func.getYearInteger(func.getDate());
        // Dates use day/month/year, so in 2025 this record is dated "15/06/2024".
        database.writeMovement(0, "Cash", "Food", "10", "-", "", "15/06/" + (year - 1), "12:00 pm", "", "", true, false);

        adapter = new AdapterCardViews(activity, database, func);
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        callback = new ItemTouchCallback(adapter);
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
        activity.setContentView(recyclerView);
        layout();
    }

    /**
     * The posted work runs first, then the list is measured exactly at 1080 × 20000 px. This is
     * tall enough to lay out every card, because findViewHolderForAdapterPosition returns null for
     * a position that has no laid-out view.
     */
    private void layout() {
        shadowOf(Looper.getMainLooper()).idle();
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 20000);
    }

    private RecyclerView.ViewHolder holder(int position) {
        return recyclerView.findViewHolderForAdapterPosition(position);
    }

    private List<Integer> ids(ArrayList<ModelCardview> cards) {
        List<Integer> ids = new ArrayList<>();
        for (ModelCardview card : cards) ids.add(card.getIdCard());
        return ids;
    }

    /**
     * Rebuilds the saved order from table_cardviews sorted by number, keeping only rows whose show
     * flag is set.
     */
    private List<Integer> storedOrder() {
        List<Integer> ids = new ArrayList<>();
        Cursor cursor = database.getCursorOrder("table_cardviews", "*", "number");
        while (cursor.moveToNext()) {
            if (database.getBoolean(cursor, "show")) ids.add(database.getInteger(cursor, "id_card"));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void dragSwapsCardsAndKeepsTheOrder() {
        List<Integer> before = ids(adapter.getArrayList());
        int last = before.size() - 1;
        // The final card has id 99; storedOrder is expected to lack it, which is why only the list
        // up to last is compared below.
        assertEquals(99, (int) before.get(last));

        assertTrue(callback.onMove(recyclerView, holder(0), holder(1)));

        List<Integer> expected = new ArrayList<>(before);
        expected.set(0, before.get(1));
        expected.set(1, before.get(0));
        assertEquals(expected, ids(adapter.getArrayList()));
        // The new order is stored, so a reload shows it
        assertEquals(expected.subList(0, last), storedOrder());
        // A new adapter reads its cards from the database, so an equal list shows that the drag
        // was saved and not just applied in memory.
        assertEquals(expected, ids(new AdapterCardViews(activity, database, func).getArrayList()));

        // The empty card at the end can't take part in a move
        layout();
        assertFalse(callback.onMove(recyclerView, holder(last - 1), holder(last)));
        assertEquals(expected, ids(adapter.getArrayList()));
    }

    @Test
    public void swipeMovesTheCardsPeriod() {
        SharedPreferences preferences = func.getSharedPreferences();
        String today = func.getDate();
        int month = func.getMonthInteger(today);
        int year = func.getYearInteger(today);
        // In January the previous month is 12 of the year before. That case is why setUp writes a
        // record dated last year.
        int previousMonth = month > 1 ? month - 1 : 12;
        int previousYear = month > 1 ? year : year - 1;

        // A left-to-right swipe goes back one month (the default period)
        callback.onSwiped(holder(0), ItemTouchHelper.END);
        // The period is saved as the first day of the month: in March 2025 a back swipe stores
        // "01/02/2025", month 2 and year 2025.
        assertEquals("01/" + func.doubleDigit(previousMonth) + "/" + previousYear, preferences.getString("views_date", ""));
        assertEquals(previousMonth, preferences.getInt("views_month_number", 0));
        assertEquals(previousYear, preferences.getInt("views_year", 0));

        // A right-to-left swipe comes forward again
        layout();
        callback.onSwiped(holder(0), ItemTouchHelper.START);
        assertEquals("01/" + func.doubleDigit(month) + "/" + year, preferences.getString("views_date", ""));
        assertEquals(month, preferences.getInt("views_month_number", 0));
    }
}
