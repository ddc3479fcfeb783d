/*
 * Checks Function's date, time, week and number helpers against its preferences. Dates are given
 * as dd/mm/yyyy and times as 12-hour text such as 09:05 pm; getDateToDisplay and getTimeToDisplay
 * turn them into the chosen date_format and time_format, and getTimeApp turns a shown time back.
 * getDateIdx builds a key that sorts by date and time, week numbers follow week_start_day, and the
 * text-to-number helpers give zero for bad input. setUp clears the preferences, so every test
 * starts from the defaults: day first, 12-hour times and weeks starting on Sunday.
 */
package mic.app.gastosdiarios.utils;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FunctionTest {

    private Function func;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        func = new Function(RuntimeEnvironment.getApplication());
        preferences = func.getSharedPreferences();
        // Cleared so each test sees the default formats, not ones set by an earlier test.
        preferences.edit().clear().commit();
    }

    @Test
    public void datesAreShownInTheChosenOrderAndReadBack() {
        String date = "05/03/2024";
        // With no date_format stored, the date is shown in the order it is given.
        assertEquals("05/03/2024", func.getDateToDisplay(date));
        preferences.edit().putString("date_format", "mm/dd/yyyy").commit();
        assertEquals("03/05/2024", func.getDateToDisplay(date));
        preferences.edit().putString("date_format", "yyyy/mm/dd").commit();
        assertEquals("2024/03/05", func.getDateToDisplay(date));

        assertEquals(5, func.getDayInteger(date));
        assertEquals(3, func.getMonthInteger(date));
        assertEquals(2024, func.getYearInteger(date));
        // Today's date is always ten characters, dd/mm/yyyy; rebuilding it from its day, month and
        // year readers must give the same text.
        assertEquals(10, func.getDate().length());
        assertEquals(func.getDate(), func.doubleDigit(func.getDayInteger(func.getDate())) + "/"
                + func.doubleDigit(func.getMonthInteger(func.getDate())) + "/" + func.getYearInteger(func.getDate()));
    }

    @Test
    public void timesGoToTheChosenFormatAndBack() {
        // Hour 21 shows as 09 pm; hours 0 and 12 both show as 12, the first as am and the second
        // as pm.
        assertEquals("09:05 pm", func.getTime(21, 5, func.getAmPm(21)));
        assertEquals("12:15 am", func.getTime(0, 15, func.getAmPm(0)));
        assertEquals("12:00 pm", func.getTime(12, 0, func.getAmPm(12)));
        // The two-argument form works out am or pm from the hour itself.
        assertEquals("12:30 am", func.getTime(0, 30));

        assertFalse(func.is24HoursMode());
        assertEquals("09:05 pm", func.getTimeToDisplay("09:05 pm"));
        assertEquals("09:05 pm", func.getTimeApp(func.getTimeToDisplay("09:05 pm")));

        preferences.edit().putString("time_format", "24:00 hrs").commit();
        assertTrue(func.is24HoursMode());
        // In 24-hour mode 09:05 pm becomes 21:05, 12:15 am becomes 00:15 and 12:00 pm stays 12:00;
        // getTimeApp reverses each.
        assertEquals("21:05 hrs", func.getTimeToDisplay("09:05 pm"));
        assertEquals("00:15 hrs", func.getTimeToDisplay("12:15 am"));
        assertEquals("12:00 hrs", func.getTimeToDisplay("12:00 pm"));
        assertEquals("09:05 pm", func.getTimeApp("21:05 hrs"));
        assertEquals("12:15 am", func.getTimeApp("00:15 hrs"));
        assertEquals("12:00 pm", func.getTimeApp("12:00 hrs"));
    }

    @Test
    public void dateIndexSortsByDateAndTime() {
        // The same moment gives the same key whether written as 24-hour time with seconds or as
        // 12-hour time.
        assertEquals(func.getDateIdx("05/03/2024", "21:30:00"), func.getDateIdx("05/03/2024", "09:30 pm"));
        assertEquals(func.getDateIdx("05/03/2024", "00:10:00"), func.getDateIdx("05/03/2024", "12:10 am"));

        String[][] records = {{"31/12/2023", "11:59 pm"}, {"01/01/2024", "12:05 am"}, {"01/01/2024", "11:00 am"},
                {"01/01/2024", "12:30 pm"}, {"01/01/2024", "01:00 pm"}, {"02/01/2024", "12:00 am"}, {"10/02/2024", "08:00 am"}};
        List<String> indexes = new ArrayList<>();
        for (String[] record : records) indexes.add(func.getDateIdx(record[0], record[1]));
        // Keys are compared as strings, so text order must follow time order: 12:05 am before
        // 11:00 am, 12:30 pm before 01:00 pm, and 31/12/2023 before 01/01/2024.
        for (int i = 1; i < indexes.size(); i++) {
            assertTrue(indexes.get(i - 1) + " < " + indexes.get(i), indexes.get(i - 1).compareTo(indexes.get(i)) < 0);
        }

        // The report range covers both whole end days.
        String from = func.getDateIdx("01/01/2024", "00:00:00");
        // Ending the range at 23:59:59 keeps record 5 (12:00 am on 02/01) inside, while record 0
        // falls before and record 6 (10/02) after.
        String to = func.getDateIdx("02/01/2024", "23:59:59");
        assertTrue(indexes.get(1).compareTo(from) >= 0);
        assertTrue(indexes.get(5).compareTo(to) <= 0);
        assertTrue(indexes.get(0).compareTo(from) < 0);
        assertTrue(indexes.get(6).compareTo(to) > 0);
    }

    @Test
    public void weeksFollowTheWeekStartSettingBothWays() {
        // 1 January 2024 is a Monday.
        assertEquals(1, func.getWeekInteger("06/01/2024"));
        // With the default Sunday start, Saturday 6 January is still week 1 and Sunday 7 January
        // opens week 2; week 1 begins on 1 January although that day is a Monday.
        assertEquals(2, func.getWeekInteger("07/01/2024"));
        assertEquals("07/01/2024", func.getWeekDate(2, 2024));
        assertEquals("01/01/2024", func.getWeekDate(1, 2024));

        preferences.edit().putString("week_start_day", "monday").commit();
        // With Monday as start, Sunday 7 January moves back into week 1 and Monday 8 January opens
        // week 2.
        assertEquals(1, func.getWeekInteger("07/01/2024"));
        assertEquals(2, func.getWeekInteger("08/01/2024"));
        assertEquals("08/01/2024", func.getWeekDate(2, 2024));
        // The week number of 31 December equals the count of weeks listed for the year.
        assertEquals(func.getWeekInteger("31/12/2024"), func.getWeekList(2024).size());

        // Two halves per month, days 1 to 15 and 16 to the end: March gives (3 − 1) × 2 + 1 = 5
        // for the 15th and 6 for the 16th, and December's second half is 24.
        assertEquals(1, func.getBiweekInteger("01/01/2024"));
        assertEquals(5, func.getBiweekInteger("15/03/2024"));
        assertEquals(6, func.getBiweekInteger("16/03/2024"));
        assertEquals(24, func.getBiweekInteger("31/12/2024"));
        assertEquals(24, func.getBiweekList(2024).size());
    }

    @Test
    public void badNumberTextGivesZeroOrIsRejected() {
        // A Function without a context, used here only for the text and rounding helpers.
        Function plain = new Function();
        assertEquals(0, plain.strToDouble(""), 0);
        assertEquals(0, plain.strToDouble("abc"), 0);
        // Two decimal points make the text unreadable, so it counts as zero, as do empty text,
        // letters and NaN.
        assertEquals(0, plain.strToDouble("12.5.3"), 0);
        assertEquals(0, plain.strToDouble("NaN"), 0);
        // A lone comma is read as the decimal point; in 1,234.50 a dot follows, so the comma is
        // taken as a thousands separator.
        assertEquals(12.5, plain.strToDouble("12,5"), 0);
        assertEquals(1234.5, plain.strToDouble("1,234.50"), 0);
        assertEquals(0, func.strToInt("All"));
        assertEquals(0, func.strToInt(""));
        assertEquals(5, func.strToInt("05"));

        assertTrue(func.isNotValidDouble(""));
        assertTrue(func.isNotValidDouble("abc"));
        // 1e999 parses to infinity in Java, and infinity counts as not valid.
        assertTrue(func.isNotValidDouble("1e999"));
        assertFalse(func.isNotValidDouble("12,5"));
        // The thousands comma and the trailing zero are both dropped.
        assertEquals("1250.5", func.getFormattedValue("1,250.50"));

        // NaN, infinity and negative zero all give "0", so none of them reaches the screen.
        assertEquals("0", plain.roundDouble(Double.NaN));
        assertEquals("0", plain.roundDouble(1 / 0.0));
        assertEquals("0", plain.roundDouble(-0.0));
        // Two decimals at most, 2.345 rounding up, and no trailing .0 for whole numbers.
        assertEquals("2.35", plain.roundDouble(2.345));
        assertEquals("12", plain.roundDouble(12.0));
        // The rounded text of a negative value reads back to the same number.
        assertEquals(-12.5, plain.strToDouble(plain.roundDouble(-12.5)), 0);
    }

    @Test
    public void proCheckRefusesWithoutTheLicenceApp() {
        // The test environment has no licence app installed, so every check here is expected to
        // refuse.
        assertFalse(func.existPackageLicence());
        assertFalse(func.isRightVersion("1.6.14"));
        assertFalse(func.isRightVersion("1.6.15"));

        // Even with these stored flags set, isPRO must stay false while the licence app is absent.
        preferences.edit().putString("show_about_pro", "no").putBoolean("set_analytic_pro_user", true).commit();
        assertFalse(func.isPRO());
    }
}
