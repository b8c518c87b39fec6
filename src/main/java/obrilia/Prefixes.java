/*
 * Counts of prefixes seen and an optional segment name for one instruction.
 */
package obrilia;

public class Prefixes {
    int segmentPrefix;
    int opSizePrefix;
    int addrSizePrefix;
    int lock;
    int rexPrefix;
    int rep;
    int repe;
    int repne;
    int xacquire;
    String segmentName;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (lock != 0) {
            sb.append("lock ");
        }
        // rep is skipped when it equals repe, e.g. rep = repe = 1 prints "repe " only.
        if (rep != 0 && rep != repe) {
            sb.append("rep ");
        }
        if (repe != 0) {
            sb.append("repe ");
        }
        if (repne != 0) {
            sb.append("repne ");
        }

        return sb.toString();
    }
}
