/*
 * Replaces the combined chart's default left and right Y axes with YAxisLabelSpace instances, and
 * their renderers with CustomYAxisRenderer, after the base chart has finished its own setup.
 */
package jp.fentevia.curel.lib.com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.YAxis;

import chart.axis.YAxisLabelSpace;
import chart.renderer.CustomYAxisRenderer;

public class OurCombinedChart extends CombinedChart {
    public OurCombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();

        mAxisLeft = new YAxisLabelSpace(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxisLabelSpace(YAxis.AxisDependency.RIGHT);

        // The renderers are built after the new axes so that they draw the replacement axes.
        // super.init() must run first because it creates the viewport handler and transformers
        // passed here.
        mAxisRendererLeft = new CustomYAxisRenderer(mViewPortHandler, mAxisLeft, mLeftAxisTransformer);
        mAxisRendererRight = new CustomYAxisRenderer(mViewPortHandler, mAxisRight, mRightAxisTransformer);
    }
}
