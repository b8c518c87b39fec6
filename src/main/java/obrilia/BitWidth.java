/*
 * Integer widths from 8 to 128 bits. Each one precomputes its sign bit, modulus and maximum values
 * as BigIntegers when it is constructed, and D10 holds 80 bits.
 */
package obrilia;

import java.math.BigInteger;

public enum BitWidth {
    D1(8), D2(16), D4(32), D8(64), D10(80), D16(128);
        public final BigInteger signedMax;
        public final BigInteger signBit;
        public final BigInteger unsignedMax;
        public final BigInteger modulus;
        final int bits;

        BitWidth(int bits) {
            this.bits = bits;
            BigInteger two = new BigInteger("2");
            signBit = two.pow(bits - 1); // For 8 Bits, equals 128
            modulus = two.pow(bits); // For 8 Bits, equals 256
            signedMax = signBit.subtract(BigInteger.ONE); // For 8 Bits, equals 127
            // For 8 Bits, equals 255
            unsignedMax = modulus.subtract(BigInteger.ONE);
        }

    public boolean isWiderThan(BitWidth base) {
            return bits > base.bits;
        }
}
