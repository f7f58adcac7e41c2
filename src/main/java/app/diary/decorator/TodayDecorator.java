/*
 * Calendar decorator that draws a ring behind one chosen day. The ring is built once in the
 * constructor from dimension and colour resources, setDate picks the day, and shouldDecorate
 * matches only that day.
 */
package app.diary.decorator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Date;

import jp.fentevia.curel.R;

/**
 * Rings the selected day (the one setDate was last given).
 */
public class TodayDecorator implements DayViewDecorator {
    private final GradientDrawable ring;
    private CalendarDay date = null;

    public TodayDecorator(Context context) {
        ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        // The width dimension is cut to an int, so 2.5 px becomes a 2 px stroke.
        ring.setStroke((int) context.getResources().getDimension(R.dimen.calendar_selected_ring_width),
                ContextCompat.getColor(context, R.color.colorCalendarSelectedDay));
    }

    public void setDate(Date date) {
        this.date = CalendarDay.from(date);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // With no date set yet the field is null, so no day is ringed.
        return day.equals(date);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(ring);
    }
}
