/*
 * Serializable pair of bounds plus a unit label; either bound is a nullable Integer and may be
 * null, and nothing here checks that minValue does not exceed maxValue.
 */
package app.diary.chart;

import java.io.Serializable;

public class RangeSetting implements Serializable {

    private Integer minValue;
    private Integer maxValue;
    private String unit;

    public Integer getMinValue() {
        return minValue;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public String getUnit() {
        return unit;
    }

    public void setMinValue(Integer minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(Integer maxValue) {
        this.maxValue = maxValue;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

}
