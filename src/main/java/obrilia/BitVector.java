/*
 * Fixed-width unsigned integer from 8 to 128 bits, held as a non-negative BigInteger. Every
 * constructor call reduces the value modulo the width's modulus, so arithmetic, bitwise and shift
 * results wrap the way machine registers do. Signed operations read the stored bits as two's
 * complement through signedValue, compute on that signed number, and let the constructor wrap the
 * result back. Factories take a size in bytes, which widthOf maps to a BitWidth, and binary
 * operations expect equal widths. Widening, sign extension and truncation move values between
 * widths, and toFloat reinterprets the bits as a CompareOps float.
 */
package obrilia;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.annotation.Nullable;

public class BitVector implements Comparable{
    private final BitWidth width;
    private final BigInteger value;

    /**
     * Accepts an expression whose type is an integer or Bit, and anything else throws. Its size in
     * bytes picks the width, and the long is wrapped into it, so a negative value becomes its
     * two's-complement pattern.
     */
    public static BitVector fromExprLong(Expression2 expr, long value) {
        if (!expr.size.isInt()) {
            if (expr.size != ValueType.Bit) {
                throw new RuntimeException("The other expression should be an int or bit but is " + expr.size + ": " + expr);
            }
        }
        return ofWidthLong(expr.size.getSize(), value);
    }

    public static BitVector ofWidthLong(int size, long value) {
        return ofLong(widthOf(size),value);
    }
    public static BitVector ofWidthBig(int size, BigInteger value) {
        return make(widthOf(size),value);
    }
    public static BitVector of(BitWidth width, BigInteger value) {
        return make(width, value);
    }

    /**
     * Goes through the decimal string so any long, negative ones included, becomes an exact
     * BigInteger; the constructor then wraps it, e.g. -1 in D1 becomes 255.
     */
    public static BitVector ofLong(BitWidth width, long value) {
        return make(width, new BigInteger(Long.toString(value)));
    }

    /**
     * Sets the low bitCount bits, e.g. ones(1, 3) is 7; a bitCount at or above the width's bit
     * count wraps to all ones of that width.
     */
    public static BitVector ones(int size, int bitCount) {
        return make(widthOf(size), BigInteger.ONE.shiftLeft(bitCount).subtract(BigInteger.ONE));
    }

    private static BitVector make(BitWidth width, BigInteger value) {
        return new BitVector(width, value);
    }

    /**
     * Maps a size in bytes to its width. Only 1, 2, 4, 8, 10 and 16 are accepted, and any other
     * size throws.
     */
    private static BitWidth widthOf(int size) {
        BitWidth width;
        if (size == 1) {
            width = BitWidth.D1;
        } else if (size == 2) {
            width = BitWidth.D2;
        } else if (size == 4) {
            width = BitWidth.D4;
        } else if (size == 8) {
            width = BitWidth.D8;
        } else if (size == 10) {
            width = BitWidth.D10;
        } else if (size == 16) {
            width = BitWidth.D16;
        } else {
            throw new RuntimeException("Size "+size+" is unsupported.");
        }
        return width;
    }

    /**
     * Reduces any integer into [0, modulus). Example for D1 (modulus 256) with v0 = -600: factor
     * is 600/256 - 1 = 1, giving -344; the loop adds 256 twice to reach 168, which mod leaves as
     * 168.
     */
    private static BigInteger wrap(BitWidth width, BigInteger v0) {
        if (v0.signum() == -1) {
            // Add a multiple of the modulus so that large negative values need few loop steps
            BigInteger factor = v0.abs().divide(width.modulus).subtract(BigInteger.ONE);
            v0 = v0.add(width.modulus.multiply(factor));
        }
        while (v0.signum() == -1) {
            v0 = width.modulus.add(v0);
        }
        BigInteger v = v0.mod(width.modulus);
        assert v.signum() >= 0;
        return v;
    }


    /**
     * Every instance passes through wrap, so value always lies in [0, modulus) of its width.
     */
    private BitVector(BitWidth width, BigInteger value) {
        this.value = wrap(width, value);
        this.width = width;
    }

