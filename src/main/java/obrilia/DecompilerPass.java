package obrilia;

import javax.annotation.Nullable;

public abstract class DecompilerPass {
    private final String name;
    private final String description;
    private final DumpLevel dumpLevel;

    /**
     * A null name is allowed. recordTiming still uses it in the pass id.
     */
    protected DecompilerPass(@Nullable String name, String description, DumpLevel dumpLevel) {
        this.name = name;
        this.description = description;
        this.dumpLevel = dumpLevel;
    }

    /**
     * A pass built this way has a null name and never dumps.
     */
    protected DecompilerPass(String description) {
        this(null, description, DumpLevel.NONE);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public DumpLevel getDumpLevel() {
        return dumpLevel;
    }

    protected abstract void run(MethodContext methodContext, Decompiler context);
}
