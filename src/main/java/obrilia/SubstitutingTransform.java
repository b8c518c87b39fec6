/*
 * Remaps each type by asking a TypeSubstitution to resolve it; the boolean goes unchanged to the
 * TypeRemapper base.
 */
package obrilia;

public final class SubstitutingTransform extends TypeRemapper {

    private final TypeSubstitution transformer;

    public SubstitutingTransform(boolean trackReplacements, TypeSubstitution transformer) {
        super(trackReplacements);
        this.transformer = transformer;
    }

    @Override
    protected OriginType mapType(OriginType type) {
        return transformer.resolve(type);
    }

}