    public String toDecimalString() {
        return value.toString();
    }
    public String toHexString() {
        return "0x"+value.toString(16);
    }
    public String toBinaryString() {
        return "0b"+value.toString(2);
    }
    public String toSignedString() {
        return signedValue().toString();
    }

    /**
     * longValueExact throws ArithmeticException when the unsigned value is 2^63 or more, which D8
     * and wider widths can hold.
     */
    public long longValue() {
        long out = value.longValueExact();
        assert out >= 0;
        return out;
    }

    /**
     * Values of 2^31 or more, possible from D4 upward, throw ArithmeticException.
     */
    public int intValue() {
        int out = value.intValueExact();
        assert out >= 0;
        return out;
    }

    /**
     * Reads the stored bits as two's complement by subtracting the modulus from values above
     * signedMax. For D1, 200 becomes -56 and 127 stays 127.
     */
    private BigInteger signedValue() {
        BigInteger out;
        if (value.compareTo(width.signedMax) > 0) {
            out = value.subtract(width.modulus);
        } else {
            out = value;
        }
        return out;
    }

    /**
     * Takes the absolute value of the signed reading and wraps it back. The signed minimum has no
     * positive counterpart in its width, so in D1 the pattern 128 (-128) stays 128.
     */
    public BitVector abs2() {
        return new BitVector(width, signedValue().abs());
    }
    public BitVector neg() {
        return new BitVector(width, signedValue().negate());
    }
    public BitVector add2(BitVector other) {
        checkSameWidth(other);
        return new BitVector(width, this.value.add(other.value));
    }
    public BitVector inc() {
        return new BitVector(width, this.value.add(BigInteger.ONE));
    }
    /**
     * The unsigned maximum is all ones and the signed maximum is signedMax, e.g. 255 and 127 in
     * D1. Any other Signedness throws.
     */
    public boolean isMaxValue(Signedness sign) {
        if (sign == Signedness.UNSIGNED) {
            return value.equals(width.unsignedMax);
        } else if (sign == Signedness.SIGNED) {
            return value.equals(width.signedMax);
        } else {
            throw new RuntimeException();
        }
    }
    public BitVector sub(BitVector other) {
        checkSameWidth(other);
        return new BitVector(width, value.subtract(other.value));
    }

    public BitVector dec() {
        return new BitVector(width, value.subtract(BigInteger.ONE));
    }

    /**
     * The signed minimum is the pattern with only the sign bit set, e.g. 128 in D1, read as -128.
     */
    public boolean isMinValue(Signedness sign) {
        if (sign == Signedness.UNSIGNED) {
            return value.equals(BigInteger.ZERO);
        } else if (sign == Signedness.SIGNED) {
            return value.equals(width.signBit);
        } else {
            throw new RuntimeException();
        }
    }

    public BitVector and2(BitVector other) {
        checkSameWidth(other);
        return new BitVector(width, value.and(other.value));
    }
    public BitVector or(BitVector other) {
        checkSameWidth(other);
        return new BitVector(width, value.or(other.value));
    }
    public BitVector xor(BitVector other) {
        checkSameWidth(other);
        return new BitVector(width, value.xor(other.value));
    }

    /**
     * Keeps the same bits in the next wider width, so the new upper half is zero.
     */
    public BitVector widen() {
        return new BitVector(widerWidth(width), value);
    }

    /**
     * Widens one step while keeping the signed reading, so the sign bit is copied into the new
     * upper bits: D1 255 (-1) becomes D2 65535.
     */
    public BitVector signExtend() {
        BigInteger out = signedValue();
        BitWidth wider = widerWidth(width);
        return new BitVector(wider, out);
    }

    /**
     * BigInteger.divide throws ArithmeticException when other is zero, and the same holds for the
     * other three division and remainder methods.
     */
    public BitVector divUnsigned(BitVector other) {
        checkSameWidth(other);
        return new BitVector(other.width, value.divide(other.value));
    }

