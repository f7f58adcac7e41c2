package chart.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.FSize;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Y axis renderer for labels of several lines ("\n"): each label is drawn line by line, centred on
 * its tick, and empty labels are skipped. YAxisLabelSpace sizes the axis with measureLabel.
 */
public class CustomYAxisRenderer extends YAxisRenderer {

    public CustomYAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, yAxis, trans);
    }

    /**
     * Sets size to the widest line and the height of all lines of the label. A null or empty label
     * is not drawn: its size is 0 and the result false.
     */
    public static boolean measureLabel(String label, Paint paint, FSize size) {
        size.width = 0.0F;
        size.height = 0.0F;
        if (label == null || label.isEmpty()) {
            return false;
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        String[] lines = label.split("\n", -1);
        for (String line : lines) {
            size.width = Math.max(size.width, paint.measureText(line));
        }
        size.height = (metrics.descent - metrics.ascent) * lines.length;
        return true;
    }

    @Override
    protected void drawYLabels(Canvas c, float fixedPosition, float[] positions, float offset) {
        FSize size = new FSize();
        Paint.FontMetrics metrics = mAxisLabelPaint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            String label = mYAxis.getFormattedLabel(i);
            if (!measureLabel(label, mAxisLabelPaint, size)) {
                continue;
            }
            // The first baseline is placed so that the block of lines is centred on the tick.
            float y = positions[i * 2 + 1] - size.height / 2.0F - metrics.ascent;
            for (String line : label.split("\n", -1)) {
                c.drawText(line, fixedPosition, y, mAxisLabelPaint);
                y += lineHeight;
            }
        }
    }
}
