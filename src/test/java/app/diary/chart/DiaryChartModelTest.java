package app.diary.chart;

import static org.junit.Assert.assertEquals;

import app.data.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DiaryChartModel's rules: codes to ranks, padding of days without a diary, rank shares. */
@RunWith(RobolectricTestRunner.class)
public class DiaryChartModelTest {

    private static final String[] ITEMS = {"stress", "sleep", "sports", "alcohol", "physiology", "defecation",
            "skincare", "bodyCondition", "eat", "cosme", "sweat"};

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return AppUtils.formatDate(c.getTime(), "yyyyMMdd");
    }

    /** The server's answer with the given key, value pairs; the other strings empty, the items off. */
    private static DiaryChartModel model(String... keyValues) throws Exception {
        JSONObject p = new JSONObject().put("skinCondition", "").put("roughSkin", "").put("uv", "")
                .put("pollen", "").put("areasetting", false);
        for (String item : ITEMS) {
            p.put(item, "").put(item + "Enabled", false);
        }
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            p.put(keyValues[i], keyValues[i + 1]);
        }
        return new DiaryChartModel(p);
    }

    /** Skin condition codes of the last seven days. */
    private static DiaryChartModel week(int... codes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < codes.length; i++) {
            sb.append(day(i - 6)).append('=').append(codes[i]).append(' ');
        }
        return model("skinCondition", sb.toString().trim());
    }

    private static String dailyValues(DiaryChartModel m, String key, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i > 0 ? " " : "").append(m.getValues(key, 0).get(i));
        }
        return sb.toString();
    }

    /** High, mid-high, mid-low, low and none shares of the first group of the range. */
    private static String shares(DiaryChartModel m, int range) {
        DiaryChartModel.Breakdown b = m.getBreakdown("skinCondition", range, 0);
        return b.highCount + " " + b.midHighCount + " " + b.midLowCount + " " + b.lowCount + " " + b.noneCount;
    }

    @Test
    public void mapsEachCategorysCodesToRanks() throws Exception {
        // a week from six days ago needs no padding: index i is day(i - 6)
        DiaryChartModel m = model(
                "skinCondition", day(-6) + "=1 " + day(-5) + "=2 " + day(-4) + "=4 " + day(-3) + "=8 "
                        + day(-2) + "=3 " + day(-1) + " =2",
                "roughSkin", day(-6) + "=1 " + day(-5) + "=4 " + day(-4) + "=5",
                "physiology", day(-6) + "=1 " + day(-5) + "=2");
        // diary items: 1 best (3) down to 8 worst (0), other codes unchanged; a token without '=' or date is skipped
        assertEquals("3.0 2.0 1.0 0.0 3.0 null", dailyValues(m, "skinCondition", 6));
        // weather: 1 to 4 reversed to 3 to 0, other codes unchanged
        assertEquals("3.0 0.0 5.0", dailyValues(m, "roughSkin", 3));
        // physiology: 1 marks the day (drawn at 3), other codes leave it empty
        assertEquals("3.0 null", dailyValues(m, "physiology", 2));
    }

    @Test
    public void padsDaysWeeksAndMonthsWithoutDiary() throws Exception {
        DiaryChartModel m = model("skinCondition", day(-10) + "=1 " + day(0) + "=4");
        // eleven days are padded in front to two weeks; only the two diary days hold a value
        List<Date> days = m.getPeriod(0).dates;
        assertEquals(14, days.size());
        assertEquals(day(-13), AppUtils.formatDate(days.get(0), "yyyyMMdd"));
        assertEquals(day(0), AppUtils.formatDate(days.get(13), "yyyyMMdd"));
        assertEquals(2, m.getValues("skinCondition", 0).size());
        assertEquals("null null null 3.0", dailyValues(m, "skinCondition", 4));
        // weeks from Sunday, one page of five up to this week; months, twelve up to this month
        List<Date> weeks = m.getPeriod(1).dates;
        assertEquals(5, weeks.size());
        int sunday = 1 - Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        assertEquals(day(sunday), AppUtils.formatDate(weeks.get(4), "yyyyMMdd"));
        List<Date> months = m.getPeriod(2).dates;
        assertEquals(12, months.size());
        assertEquals(AppUtils.formatDate(new Date(), "yyyyMM"), AppUtils.formatDate(months.get(11), "yyyyMM"));
    }

    @Test
    public void sharesOfThreeDiariesAreOfAllDaysOfTheMonthAndYear() throws Exception {
        DiaryChartModel m = model("skinCondition", day(-2) + "=1 " + day(-1) + "=2 " + day(0) + "=8");
        // the month page spans 29 to 35 days: 3% each, the rest none; first group: no change to show
        assertEquals("3 3 0 3 91", shares(m, 1));
        assertEquals(Integer.MIN_VALUE, m.getBreakdown("skinCondition", 1, 0).changeFromPrevious);
        // in the year each share is under 1% and shown as 1
        assertEquals("1 1 0 1 97", shares(m, 2));
    }

    @Test
    public void aFullWeeksSharesMakeAHundred() throws Exception {
        // rounded they would make 101: the last rank gets only what is left
        assertEquals("29 29 29 13 0", shares(week(1, 1, 2, 2, 4, 4, 8), 0));
        // rounded they make 99: with a diary every day the 1 left is not shown as none
        assertEquals("14 14 14 57 0", shares(week(1, 2, 4, 8, 8, 8, 8), 0));
    }
}