    public BitVector remUnsigned(BitVector other) {
        checkSameWidth(other);
        return new BitVector(other.width, value.remainder(other.value));
    }

    /**
     * Divides the signed readings with truncation toward zero, and remSigned gives a remainder
     * with the dividend's sign. In D1, 249 (-7) divided by 2 gives -3, stored as 253, and its
     * remainder -1 is stored as 255.
     */
    public BitVector divSigned(BitVector other) {
        checkSameWidth(other);
        BigInteger quot = signedValue().divide(other.signedValue());
        return new BitVector(other.width, quot);
    }

    public BitVector remSigned(BitVector other) {
        checkSameWidth(other);
        BigInteger quot = signedValue().remainder(other.signedValue());
        return new BitVector(other.width, quot);
    }

    /**
     * Wraps the full product to its low bits, e.g. in D1 16 * 20 = 320 becomes 64.
     */
    public BitVector mul(BitVector other) {
        checkSameWidth(other);
        return new BitVector(width, value.multiply(other.value));
    }
    /**
     * Multiplies the signed readings, so in D1 254 (-2) times 100 gives -200, stored as 56.
     */
    public BitVector mulSigned(BitVector other) {
        checkSameWidth(other);
        //noinspection UnnecessaryLocalVariable
        BigInteger prod = signedValue().multiply(other.signedValue());
        return new BitVector(width, prod);
    }

    /**
     * Equality modes compare the raw stored values. Other modes go to the signed or unsigned
     * comparison according to the mode's sign, and a mode with neither sign throws.
     */
    public static boolean compare(BitVector left, CondCode mode, BitVector right) {
        assert left.width == right.width;
        if (mode == CondCode.EQUAL) {
            return left.value.compareTo(right.value) == 0;
        } else if (mode == CondCode.NOT_EQUAL) {
            return left.value.compareTo(right.value) != 0;
        } else if (mode.getSign() == Signedness.SIGNED) {
            return compareSigned(left, mode, right);
        } else if (mode.getSign() == Signedness.UNSIGNED) {
            return compareUnsigned(left, mode, right);
        }
        throw new RuntimeException();
    }

    /**
     * Orders the stored values as unsigned numbers, so in D1 255 is more than 1. A signed ordering
     * mode passed here throws.
     */
    public static boolean compareUnsigned(BitVector left, CondCode mode, BitVector right) {
        assert left.width == right.width;
        //noinspection UnnecessaryLocalVariable
        int cmp = left.value.compareTo(right.value);
        if (mode == CondCode.EQUAL) {
            return cmp == 0;
        }
        if (mode == CondCode.NOT_EQUAL) {
            return cmp != 0;
        }
        if (mode == CondCode.UNSIGNED_LESS) {
            return cmp < 0;
        }
        if (mode == CondCode.UNSIGNED_LESS_EQUAL) {
            return cmp <= 0;
        }
        if (mode == CondCode.UNSIGNED_MORE) {
            return cmp > 0;
        }
        if (mode == CondCode.UNSIGNED_MORE_EQUAL) {
            return cmp >= 0;
        }
        throw new RuntimeException();
    }

    /**
     * Orders the two's-complement readings, so in D1 255 (-1) is less than 1. An unsigned ordering
     * mode passed here throws.
     */
    public static boolean compareSigned(BitVector left, CondCode mode, BitVector right) {
        assert left.width == right.width;
        //noinspection UnnecessaryLocalVariable
        int cmp = left.signedValue().compareTo(right.signedValue());
        if (mode == CondCode.EQUAL) {
            return cmp == 0;
        }
        if (mode == CondCode.NOT_EQUAL) {
            return cmp != 0;
        }
        if (mode == CondCode.SIGNED_LESS) {
            return cmp < 0;
        }
        if (mode == CondCode.SIGNED_LESS_EQUAL) {
            return cmp <= 0;
        }
        if (mode == CondCode.SIGNED_MORE) {
            return cmp > 0;
        }
        if (mode == CondCode.SIGNED_MORE_EQUAL) {
            return cmp >= 0;
        }
        throw new RuntimeException();
    }

