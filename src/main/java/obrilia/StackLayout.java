/*
 * Mutable description of a function's stack frame. Word size and alignment are fixed; the shorter
 * constructors default usage and saved register size to zero and leave out the frame pointer. The
 * constructor's asserts demand a positive word size and alignment and non-negative sizes. They
 * also require a negative frame pointer offset when there is a frame pointer, and zero when there
 * is none; later writes to the public fields are not checked.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

public class StackLayout {
    public final int wordSize;
    public final int alignment;
    public int maximumStackUsage;
    public int savedRegistersSizeInBytes;
    public boolean haveFramePointer;
    public int framePointerOffset;
    /**
     * Starts empty; no constructor fills it.
     */
    public final List savedRegisters;

    public StackLayout(int wordSize, int alignment) {
        this(wordSize, alignment, 0, 0);
    }

    public StackLayout(int wordSize, int alignment, int maximumStackUsage, int savedRegistersSizeInBytes) {
        this(wordSize, alignment, maximumStackUsage, savedRegistersSizeInBytes, false, 0);
    }

    public StackLayout(int wordSize, int alignment, int maximumStackUsage, int savedRegistersSizeInBytes, boolean haveFramePointer, int framepointerOffset) {
        this.savedRegisters = new ArrayList();

        assert wordSize > 0;

        assert alignment > 0;

        assert maximumStackUsage >= 0;

        assert savedRegistersSizeInBytes >= 0;

        if (haveFramePointer) {
            assert framepointerOffset < 0;
        } else {
            assert framepointerOffset == 0;
        }

        this.wordSize = wordSize;
        this.alignment = alignment;
        this.maximumStackUsage = maximumStackUsage;
        this.savedRegistersSizeInBytes = savedRegistersSizeInBytes;
        this.haveFramePointer = haveFramePointer;
        this.framePointerOffset = framepointerOffset;
    }

    @Override
    public String toString() {
        return "StackLayout{maximumStackUsage=" + this.maximumStackUsage + ", savedRegisters=" + this.savedRegisters + ", savedRegistersSizeInBytes=" + this.savedRegistersSizeInBytes + ", framepointerOffset=" + this.framePointerOffset + ", haveFramePointer=" + this.haveFramePointer + '}';
    }

    public boolean isEven(int value) {
        // Math.abs(Integer.MIN_VALUE) stays negative, yet its remainder is 0, so it is still
        // reported as even; isEven(-3) is false.
        return Math.abs(value) % 2 == 0;
    }
}
