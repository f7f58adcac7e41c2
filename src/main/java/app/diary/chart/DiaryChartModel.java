/*
 * Builds chart data for diary and weather categories from a JSON object, and publishes the chart's
 * current selection to observers. Each category's string of date=number tokens is parsed into
 * scores, and the earliest of their dates sets where the axes begin. There are three date axes,
 * each padded at the front to whole pages: days in pages of 7, week starts in pages of 5, and
 * month starts in pages of 12. Every category's scores are bucketed onto each axis, defecation's
 * week and month values are then recomputed from its daily values, and skinCondition gets
 * percentage breakdowns per page. Callers reach the model through the static initialize and
 * getInstance, read series with the getters, and move the selection with changeRange,
 * changePosition and changePeriod, which hand a Selection to every observer.
 */
package app.diary.chart;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import app.data.AppUtils;

import jp.fentevia.curel.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Observable so each published Selection reaches registered observers; all series live in
 * instance fields filled once by the constructor, and one shared instance is kept in a static
 * field.
 */
public class DiaryChartModel extends Observable {
    /**
     * Tells observers which public call produced a Selection; isDifferent does not compare it.
     */
    public enum ChangeType {
        ChangeRange, ChangePeriod, ChangePosition
    }

    /**
     * One date axis. unitCount is how many dates form one page of the chart and also the multiple
     * the axis length is padded to; daysPerUnit is roughly how many days one date spans, and
     * unitRes and titleRes are string resource ids.
     */
    public class Period {
        public final int unitRes;
        public final double daysPerUnit;
        public final int titleRes;
        /**
         * Filled in ascending order by buildDailySeries, buildWeeklySeries or buildMonthlySeries;
         * positions in this list are the indices that key the value and breakdown arrays.
         */
        public final List<Date> dates = new ArrayList<>();
        public final int unitCount;
        /**
         * Fallback returned by getPeriod for an unknown type: unitCount 0 and no dates.
         */
        Period() {
            this(0, 0.0, 0, 0);
        }

        Period(int unitCount, double daysPerUnit, int unitRes, int titleRes) {
            this.unitCount = unitCount;
            this.daysPerUnit = daysPerUnit;
            this.unitRes = unitRes;
            this.titleRes = titleRes;
        }
    }

    /**
     * One diary or weather item: its parsed entries, its series on each of the three axes, and
     * whether the user has it switched on.
     */
    public class Category {
        /**
         * Used only by parseEntries to pick how raw numbers become scores; every category is still
         * bucketed onto all three axes.
         */
        final int periodType;
        public final int titleRes;
        public final int[] itemRes;
        /**
         * Name of the boolean parameter that sets enabled; when null, loadCategories reads no flag
         * and enabled keeps its constructed value.
         */
        final String settingKey;
        /**
         * Keyed by period type, then by index into that period's dates; an index with no data has
         * no entry at all rather than a zero.
         */
        final SparseArray<SparseArray<Double>> valuesByPeriod = new SparseArray<SparseArray<Double>>() {
            {
                put(periodWeekly, new SparseArray<Double>());
                put(periodMonthly, new SparseArray<Double>());
                put(periodYearly, new SparseArray<Double>());
            }
        };
        /**
         * Only skinCondition gets real breakdowns, because computeBreakdown swaps in a new inner
         * array; other categories keep these empty ones.
         */
        final SparseArray<SparseArray<Breakdown>> breakdownsByPeriod = new SparseArray<SparseArray<Breakdown>>() {
            {
                put(periodWeekly, new SparseArray<Breakdown>());
                put(periodMonthly, new SparseArray<Breakdown>());
                put(periodYearly, new SparseArray<Breakdown>());
            }
        };
        boolean enabled = false;
        Date earliestDate = new Date();
        /**
         * Null until loadEntries runs; the build methods iterate it, so loadCategories must have
         * run before them.
         */
        public List<DatedScore> entries = null;

        /**
         * Fallback for getCategory: settingKey is the empty string and entries stays null.
         */
        Category() {
            this(0, 0, new int[0], "");
        }

        /**
         * Leaves settingKey null, so enabled stays false; skinCondition is built this way and so
         * never appears in enabledKeys.
         */
        Category(int periodType, int titleRes, int[] itemRes) {
            this(periodType, titleRes, itemRes, null);
        }

        Category(int periodType, int titleRes, int[] itemRes, String settingKey) {
            this.periodType = periodType;
            this.titleRes = titleRes;
            this.itemRes = itemRes;
            this.settingKey = settingKey;
        }

        /**
         * Fixed flag with no setting key, used by the weather categories so they are always
         * enabled.
         */
        Category(int periodType, int titleRes, int[] itemRes, boolean enabled) {
            this(periodType, titleRes, itemRes, null);
            this.enabled = enabled;
        }

