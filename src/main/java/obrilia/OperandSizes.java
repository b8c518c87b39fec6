/*
 * Bundles twelve OperandSize values, one per positional slot, into immutable presets. Four presets
 * are built once, and three more names refer to the same instances rather than copies. Code that
 * holds these presets reads the public final fields directly.
 */
package obrilia;

public class OperandSizes {

    /**
     * Every slot is Unsized.
     */
    public static final OperandSizes UNSIZED = new OperandSizes(
        OperandSize.Unsized, OperandSize.Unsized, OperandSize.Unsized, OperandSize.Unsized, OperandSize.Unsized, OperandSize.Unsized,
        OperandSize.Unsized, OperandSize.Unsized, OperandSize.Unsized, OperandSize.Unsized, OperandSize.Unsized, OperandSize.Unsized
    );
    /**
     * Differs from STANDARD_SIZES only in slot 3 (Word instead of Long) and slot 5 (Long instead
     * of Quad).
     */
    public static final OperandSizes LEGACY_SIZES = new OperandSizes(
        OperandSize.Byte, OperandSize.Word, OperandSize.Word, OperandSize.Long, OperandSize.Long, OperandSize.Long,
        OperandSize.Long, OperandSize.Long, OperandSize.Long, OperandSize.Quad, OperandSize.Twelf, OperandSize.Word
    );
    public static final OperandSizes STANDARD_SIZES = new OperandSizes(
        OperandSize.Byte, OperandSize.Word, OperandSize.Long, OperandSize.Long, OperandSize.Quad, OperandSize.Long,
        OperandSize.Long, OperandSize.Long, OperandSize.Long, OperandSize.Quad, OperandSize.Twelf, OperandSize.Word
    );
    /**
     * Differs from STANDARD_SIZES in slot 4 (Quad), slot 11 (Sixteen instead of Twelf) and slot 12
     * (Long instead of Word).
     */
    public static final OperandSizes WIDE_SIZES = new OperandSizes(
        OperandSize.Byte, OperandSize.Word, OperandSize.Long, OperandSize.Quad, OperandSize.Quad, OperandSize.Long,
        OperandSize.Long, OperandSize.Long, OperandSize.Long, OperandSize.Quad, OperandSize.Sixteen, OperandSize.Long
    );

    /** The C data model of 32-bit code (ILP32): int, long and pointers of four bytes. */
    public static final OperandSizes SIZES_C = STANDARD_SIZES;
    /**
     * Refers to the same instance as SIZES_C and STANDARD_SIZES, so identity comparisons among the
     * three succeed.
     */
    public static final OperandSizes SIZES_32BIT = STANDARD_SIZES;
    /** 64-bit code with eight-byte longs and pointers (LP64). */
    public static final OperandSizes SIZES_64BIT = WIDE_SIZES;

    public final OperandSize slot1Size;
    public final OperandSize slot2Size;
    public final OperandSize slot3Size;
    public final OperandSize slot4Size;
    public final OperandSize slot5Size;
    public final OperandSize slot6Size;
    public final OperandSize slot7Size;
    public final OperandSize slot8Size;
    public final OperandSize slot9Size;
    public final OperandSize slot10Size;
    public final OperandSize slot11Size;
    public final OperandSize slot12Size;

    /**
     * Arguments are stored strictly in order, so swapping two arguments of the same type compiles
     * but changes which slot gets which size.
     */
    public OperandSizes(
        OperandSize slot1Size, OperandSize slot2Size, OperandSize slot3Size, OperandSize slot4Size,
        OperandSize slot5Size, OperandSize slot6Size, OperandSize slot7Size, OperandSize slot8Size,
        OperandSize slot9Size, OperandSize slot10Size, OperandSize slot11Size, OperandSize slot12Size
    ) {
        this.slot1Size = slot1Size;
        this.slot2Size = slot2Size;
        this.slot3Size = slot3Size;
        this.slot4Size = slot4Size;
        this.slot5Size = slot5Size;
        this.slot6Size = slot6Size;
        this.slot7Size = slot7Size;
        this.slot8Size = slot8Size;
        this.slot9Size = slot9Size;
        this.slot10Size = slot10Size;
        this.slot11Size = slot11Size;
        this.slot12Size = slot12Size;
    }
}
