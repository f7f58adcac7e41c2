/*
 * Reads a MaxiCode symbol's codewords by reflectively constructing zxing's package-private
 * maxicode BitMatrixParser over the matrix and calling its readCodewords method. The class lookup
 * happens once per instance, and every reflective failure is rethrown as IllegalStateException.
 */
package maxicode;

import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reads the 144 codewords of a MaxiCode symbol. Hands on to zxing's own (package-private)
 * maxicode BitMatrixParser.
 */
final class BitMatrixParser {

  private final Object parser;
  private final Method readCodewords;

  BitMatrixParser(BitMatrix bitMatrix) {
    try {
      Class<?> type = Class.forName("com.google.zxing.maxicode.decoder.BitMatrixParser");
      Constructor<?> constructor = type.getDeclaredConstructor(BitMatrix.class);
      constructor.setAccessible(true);
      parser = constructor.newInstance(bitMatrix);
      readCodewords = type.getDeclaredMethod("readCodewords");
      readCodewords.setAccessible(true);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  byte[] readCodewords() {
    try {
      // An exception thrown by the target arrives wrapped in InvocationTargetException, a
      // ReflectiveOperationException, so it also becomes an IllegalStateException.
      return (byte[]) readCodewords.invoke(parser);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
