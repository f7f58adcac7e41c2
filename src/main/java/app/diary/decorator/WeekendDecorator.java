package app.diary.decorator;

import android.content.Context;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Calendar;

import jp.fentevia.curel.R;

/**
 * Colors Saturdays with colorSaturday and Sundays with colorSunday.
 */
public class WeekendDecorator implements DayViewDecorator {
    private final int colorSaturday;
    private final int colorSunday;
    /**
     * The weekday last passed to shouldDecorate. The calendar puts the decoration on that day's
     * label right after a true answer, so DayColorSpan reads it then.
     */
    private int dayOfWeek;

    public WeekendDecorator(Context context) {
        colorSaturday = ContextCompat.getColor(context, R.color.colorSaturday);
        colorSunday = ContextCompat.getColor(context, R.color.colorSunday);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        dayOfWeek = day.getCalendar().get(Calendar.DAY_OF_WEEK);
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new DayColorSpan());
    }

    /**
     * One span is shared by every decorated label, so as soon as it is set on a label it puts that
     * day's own color span there in its place.
     */
    private class DayColorSpan implements SpanWatcher {
        @Override
        public void onSpanAdded(Spannable text, Object what, int start, int end) {
            if (what != this) {
                return;
            }
            text.removeSpan(this);
            int color = dayOfWeek == Calendar.SATURDAY ? colorSaturday : colorSunday;
            text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void onSpanRemoved(Spannable text, Object what, int start, int end) {
        }

        @Override
        public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
        }
    }
}
