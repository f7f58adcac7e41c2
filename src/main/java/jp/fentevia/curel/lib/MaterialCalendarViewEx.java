/*
 * Calendar view with no top bar and no paging, whose tiles are sized to fill the height it is
 * given.
 */
package jp.fentevia.curel.lib;

import android.content.Context;
import android.util.AttributeSet;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

public class MaterialCalendarViewEx extends MaterialCalendarView {

    public MaterialCalendarViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setTopbarVisible(false);
        this.setPagingEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Set before super measures, so the library lays out with the new tile height. For
        // example, 705 px gives 100 px tiles after integer division.
        this.setTileHeight(height / 7);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
