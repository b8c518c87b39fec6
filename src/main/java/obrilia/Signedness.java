package obrilia;

public enum Signedness {

    /**
     * toString gives the lower-case constant name.
     */
    UNDEF, // unspecified, depends on "natural" format
    SIGNED,
    UNSIGNED;

    @Override
    public String toString() {
        return super.toString().toLowerCase(); // UNDEF -> "undef", SIGNED -> "signed", etc
    }

}
