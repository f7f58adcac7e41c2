/*
 * Drives the calendar tab of MainActivity over diaries posted with TestSupport.post for the
 * current month. The tests check which day cells get a colored dot, what the tapped day's card
 * shows and which activity it starts, how far the month buttons go, and how weekends and the
 * selected day are drawn. openCalendar builds MainActivity and taps the calendar button, then
 * waits until the year-month label has text. Cells are found by walking the view tree with
 * dayCell. Their look is read from spans on the cell label and, through reflection, from private
 * fields of DotSpan and of the cell class.
 */
package app.diary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.data.AppUtils;

import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import jp.fentevia.curel.CurelApplication;
import jp.fentevia.curel.InputDiaryActivity;
import jp.fentevia.curel.MainActivity;
import jp.fentevia.curel.R;
import jp.fentevia.curel.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calendar tab: a month of diaries from the server stand-in, the tapped day's card, the month limits. */
@RunWith(RobolectricTestRunner.class)
public class SkinDiaryTopFragmentTest {

    private Context context;
    /** "yyyy/MM" of this month */
    private String month;

    @Before
    public void setUp() throws Exception {
        TestSupport.registerUser("areaId1", "1301", "areaSortNo1", "1");
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE)
                .edit().putInt("updateTutorialVersion", CurelApplication.sVersion).commit();
        // Diaries are posted on days 1 and 2 of this month, so they fall in the month the calendar
        // opens on, as the label check confirms.
        month = AppUtils.formatDate(new Date(), "yyyy/MM");
    }

    /**
     * Clicking the button is not enough to read the calendar: the test waits until the year-month
     * label is filled before returning the activity.
     */
    private MainActivity openCalendar() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_calendar).performClick();
        TestSupport.waitFor(() -> text(activity, R.id.text_year_month).length() > 0);
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown day cell of the calendar whose label is day. */
    private static CheckedTextView dayCell(View view, int day) {
        // Depth-first search: a view matches only if it is a CheckedTextView, is shown and is
        // labelled exactly with the day number, so cells with the same number that are not shown
        // are passed over.
        if (view instanceof CheckedTextView && view.isShown()
                && String.valueOf(day).equals(((CheckedTextView) view).getText().toString())) {
            return (CheckedTextView) view;
        }
        // Children are searched in order and the first match wins; null comes back when no shown
        // cell carries that label.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckedTextView found = dayCell(((ViewGroup) view).getChildAt(i), day);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> T[] spans(CheckedTextView cell, Class<T> type) {
        CharSequence label = cell.getText();
        // A plain String label has no spans, so an empty array of the asked type is returned
        // instead; Array.newInstance is used because Java cannot create a generic array directly.
        return label instanceof Spanned ? ((Spanned) label).getSpans(0, label.length(), type) : (T[]) java.lang.reflect.Array.newInstance(type, 0);
    }

    /**
     * DotSpan keeps its color in a private field named "color", so the test reads it by reflection
     * and depends on that field name.
     */
    private static int dotColor(DotSpan dot) throws Exception {
        Field color = DotSpan.class.getDeclaredField("color");
        color.setAccessible(true);
        return color.getInt(dot);
    }

    @Test
    public void calendarShowsTheMonthsDiariesAndATappedDaysCardOpensItsDiary() throws Exception {
        // The assertions below expect skin code 1 to draw a colorRank1 dot and code 8 a colorRank4
        // dot; day 3 has no diary and no dot.
        TestSupport.post(R.string.endpoint_diary_update, "createDate", month + "/01", "skinConditionCode", "1");
        TestSupport.post(R.string.endpoint_diary_update, "createDate", month + "/02", "skinConditionCode", "8");
        MainActivity activity = openCalendar();
        View calendar = activity.findViewById(R.id.calendarView);

        // The label puts spaces around the slash, so 2024/03 must read 2024 / 03.
        assertEquals(month.replace("/", " / "), text(activity, R.id.text_year_month));
        DotSpan[] first = spans(dayCell(calendar, 1), DotSpan.class);
        assertEquals(1, first.length);
        assertEquals(ContextCompat.getColor(context, R.color.colorRank1), dotColor(first[0]));
        DotSpan[] second = spans(dayCell(calendar, 2), DotSpan.class);
        assertEquals(1, second.length);
        assertEquals(ContextCompat.getColor(context, R.color.colorRank4), dotColor(second[0]));
        assertEquals(0, spans(dayCell(calendar, 3), DotSpan.class).length);

        dayCell(calendar, 2).performClick();
        // Idling the main looper runs what the tap queued before the card's date is read.
        shadowOf(Looper.getMainLooper()).idle();
        // substring(5) drops the "yyyy/" part, so the card must show MM/dd, e.g. 03/02.
        assertEquals(month.substring(5) + "/02", text(activity, R.id.one_day_date));
        activity.findViewById(R.id.btn_diary_detail).performClick();
        // Robolectric records the started intent instead of launching it; the chosen date travels
        // in the values bundle in yyyy/MM/dd form.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputDiaryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(month + "/02", next.getBundleExtra("values").getString("diaryDate"));
    }

    @Test
    public void monthsStayBetweenTheMinimumDateAndNextMonth() {
        MainActivity activity = openCalendar();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_prev).getVisibility());
        activity.findViewById(R.id.btn_next).performClick();
        // Day 1 is set before adding a month so the expected label is the following calendar month
        // whatever today's date is.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 1);
        final String nextMonth = AppUtils.formatDate(c.getTime(), "yyyy / MM");
        TestSupport.waitFor(() -> nextMonth.equals(text(activity, R.id.text_year_month)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_next).getVisibility());

        // the first month of calender_minimum_date has no previous one
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_contents, SkinDiaryTopFragment.newInstance("2015/01/20")).commitNow();
        // The fragment is swapped in directly with a start date, and the wait ends when the label
        // shows that date's month.
        TestSupport.waitFor(() -> "2015 / 01".equals(text(activity, R.id.text_year_month)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_prev).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_next).getVisibility());
    }

    @Test
    public void weekendsAreColoredAndTheSelectedDayIsRinged() throws Exception {
        MainActivity activity = openCalendar();
        View calendar = activity.findViewById(R.id.calendarView);
        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.DAY_OF_MONTH);
        // The ring of the selected day is kept in a private customBackground field of the cell
        // class; only today's cell has it. The other cell compared is day 2 when today is the 1st,
        // otherwise day 1.
        Field ring = dayCell(calendar, today).getClass().getDeclaredField("customBackground");
        ring.setAccessible(true);
        assertTrue(ring.get(dayCell(calendar, today)) != null);
        assertEquals(null, ring.get(dayCell(calendar, today == 1 ? 2 : 1)));
        // Days 1 to 7 hold exactly one Saturday and one Sunday; those two labels carry a
        // ForegroundColorSpan with the weekend color, while the other five carry none.
        for (int day = 1; day <= 7; day++) {
            c.set(Calendar.DAY_OF_MONTH, day);
            int weekday = c.get(Calendar.DAY_OF_WEEK);
            ForegroundColorSpan[] colors = spans(dayCell(calendar, day), ForegroundColorSpan.class);
            if (weekday == Calendar.SATURDAY) {
                assertEquals(ContextCompat.getColor(context, R.color.colorSaturday), colors[0].getForegroundColor());
            } else if (weekday == Calendar.SUNDAY) {
                assertEquals(ContextCompat.getColor(context, R.color.colorSunday), colors[0].getForegroundColor());
            } else {
                assertEquals(0, colors.length);
            }
        }
    }
}
