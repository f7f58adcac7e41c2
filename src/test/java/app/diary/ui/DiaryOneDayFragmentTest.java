/*
 * Checks that DiaryOneDayFragment keeps the data handed to setDiaryData when its view is detached
 * and attached again, and when its activity is recreated. Each test hosts the card in a bare
 * FragmentActivity through host, which adds it under the tag "card". It then feeds the card
 * records built by record, paired with the toggles from stressOnly, and reads the shown date and
 * factor icons from the card's view.
 */
package app.diary.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.diary.chart.DailyRecord;
import app.diary.chart.ToggleSet;

import jp.fentevia.curel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The calendar's one-day card on its own: data set in code survives a new view and a recreated activity. */
@RunWith(RobolectricTestRunner.class)
public class DiaryOneDayFragmentTest {

    /**
     * A past day (future flag false) that has a diary; the yyyy/MM/dd date is shown by the card as
     * MM/dd, so 2024/03/05 must read 03/05.
     */
    private static DailyRecord record(String date) {
        DailyRecord record = new DailyRecord();
        record.setTargetDate(date);
        record.setFutureDate(false);
        record.setExistsDiary(true);
        record.setSkinConditionCode(1);
        record.setStressCode(2);
        return record;
    }

    /**
     * Only the stress toggle is turned on, which is why the tests expect the first factor slot
     * VISIBLE and the second INVISIBLE.
     */
    private static ToggleSet stressOnly() {
        ToggleSet enabled = new ToggleSet();
        enabled.setStressEnabled(true);
        return enabled;
    }

    /**
     * commitNow runs the add at once, so the card already has a view when this returns and
     * setDiaryData can be called right after.
     */
    private static ActivityController<FragmentActivity> host(DiaryOneDayFragment card) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, card, "card").commitNow();
        return controller;
    }

    /**
     * After a recreate the shown card is a new instance made by the fragment manager, so it can
     * only be reached through the "card" tag.
     */
    private static DiaryOneDayFragment card(FragmentActivity activity) {
        return (DiaryOneDayFragment) activity.getSupportFragmentManager().findFragmentByTag("card");
    }

    private static String text(DiaryOneDayFragment card, int id) {
        return ((TextView) card.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void aViewCreatedAgainShowsTheLastDataAndLaterUpdates() {
        DiaryOneDayFragment card = new DiaryOneDayFragment();
        FragmentActivity activity = host(card).get();
        card.setDiaryData(record("2024/03/05"), stressOnly());
        assertEquals("03/05", text(card, R.id.one_day_date));

        // the view goes (as on a back stack or an off-screen pager page) and comes back
        activity.getSupportFragmentManager().beginTransaction().detach(card).commitNow();
        // data set while there is no view is kept for the next one
        card.setDiaryData(record("2024/03/06"), stressOnly());
        // Attaching builds a new view, and the date it must show is the one set while detached
        // (03/06), not the one shown before the detach (03/05).
        activity.getSupportFragmentManager().beginTransaction().attach(card).commitNow();
        assertEquals(View.VISIBLE, card.getView().getVisibility());
        assertEquals("03/06", text(card, R.id.one_day_date));

        // a later update fills the shown card, its first factor slot included
        card.setDiaryData(record("2024/03/07"), stressOnly());
        assertEquals("03/07", text(card, R.id.one_day_date));
        assertEquals(View.VISIBLE, card.getView().findViewById(R.id.image_external_factor_1).getVisibility());
        assertEquals(View.INVISIBLE, card.getView().findViewById(R.id.image_external_factor_2).getVisibility());
    }

    @Test
    public void aRecreatedActivityShowsTheDataSetInCode() {
        DiaryOneDayFragment card = new DiaryOneDayFragment();
        ActivityController<FragmentActivity> controller = host(card);
        card.setDiaryData(record("2024/03/05"), stressOnly());

        // recreate tears the activity down and builds it again, so the card object created in this
        // test is no longer the one on screen.
        controller.recreate();
        DiaryOneDayFragment restored = card(controller.get());
        assertEquals(View.VISIBLE, restored.getView().getVisibility());
        assertEquals("03/05", text(restored, R.id.one_day_date));
        assertEquals(View.VISIBLE, restored.getView().findViewById(R.id.image_external_factor_1).getVisibility());
    }
}
