/*
 * Static helpers that layer a type: wrapPointers adds one PointerType per count and wrapArrays one
 * ArrayType per listed dimension, the first dimension innermost, e.g. u1 with [2, 3] gives
 * ArrayType(ArrayType(u1, 2), 3); zero or an empty list returns the type unchanged.
 */
package obrilia;

import java.util.List;

public class TypeWrappers {

  public static OriginType wrapPointers(final OriginType type, final int pointerCount) {
    OriginType ret = type;
    for (int i = 0; i < pointerCount; i++) {
      ret = new PointerType(ret);
    }
    return ret;
  }

  public static OriginType wrapArrays(final OriginType type, final List<Integer> arrayDimensions) {
    OriginType ret = type;
    for (final int arrayDim : arrayDimensions) {
      ret = new ArrayType(ret, arrayDim);
    }
    return ret;
  }

  private TypeWrappers() {
  }
}
