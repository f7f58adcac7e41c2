/*
 * One named on/off setting that keeps a boolean and its string form in step and maps its key to a
 * fixed display label.
 */
package app.diary.chart;

import java.util.HashMap;
import java.util.Map;

public class ToggleItem {

    private String key;
    private boolean enabled;
    private String rawValue;

    /**
     * Filled once in the static block below and only read by getLabel; its twelve keys are spelled
     * exactly like the twelve ToggleSet field names.
     */
    private static final Map<String, String> LABELS;

    static {
        Map<String, String> m = new HashMap<>();
        m.put("physiologyEnabled", "生理");
        m.put("stressEnabled", "ストレス");
        m.put("alcoholEnabled", "飲酒");
        m.put("sleepEnabled", "睡眠");
        m.put("defecationEnabled", "排便");
        m.put("sportsEnabled", "運動");
        m.put("eatEnabled", "食事");
        m.put("skinStateEnabled", "お肌の状態");
        m.put("skincareEnabled", "スキンケア");
        m.put("cosmeEnabled", "化粧");
        m.put("bodyConditionEnabled", "体調");
        m.put("sweatEnabled", "汗");
        LABELS = m;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        // Returns null both for a null key and for any key not among the twelve in LABELS.
        return key == null ? null : LABELS.get(key);
    }

    public String getRawValue() {
        return rawValue;
    }

    public boolean isEnabled() {
        return enabled;
    }


    public void setKey(String key) {
        this.key = key;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Each setter writes both fields, so enabled and rawValue agree whichever setter was
        // called last.
        this.rawValue = enabled ? "true" : "false";
    }

    public void setRawValue(String rawValue) {
        this.rawValue = rawValue;
        // Only the exact string "true" enables; "TRUE", "1" or null all give false, while rawValue
        // keeps the text as passed.
        this.enabled = "true".equals(rawValue);
    }
}