    /**
     * A width mismatch is caught only when assertions are enabled; otherwise the operation goes on
     * with the widths as they are.
     */
    private void checkSameWidth(BitVector other) {
        assert this.width == other.width;
    }

    /**
     * Moves one step up the width chain. Each width doubles, D10 also goes to D16, and D16 has no
     * wider width.
     */
    private static BitWidth widerWidth(BitWidth width) {
        if (width == BitWidth.D1) {return BitWidth.D2;}
        if (width == BitWidth.D2) {return BitWidth.D4;}
        if (width == BitWidth.D4) {return BitWidth.D8;}
        if (width == BitWidth.D8) {return BitWidth.D16;}
        if (width == BitWidth.D10) {return BitWidth.D16;}
        throw new RuntimeException("Width " + width + " can not be extended");
    }

    public boolean isZero() {
        return value.signum() == 0;
    }

    public boolean isOne() {
        return value.equals(BigInteger.ONE);
    }

    public boolean isAllOnes() {
        return width.unsignedMax.equals(value);
    }

    /**
     * Repeats one-step sign extension until the target is reached, so the target must lie on the
     * chain D1, D2, D4, D8, D16 starting from this width. D10 steps straight to D16.
     */
    public BitVector signExtendTo(int size) {
        BitWidth target = widthOf(size);
        assert target.isWiderThan(width);
        BitVector current = this;
        while (current.width != target) {
            current = current.signExtend();
        }
        return current;
    }

    /**
     * Gives the same value in the wider target width, with the upper bits zero.
     */
    public BitVector zeroExtendTo(int size) {
        BitWidth target = widthOf(size);
        assert target.isWiderThan(width);
        return new BitVector(target, value);
    }

    /**
     * Keeps only the low bits that fit the target, e.g. D2 0x1234 truncated to 1 byte gives 0x34.
     */
    public BitVector truncateTo(int size) {
        BitWidth target = widthOf(size);
        assert width.isWiderThan(target);
        return new BitVector(target, value.and(target.unsignedMax));
    }

    public boolean sameValue(BitVector other) {
        checkSameWidth(other);
        return value.compareTo(other.value) == 0;
    }

    public boolean compareWithSign(CmpOp kind, Signedness sign, BitVector other) {
        return compare(this, CondCode.of(kind,sign), other);
    }

    public boolean compareWith(CondCode mode, BitVector other) {
        return compare(this, mode, other);
    }

    /**
     * The position is other's value taken as an int through its low 32 bits. Positions outside the
     * width give null.
     */
    @Nullable
    public Boolean testBitAt(BitVector other) {
        int at = other.value.intValue();
        return testBit(at);
    }

    @Nullable
    public Boolean testBit(int at) {
        if (at < 0 || at >= width.bits) {
            return null;
        } else {
            return value.testBit(at);
        }
    }

    /**
     * The position comes from other's value and must lie within the width, which is checked only
     * by assertions.
     */
    public BitVector withBit(BitVector other, boolean b) {
        int at = other.value.intValue();
        assert at >= 0;
        assert at < width.bits;
        BigInteger newValue;
        if (b) {
            newValue = value.setBit(at);
        } else {
            newValue = value.clearBit(at);
        }
        return new BitVector(width, newValue);
    }

    /**
     * Bits shifted past the top are dropped by the wrap, so an amount at or above the bit count
     * gives zero.
     */
    public BitVector shl(int amount) {
        //noinspection UnnecessaryLocalVariable
        BigInteger newValue = value.shiftLeft(amount);
        return new BitVector(width, newValue);
    }

    /**
     * Shifts right one bit per step and puts the original top bit back each time. In D1, 0x80
     * shifted by 2 gives 0xC0 and then 0xE0, and an amount of zero or less returns the same value.
     */
    public BitVector ashr(int amount) {
        boolean topIsSet = value.testBit(width.bits-1);
        BigInteger newValue = value;
        while (amount > 0) {
            amount--;
            newValue = newValue.shiftRight(1);
            if (topIsSet) {
                newValue = newValue.setBit(width.bits-1);
            }
        }
        return new BitVector(width, newValue);
    }

