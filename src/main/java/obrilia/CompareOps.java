/*
 * Floating-point value tagged with a FloatSize, always held and computed as a Java double under
 * strictfp and StrictMath, whatever the tag says. Arithmetic and math functions return new
 * instances that carry this instance's size, and two-operand methods expect equal sizes, checked
 * only by assertions. The size matters mainly in conversions: toBits narrows F4 through float,
 * toBitVecRounded rounds to an integer inside a BitVector, and extend and truncate change only the
 * tag. BitVector.toFloat builds instances from bit patterns.
 */
package obrilia;

import java.math.BigDecimal;
import java.math.BigInteger;

public class CompareOps implements Comparable {
    private final FloatSize size;
    private final double value;

    public static strictfp CompareOps ofExpr(Expression2 expr, double value) {
        assert expr.size.isFloat();
        return ofSize(expr.size.getSize(), value);
    }
    public static strictfp CompareOps ofSize(int size, double value) {
        return of(floatSizeOf(size), value);
    }

    /**
     * The size is in bytes: 2, 4, 8 and 10 map to F2, F4, F8 and F10, and any other size throws.
     */
    private static strictfp FloatSize floatSizeOf(int size) {
        FloatSize type;
        if (size == 2) {
            type = FloatSize.F2;
        } else if (size == 4) {
            type = FloatSize.F4;
        } else if (size == 8) {
            type = FloatSize.F8;
        } else if (size == 10) {
            type = FloatSize.F10;
        } else {
            throw new RuntimeException("Size "+size+" is unsupported.");
        }
        return type;
    }

    public static strictfp CompareOps ofLong(FloatSize type, long value) {
        return of(type, (double) value);
    }
    public static strictfp CompareOps of(FloatSize type, double value) {
        return new CompareOps(type, value);
    }
    private CompareOps(FloatSize size, double value) {
        this.size = size;
        this.value = value;
    }

//region Arithmetic
    public static strictfp boolean compare(CompareOps left, CmpOp kind, CompareOps right) {
        assert left.size == right.size;
        // The values compare as IEEE floats, as isZero does: NaN is unordered and
        // -0.0 equals 0.0.
        if (kind == CmpOp.EQUAL) {
            return left.value == right.value;
        }
        if (kind == CmpOp.NOT_EQUAL) {
            return left.value != right.value;
        }
        if (kind == CmpOp.LESS) {
            return left.value < right.value;
        }
        if (kind == CmpOp.LESS_EQUAL) {
            return left.value <= right.value;
        }
        if (kind == CmpOp.MORE) {
            return left.value > right.value;
        }
        if (kind == CmpOp.MORE_EQUAL) {
            return left.value >= right.value;
        }
        throw new RuntimeException();
    }
    private strictfp void checkSameSize(CompareOps other) {
        assert size == other.size;
    }

    public strictfp boolean isZero() {
        return value == 0.0;
    }

    public strictfp boolean isOne() {
        return value == 1.0;
    }

    /**
     * Results are computed in double precision for every size, so an F4 sum is not rounded to
     * float.
     */
    public strictfp CompareOps add(CompareOps other) {
        checkSameSize(other);
        return new CompareOps(size, value + other.value);
    }
    public strictfp CompareOps sub(CompareOps other) {
        checkSameSize(other);
        return new CompareOps(size, value - other.value);
    }
    public strictfp CompareOps mul(CompareOps other) {
        checkSameSize(other);
        return new CompareOps(size, value * other.value);
    }
    public strictfp CompareOps div(CompareOps other) {
        checkSameSize(other);
        return new CompareOps(size, value / other.value);
    }
    public strictfp CompareOps neg() {
        return new CompareOps(size, -value);
    }
    public strictfp CompareOps abs() {
        return new CompareOps(size, StrictMath.abs(value));
    }
    public strictfp CompareOps sin() {
        return new CompareOps(size, StrictMath.sin(value));
    }
    public strictfp CompareOps cos() {
        return new CompareOps(size, StrictMath.cos(value));
    }
    public strictfp CompareOps tan() {
        return new CompareOps(size, StrictMath.tan(value));
    }
    /**
     * Computes the base-2 logarithm as ln(x)/ln(2), so zero gives negative infinity and negative
     * input gives NaN.
     */
    public strictfp CompareOps log2() {
        return new CompareOps(size, StrictMath.log(value)/StrictMath.log(2.0));
    }
    public strictfp CompareOps sqrt() {
        return new CompareOps(size, StrictMath.sqrt(value));
    }
    public strictfp CompareOps pow(CompareOps other) {
        checkSameSize(other);
        return new CompareOps(size, StrictMath.pow(value, other.value));
    }
    /**
     * This value is the x argument and other the y argument of atan2, so the result is the angle
     * of the point (value, other.value).
     */
    public strictfp CompareOps atan2(CompareOps other) {
        checkSameSize(other);

        return new CompareOps(size, StrictMath.atan2(other.value, value));
    }

    public strictfp boolean isNaN() {
        return Double.isNaN(value);
    }
    public strictfp boolean isInfinite() {
        return Double.isInfinite(value);
    }
    /**
     * True only for nonzero magnitudes below Double.MIN_NORMAL. NaN fails both comparisons and
     * gives false.
     */
    public strictfp boolean isSubnormal() {
        if (value == 0) {
            return false;
        }
        return value > -Double.MIN_NORMAL && value < Double.MIN_NORMAL;
    }
    /**
     * Finite and not subnormal, so zero counts as normal here.
     */
    public strictfp boolean isNormal() {
        return Double.isFinite(value) && !isSubnormal();
    }
//endregion

