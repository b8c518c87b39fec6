/*
 * Float formats tagged by their total bit count, from 16 to 80.
 */
package obrilia;

public enum FloatSize {
    F2(16), F4(32), F8(64), F10(80);
    final int bits;
    FloatSize(int i) {
        bits = i;
    }
}
