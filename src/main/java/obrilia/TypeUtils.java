package obrilia;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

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

    /**
     * The types of the set with unions opened into their entries, less each type that another
     * one of them is equivalent to (the more specific one stays) and a bit beside a one-byte int.
     */
    public static Set expandTypes(Set types) {
        Set flat = new HashSet();
        for (Object type : types) {
            if (type instanceof UnionType) {
                for (int i = 0; i < ((UnionType) type).getEntries().size(); i++) {
                    flat.addAll(expandTypes(Collections.singleton(((UnionEntry) ((UnionType) type).getEntries().get(i)).getType())));
                }
            } else {
                flat.add(type);
            }
        }
        Set result = new HashSet();
        for (Object type : flat) {
            boolean covered = false;
            for (Object other : flat) {
                if (other != type && !type.equals(other) && isEquivalent((OriginType) other, (OriginType) type)) {
                    covered = true;
                }
                // Expression2.setBitSize records a bit as an unsigned int of one byte, which the type
                // graph inlines (TypeAssigner.removeRedundant); a bit would stay a type of its own.
                if (type instanceof BitType && other instanceof IntType && ((IntType) other).getSize() == 1) {
                    covered = true;
                }
            }
            if (!covered) {
                result.add(type);
            }
        }
        return result;
    }

    /**
     * One type for all the types of the set: unknown for none, the type itself for one, else the
     * union of them.
     */
    public static OriginType combineTypes(Set types) {
        Set expanded = expandTypes(types);
        if (expanded.isEmpty()) {
            return new UnknownType();
        }
        if (expanded.size() == 1) {
            return (OriginType) expanded.iterator().next();
        }
        UnionEntryList entries = new UnionEntryList();
        for (Object type : expanded) {
            entries.add(new UnionEntry((OriginType) type));
        }
        return new UnionType(entries);
    }

}
