/*
 * Records how one local-variable byte range is accessed and whether it may become a register, then
 * builds that register's declaration and its int/float conversions. The register type is fixed on
 * first declaration: an existing regType wins, then the user input's float flag, then the kind of
 * the first expression passed to createDeclaration. coerceToType relies on that type being set. An
 * instance merged from two others starts with overlappingAccess set, so canConvertToReg reports
 * false for it.
 */
package obrilia;

import java.util.SortedSet;
import java.util.TreeSet;

class LocalAccessInfo {
    final Range local;

    /**
     * User-input for a specific access.
     */
    final LocalVariableInput userInput;

    /**
     * Accessed ranges.
     */
    final SortedSet accesses = new TreeSet();

    /**
     * Whether a default variable is attached.
     */
    final boolean hasDefault;
    /**
     * Whether the local's address was taken.
     */
    final boolean addressTaken;

    /**
     * Set only by the merging constructor, where it blocks register conversion.
     */
    boolean overlappingAccess;

    /**
     * Null until createDeclaration fills it; coerceToType asserts it is set.
     */
    NumberType regType;

    private LocalAccessInfo(Range local, LocalVariableInput userInput, boolean addressTaken) {
        this.local = local;
        this.userInput = userInput;
        this.addressTaken = addressTaken;
        this.hasDefault = userInput.isDefaultVariable();
    }

    private LocalAccessInfo(Range local, boolean hasDefault, boolean addressTaken) {
        this.local = local;
        this.hasDefault = hasDefault;
        this.addressTaken = addressTaken;
        this.userInput = null;
    }

    /**
     * Merges two infos for one combined range: neither may carry a default or user input,
     * address-taken is the OR of both, and accesses are the union of both sets.
     */
    private LocalAccessInfo(Range range, LocalAccessInfo local1, LocalAccessInfo local2) {
        this.local = range;
        this.addressTaken = local1.addressTaken || local2.addressTaken;
        assert !local1.hasDefault;
        assert !local2.hasDefault;
        this.hasDefault = false;

        assert local1.userInput==null;
        assert local2.userInput==null;
        this.userInput = null;

        this.accesses.addAll(local1.accesses);
        this.accesses.addAll(local2.accesses);

        this.overlappingAccess = true;
    }

    /**
     * Starts the access set with the single register range reg.
     */
    private LocalAccessInfo(Range local, Range reg, boolean addressTaken) {
        this.local = local;
        this.addressTaken = addressTaken;
        this.userInput = null;
        this.hasDefault = false;

        accesses.add(reg);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        if(overlappingAccess) sb.append(", overlappingAccess");
        if(hasDefault) sb.append(", default");
        if(addressTaken) sb.append(", addressTaken");
        if(userInput!=null) sb.append(", userInput=").append(userInput);
        sb.append(", accesses=").append(accesses);
        sb.append(", convertToReg=").append(canConvertToReg());
        return sb.toString();
    }

    public boolean canConvertToReg() {
        return !hasDefault && !overlappingAccess && !addressTaken;
    }

    /**
     * The register width is always the local's byte count. For example, an 8-byte local with no
     * user input and no regType, given a FLOAT expression, gets a FLOAT register of size 8.
     */
    public Register createDeclaration(Expression2 exp) {
        final String name;

        if (userInput != null) name = userInput.getVariableName();
        else name = "var_" + local.getStart() + "_local";

        if (userInput != null && regType == null) {
            regType = userInput.isFloat() ? NumberType.FLOAT : NumberType.INT;
        }

        final Register vn = new Register(name);
        if (exp != null) {
            NumberType primType2 = exp.size.getKind();
            if (regType == null) regType = primType2;
            // exp must be exactly as wide as the local, or this assertion fails when assertions
            // are on.
            assert exp.size.getSize() == (int) local.getCount() : "exp=" + exp + " primType=" + exp.size + " count=" + local.getCount();
        }
        assert regType != null;
        vn.setTypedSize((int) local.getCount(), regType);
        return vn;
    }

    /**
     * Converts node into the register's representation, so call it only after createDeclaration
     * has fixed regType.
     */
    public Expression2 coerceToType(Expression2 node) {
        assert(node!=null);
        assert(regType!=null);
        return convertTo(node, regType);
    }

    /**
     * Converts the register to the kind that the reading expression expects.
     */
    public Expression2 loadAs(Register reg, Expression2 node) {
        assert(reg!=null);
        return convertTo(reg, node.size.getKind());
    }

    /**
     * Only INT and FLOAT are handled, and any other differing kind throws. For example, with
     * target FLOAT a 4-byte INT node becomes a TypeConversionSameSize of float size 4.
     */
    private Expression2 convertTo(Expression2 node, NumberType tp) {
        final NumberType primType2 = node.size.getKind();
        if(primType2!=tp) {
            // Convert from Int <-> Float representations:
            if(primType2 == NumberType.INT) {
                final TypeConversionSameSize conv = new TypeConversionSameSize(node);
                conv.setFloatSize((int)local.getCount());
                return conv;
            }
            else if(primType2 == NumberType.FLOAT) {
                final CastNode cast = new CastNode(node);
                cast.setPrimitiveSize((int)local.getCount());
                return cast;
            }
            else throw new RuntimeException();
        }
        return node;
    }

    /**
     * Uses the same naming as createDeclaration; for example, a local starting at 16 without user
     * input is named var_16_local.
     */
    public String getVarName() {
        String vn;
        if(userInput != null) {
            vn = userInput.getVariableName();
        }
        else {
            vn = "var_" + local.getStart() + "_local";
        }
        return vn;
    }
}