    /**
     * Each step shifts left by one and puts the former top bit into bit 0. Bits that move past the
     * width are removed only by the final wrap, which leaves the low bits intact. In D1, 0x81
     * rotated by 1 gives 0x103, which wraps to 0x03.
     */
    public BitVector rotateLeft(long rot) {
        assert rot >= 0;
        assert rot < 128;

        BigInteger newValue = value;
        for (int i = 0; i < rot; ++i) {
            boolean topIsSet = newValue.testBit(width.bits - 1);
            newValue = newValue.shiftLeft(1);
            if (topIsSet) {
                newValue = newValue.add(BigInteger.ONE);
            }
        }
        return new BitVector(width, newValue);
    }

    /**
     * BigInteger.not yields -value-1, and the wrap turns that into unsignedMax - value, which
     * flips every bit of the width: D1 0x0F becomes 0xF0.
     */
    public BitVector not() {
        return new BitVector(width, value.not());
    }

    /**
     * Size in bytes, so D10 gives 10.
     */
    public int byteSize() {
        return width.bits/8;
    }

    /**
     * Returns n when the value is exactly n low ones (2^n - 1), and 0 otherwise. The lowest set
     * bit of not() is the lowest zero bit of the value. For 0b0111 it is 3 and the mask 7 matches,
     * giving 3; for 0b1011 it is 2 and the mask 3 differs, giving 0. Zero also gives 0.
     */
    public int trailingOnesMask() {
        int trailZeroIndex = value.not().getLowestSetBit();
        if (trailZeroIndex == -1) {
            return 0;
        }
        BigInteger expectedMask = BigInteger.ONE.shiftLeft(trailZeroIndex).subtract(BigInteger.ONE);
        if (value.equals(expectedMask)) {
            return trailZeroIndex;
        }
        return 0;
    }

    public int popCount() {
        return value.bitCount();
    }

    /**
     * Returns the index of the single set bit; the single-bit precondition is checked only by
     * assertion.
     */
    public int onlyBitIndex() {
        assert popCount() == 1;

        return value.getLowestSetBit();
    }

    public int lowestSetBitIndex() {
        assert popCount() >= 1;
        int out = value.getLowestSetBit();
        assert out >= 0;
        return out;
    }

