/*
 * Fills every part listed in Part.blocks through the setter named after its PartSpec getter, then
 * reads the bundle back from Part to check it has one entry for each part with the value that was
 * set.
 */
package jp.fentevia.curel.lib.parts;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import jp.fentevia.curel.beans.DiaryDetailData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Part values come from the diary's getters named in each PartSpec. */
@RunWith(RobolectricTestRunner.class)
public class PartTest {

    @Test
    public void everyPartIsReadFromTheDiary() throws Exception {
        DiaryDetailData data = new DiaryDetailData();
        int count = 0;
        for (BlockGroup block : Part.blocks) {
            for (PartSpec part : block.parts) {
                // Drops the "get" prefix, so getPartNose becomes setPartNose.
                DiaryDetailData.class.getMethod("set" + part.getterName.substring(3), int.class).invoke(data, 1);
                count++;
            }
        }
        // Nose gets 0 so that its key can be told apart from the rest.
        data.setPartNose(0);

        Part.getInstance().setData(data);
        Bundle values = Part.getInstance().getData();
        assertEquals(23, count);
        // Equal sizes mean each part has its own bundle key.
        assertEquals(count, values.size());
        for (String key : values.keySet()) {
            assertEquals(key, key.equals("part_nose") ? 0 : 1, values.getInt(key));
        }
    }
}
