/*
 * Two tests call QrVersion.forDimensions with fixed row and column counts: one reads back the
 * version number, the total codewords and, for a rectangle, the quiet width and height; the other
 * tries three sizes and passes only if each one throws FormatException.
 */
package qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.FormatException;

import org.junit.Test;

/** forDimensions finds the symbol size in the table and refuses sizes it does not hold. */
public class QrVersionTest {

    @Test
    public void sizeTableGivesVersionAndCodewords() throws Exception {
        QrVersion square = QrVersion.forDimensions(10, 10);
        assertEquals(1, square.getVersionNumber());
        assertEquals(8, square.getTotalCodewords());
        QrVersion largest = QrVersion.forDimensions(144, 144);
        assertEquals(24, largest.getVersionNumber());
        assertEquals(2178, largest.getTotalCodewords());
        QrVersion rectangle = QrVersion.forDimensions(16, 48);
        assertEquals(30, rectangle.getVersionNumber());
        assertEquals(14, rectangle.getQuietWidth());
        assertEquals(22, rectangle.getQuietHeight());
    }

    @Test
    public void unknownOddAndSwappedSizesAreRefused() {
        // 16x48 is accepted in the test above, but 48x16 must fail, so the order of the two
        // arguments matters.
        int[][] sizes = {{28, 28}, {11, 11}, {48, 16}};
        for (int[] size : sizes) {
            try {
                QrVersion.forDimensions(size[0], size[1]);
                // This line is reached only when no FormatException was thrown, and its message
                // names the size that was accepted, such as "11x11".
                fail(size[0] + "x" + size[1]);
            } catch (FormatException expected) {
                // refused
            }
        }
    }
}