    /**
     * True when the set bits form one unbroken run. It tests as many bits as are set, starting
     * from the lowest set bit. 0b01110000 is true, 0b0101 is false, and zero is false.
     */
    public boolean isContiguousOnes() {
        int count = value.bitCount();
        if (count == 0) {
            return false;
        }
        int lowestSet = value.getLowestSetBit();
        for (int i = 0; i < count; i++) {
            if (!value.testBit(lowestSet+i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reinterprets the bits as an IEEE float of the same width: D4 as float, D8 as double, and D10
     * as an 80-bit extended value decoded to double. Other widths throw.
     */
    public CompareOps toFloat() {
        if (width == BitWidth.D4) {
            float f = Float.intBitsToFloat(value.intValue());
            return CompareOps.of(FloatSize.F4, f);
        }
        if (width == BitWidth.D8) {
            double d = Double.longBitsToDouble(value.longValue());
            return CompareOps.of(FloatSize.F8, d);
        }
        if (width == BitWidth.D10) {
            double d = decodeExtendedFloat(value);
            return CompareOps.of(FloatSize.F10, d);
        }
        throw new RuntimeException("Unsupported for "+width);
    }

    /**
     * Decodes the 80-bit extended layout: sign at bit 79, a 15-bit exponent biased by 16383, an
     * explicit integer bit at 63 and 63 fraction bits below it. Only signed zeros and values with
     * the integer bit set and an exponent that is neither zero nor all ones are decoded; every
     * other pattern throws.
     */
    private double decodeExtendedFloat(BigInteger bits) {
        boolean sign = bits.testBit(79);
        // Bits 64-79 are taken, and the mask below keeps the 15 exponent bits without the sign bit.
        BigInteger exponent = bits.shiftRight(64);
        exponent = exponent.and(BigInteger.ONE.shiftLeft(15).subtract(BigInteger.ONE));
        /*
        exponent pos 64 to pos 79
可以是重归格式的数
可以是零
可以是无穷大和非数字（NaN）
可以是假数
        */
        boolean bit63 = bits.testBit(63);
        BigInteger fraction = bits.and(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE));
        BigInteger bits62To0 = bits.and(BigInteger.ONE.shiftLeft(63).subtract(BigInteger.ONE));

        BigDecimal out = null;
        if (exponent.equals(BigInteger.ZERO)) {
            if (bit63 == false && bits62To0.equals(BigInteger.ZERO)) {
                 return sign ? -0.0 : 0.0;
            }
        } else if (exponent.equals(BigInteger.valueOf(Short.MAX_VALUE))) {
            // infinities and NaN are not decoded and end in the exception below
        } else {
            if (bit63 == true) {
                // The value is (1 + fraction / 2^63) * 2^(exponent - 16383). Dividing by a power
                // of two terminates, so the BigDecimal division is exact. Exponent 16383 with no
                // fraction bits gives 1.0.
                BigDecimal mant = new BigDecimal(bits62To0).divide(BigDecimal.valueOf(2).pow(63)).add(BigDecimal.ONE);
                int exp = exponent.intValueExact() - 16383;

                out = exp >= 0 ? mant.multiply(BigDecimal.valueOf(2).pow(exp)) : mant.divide(BigDecimal.valueOf(2).pow(-exp));
                if (sign) {
                    out = BigDecimal.ZERO.subtract(out);
                }
            }
        }
        if (out != null) {
            // The conversion rounds to the nearest double and can overflow to infinity or
            // underflow to zero for exponents outside double's range.
            return out.doubleValue();
        } else {
            throw new RuntimeException("Unknown case: sign="+sign+" exp="+exponent+"/0x"+exponent.toString(16)+" bit63="+bit63+" fraction="+fraction+" bits62To0="+bits62To0);
        }
    }

    /**
     * Compares as signed and returns b on a tie.
     */
    public static BitVector signedMin(BitVector a, BitVector b) {
        if (compare(a, CondCode.SIGNED_LESS, b)) {
            return a;
        } else {
            return b;
        }
    }

    public BitWidth getWidth() {
        return width;
    }

    @Override
    public int hashCode() {
        return 31 * width.hashCode() + value.hashCode();
    }

    /**
     * Orders by unsigned value and then by bit count, so D1 5 sorts before D2 5, which sorts
     * before D1 6. It returns zero only when value and width both match, in line with equals.
     */
    public int compareValueThenWidth(BitVector other) {
        int cmp = value.compareTo(other.value);
        if (cmp != 0) {
            return cmp;
        }
        // return 0 if same
        if (width.bits < other.width.bits) {
            return -1;
        }
        if (width.bits > other.width.bits) {
            return 1;
        }
        return 0;
    }


    /**
     * Orders by bit count first and then by signed reading, so in D1 255 (-1) sorts before 1.
     */
    public int compareWidthThenValue(BitVector other) {
        if (width.bits < other.width.bits) {
            return -1;
        }
        if (width.bits > other.width.bits) {
            return 1;
        }
        if (compareWith(CondCode.EQUAL, other)) {
            return 0;
        }
        if (compareWith(CondCode.SIGNED_LESS, other)) {
            return -1;
        }
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BitVector bitVector = (BitVector) o;
        return value.equals(bitVector.value) && width == bitVector.width;
    }

    /**
     * An argument that is not a BitVector throws ClassCastException at the cast.
     */
    @Override
    public int compareTo(Object o) {
        return compareValueThenWidth((BitVector) o);
    }
}
