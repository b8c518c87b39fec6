package obrilia;

public class TypeUtils {

    private TypeUtils() {}
    
    /**
     * One-directional: an undefined-sign int on the right matches any int of the same size, and
     * any pointer matches an int of the default size, but not the reverse.
     */
    public static boolean isEquivalent(OriginType type1, OriginType type2) {
        if (type1.equals(type2)) {
            return true;
        }

        if (type1 instanceof IntType && type2 instanceof IntType) {
            IntType int1 = (IntType) type1;
            IntType int2 = (IntType) type2;
            if (int1.getSize() == int2.getSize() && int2.getKind() == Signedness.UNDEF) {
                return true;
            }
        }

        if (type1 instanceof PointerType && type2 instanceof IntType && ((IntType) type2).getSize() == Expression2.getDefaultSize()) {
            return true;
        }

        if (type1 instanceof PointerType && type2 instanceof PointerType) {
            PointerType pointer1 = (PointerType) type1;
            PointerType pointer2 = (PointerType) type2;
            // Pointers match when their pointees match by the same rules, recursively.
            return isEquivalent(pointer1.getPointee(), pointer2.getPointee());
        }

        return false;
    }

    /**
     * True for a pointer to a one-byte integer of any signedness.
     */
    public static boolean isPointerToOne(OriginType type) {
        if (type instanceof PointerType) {
            OriginType pointee = ((PointerType) type).getPointee();
            if (pointee instanceof IntType && ((IntType) pointee).getSize() == 1) {
                return true;
            }
        }

        return false;
    }

}
