/*
 * Turns corrected MaxiCode data codewords and their mode into a DecoderResult by reflectively
 * calling zxing's package-private static decode method, looking it up again on every call.
 */
package maxicode;

import com.google.zxing.FormatException;
import com.google.zxing.common.DecoderResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Turns corrected MaxiCode data codewords into text. Hands on to zxing's own (package-private)
 * maxicode DecodedBitStreamParser.
 */
final class DecodedBitStreamParser {

  private DecodedBitStreamParser() {
  }

  static DecoderResult decode(byte[] bytes, int mode) throws FormatException {
    try {
      Class<?> type = Class.forName("com.google.zxing.maxicode.decoder.DecodedBitStreamParser");
      Method decode = type.getDeclaredMethod("decode", byte[].class, int.class);
      decode.setAccessible(true);
      // The receiver is null because the target method is static.
      return (DecoderResult) decode.invoke(null, bytes, mode);
    } catch (InvocationTargetException e) {
      // A FormatException from zxing is unwrapped and rethrown unchanged so callers see the
      // declared exception; any other cause becomes an IllegalStateException.
      if (e.getCause() instanceof FormatException) {
        throw (FormatException) e.getCause();
      }
      throw new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
