package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * What the method cache knows of one function: its instruction counts, the ids of its blocks
 * (entry first) and the ranges of its lines in the asm text.
 */
public class ContextHolder {
    public InsnStats options = new InsnStats();
    /** Block ids, the entry block first. */
    public List extras = new ArrayList();
    /** Ranges of the function's lines in the final asm text. */
    public List<Range> items = new ArrayList<>();
}
