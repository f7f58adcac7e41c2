package maxicode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.ChecksumException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import java.lang.reflect.Field;

import org.junit.Test;

/** MaxiCodeDecoder decodes a MaxiCode symbol (mode 4) and refuses one damaged past correction. */
public class MaxiCodeDecoderTest {

    private static final int PAD = 33;

    /** Mode 4 symbol: codeword 0 is the mode, then code set A letters (A=1) padded. */
    private static int[] codewords(String text) {
        int[] data = new int[94];
        data[0] = 4;
        for (int i = 1; i < data.length; i++) {
            data[i] = i <= text.length() ? text.charAt(i - 1) - 'A' + 1 : PAD;
        }
        ReedSolomonEncoder encoder = new ReedSolomonEncoder(GenericGF.MAXICODE_FIELD_64);
        int[] all = new int[144];
        int[] primary = new int[20];
        System.arraycopy(data, 0, primary, 0, 10);
        encoder.encode(primary, 10);
        System.arraycopy(primary, 0, all, 0, 20);
        // secondary: even and odd positions are two interleaved blocks of 42 data + 20 check words
        for (int parity = 0; parity < 2; parity++) {
            int[] block = new int[62];
            for (int i = 0; i < 42; i++) {
                block[i] = data[10 + 2 * i + parity];
            }
            encoder.encode(block, 20);
            for (int i = 0; i < 62; i++) {
                all[20 + 2 * i + parity] = block[i];
            }
        }
        return all;
    }

    /** Sets each module whose bit (codeword * 6 + bit) is one, by zxing's MaxiCode bit layout. */
    private static BitMatrix symbol(int[] codewords) throws Exception {
        Field field = Class.forName("com.google.zxing.maxicode.decoder.BitMatrixParser").getDeclaredField("BITNR");
        field.setAccessible(true);
        int[][] bitnr = (int[][]) field.get(null);
        BitMatrix matrix = new BitMatrix(30, 33);
        for (int y = 0; y < 33; y++) {
            for (int x = 0; x < 30; x++) {
                int bit = bitnr[y][x];
                if (bit >= 0 && (codewords[bit / 6] & (1 << (5 - bit % 6))) != 0) {
                    matrix.set(x, y);
                }
            }
        }
        return matrix;
    }

    @Test
    public void decodesTheSymbolsText() throws Exception {
        int[] codewords = codewords("HELLOMAXICODE");
        codewords[3] ^= 0x15; // one error is corrected
        assertEquals("HELLOMAXICODE", new MaxiCodeDecoder().decode(symbol(codewords), null).getText());
    }

    @Test(expected = ChecksumException.class)
    public void tooManyErrorsGiveChecksumException() throws Exception {
        int[] codewords = codewords("HELLO");
        for (int i = 1; i < 9; i++) {
            codewords[i] ^= 0x2a;
        }
        new MaxiCodeDecoder().decode(symbol(codewords), null);
    }
}
