package obrilia;

/**
 * One view of an AArch64 SIMD&FP register: index bytes wide (its byte width) at a byte offset in
 * the 16 bytes of register regIndex, named as RegisterFile names the register ("s0", "v0_s1"). The
 * general registers are lanes too, with regIndex -1.
 */
class Lane {
    final int regIndex;
    final int index;
    final int offset;
    /** Where the lane starts; a lane whose start differs from its partner's is the upper half of it. */
    final Half half;
    final String name;

    Lane(int regIndex, int index, int offset, String name) {
        this.regIndex = regIndex;
        this.index = index;
        this.offset = offset;
        this.half = new Half(offset);
        this.name = name;
    }

    /**
     * Whether other lies in the same register above this lane, in the part that a scalar write of
     * this lane clears. Example: s0 covers v0_s1, v0_s2 and v0_s3, but not itself.
     */
    boolean covers(Lane other) {
        return other.regIndex == regIndex && regIndex >= 0 && other.offset >= offset + index;
    }

    static final class Half {
        private final int start;

        Half(int start) {
            this.start = start;
        }

        int getIndex() {
            return start;
        }
    }
}
