package obrilia;

/**
 * Holds build constants only and cannot be instantiated.
 */
public final class Version {
    private Version() {
    }

    public static final String VERSION = "2.0";
    public static final String VERSION_DATE = "2.0 (2020-12-30)";
    public static final String COPYRIGHT = "Copyright 2003-2020 Alex Sample";
}
