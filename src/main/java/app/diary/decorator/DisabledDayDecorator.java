/*
 * Calendar decorator that disables future days; the context argument is not used.
 */
package app.diary.decorator;

import android.content.Context;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

/**
 * Disables the days after today: no diary can be written for them.
 */
public class DisabledDayDecorator implements DayViewDecorator {

    public DisabledDayDecorator(Context context) {
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // today() is read on every check, so the boundary follows the current date. Today itself
        // is not after today, so it stays enabled.
        return day.isAfter(CalendarDay.today());
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setDaysDisabled(true);
    }
}