        /**
         * Expects space-separated date=number tokens with yyyyMMdd dates. Tokens without exactly
         * one '=' are logged and skipped, tokens whose date does not parse are skipped, and a
         * non-numeric number makes parseInt throw NumberFormatException.
         */
        List<DatedScore> parseEntries(String text) {
            List<DatedScore> result = new ArrayList<>();
            // Splits on single spaces, so two spaces in a row give an empty token, which has one
            // part and is logged and skipped.
            for (String value : text.split(" ")) {
                String[] parts = value.split("=");
                if(parts.length != 2) {
                    Log.w(tag, "Invalid value -> " + value);
                } else {
                    int number = Integer.parseInt(parts[1]);
                    // Maps the raw number to the score the series use, depending on periodType;
                    // numbers not matched by a case keep their raw value.
                    switch (periodType) {
                        case periodYearly:
                            // Example: raw 0 or 1 becomes 3, and raw 2 or more becomes 0.
                            number = (number <= 1) ? 3 : 0;
                            break;
                        case periodWeekly:
                            // Example: 0 and 8 become 0, 1 becomes 3, 2 stays 2 and 4 becomes 1;
                            // any other number, such as 3, passes through unchanged.
                            switch (number) {
                                case 0:
                                case 8:
                                    number = 0;
                                    break;
                                case 1:
                                    number = 3;
                                    break;
                                case 2:
                                    number = 2;
                                    break;
                                case 4:
                                    number = 1;
                                    break;
                            }
                            break;
                        case periodMonthly:
                            // Reverses 1 through 4, so 1 becomes 3 and 4 becomes 0; numbers
                            // outside that range pass through.
                            if(1 <= number && number <= 4) {
                                number = 4 - number;
                            }
                            break;
                        default:
                            break; // no process
                    }
                    Date date = AppUtils.parseDate(parts[0], datePattern);
                    // A token whose date does not parse is skipped. earliestDate starts at
                    // construction time, so only earlier dates lower it.
                    if(date != null) {
                        // Entries for the same date are all kept here; buildDailySeries later lets
                        // the last one win for that day.
                        result.add(new DatedScore(date, number));
                        if (date.getTime() < earliestDate.getTime()) {
                            earliestDate = date;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Replaces entries but never resets earliestDate, so a second load can only move it
         * earlier.
         */
        void loadEntries(String text) {
            entries = parseEntries(text);
        }
    }

    /**
     * Summary of one page of daily values. After computeBreakdown the four level fields and
     * noneCount hold percentages, while totalHighCount holds the raw number of top-level days and
     * changeFromPrevious its difference from the previous page.
     */
    public class Breakdown {
        public final int highCount;
        public final int midHighCount;
        public final int midLowCount;
        public final int lowCount;
        public final int noneCount;
        public final int totalHighCount;
        public final int changeFromPrevious;
        Breakdown() {
            this(0, 0, 0, 0, 0, 0, 0);
        }
        Breakdown(int highCount, int midHighCount, int midLowCount, int lowCount, int noneCount, int totalHighCount, int changeFromPrevious) {
            this.highCount = highCount;
            this.midHighCount = midHighCount;
            this.midLowCount = midLowCount;
            this.lowCount = lowCount;
            this.noneCount = noneCount;
            this.totalHighCount = totalHighCount;
            this.changeFromPrevious = changeFromPrevious;
        }

        // Constructor
        Breakdown(int[] items) {
            // Slots are read in field order: high, midHigh, midLow, low, none, totalHigh, change.
            if(items.length != 7) {
                throw new IllegalArgumentException("Invalid values");
            }
            highCount = items[0];
            midHighCount = items[1];
            midLowCount = items[2];
            lowCount = items[3];
            noneCount = items[4];
            totalHighCount = items[5];
            changeFromPrevious = items[6];
        }
    }

    /**
     * Snapshot handed to observers. indices maps each period type to the selected index in that
     * period's dates, key is the category, and range is the period type the call targeted.
     */
    public class Selection {
        public final ChangeType type;
        public final String key;
        public final int range;
        public final SparseIntArray indices;
        Selection(ChangeType type, String key, int range, SparseIntArray indices) {
            this.type = type;
            this.key = key;
            this.range = range;
            this.indices = indices;
        }
    }

    /**
     * Read last in the constructor, so a missing areasetting parameter fails only after all series
     * are built.
     */
    public final boolean areaSetting;
    private final String tag = DiaryChartModel.class.getName();
    /**
     * Format of the date part of each token, passed to AppUtils.parseDate.
     */
    private final String datePattern = "yyyyMMdd";

    // dates per week
    private final int daysPerWeek = 7;

    // period types
    private final int periodWeekly = 0;
    private final int periodMonthly = 1;
    private final int periodYearly = 2;

    // skin level
    private final double highLevel = 2.0;
    private final double midLevel = 1.0;
    private final double lowLevel = 0.0;

    // period definitions for charts
    private final SparseArray<Period> periods = new SparseArray<Period>() {
        {
            put(periodWeekly, new Period(7, 1.0, R.string.unit_weekly, R.string.title_weekly));
            put(periodMonthly, new Period(5, 7.0, R.string.unit_monthly, R.string.title_monthly));
            put(periodYearly, new Period(12, 30.417, R.string.unit_yearly, R.string.title_yearly));
        }
    };

    // diary categories
    private final Map<String, Category> categories = new LinkedHashMap<String, Category>() {
        {
            put("skinCondition", new Category(
                    periodWeekly,
                    R.string.v_input_diary_category_title_01,
                    new int[] {
                            R.string.v_chart_diary_item_00_04,
                            R.string.v_chart_diary_item_00_03,
                            R.string.v_chart_diary_item_00_02,
                            R.string.v_chart_diary_item_00_01
                    }
            ));
            put("stress", new Category(
                    periodWeekly,
                    R.string.v_input_diary_item_title_02,
                    new int[] {
                            R.string.v_chart_diary_item_02_04,
                            R.string.v_chart_diary_item_02_03,
                            R.string.v_chart_diary_item_02_02,
                            R.string.v_chart_diary_item_02_01
                    },
                    "stressEnabled"
            ));
            put("sleep", new Category(
                    periodWeekly,
                    R.string.v_input_diary_item_title_04,
                    new int[] {
                            R.string.v_chart_diary_item_04_04,
                            R.string.v_chart_diary_item_04_03,
                            R.string.v_chart_diary_item_04_02,
                            R.string.v_chart_diary_item_04_01
                    },
                    "sleepEnabled"
            ));
            put("sports", new Category(
                    periodWeekly,
                    R.string.v_input_diary_item_title_06,
                    new int[] {
                            R.string.v_chart_diary_item_06_04,
                            R.string.v_chart_diary_item_06_03,
                            R.string.v_chart_diary_item_06_02,
                            R.string.v_chart_diary_item_06_01
                    },
                    "sportsEnabled"
            ));
            put("alcohol", new Category(
                    periodWeekly,
                    R.string.v_input_diary_item_title_03,
                    new int[] {
                            R.string.v_chart_diary_item_03_04,
                            R.string.v_chart_diary_item_03_03,
                            R.string.v_chart_diary_item_03_02,
                            R.string.v_chart_diary_item_03_01
                    },
                    "alcoholEnabled"
            ));
            put("physiology", new Category(
                    periodYearly,
                    R.string.v_input_diary_item_title_01,
                    new int[] {
                            R.string.blank,
                            R.string.blank,
                            R.string.blank,
                            R.string.blank
                    },
                    "physiologyEnabled"
            ));
            put("defecation", new Category(
                    periodWeekly,
                    R.string.v_input_diary_item_title_05,
                    new int[] {
                            R.string.v_chart_diary_item_05_04,
                            R.string.v_chart_diary_item_05_03,
                            R.string.v_chart_diary_item_05_02,
                            R.string.v_chart_diary_item_05_01
                    },
                    "defecationEnabled"
            ));
            put("skincare", new Category(
                    periodWeekly,
                    R.string.v_input_diary_item_title_09,
                    new int[] {
                            R.string.v_chart_diary_item_09_04,
                            R.string.v_chart_diary_item_09_03,
                            R.string.v_chart_diary_item_09_02,
                            R.string.v_chart_diary_item_09_01
                    },
                    "skincareEnabled"
            ));
            put("bodyCondition", new Category(
                    periodWeekly,
                    R.string.v_input_diary_item_title_11,
                    new int[] {
                            R.string.v_chart_diary_item_11_04,
                            R.string.v_chart_diary_item_11_03,
                            R.string.v_chart_diary_item_11_02,
                            R.string.v_chart_diary_item_11_01
                    },
                    "bodyConditionEnabled"
            ));
            put("eat", new Category(
                    periodWeekly,
                    R.string.v_input_diary_item_title_07,
                    new int[] {
                            R.string.v_chart_diary_item_07_04,
                            R.string.v_chart_diary_item_07_03,
                            R.string.v_chart_diary_item_07_02,
                            R.string.v_chart_diary_item_07_01
                    },
                    "eatEnabled"
            ));
            put("cosme", new Category(
                    periodWeekly,
                    R.string.v_input_diary_item_title_10,
                    new int[] {
                            R.string.v_chart_diary_item_10_04,
                            R.string.v_chart_diary_item_10_03,
                            R.string.v_chart_diary_item_10_02,
                            R.string.v_chart_diary_item_10_01
                    },
                    "cosmeEnabled"
            ));
            put("sweat", new Category(
                    periodWeekly,
                    R.string.v_input_diary_item_title_12,
                    new int[] {
                            R.string.v_chart_diary_item_12_04,
                            R.string.v_chart_diary_item_12_03,
                            R.string.v_chart_diary_item_12_02,
                            R.string.v_chart_diary_item_12_01
                    },
                    "sweatEnabled"
            ));
            //--- Weather Info. ---
            put("roughSkin",
                    new Category(
                            periodMonthly,
                            R.string.text_weather_01,
                            new int[] {
                                R.string.text_chart_weather_item_01,
                                R.string.text_chart_weather_item_02,
                                R.string.text_chart_weather_item_03,
                                R.string.text_chart_weather_item_04
                            },
                            true
                    )
            );
            put("uv",
                    new Category (
                            periodMonthly,
                            R.string.text_weather_02,
                            new int[] {
                                R.string.text_chart_weather_item_01,
                                R.string.text_chart_weather_item_02,
                                R.string.text_chart_weather_item_03,
                                R.string.text_chart_weather_item_04
                            },
                            true
                    )
            );
            put("pollen",
                    new Category (
                            periodMonthly,
                            R.string.text_weather_03,
                            new int[] {
                                R.string.text_chart_weather_item_01,
                                R.string.text_chart_weather_item_02,
                                R.string.text_chart_weather_item_03,
                                R.string.text_chart_weather_item_04
                            },
                            true
                    ));
        }
    };

    /**
     * Filled once by loadCategories in categories order; getEnabledKeys hands out this same list.
     */
    private final List<String> enabledKeys = new ArrayList<>();

    /**
     * Fixed at construction; every axis ends at the page holding this moment.
     */
    public final Date today = new Date();
    /**
     * Replaced by findStartDate with the earliest parsed date; the build methods copy it into
     * locals before padding, so this field itself is never moved back.
     */
    private Date startDate = new Date();

    /**
     * Null until the first change call; createSelection and changeRange use that to pick defaults.
     */
    private Selection currentSelection = null;

    /**
     * Order matters: findStartDate needs parsed entries, the three build methods need startDate,
     * and the aggregation and breakdown steps read the daily dates and values and write into
     * arrays the builds clear, so they must come last. A missing category string or setting flag
     * makes JSONObject throw JSONException.
     */
    public DiaryChartModel(JSONObject parameters) throws JSONException {
        loadCategories(parameters);
        findStartDate();
        buildDailySeries();
        buildWeeklySeries();
        buildMonthlySeries();
        // Overwrites defecation's week and month averages with majority scores, for each bucket
        // that has at least one daily value.
        aggregatePeriodScores("defecation", periodMonthly);
        aggregatePeriodScores("defecation", periodYearly);
        computeBreakdown("skinCondition", periodWeekly);
        computeBreakdown("skinCondition", periodMonthly);
        computeBreakdown("skinCondition", periodYearly);

        areaSetting = parameters.getBoolean("areasetting");
    }

    /**
     * Reads a flag only when settingKey is set; categories without one keep their constructed
     * flag.
     */
    private void loadCategories(JSONObject parameters) throws JSONException {
        for (Map.Entry<String, Category> entry: categories.entrySet()) {
            String key = entry.getKey();
            Category category = entry.getValue();
            String value = parameters.getString(key);
            category.loadEntries(value);
            String settingKey = category.settingKey;
            if(settingKey != null) {
                category.enabled = parameters.getBoolean(settingKey);
            }
            if(category.enabled) {
                enabledKeys.add(key);
            }
        }
    }

    /**
     * Recomputes one category's values on a coarser axis from its daily values. Each date of that
     * axis starts a bucket that runs to the day before the next date, or to today for the last
     * one, and the bucket is scored by how many of its days have a value of at least 2.0.
     */
    private void aggregatePeriodScores(String categoryKey, int periodType) {
        final Category category = categories.get(categoryKey);
        final SparseArray<Double> values = category.valuesByPeriod.get(periodWeekly);
        final List<Date> dates = periods.get(periodWeekly).dates;
        final Period period = periods.get(periodType);
        final int endIndex = period.dates.size();
        final SparseArray<Double> results = category.valuesByPeriod.get(periodType);
        for (int i = 0; i < endIndex; i ++) {
            final Date startDate = period.dates.get(i);
            final Date endDate;
            if (i < endIndex - 1) {
                endDate = addToDate(period.dates.get(i + 1), Calendar.DAY_OF_MONTH, -1);
            } else {
                endDate = today;
            }
            long sTime = startDate.getTime();
            long eTime = endDate.getTime();
            // Skips buckets lying wholly outside the daily axis.
            if (eTime >= dates.get(0).getTime() &&
                    sTime <= dates.get(dates.size() - 1).getTime()) {
                // From here sTime and eTime hold daily indices, not milliseconds: the start is
                // clamped to 0 and the end to the axis length, so the loop below walks a half-open
                // index range.
                if (sTime < dates.get(0).getTime()) {
                    sTime = 0;
                } else {
                    sTime = dates.indexOf(startDate);
                }
                if (eTime > dates.get(dates.size() - 1).getTime()) {
                    eTime = dates.size();
                } else {
                    // Adds one because endDate is the last day included.
                    eTime = dates.indexOf(endDate) + 1;
                }
                int positiveCount = 0;
                int negativeCount = 0;
                boolean hasValue = false;
                for (int j = (int)sTime; j < eTime; j++){
                    Double value = values.get(j);
                    if (value != null) {
                        hasValue = true;
                        if (value >= 2.0) {
                            positiveCount++;
                        } else {
                            negativeCount++;
                        }
                    }
                }
                // Example: 4 days at 2.0 or more and 2 below give 3.0, 3 and 3 give 1.5, 2 and 4
                // give 0.0; buckets with no values keep what buildWeeklySeries or
                // buildMonthlySeries stored.
                if (hasValue) {
                    results.put(i, positiveCount > negativeCount ? 3.0 :
                            positiveCount >= negativeCount ? 1.5 : 0.0);
                }
            }
        }
    }

    /**
     * Lays out the periodMonthly axis as week starts and averages each category's scores per week.
     * Both ends are first moved back to the start of their week as dayOfWeek counts it, with
     * Sunday as 0.
     */
    private void buildWeeklySeries() {
        final Period period = periods.get(periodMonthly);
        Date endDate = today;
        Date startDate = this.startDate;
        endDate = addToDate(endDate, Calendar.DAY_OF_MONTH, -dayOfWeek(endDate));
        startDate = addToDate(startDate, Calendar.DAY_OF_MONTH, -dayOfWeek(startDate));
        // Example: with both ends 6 weeks apart, weekCount is 7; remaining is 2, so 3 weeks are
        // added and startDate moves back 21 days, giving 10 weeks, two pages of 5.
        int weekCount = daysBetween(endDate, startDate) / daysPerWeek + 1;
        int unitCount = period.unitCount;
        int remaining = weekCount % unitCount;
        if(remaining > 0) {
            weekCount += unitCount - remaining;
            startDate = addToDate(startDate, Calendar.DAY_OF_MONTH, -(unitCount - remaining) * daysPerWeek);
        }
        period.dates.clear();
        for(int i = 0; i < weekCount; i++) {
            period.dates.add(addToDate(startDate, Calendar.DAY_OF_MONTH, i * daysPerWeek));
        }


        for(Map.Entry<String, Category> entry: categories.entrySet()) {
            String key = entry.getKey();
            Category category = entry.getValue();
            final SparseIntArray sums = new SparseIntArray();
            final SparseIntArray counts = new SparseIntArray();
            final SparseArray<Double> values = category.valuesByPeriod.get(periodMonthly);
            values.clear();
            for(DatedScore datedScore: category.entries) {
                // find week index
                int index = 0;
                long time = datedScore.date.getTime();
                if (time > startDate.getTime()) {
                    if (time < endDate.getTime()) {
                        index = daysBetween(datedScore.date, startDate) / daysPerWeek;
                    } else {
                        index = weekCount - 1; // set the last week
                    }
                }

                // SparseIntArray.get returns 0 for a missing key, so the first entry of a week
                // starts from zero.
                sums.put(index, sums.get(index) + datedScore.score);
                counts.put(index, counts.get(index) + 1);
            }
            // calc weekly values
            if ("physiology".equals(key)) {  // only 生理中
                // Physiology marks a week with 3.0 if its scores sum above 0, and leaves other
                // weeks empty.
                for (int i = 0; i < weekCount; i++) {
                    if (sums.get(i) > 0) {
                        values.put(i, 3.0);
                    }
                }
            } else {
                // Other categories store the mean score, such as (3 + 2) / 2 = 2.5 for two
                // entries.
                for (int i = 0; i < weekCount; i ++) {
                    if (counts.get(i) > 0) {
                        values.put(i, (double) sums.get(i) / counts.get(i));
                    }
                }
            }
        }
    }

    /**
     * Splits a period's dates into pages of unitCount and summarises the daily values in each
     * page. A page covers every day from its first date up to the next page's first date, or
     * through today for the last page, and those days are counted by level and then turned into
     * percentages.
     */
    private void computeBreakdown(final String categoryKey, final int periodType) {
        final Category category = categories.get(categoryKey);
        final SparseArray<Double> values = category.valuesByPeriod.get(periodWeekly);
        final List<Date> dates = periods.get(periodWeekly).dates;
        final Period period = periods.get(periodType);
        final int periodCount = period.dates.size();
        final SparseArray<Breakdown> breakdowns = new SparseArray<>();
        int previousIndex = -1;
        for (int i = 0; i < periodCount;) {
            int iIncrement = 1;
            int endIndex = i + period.unitCount;
            final Date startDate = period.dates.get(i);
            final Date endDate;
            // The last page has no next start, so it ends at tomorrow and today is included.
            if (endIndex < periodCount) {
                endDate = period.dates.get(endIndex);
                iIncrement = endIndex - i;
            } else {
                endDate = addToDate(today, Calendar.DAY_OF_MONTH, 1);
                iIncrement = periodCount - i;
            }
            // Pages wholly outside the daily axis get no breakdown and do not become the previous
            // page.
            if (endDate.getTime() > dates.get(0).getTime() &&
                    startDate.getTime() <= dates.get(dates.size() - 1).getTime()) {
                int sIndex = 0;
                if (startDate.getTime() < dates.get(0).getTime()) {
                    sIndex = 0;
                } else {
                    sIndex = dates.indexOf(startDate);
                }
                int eIndex = -1;
                if (endDate.getTime() > dates.get(dates.size() - 1).getTime()) {
                    eIndex = dates.size();
                } else {
                    eIndex = dates.indexOf(endDate);
                }
                // daycount is the calendar length of the page, so the percentages are shares of
                // the whole page.
                int daycount = daysBetween(endDate, startDate);
                int[] countBreakdown = new int[7];
                // Slots 0 to 3 count days at 3.0 or more, 2.0 or more, 1.0 or more, and below 1.0;
                // slot 4 counts days with no value, and slot 5 repeats the top count.
                for (int j = sIndex; j < eIndex; j++){
                    Double value = values.get(j);
                    if (value != null) {
                        if (value >= 3.0) {
                            countBreakdown[0] += 1;
                            countBreakdown[5] += 1;
                        }else if (value >= 2.0) {
                            countBreakdown[1] += 1;
                        } else if (value >= 1.0) {
                            countBreakdown[2] += 1;
                        } else {
                            countBreakdown[3] += 1;
                        }
                    } else {
                        countBreakdown[4] += 1;
                    }
                }
                // Remembers whether every day had a value before slot 4 is reused as the remaining
                // budget of 100 percent.
                boolean none0 = countBreakdown[4] > 0 ? false : true;
                countBreakdown[4] = 100;
                // Each level becomes a rounded percentage of daycount, with any share under 1
                // raised to 1, taken from the budget; once the budget runs out a level gets only
                // what is left. Example: 2 top days in 7 is 28.57, so 29, and 1 day at 2.0 is 14,
                // leaving 57 in slot 4.
                for (int k = 0; k < 4; k++) {
                    double d = (double)countBreakdown[k] / daycount * 100;
                    int n = d > 0 ? (d < 1.0 ? 1 : (int)Math.round(d)) : 0;
                    if (n < countBreakdown[4]) {
                        countBreakdown[4] -= n;
                    } else {
                        n = countBreakdown[4];
                        countBreakdown[4] = 0;
                    }
                    countBreakdown[k] = n;
                }
                // With no missing days the leftover from rounding is dropped rather than shown as
                // none.
                if (none0) {
                    countBreakdown[4] = 0;
                }
                // The first page has no predecessor, so Integer.MIN_VALUE marks the change as
                // absent; later pages store the difference in raw top-level day counts, such as 3
                // - 5 = -2.
                if (previousIndex < 0) {
                    countBreakdown[6] = Integer.MIN_VALUE;
                } else {
                    Breakdown last = breakdowns.get(previousIndex);
                    countBreakdown[6] = countBreakdown[5] - last.totalHighCount;
                }
                // Keyed by the page's first index, so only multiples of unitCount have entries.
                breakdowns.put(i, new Breakdown(countBreakdown));
                previousIndex = i;
            }
            i += iIncrement;
        }
        // Replaces the inner array made by Category, so a reference a caller took earlier keeps
        // the old data.
        category.breakdownsByPeriod.put(periodType, breakdowns);
    }

    /**
     * Drops the shared instance; getInstance returns null until initialize runs again.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Lays out the periodWeekly axis as one date per day from startDate to today, padded at the
     * front to whole pages of 7 days, and stores each category's scores by day offset.
     */
    private void buildDailySeries() {
        final Period period = periods.get(periodWeekly);
        Date startDate = this.startDate;
        int dayCount = daysBetween(today, startDate) + 1;
        int unitCount = period.unitCount;
        // Example: a start 10 days before today gives 11 days; remaining is 4, so 3 days are added
        // and the start moves back 3 days, giving 14.
        int remaining = dayCount % unitCount;
        if(remaining > 0) {
            dayCount += unitCount - remaining;
            startDate = addToDate(startDate, Calendar.DAY_OF_MONTH, - (unitCount - remaining) );
        }
        period.dates.clear();
        for(int i = 0; i < dayCount; i++) {
            period.dates.add(addToDate(startDate, Calendar.DAY_OF_MONTH, i));
        }
        for (Map.Entry<String, Category> entry: categories.entrySet()) {
            String key = entry.getKey();
            Category category = entry.getValue();
            SparseArray<Double> values = category.valuesByPeriod.get(periodWeekly);
            values.clear();
            if ("physiology".equals(key)) {  // only 生理中
                for (DatedScore datedScore : category.entries) {
                    if (datedScore.score > 0) {
                        // Physiology stores 3.0 for days with a positive score and nothing for the
                        // rest.
                        values.put(daysBetween(datedScore.date, startDate), 3.0);
                    }
                }
            } else {
                for (DatedScore datedScore : category.entries) {
                    // A later entry for the same day overwrites an earlier one.
                    values.put(daysBetween(datedScore.date, startDate), (double) datedScore.score);
                }
            }
        }
    }

    /**
     * Takes the earliest earliestDate of all categories. Since startDate begins at construction
     * time, it is never later than now.
     */
    private void findStartDate() {
        long minTime = startDate.getTime();
        for (Category category: categories.values()) {
            Date date = category.earliestDate;
            if (date != null) {
                long time = date.getTime();
                if (time < minTime) {
                    minTime = time;
                    startDate = date;
                }
            }
        }
    }

    /**
     * The first selection points every period at its last index, and later ones copy the current
     * indices and move only the given range. The range is also stored as Selection.range.
     */
    private Selection createSelection(ChangeType type, String key, int range, int position) {
        final SparseIntArray indices = new SparseIntArray() {
            {
                put(periodWeekly, 0);
                put(periodMonthly, 0);
                put(periodYearly, 0);
            }
        };
        if(currentSelection == null) {
            for(int i = 0; i < indices.size(); i++) {
                int periodType = indices.keyAt(i);
                Period period = getPeriod(periodType);
                int length = period.dates.size();
                // An axis with no dates gets index -1.
                indices.put(periodType, length - 1);
            }
        } else {
            for(int i = 0; i < currentSelection.indices.size(); i++) {
                int periodType = currentSelection.indices.keyAt(i);
                indices.put(periodType, currentSelection.indices.get(periodType));
            }
            // range is used as the period type key, so a range other than the three types adds a
            // fourth key.
            indices.put(range, position);
        }
        return new Selection(type, key, range, indices);
    }

    /**
     * Shared instance set by initialize; null before the first call and after reset.
     */
    private static DiaryChartModel instance;

    /**
     * Builds a new model from parameters; if construction throws, the instance stays null because
     * reset ran first.
     */
    public static void initialize(JSONObject parameters) throws JSONException {
        reset();
        instance = new DiaryChartModel(parameters);
    }

    /**
     * Returns 0 for Sunday through 6 for Saturday, since Calendar numbers Sunday as 1; -1 for
     * null.
     */
    private int dayOfWeek(Date date) {
        if (date == null) {
            return -1;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal.get(Calendar.DAY_OF_WEEK) - 1;
        }
    }

    /**
     * Whole days from 'from' to 'to' in local time, later date first, truncated toward zero; 0
     * when either is null.
     */
    private int daysBetween(Date to, Date from) {
        if (from == null || to == null) {
            return 0;
        } else {
            // Each time takes its own zone offset, so a span across a daylight saving change
            // still counts whole days.
            TimeZone zone = TimeZone.getDefault();
            long time1 = from.getTime() + zone.getOffset(from.getTime());
            long time2 = to.getTime() + zone.getOffset(to.getTime());
            return (int)((time2 - time1) / (1000 * 60 * 60 * 24));
        }
    }

    /**
     * Counts calendar months only, ignoring days: January 31 to February 1 gives 1. Returns -1 for
     * null.
     */
    private int monthsBetween(Date to, Date from) {
        if (from == null || to == null) {
            return -1;
        } else {
            Calendar cal_from = Calendar.getInstance();
            cal_from.setTime(from);
            Calendar cal_to = Calendar.getInstance();
            cal_to.setTime(to);
            return (cal_to.get(Calendar.YEAR) - cal_from.get(Calendar.YEAR)) * 12
                    + cal_to.get(Calendar.MONTH) - cal_from.get(Calendar.MONTH);
        }
    }

    /**
     * Moves to day 1 of the same month, keeping the time of day.
     */
    private Date startOfMonth(Date date) {
        if (date == null) {
            return null;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            return cal.getTime();
        }
    }

    public static DiaryChartModel getInstance() {
        return instance;
    }

    /**
     * Reports a change when there is no current selection, when any period's index differs, or
     * when key or range differs. The change type is not compared, so the same state reached by a
     * different call is not republished.
     */
    private boolean isDifferent(Selection selection) {
        if(currentSelection == null) {
            return true;
        }
        boolean rangeChanged = false;
        for (int i = 0; i < currentSelection.indices.size(); i++) {
            int key = currentSelection.indices.keyAt(i);
            if(currentSelection.indices.get(key) != selection.indices.get(key)) {
                rangeChanged = true;
                break;
            }
        }
        if(!rangeChanged) {
            if(!currentSelection.key.equals(selection.key) || currentSelection.range != selection.range) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Same scheme as buildWeeklySeries on the periodYearly axis, with month starts and pages of 12
     * months.
     */
    private void buildMonthlySeries() {
        final Period period = periods.get(periodYearly);
        Date endDate = startOfMonth(today);
        Date startDate = startOfMonth(this.startDate);
        int monthCount = monthsBetween(endDate, startDate) + 1;
        int unitCount = period.unitCount;
        // Example: January to March of the following year is 15 months; remaining is 3, so 9
        // months are added and the start moves back 9 months, giving 24.
        int remaining = monthCount % unitCount;
        if(remaining > 0) {
            monthCount += unitCount - remaining;
            startDate = addToDate(startDate, Calendar.MONTH, -(unitCount - remaining));
        }
        period.dates.clear();
        for(int i = 0; i < monthCount; i++) {
            period.dates.add(addToDate(startDate, Calendar.MONTH, i));
        }
        for(Map.Entry<String, Category> entry: categories.entrySet()) {
            String key = entry.getKey();
            Category category = entry.getValue();
            final SparseIntArray sums = new SparseIntArray();
            final SparseIntArray counts = new SparseIntArray();
            final SparseArray<Double> values = category.valuesByPeriod.get(periodYearly);
            values.clear();
            for(DatedScore datedScore: category.entries) {
                // get month index
                int index = 0;
                long time = datedScore.date.getTime();
                if (time > startDate.getTime()) {
                    // Entries at or before the padded start go to month 0, those from the first of
                    // this month onward to the last month, and the rest by calendar month
                    // difference.
                    if (time < endDate.getTime()) {
                        index = monthsBetween(datedScore.date, startDate);
                    } else {
                        index = monthCount - 1; // set the last month
                    }
                }

                sums.put(index, sums.get(index) + datedScore.score);
                counts.put(index, counts.get(index) + 1);
            }
            // calc monthy values
            if ("physiology".equals(key)) {  // only 生理中
                for (int i = 0; i < monthCount; i++) {
                    if (sums.get(i) > 0) {
                        values.put(i, 3.0);
                    }
                }
            } else {
                for (int i = 0; i < monthCount; i ++) {
                    if (counts.get(i) > 0) {
                        values.put(i, (double) sums.get(i) / counts.get(i));
                    }
                }
            }
        }
    }

    /**
     * Observable only notifies after setChanged, and the selection is stored first so later calls
     * build on it.
     */
    private void publishSelection(Selection selection) {
        currentSelection = selection;
        setChanged();
        notifyObservers(currentSelection);
    }

    private void notifyChange(ChangeType type, String key, int range, int position) {
        Selection selection = createSelection(type, key, range, position);
        publishSelection(selection);
    }

    /**
     * Builds the selection once to test it and again inside notifyChange; both come out the same
     * because currentSelection does not change in between.
     */
    private void notifyIfChanged(ChangeType type, String key, int range, int position) {
        Selection selection = createSelection(type, key, range, position);
        if(!isDifferent(selection)) {
            return;
        }
        notifyChange(type, key, range, position);
    }

    /**
     * Moves the index for range to position; ignored when nothing would change.
     */
    public void changePosition(String key, int range, int position) {
        notifyIfChanged(ChangeType.ChangePosition, key, range, position);
    }

    /**
     * Always notifies, even when nothing differs. Before any selection it picks the first enabled
     * key, or the empty string when none is enabled; afterwards it keeps the current key and the
     * stored index for range.
     */
    public void changeRange(int range) {
        String key;
        int position;
        if(currentSelection == null) {
            List<String> keys = getEnabledKeys();
            key = keys.size() > 0 ? keys.get(0) : "";
            position = getPeriod(range).dates.size() - 1;
        } else {
            key = currentSelection.key;
            position = currentSelection.indices.get(range);
        }
        notifyChange(ChangeType.ChangeRange, key, range, position);
    }

    /**
     * Republishes the current selection so a late observer receives the state; notifyObservers
     * sends it to every registered observer, not only the new one.
     */
    @Override
    public synchronized void addObserver(Observer observer) {
        super.addObserver(observer);
        if(currentSelection != null) {
            publishSelection(currentSelection);
        }
    }

    /**
     * One parsed token: its date and the mapped score.
     */
    class DatedScore {
        public final Date date;
        public final int score;
        DatedScore(Date date, int score) {
            this.date = date;
            this.score = score;
        }
    }

    // Add 'amount' to the given "field" type to "time"
    public Date addToDate(Date time, int field, int amount) {
        if (time == null) {
            return null;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(time);
            // Calendar.add carries into larger fields, so adding -1 day to the 1st gives the last
            // day of the previous month.
            cal.add(field, amount);
            return cal.getTime();
        }
    }

    /**
     * Returns the model's own array for a known pair, so changes by the caller show up in later
     * reads; an unknown category or period type gets a fresh empty array.
     */
    public SparseArray<Double> getValues(String category, int periodType) {
        if(!categories.containsKey(category)) {
            return new SparseArray<>();
        }
        SparseArray<Double> values = categories.get(category).valuesByPeriod.get(periodType);
        if(values == null) {
            return new SparseArray<>();
        }
        return values;
    }

    /**
     * Unknown keys get a new empty Category whose entries is null.
     */
    public Category getCategory(String category) {
        if(!categories.containsKey(category)) {
            return new Category();
        }
        return categories.get(category);
    }

    /**
     * The live list, not a copy.
     */
    public List<String> getEnabledKeys() {
        return enabledKeys;
    }

    /**
     * Snaps index down to the start of its group, steps one group back or forward by the sign of
     * direction, then clamps to 0 through size - 1. With unitCount 7 and 14 dates, index 10 becomes
     * 7, then 14 for direction > 0, clamped to 13. Returns -1 for an unknown period type.
     */
    public int clampIndex(int periodType, int index, int direction) {
        Period period = periods.get(periodType);
        if(period == null) {
            return -1;
        }
        int unitCount = period.unitCount;
        index -= index % unitCount;
        if(direction < 0) {
            index -= unitCount;
        } else if(direction > 0) {
            index += unitCount;
        }
        if(index < 0) {
            index = 0;
        } else if(index >= period.dates.size() - 1) {
            index = period.dates.size() - 1;
        }
        return index;
    }

    /**
     * Unknown types get a new empty Period rather than null.
     */
    public Period getPeriod(int periodType) {
        if(periods.indexOfKey(periodType) < 0) {
            return new Period();
        }
        return periods.get(periodType);
    }

    /**
     * For an unknown category, categories.get returns null and the resulting NullPointerException
     * is caught to return null; an unknown range also yields null from SparseArray.get.
     */
    public SparseArray<Breakdown> getBreakdowns(String category, int range) {
        try {
            return categories.get(category).breakdownsByPeriod.get(range);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Never returns null: an unknown category, a negative index, a missing range or an index
     * without a page all fall back to an empty Breakdown of zeros.
     */
    public Breakdown getBreakdown(String category, int range, int index) {
        if (!categories.containsKey(category)) {
            return new Breakdown();
        }
        if(index < 0) {
            return new Breakdown();
        }
        SparseArray<Breakdown> values = categories.get(category).breakdownsByPeriod.get(range);
        if(values == null) {
            return new Breakdown();
        }
        if(values.size() > 0) {
            // Indexes past the last page snap to that page's key. Keys are page starts, so an
            // index inside a page, such as 3 with pages at 0 and 7, finds nothing and gets the
            // empty Breakdown.
            int maximumInRange = values.keyAt(values.size() - 1);
            if(maximumInRange < index) {
                index = maximumInRange;
            }
        }
        Breakdown breakdown = values.get(index);
        if(breakdown == null) {
            return new Breakdown();
        }
        return breakdown;
    }

    /**
     * Same check as changePosition, but tagged as ChangePeriod for observers.
     */
    public void changePeriod(String key, int range, int position) {
        notifyIfChanged(ChangeType.ChangePeriod, key, range, position);
    }
}
