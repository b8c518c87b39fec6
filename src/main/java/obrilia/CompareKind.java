package obrilia;

public enum CompareKind
{
    ExpOnly,
    Equal,
    LessSigned, // signed less than
    LessUnsigned, // unsigned less than
    ;
    /**
     * True for both the signed and the unsigned less-than comparison.
     */
    public boolean isLess(){
        return this==LessSigned||this==LessUnsigned;
    }
}
