/*
 * Holds three static lookup tables for the twelve diary items, filled once when the class loads.
 * enabledPreferenceKeys and getterNames are parallel: one index names the same item in both, in
 * the order of the titles in AppUtils.getDiaryItemTitle. defaultResourceNames maps each getter
 * name to a default resource name, so a new item needs entries at the same position in both arrays
 * plus a map entry.
 */
package app.data;

import java.util.HashMap;
import java.util.Map;

public class PreferenceDefaults {
    public static final String[] enabledPreferenceKeys;
    public static final String[] getterNames;
    public static final Map<String, String> defaultResourceNames;

    static {
        enabledPreferenceKeys = new String[] {
                "physiologyEnabled",
                "stressEnabled",
                "alcoholEnabled",
                "sleepEnabled",
                "defecationEnabled",
                "sportsEnabled",
                "eatEnabled",
                "skinStateEnabled",
                "skincareEnabled",
                "cosmeEnabled",
                "bodyConditionEnabled",
                "sweatEnabled",
        };
        getterNames = new String[] {
                "getPhysiology",
                "getStress",
                "getAlcohol",
                "getSleep",
                "getDefecation",
                "getSports",
                "getEat",
                "getSkinState",
                "getSkincare",
                "getCosme",
                "getBodyCondition",
                "getSweat",
        };
        // Keys must match the getterNames strings exactly; a name missing from the map gives null
        // from get.
        defaultResourceNames = new HashMap<>();
        defaultResourceNames.put("getPhysiology", "bt_default_ms");
        defaultResourceNames.put("getStress", "bt_default_st");
        defaultResourceNames.put("getAlcohol", "bt_default_dr");
        defaultResourceNames.put("getSleep", "bt_default_sl");
        defaultResourceNames.put("getDefecation", "bt_default_ben");
        defaultResourceNames.put("getSports", "bt_default_sports");
        defaultResourceNames.put("getEat", "bt_default_food");
        defaultResourceNames.put("getSkinState", "bt_default_s_state");
        defaultResourceNames.put("getSkincare", "bt_default_skincare");
        defaultResourceNames.put("getCosme", "bt_default_makeup");
        defaultResourceNames.put("getBodyCondition", "bt_default_condition");
        defaultResourceNames.put("getSweat", "bt_default_sweat");
    }

}
