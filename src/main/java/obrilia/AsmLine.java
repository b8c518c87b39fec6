/*
 * Holds one disassembled line: address, byte size, mnemonic and operand strings, plus an optional
 * TargetInfo attached later. Its full text form, address+size followed by the mnemonic and
 * comma-separated operands, is what AsmLineParser reads back. Kind and target accessors delegate
 * to the TargetInfo and assert that it is set; setAddress and setOperands drop it, so it must be
 * set again afterwards. equals and hashCode use address, size, mnemonic and operands, while
 * compareTo compares addresses only, and none of them looks at the info.
 */
package obrilia;

import java.util.Arrays;
import java.util.List;

/**
 * A single line of asm code.
 * One line displays one machine instruction.
 */
public final class AsmLine implements Comparable<AsmLine> {
    private CodeAddress address;
    public final String mnemonic;
    /**
     * Replaced as a whole through setOperands, which drops the info. A TargetInfo must have one
     * target slot per operand.
     */
    public String[] operands;
    private final int size;
    private TargetInfo info;

    public AsmLine(final long address, final int size, final String mnemonic, final String... operands) {
        this(AddressFactory.of(address), size, mnemonic, operands);
    }

    public AsmLine(final CodeAddress address, final int size, final String mnemonic, final String... operands) {
        clearInfo();
        assert address != null;

        // A plain address (sub 0) must cover at least one byte, and a sub-address must have size
        // 0. For example, sub 0 with size 5 passes, while sub 1 with size 5 throws.
        if (address.sub == 0) {
            if (size <= 0) throw new AssertionError();
        } else {
            if (size != 0) throw new AssertionError();
        }

        this.size = size;
        this.address = address;
        this.mnemonic = mnemonic;
        this.operands = operands;
    }

    public String getText() {
        return formatText(false);
    }

    @Override
    public String toString() {
        return formatText(true);
    }

    public String formatText(boolean full) {
        return formatTextWith(full, false);
    }

    /**
     * With full true the text starts with the address, a plus and the size, then a space. With
     * showLabels true, an operand whose block id is set and not -1 prints as L plus the id, for
     * example L12.
     */
    public String formatTextWith(boolean full, boolean showLabels) {
        final StringBuilder b = new StringBuilder(50);
        if (full) {
            b.append(getAddress().toString());
            b.append('+');
            b.append(getSize());
            b.append(' ');
        }
        b.append(mnemonic);
        if (operands.length > 0) {
            b.append(' ');
        }
        for (int i = 0; i < operands.length; i++) {
            if (showLabels && info != null && info.blockIds != null && info.blockIds[i] != null && info.blockIds[i] != -1) {
                b.append('L').append(info.blockIds[i]);
            } else {
                b.append(operands[i]);
            }
            if (i != operands.length - 1) {
                b.append(',');
            }
        }
        return b.toString();
    }

    public int compareAddress(final AsmLine o) {
        return getAddress().compareAddress(o.getAddress());
    }

    /**
     * Return the primary offset of this <strong>code</strong> line.
     *
     * @return the line's offset
     */
    public long getOffset() {
        // Ignores the sub part of the address, so sub-lines share their parent's offset.
        return address.address;
    }

    public CodeAddress getAddress() {
        return address;
    }

    /**
     * Exclusive end: a line at offset 100 with size 5 ends at 105, where a contiguous next line
     * starts.
     */
    public long getEndOffset() {
        return getOffset() + getSize();
    }

    public int getSize() {
        return size;
    }

    public void clearInfo() {
        info = null;
    }

    /**
     * Retrieve whether this line is a call or is data.
     *
     * @return The line's type
     */
    public InstructionKind getKind() {
        checkInfoSet();
        return info.kind;
    }

    private void checkInfoSet() {
        assert info != null : "No info is set call setInfo() or Parser.categorizeLine(). This=" + this;
    }

    public TargetInfo getInfo() {
        checkInfoSet();
        return info;
    }

    public List<CodeAddress> getTargets() {
        return getInfo().getTargets();
    }

    public List<CodeAddress> getNonOverlappingTargets() {
        return getInfo().getNonOverlappingTargets();
    }

    public List<CodeAddress> getNonNullTargets() {
        return getInfo().getNonNullTargets();
    }

    public List<Integer> getBlockIds() {
        return getInfo().getBlockIds();
    }

    public int getTargetBlock(int index) {
        return getInfo().getBlockId(index);
    }

    /**
     * Set information about the line's target(s), if any.
     */
    public void setInfo(TargetInfo info) {
        // One target slot per operand, null where an operand has no target.
        assert operands.length == info.targets.length;
        this.info = info;
    }

    public void resolveTargets(BlockIndex blockIndex) {
        getInfo().resolveBlockIds(blockIndex);
    }

    public List<CodeAddress> getUnresolvedTargets() {
        return getInfo().getUnresolvedTargets();
    }

    public void markAsData() {
        // All targets are null, one per operand, so the length check in setInfo passes.
        setInfo(new TargetInfo(InstructionKind.Data, new CodeAddress[operands.length]));
    }

    public void markAsUndetermined() {
        setInfo(new TargetInfo(InstructionKind.CAN_NOT_BE_DETERMINED, new CodeAddress[operands.length]));
    }

    public List<CodeAddress> getExtraTargets() {
        return getInfo().getSuccessors();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AsmLine line = (AsmLine) o;

        if (size != line.size) return false;
        if (address != null ? !address.equals(line.address) : line.address != null) return false;
        if (!Arrays.equals(operands, line.operands)) return false;
        if (mnemonic != null ? !mnemonic.equals(line.mnemonic) : line.mnemonic != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = address != null ? address.hashCode() : 0;
        result = 31 * result + (mnemonic != null ? mnemonic.hashCode() : 0);
        result = 31 * result + (operands != null ? Arrays.hashCode(operands) : 0);
        result = 31 * result + size;
        return result;
    }

    public CodeAddress[] getTargetArray() {
        return getInfo().getTargetArray();
    }

    public boolean overlaps(CodeAddress value) {
        // Builds a range from the line's offset with the line's size and tests the value's primary
        // address against it.
        return new Range(address.address, size).contains(value.address);
    }

    public AsmLine relocate(IntPair from) {
        // Returns a new line in the given space. The info is not carried over, because the
        // constructor starts without it.
        return new AsmLine(address.withSpace(from), size, mnemonic, operands);
    }

    public void setAddress(CodeAddress newPc2) {
        this.address = newPc2;
        clearInfo();
    }

    public void setOperands(String... ops) {
        this.operands = ops;
        clearInfo();
    }

    public boolean hasInfo() {
        return info != null;
    }

    @Override
    public int compareTo(AsmLine o) {
        return compareAddress(o);
    }
}
