package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Instruction counts of a block or, merged, of a function: one counter a kind of instruction, the
 * blocks (jumpCount), the backward jumps (taken), the called functions and, after finish, the
 * McCabe complexity.
 */
public class InsnStats {
    public int jumpCount;
    public int instructionCount;
    public int normalCount;
    public int condJumpFixedCount;
    public int condJumpVariableCount;
    public int uncondJumpFixedCount;
    public int uncondJumpVariableCount;
    public int indexedJumpCount;
    public int callFixedCount;
    public int callVariableCount;
    public int returnCount;
    public int nopCount;
    public int unknownCount;
    public int otherCount;
    public int taken;
    public int complexity;
    /** The addresses this code calls. */
    public final SortedSet<CodeAddress> callTargets = new TreeSet<>();
    /** The functions that call this one. */
    public final SortedSet<CodeAddress> calleeNames = new TreeSet<>();

    public void add(AsmLine line) {
        instructionCount++;
        InstructionKind kind = line.getKind();
        switch (kind) {
            case Normal: normalCount++; break;
            case CondJumpFixed: condJumpFixedCount++; break;
            case CondJumpVariable: condJumpVariableCount++; break;
            case UncondJumpFixed: uncondJumpFixedCount++; break;
            case UncondJumpVariable: uncondJumpVariableCount++; break;
            case IndexedJumpFixed: indexedJumpCount++; break;
            case CallFixed: callFixedCount++; break;
            case CallVariable: callVariableCount++; break;
            case Return: returnCount++; break;
            case Nop: nopCount++; break;
            case Unknown: unknownCount++; break;
            default: otherCount++; break;
        }
        if (kind.isJump()) {
            for (CodeAddress target : line.getTargets()) {
                if (target.isBefore(line.getAddress())) {
                    taken++;
                }
            }
        }
        if (kind.isFixedCall()) {
            callTargets.addAll(line.getTargets());
        }
    }

    public int callCount() {
        return callFixedCount + callVariableCount;
    }

    public void merge(InsnStats other) {
        int[] mine = toArray();
        int[] theirs = other.toArray();
        for (int i = 0; i < mine.length; i++) {
            mine[i] += theirs[i];
        }
        setFrom(mine);
        callTargets.addAll(other.callTargets);
        calleeNames.addAll(other.calleeNames);
    }

    /**
     * Computes the McCabe complexity of the merged code: one more than its decisions, the
     * conditional and the indexed jumps.
     */
    public void finish() {
        complexity = condJumpFixedCount + condJumpVariableCount + indexedJumpCount + 1;
    }

    /**
     * The counters in a fixed order, as fromList reads them.
     */
    public List<Integer> toList() {
        List<Integer> result = new ArrayList<>();
        for (int value : toArray()) {
            result.add(value);
        }
        return result;
    }

    public static InsnStats fromList(List<Integer> values) {
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        InsnStats stats = new InsnStats();
        stats.setFrom(array);
        return stats;
    }

    private int[] toArray() {
        return new int[]{jumpCount, instructionCount, normalCount, condJumpFixedCount, condJumpVariableCount,
                uncondJumpFixedCount, uncondJumpVariableCount, indexedJumpCount, callFixedCount,
                callVariableCount, returnCount, nopCount, unknownCount, otherCount, taken, complexity};
    }

    private void setFrom(int[] v) {
        if (v.length != 16) {
            throw new IllegalArgumentException("Expected 16 counters but got " + v.length);
        }
        jumpCount = v[0];
        instructionCount = v[1];
        normalCount = v[2];
        condJumpFixedCount = v[3];
        condJumpVariableCount = v[4];
        uncondJumpFixedCount = v[5];
        uncondJumpVariableCount = v[6];
        indexedJumpCount = v[7];
        callFixedCount = v[8];
        callVariableCount = v[9];
        returnCount = v[10];
        nopCount = v[11];
        unknownCount = v[12];
        otherCount = v[13];
        taken = v[14];
        complexity = v[15];
    }
}
