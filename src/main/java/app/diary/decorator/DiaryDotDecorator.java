/*
 * Calendar decorator that marks one day with a coloured dot. The constructor turns a skin
 * condition code into a colour and reads the dot radius once. setDate chooses the day, and the
 * calendar then asks shouldDecorate for each day and calls decorate for the match.
 */
package app.diary.decorator;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Date;

import jp.fentevia.curel.R;

/**
 * Puts a dot under one diary day, colored by that day's skin condition code.
 */
public class DiaryDotDecorator implements DayViewDecorator {
    private final int color;
    private final float radius;
    private CalendarDay date = null;

    /**
     * Codes follow the face icons: 1 good, 2 normal, 4 bad, any other code very bad, and null no
     * condition recorded.
     */
    public DiaryDotDecorator(Context context, Integer skinConditionCode) {
        int colorId;
        if (skinConditionCode == null) {
            colorId = R.color.colorRankEmpty;
        } else if (skinConditionCode.intValue() == 1) {
            colorId = R.color.colorRank1;
        } else if (skinConditionCode.intValue() == 2) {
            colorId = R.color.colorRank2;
        } else if (skinConditionCode.intValue() == 4) {
            colorId = R.color.colorRank3;
        } else {
            // The rank number does not equal the code: code 4 took colorRank3 above, while a code
            // such as 3 or 5 lands here on colorRank4.
            colorId = R.color.colorRank4;
        }
        color = ContextCompat.getColor(context, colorId);
        radius = context.getResources().getDimension(R.dimen.calendar_dot_radius);
    }

    public void setDate(Date date) {
        this.date = CalendarDay.from(date);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // date stays null until setDate is called, and equals with null is false, so before that
        // no day gets a dot.
        return day.equals(date);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new DotSpan(radius, color));
    }
}
