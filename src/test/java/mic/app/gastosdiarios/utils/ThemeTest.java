/*
 * Checks that a theme chosen with setNewTheme is saved and picked up by every Theme built later,
 * and that Schedules finds match counts and next dates for weekly and monthly repeats. Each Theme
 * is built over a small FrameLayout holding one TextView, so setTextView has a view to style.
 * setUp clears the preferences, so the default theme, light_black, applies first.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        new Function(context).getSharedPreferences().edit().clear().commit();
    }

    /**
     * The root holds one TextView with the given id, which is the view setTextView looks up and
     * styles.
     */
    private FrameLayout rootWithText(int id) {
        FrameLayout root = new FrameLayout(context);
        TextView text = new TextView(context);
        text.setId(id);
        root.addView(text);
        return root;
    }

    @Test
    public void aThemeChangeIsReadBackByANewTheme() {
        // generateViewId gives an id no other view uses, so the lookup finds only this TextView.
        int id = View.generateViewId();
        Theme theme = new Theme(context, rootWithText(id));
        assertEquals("light_black", theme.color);
        assertFalse(theme.isDark());
        // The light text colour is kept to show below that the dark theme styles the text
        // differently.
        int lightText = theme.setTextView(id).getCurrentTextColor();

        theme.setNewTheme("dark_green");
        assertEquals("dark_green", theme.color);

        // The screens built afterwards (and the settings screen, which reads color_app) see it
        Theme next = new Theme(context, rootWithText(id));
        assertEquals("dark_green", next.color);
        assertTrue(next.isDark());
        // The choice is stored under color_app in the Function preferences, where the next Theme
        // reads it.
        assertEquals("dark_green", new Function(context).getSharedPreferences().getString("color_app", ""));
        TextView text = next.setTextView(id);
        assertEquals(next.getTextColor(), text.getCurrentTextColor());
        assertNotEquals(lightText, text.getCurrentTextColor());
    }

    @Test
    public void schedulesGiveTheNextDateAfterTodayAndKeepTheDayOfMonth() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        // The second argument of getMatches and getFinalDate is the repeat type: 1 is weekly on
        // the given weekday, 3 monthly on the given day.
        Schedules schedules = new Schedules(context);

        // Weekly on the weekday of a start 28 days ago: records on days -28, -21, -14, -7 and 0
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -28);
        int weekday = start.get(Calendar.DAY_OF_WEEK);
        String initialDate = format.format(start.getTime());
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 7);
        // A start 28 days back on its own weekday matches days -28, -21, -14, -7 and today: five
        // in all.
        assertEquals(5, schedules.getMatches(initialDate, 1, weekday, 0));
        // Today already matched, so the next date is seven days ahead, not today.
        assertEquals(format.format(next.getTime()), schedules.getFinalDate(initialDate, 1, weekday));

        // Monthly on day 31 from a future 15 January: 31 January, then the last day of February
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        // Two years ahead keeps the start in the future, so nothing has matched yet.
        assertEquals(0, schedules.getMatches("15/01/" + year, 3, 31, 0));
        assertEquals("31/01/" + year, schedules.getFinalDate("15/01/" + year, 3, 31));
        // Divisibility by 4 decides the leap year, which holds for every year from 1901 to 2099.
        String february = (year % 4 == 0 ? "29" : "28") + "/02/" + year;
        // February has no day 31, so the repeat falls on the month's last day instead of moving
        // into March.
        assertEquals(february, schedules.getFinalDate("01/02/" + year, 3, 31));
    }
}
