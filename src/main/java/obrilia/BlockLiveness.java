/*
 * Per-block register sets: reads, reads before local writes, writes.
 */
package obrilia;

import java.util.HashSet;
import java.util.Set;

class BlockLiveness {

    final Set<Register> accessed = new HashSet<>();
    final Set<Register> upwardExposed = new HashSet<>();
    final Set<Register> defined = new HashSet<>();

}
