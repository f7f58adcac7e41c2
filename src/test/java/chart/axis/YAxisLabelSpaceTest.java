/*
 * Measures YAxisLabelSpace for labels that may hold newlines, using a paint whose lines are 10 px
 * high. axis() gives the axis one entry per label, with values 0, 1, and so on, and a formatter
 * that maps each value back to its label. getRequiredWidthSpace and getRequiredHeightSpace
 * therefore measure exactly the given strings. The tests check the widest line, the line count of
 * the tallest label, a cap set in dp, and that empty or null labels add nothing.
 */
package chart.axis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Paint;

import chart.renderer.CustomYAxisRenderer;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.FSize;
import com.github.mikephil.charting.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The average chart's Y axis sized by labels of one or more lines. */
@RunWith(RobolectricTestRunner.class)
public class YAxisLabelSpaceTest {

    /** A paint whose lines are 10 px high (Robolectric's own gives no font metrics). */
    private static Paint paint() {
        return new Paint() {
            @Override
            public FontMetrics getFontMetrics() {
                FontMetrics metrics = new FontMetrics();
                // Line height is descent minus ascent: 2 - (-8) = 10.
                metrics.ascent = -8f;
                metrics.descent = 2f;
                return metrics;
            }
        };
    }

    private static YAxisLabelSpace axis(final String... labels) {
        YAxisLabelSpace axis = new YAxisLabelSpace(YAxis.AxisDependency.LEFT);
        // Entry i holds the value i, which the formatter casts back to an index into labels.
        axis.mEntries = new float[labels.length];
        for (int i = 0; i < labels.length; i++) {
            axis.mEntries[i] = i;
        }
        axis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase a) {
                return labels[(int) value];
            }
        });
        return axis;
    }

    @Test
    public void takesTheWidestLineAndAllLinesOfTheTallestLabel() {
        Paint paint = paint();
        YAxisLabelSpace axis = axis("xyz", "ab\ncdef");
        // For "ab\ncdef" the width is its widest line plus the X offset on each side; the height
        // is two 10 px lines plus the Y offset on each side, so 20 + 2 × yOffset.
        assertEquals(paint.measureText("cdef") + 2 * axis.getXOffset(), axis.getRequiredWidthSpace(paint), 0.001f);
        assertEquals(2 * 10f + 2 * axis.getYOffset(), axis.getRequiredHeightSpace(paint), 0.001f);
        // a maximum width (dp) caps it
        axis.setMaxWidth(1f);
        // Once a maximum is set, the width is the cap in pixels, not the label's measured width.
        assertEquals(Utils.convertDpToPixel(1f), axis.getRequiredWidthSpace(paint), 0.001f);
    }

    @Test
    public void emptyLabelsAreNotDrawnAndTakeNoRoom() {
        // measureLabel returns false for null and for the empty string.
        assertFalse(CustomYAxisRenderer.measureLabel(null, paint(), new FSize()));
        assertFalse(CustomYAxisRenderer.measureLabel("", paint(), new FSize()));
        YAxisLabelSpace axis = axis("", null);
        // Labels "" and null leave only the offsets, matched exactly with zero tolerance.
        assertEquals(2 * axis.getXOffset(), axis.getRequiredWidthSpace(paint()), 0f);
        assertEquals(2 * axis.getYOffset(), axis.getRequiredHeightSpace(paint()), 0f);
    }
}
