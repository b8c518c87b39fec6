package obrilia;

import javax.annotation.Nullable;

/**
 * Maps the name of a library, as the code refers to its base, to the expression naming the
 * library's ranges.
 */
public final class LibraryExpression extends ProgramEntry {

    private final String libraryName;
    private final String expression;

    public LibraryExpression(@Nullable String comment, String libraryName, String expression) {
        super(comment);
        this.libraryName = libraryName;
        this.expression = expression;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getExpression() {
        return expression;
    }
}
