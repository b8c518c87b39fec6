package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * All information about the target(s).
 */
public final class TargetInfo {
    private static final Log LOG = Log.get(TargetInfo.class);

    /**
     * The final InstructionKind of the instruction/line.
     */
    final InstructionKind kind;

    /**
     * Contains 0 to n addresses to the target locations.
     * The array size must match the operands array size.
     * danger: Some elements contained in the array can be null (e.g. LEA)
     */
    final CodeAddress[] targets;

    /**
     * Additional successor addresses.
     */
    final List<CodeAddress> successors;
    /**
     * Passed in by the four-argument constructor; the shorter constructors set it to false.
     */
    final boolean fallThrough;
    /**
     * Identifiers of the target basic blocks. Must match the array size of {@link #targets}.
     */
    Integer[] blockIds;

    /**
     * @param kind    The instruction kind. E.g {@link InstructionKind#Data}
     * @param targets Can contain 0 to n addresses or null elements. See {@link #targets}
     */
    public TargetInfo(InstructionKind kind, CodeAddress[] targets) {
        this(kind, targets, Collections.emptyList());
    }

    public TargetInfo(InstructionKind kind, CodeAddress[] targets, List<CodeAddress> extraTargets) {
        this(kind, targets, extraTargets, false);
    }

    public TargetInfo(InstructionKind kind, CodeAddress[] targets, List<CodeAddress> extraTargets, boolean fallThrough) {
        assert kind != InstructionKind.UNSET;
        assert targets != null;
        this.fallThrough = fallThrough;
        this.kind = kind;
        this.targets = targets;
        this.successors = extraTargets;
        this.blockIds = null;
    }

    public InstructionKind getKind() {
        return kind;
    }

    /**
     * Unlike getNonOverlappingTargets(), this asserts instead of filtering when a target has a
     * space.
     */
    public List<CodeAddress> getTargets() {
        final List<CodeAddress> list = getNonNullTargets();
        for (CodeAddress v : list) {
            assert !v.hasSpace() : "The target address (" + v + ")  of (" + this + ") is overlapping";
        }
        return list;
    }

    public List<CodeAddress> getNonOverlappingTargets() {
        final List<CodeAddress> list = getNonNullTargets();
        // Removal works because getNonNullTargets() returns a new ArrayList on each call.
        for (Iterator<CodeAddress> it = list.iterator(); it.hasNext(); ) {
            final CodeAddress v = it.next();
            if (v.hasSpace()) {
                LOG.warn("Ignore overlapping address " + v);
                it.remove();
            }
        }
        return list;
    }

    /**
     * Returns the destination address for all operands
     * which can be pointed to.
     * Attention: This is not always the same as the parameter for lea/jmp.
     *
     * @return 0 to n target address(es) or an empty list
     */
    public List<CodeAddress> getNonNullTargets() {
        final List<CodeAddress> list = new ArrayList<>();
        for (CodeAddress target : targets) {
            if (target != null) {
                list.add(target);
            }
        }
        return list;
    }

    public List<CodeAddress> getFilteredTargets() {
        // Keep only the plain addresses.
        return getNonNullTargets().stream().filter(t -> t.isPlain()).collect(Collectors.toList());
    }

    public List<Integer> getBlockIds() {
        assert blockIds != null : "Not set yet";
        final List<Integer> list = new ArrayList<>();
        for (Integer blockId : blockIds) {
            if (blockId != null) {
                list.add(blockId);
            }
        }
        return list;
    }

    public int getBlockId(int index) {
        assert blockIds != null : "Not set yet";
        if (blockIds[index] == null) {
            throw new RuntimeException("There is no target block for index " + index);
        }
        return blockIds[index];
    }

    /**
     * Looks up the block id of every non-null target.
     */
    public void resolveBlockIds(BlockIndex l) {
        // Indexed like targets; entries stay null for null targets, and the lookup result, which
        // may be -1, is stored for the rest.
        blockIds = new Integer[targets.length];
        for (int i = 0; i < targets.length; i++) {
            CodeAddress target = targets[i];
            if (target != null) {
                blockIds[i] = l.indexOf(target);
            }
        }
    }

    public List<CodeAddress> getUnresolvedTargets() {
        final List<CodeAddress> list = new ArrayList<>();
        for (int i = 0; i < targets.length; i++) {
            final CodeAddress target = targets[i];
            // target can be null when used with LEA
            if (target != null && blockIds[i] == -1) {
                list.add(target);
            }
        }
        return list;
    }

    public CodeAddress[] getTargetArray() {
        return this.targets;
    }

    public List<CodeAddress> getSuccessors() {
        if (successors == null) return Collections.emptyList();
        return this.successors;
    }

    /**
     * A variable target counts as resolved once the targets it may reach are known as successors.
     */
    public boolean isResolved() {
        return !getSuccessors().isEmpty();
    }

    public boolean isFallThrough() {
        return fallThrough;
    }
}