    public strictfp BitVector toBits() {
        if (size == FloatSize.F4) {
            //noinspection UnnecessaryLocalVariable
            int i = Float.floatToIntBits((float) value);
            return BitVector.ofLong(BitWidth.D4, i);
        }
        if (size == FloatSize.F8) {
            //noinspection UnnecessaryLocalVariable
            long l = Double.doubleToLongBits(value);
            return BitVector.ofLong(BitWidth.D8, l);
        }
        throw new RuntimeException("Unsupported for "+size);
    }

    /**
     * Rounds by mode and then converts exactly; NaN and infinities make BigDecimal.valueOf throw
     * NumberFormatException. The integer is wrapped into a width of bitSize bytes, so 300.7
     * rounded down into 1 byte gives 300, stored as 44.
     */
    public strictfp BitVector toBitVecRounded(int bitSize, RoundingMode mode) {
        //noinspection UnnecessaryLocalVariable
        double vRounded = roundToIntegral(mode);
        BigInteger big = BigDecimal.valueOf(vRounded).toBigIntegerExact();
        return BitVector.ofWidthBig(bitSize, big);
    }

    public strictfp CompareOps roundedTo(RoundingMode mode) {
        //noinspection UnnecessaryLocalVariable
        double vRounded = roundToIntegral(mode);
        return new CompareOps(size, vRounded);
    }

    /**
     * Only the size tag changes; the double is not converted or rounded, and truncate below
     * behaves the same toward a narrower size.
     */
    public strictfp CompareOps extend(int bitSize) {
        FloatSize type = floatSizeOf(bitSize);
        assert size.bits < type.bits;
        return new CompareOps(type, value);
    }
    public strictfp CompareOps truncate(int bitSize) {
        FloatSize type = floatSizeOf(bitSize);
        assert size.bits > type.bits;
        return new CompareOps(type, value);
    }

    /**
     * StrictMath.getExponent gives the unbiased binary exponent, e.g. 2 for 6.0 and -1023 for zero
     * or subnormals, and that integer is stored as a floating value.
     */
    public strictfp CompareOps getExponent() {
        //noinspection UnnecessaryLocalVariable
        int ex = StrictMath.getExponent(value);
        return new CompareOps(size, ex);
    }

    /**
     * Keeps the sign and the 52 fraction bits and sets the biased exponent to 1023, which gives a
     * magnitude in [1, 2): 6.0 gives 1.5, -6.0 gives -1.5, and zero gives 1.0.
     */
    public strictfp CompareOps getMantissa() {
        long base = 0x3ff0000000000000L;
        long mask = 0x800fffffffffffffL;
        long bits = Double.doubleToLongBits(value);
        bits &= mask;
        bits |= base;
        double mant = Double.longBitsToDouble(bits);
        return new CompareOps(size, mant);
    }

    public strictfp boolean sameValue(CompareOps other) {
        checkSameSize(other);
        return value == other.value;
    }
    /**
     * TO_NEAREST_INT uses rint, which sends halves to the even integer (2.5 gives 2.0).
     * TRUNCATE_TO_ZERO floors positive values and ceils the rest, so -2.7 gives -2.0, and it
     * leaves NaN and infinities unchanged.
     */
    private strictfp double roundToIntegral(RoundingMode mode) {
        //noinspection UnnecessaryLocalVariable
        double vRounded;
        if (mode == RoundingMode.DOWN_TO_NEG_INF) {
            vRounded = StrictMath.floor(value);
        } else if (mode == RoundingMode.UP_TO_POS_INF) {
            vRounded = StrictMath.ceil(value);
        } else if (mode == RoundingMode.TO_NEAREST_INT) {
            vRounded = StrictMath.rint(value);
        } else if (mode == RoundingMode.TRUNCATE_TO_ZERO) {
            if (!Double.isFinite(value)) {
                vRounded = value;
            } else {
                if (value > 0) {
                    vRounded = StrictMath.floor(value);
                } else {
                    vRounded = StrictMath.ceil(value);
                }
            }
        } else {
            throw new RuntimeException();
        }
        return vRounded;
    }


    @Override
    public strictfp boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CompareOps that = (CompareOps) o;
        return value == that.value && size == that.size;
    }

    public strictfp int byteSize() {
        return size.bits/8;
    }

    @Override
    public strictfp int hashCode() {
        return 31 * size.hashCode() + Double.hashCode(value);
    }

    /**
     * Orders with Double.compare, which, unlike compare, puts -0.0 before 0.0 and NaN after every
     * other value; equal doubles then order by bit count.
     */
    public strictfp int compareValues(CompareOps other) {
        int cmp = Double.compare(value, other.value);
        if (cmp != 0) {
            return cmp;
        }
        // return 0 if same
        if (size.bits < other.size.bits) {
            return -1;
        }
        if (size.bits > other.size.bits) {
            return 1;
        }
        return 0;
    }

    @Override
    public strictfp String toString() {
        return "" + value;
    }

    @Override
    public int compareTo(Object o) {
        return compareValues((CompareOps) o);
    }
}
