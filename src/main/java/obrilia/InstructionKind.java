package obrilia;

public enum InstructionKind {
    UNSET,
    CAN_NOT_BE_DETERMINED,
    Normal,
    UncondJumpFixed,
    UncondJumpVariable,
    CondJumpFixed,
    CondJumpVariable,
    IndexedJumpFixed,
    CallFixed,
    CallVariable,
    Return,
    Nop,
    Data,
    Reflect,
    Unknown,
    NonCodeSection;

    /**
     * Indexed jumps count as unconditional, so they end a block even though their targets come
     * from a table.
     */
    public boolean isUnconditionalJump() {
        return this == UncondJumpFixed || this == UncondJumpVariable || this == IndexedJumpFixed;
    }

    public boolean isConditionalJump() {
        return this == CondJumpFixed || this == CondJumpVariable;
    }

    public boolean isReturn() {
        return this == Return;
    }

    public boolean isFixedCall() {
        return this == CallFixed;
    }

    public boolean isCall() {
        return isFixedCall() || this == CallVariable;
    }

    /**
     * Data and NonCodeSection are the only kinds isCode reports false for; UNSET and Unknown still
     * count as code.
     */
    public boolean isDataOrNonCode() {
        return this == Data || this == NonCodeSection;
    }

    public boolean isNop() {
        return this == Nop;
    }

    public boolean isUnknown() {
        return this == Unknown;
    }

    public boolean isReflect() {
        return this == Reflect;
    }

    public boolean isJump() {
        return isConditionalJump() || isUnconditionalJump();
    }

    public boolean isCode() {
        return !isDataOrNonCode();
    }

    /** Blocks are logically divided at control flow instructions with this property */
    public boolean endsBlock() {
        // Calls and conditional jumps do not end a block, because execution may continue with the
        // next instruction.
        return isUnconditionalJump() || isReturn() || isReflect();
    }

    /**
     * Return is not counted as control flow here, although it ends a block.
     */
    public boolean isControlFlow() {
        return isJump() || isCall() || isReflect();
    }

    public boolean isNormal() {
        return this == Normal;
    }

    public boolean isNonCodeSection() {
        return this == NonCodeSection;
    }
    public boolean isData(){
        return this == Data;
    }

    public boolean isUndetermined() {
        return this == CAN_NOT_BE_DETERMINED;
    }

    /**
     * Indexed jumps count as fixed-target; Return and Reflect have neither fixed nor variable
     * targets.
     */
    public boolean hasFixedTarget() {
        return this == CondJumpFixed || this == UncondJumpFixed || this == IndexedJumpFixed || this == CallFixed;
    }

    public boolean hasVariableTarget() {
        return this == CondJumpVariable || this == UncondJumpVariable || this == CallVariable;
    }

    // The callers ask under these names too.

    public boolean isUnconditional() {
        return isUnconditionalJump();
    }

    public boolean isConditional() {
        return isConditionalJump();
    }

    /** Jumps and calls whose target is computed when they run. */
    public boolean isIndirect() {
        return hasVariableTarget();
    }

    public boolean isIndirectJump() {
        return isJump() && hasVariableTarget();
    }

    /** A jump through a table of targets. */
    public boolean isSwitch() {
        return this == IndexedJumpFixed;
    }

    /** A conditional or unconditional jump, not a call. */
    public boolean isBranch() {
        return isJump();
    }

    /** Jumps, whose targets start blocks; a call's target is another function. */
    public boolean hasTargets() {
        return isJump();
    }

    /** Execution never goes on with the next line. */
    public boolean isTerminal() {
        return endsBlock();
    }

    public boolean isTerminator() {
        return endsBlock();
    }

    public boolean endsFlow() {
        return endsBlock();
    }

    public boolean isFlowBreaking() {
        return endsBlock();
    }

    public boolean hasNoFallthrough() {
        return endsBlock();
    }

    /** Code that may go on with the next line. */
    public boolean isFallthrough() {
        return isCode() && !endsBlock();
    }

    /** An instruction, as opposed to data. */
    public boolean isAsmLine() {
        return isCode();
    }

    /** Nops, among them the "synnop" markers that rewrites leave. */
    public boolean isSynthetic() {
        return isNop();
    }

    public boolean isSynNop() {
        return isNop();
    }

    /** Lines that only compute, reading what their operands name. */
    public boolean isRead() {
        return isNormal();
    }
}
