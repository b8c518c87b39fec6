/*
 * Register chosen for one local byte range, with a fixed name and number type and a list of
 * overlapping registers it must keep in step. It builds declarations and int/float conversions in
 * the same way LocalAccessInfo does.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class LocalRegister {
    final Range access;

    private final String name;

    final NumberType type;

    /**
     * The other overlapping registers, filled by LocalsToRegsPass.createRegisters once all
     * registers exist.
     */
    public List conflicts;

    public LocalRegister(LocalsToRegsPass lar, Range region, String name, NumberType type) {
        this.owner = lar;
        this.access = region;
        this.name = name;
        this.type = type;
    }

    /**
     * node is used only for the size check; the register always takes its width from the access
     * range.
     */
    public Register createDeclaration(@Nullable Expression2 node) {
        assert node == null || node.size.getSize() == (int)access.getCount() : "exp=" + node + " primType=" + node.size + " count=" + access.getCount();
        final Register vn = new Register(name);
        vn.setTypedSize((int)access.getCount(), type);
        return vn;
    }

    public Expression2 coerceToType(Expression2 node) {
        assert(node!=null);
        assert(type!=null);
        return convertTo(node, type);
    }

    public Expression2 loadAs(Register reg, Expression2 node) {
        assert(reg!=null);
        return convertTo(reg, node.size.getKind());
    }

    /**
     * INT nodes become TypeConversionSameSize and FLOAT nodes become CastNode, both sized by the
     * range; any other differing kind throws.
     */
    private Expression2 convertTo(Expression2 node, NumberType tp) {
        final NumberType primType2 = node.size.getKind();
        if(primType2!=tp) {
            // Convert from Int <-> Float representations:
            if(primType2 == NumberType.INT) {
                final TypeConversionSameSize conv = new TypeConversionSameSize(node);
                conv.setFloatSize((int)access.getCount());
                return conv;
            }
            else if(primType2 == NumberType.FLOAT) {
                final CastNode cast = new CastNode(node);
                cast.setPrimitiveSize((int)access.getCount());
                return cast;
            }
            else throw new RuntimeException();
        }
        return node;
    }

    final LocalsToRegsPass owner;
}
