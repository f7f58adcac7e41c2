/*
 * Decodes a MaxiCode symbol from its bit matrix. Codewords read by BitMatrixParser are corrected
 * with Reed-Solomon in two stages. The first stage covers the 10 primary data and 10 check
 * codewords. Then, by the mode in the first codeword, the secondary part is corrected as two
 * interleaved halves, and its data codewords go with the primary data to DecodedBitStreamParser.
 */
package maxicode;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;

public final class MaxiCodeDecoder {

  private final ReedSolomonDecoder rsDecoder;

  public MaxiCodeDecoder() {
    rsDecoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);
  } 

  // interleave 0 corrects all codewords; 1 and 2 correct only the even or odd positions
  private void correctErrors(byte[] codewords, int codeOffset, int n, int k, int interleave) throws ChecksumException {
    // Example: interleave 1 with n 84 and k 40 fills a 62-entry array from even positions 0, 2,
    // ... 122, each at index i / 2.
    int fillInterleave = interleave == 0 ? 1 : 2;
    int[] codewordsInt  = new int[ (n+k) / fillInterleave];
    for (int i = 0; i < n+k; i++) {
      if (interleave == 0 || i % 2 == interleave -1) {
        codewordsInt[i / fillInterleave] = codewords[i + codeOffset] & 0xff;
      }
    }
    try {
      // The check count is halved along with the array, which gives 20 in that example.
      rsDecoder.decode(codewordsInt, k  / fillInterleave);
    } catch (ReedSolomonException e) {
      throw ChecksumException.getChecksumInstance();
    }
    // Only the n data positions are written back, since check codewords are not used later.
    for (int i = 0; i < n; i++) {
      if (interleave == 0 || i % 2 == interleave - 1) {
        codewords[i + codeOffset] = (byte) codewordsInt[i / fillInterleave];
      }
    }
  }

 public DecoderResult decode(BitMatrix bits,Map<DecodeHintType,?> hints) throws ChecksumException, FormatException {

    // read
    byte[] codewords = new BitMatrixParser(bits).readCodewords();

    // 上位10バイトを復号
    correctErrors(codewords, 0, 10, 10, 0);
    // The mode is the low four bits of the first corrected codeword, and only modes 2 to 5 are
    // accepted.
    int mode = codewords[0] & 0x0f;

    // 下位部分のサイズと復号処理
    int n;
    int k;
    switch(mode) {
    case 2:
    case 3:
    case 4:
      n = 84;
      k = 40;
      correctErrors(codewords, 20, n, k, 1);
      correctErrors(codewords, 20, n, k, 2);
      break; 
    case 5:
      n = 68;
      k = 56;
      correctErrors(codewords, 20, n, k, 1);
      correctErrors(codewords, 20, n, k, 2);
      break; 
    default:
      throw FormatException.getFormatInstance();
    } 

    // データ長を算出
    int total = 10 + n;
    // 復号したデータを配列に
    byte[] resultBytes = new byte[total];
    System.arraycopy(codewords, 0, resultBytes, 0, 10);
    // Secondary data starts at offset 20, which skips the 10 primary check codewords.
    System.arraycopy(codewords, 20, resultBytes, 10, resultBytes.length - 10);

    return DecodedBitStreamParser.decode(resultBytes, mode);
  }
}
