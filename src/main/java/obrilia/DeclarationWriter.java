/*
 * Writes the typed prologue of a function: first declarations for every known type apart from the
 * function's own self and result types, sorted by class name and then by type name, then the
 * result type, then an opening brace with local declarations. emitDeclaration dispatches on the
 * type's class to helpers that print typedefs, unions, pointers or structs, and struct printing
 * fills layout gaps with numbered char padding arrays. Type names come from a SignaturePrinter
 * built over the context's type lookup. The opening brace printed here is closed by the caller.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public final class DeclarationWriter {
    private final SignaturePrinter typeNames;
    private final TypeLookup types;
    private final CodeWriter output;
    private final TypeContext context;

    public DeclarationWriter(CodeWriter output, TypeContext context) {
        this.output = output;
        this.context = context;
        this.types = context.getTypeLookup();
        this.typeNames = new SignaturePrinter(types);
    }

    /**
     * Both pointer arguments must be PointerType values whose pointee is a TypeVariable, or the
     * casts below throw; selfPtr may be null, which leaves selfIndex at -1.
     */
    public void emitPrologue(@Nullable final OriginType selfPtr, OriginType otherPtr, FlowGraph graph) {
        assert context.hasTypeInfo();
        int selfIndex = -1;
        if(selfPtr != null) {
            selfIndex = ((TypeVariable) ((PointerType) selfPtr).getPointee()).getIndex();
        }
        int otherIndex = ((TypeVariable) ((PointerType) otherPtr).getPointee()).getIndex();
        List typeList = new ArrayList();
        for(int typeIndex: context.getTypeIds()) {
            OriginType type = context.getTypeLookup().lookup(typeIndex);
            // Skips the self and result types and any pointer directly to them, since those are
            // declared separately below.
            if(typeIndex == selfIndex || typeIndex == otherIndex) {
                continue;
            } else if(type instanceof PointerType) {
                PointerType ptr = (PointerType) type;
                if(ptr.getPointee() instanceof TypeVariable) {
                    TypeVariable var = (TypeVariable) ptr.getPointee();
                    if(var.getIndex() == selfIndex || var.getIndex() == otherIndex) {
                        continue;
                    }
                }
            }
            // Rest is fine to dump
            typeList.add(type);
        }
        // Types of different classes are ordered by fully qualified class name; two of the same
        // class are ordered by name, which works only for NamedType and throws otherwise.
        typeList.sort((t1, t2) -> {
            if(t1.getClass().equals(t2.getClass())) {
                if(t1 instanceof NamedType) {
                    NamedType named1 = (NamedType) t1;
                    NamedType named2 = (NamedType) t2;
                    return named1.getName().compareTo(named2.getName());
                } else {
                    throw new RuntimeException("Define an order");
                }
            } else {
                return t1.getClass().getName().compareTo(t2.getClass().getName());
            }
        });
        // Each collected type is printed at indent 0, followed by ";" and a blank line.
        for(Object declObject: typeList) {
            emitDeclaration((OriginType) declObject, 0, true);
            output.newline();
        }
        // The result type is printed without a semicolon, so the "{" that follows opens the
        // function body.
        emitDeclaration(types.lookup(otherIndex), 0, false);
        output.newline();
        // Declare a local self
        output.println(0, "{");
        if(selfPtr != null) {
            MemoryType selfStruct = (MemoryType) types.lookup(selfIndex);
            // A self struct with size 0 and no fields is not declared at all.
            if(selfStruct.getSize() != 0 || selfStruct.getFields().size() != 0) {
                emitDeclaration(selfStruct, 1, false);
                // Continues the struct's closing "}" line, declaring an instance and a pointer to
                // it.
                output.println(0, " _local, *local = &_local;");
            }
        }

        // Every plain item collected from the graph whose type is known is declared at indent 1;
        // untyped items are left out.
        ItemStore items = new ItemStore();
        items.collectFrom(graph);
        // Declare each item
        for(Expression2 expr: items.plainItems) {
            OriginType type = context.typeOf(expr);
            if(type != null) {
                output.println(1, typeName(type) + ' ' + expr + ';');
            }
        }
    }

    /**
     * A TypeVariable prints only a note line; classes not handled trip the assertion when
     * assertions are enabled.
     */
    public void emitDeclaration(OriginType type, int indent, boolean semicolon) {
        if(type instanceof ArrayType) {
            emitArrayTypedef((ArrayType) type, indent);
        } else if(type instanceof DynArrayType) {
            emitPointerTypedef((DynArrayType) type, indent);
        } else if(type instanceof FunctionType) {
            emitSignature((FunctionType) type, indent);
        } else if(type instanceof MemoryType) {
            emitStructType((MemoryType) type, indent, true, false);
        } else if(type instanceof UnionType) {
            emitUnionType((UnionType) type, indent);
        } else if(type instanceof PointerType) {
            emitPointerType((PointerType) type, indent);
        } else if (type instanceof TypeVariable) {
            output.println(indent, "Ignore variable " + type);
        } else {
            assert false: type + " of class " + type.getClass();
        }
        // The semicolon is printed at indent 0 so it joins the line the helper left open with
        // print.
        if(semicolon) {
            output.println(0, ";");
        }
    }

    private void emitPointerType(PointerType ptr, int indent) {
        output.println(indent, "pointer to {");
        emitDeclaration(ptr.getPointee(), indent + 1, true);
        output.print(indent, "}");
    }

    private void emitUnionType(UnionType union, int indent) {
        output.println(indent, "union " + union.getName() + " {");
        UnionEntryList entries = union.getEntries();
        for(int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
            UnionEntry entry = entries.get(entryIndex);
            output.println(indent + 1, typeName(entry.getType()) + ' ' + entry.getLabel() + ';');
        }
        output.print(indent, "}");
    }

    /**
     * Size 0 is shown as "unknown" and a negative size skips padding entirely. Padding is computed
     * from field offsets and ends, e.g. size 16 with fields at 4..8 and 12..16 gives
     * __padding0[4], field, __padding1[4], field and no tail.
     */
    public void emitStructType(MemoryType struct, int indent, boolean withTotalSize, boolean withSizeLine) {
        int size = struct.getSize();
        FieldList fields = struct.getFields();
        String sizeText = size == 0 ? "unknown": Integer.toString(size);
        output.println(indent,
            "struct " + struct.getName() + " {"
            + (withTotalSize ? " /* total size: " + sizeText + " */": ""));
        if(size >= 0) {
            // Padding needed before / between / after.
            int padCount = 0;
            // A struct with no fields must have a known size, which is printed as a single padding
            // array.
            if(fields.size() == 0) {
                assert size != 0;
                emitPadding(indent + 1, size, padCount);
                padCount++;
            } else {
                // Emit leading padding
                if(fields.get(0).getOffset() != 0) {
                    emitPadding(indent + 1, fields.get(0).getOffset(), padCount);
                    padCount++;
                }
                // Emit each field with trailing padding
                for(int fieldIndex = 0; fieldIndex < fields.size(); fieldIndex++) {
                    StructField field = fields.get(fieldIndex);
                    output.println(indent + 1, fieldDeclaration(field) + ';');
                    // padding up to the offset of the next field
                    if(fieldIndex < fields.size()-1) {
                        // Gap between this field's end and the next field's offset; overlapping
                        // fields would make it negative and trip the assertion.
                        int gap = fields.get(fieldIndex+1).getOffset() - field.getEnd(types);
                        assert gap >= 0: this;
                        if(gap > 0) {
                            emitPadding(indent + 1, gap, padCount);
                            padCount++;
                        }
                    }
                }
                // With an unknown size no trailing padding is computed, since the end of the
                // struct is not known.
                if( size != 0) {
                    // trailing padding needed
                    int tailSize = size - fields.last().getEnd(types);
                    assert tailSize >= 0;
                    if(tailSize > 0) {
                        emitPadding(indent + 1, tailSize, padCount);
                        padCount++;
                    }
                }
            }
        }
        if(withSizeLine) {
            output.println(indent + 1, "size=" + sizeText + ";");
        }
        output.print(indent, "}");
    }

    /**
     * Array fields use C placement, so an element type int with count 4 gives "int name[4]".
     */
    private String fieldDeclaration(StructField field) {
        OriginType type = field.getType();
        String name = field.getName();
        if(type instanceof ArrayType) {
            ArrayType array = (ArrayType) type;
            return String.format("%s %s[%d]",
                typeName(array.getElementType()), name, array.getCount());
        } else {
            return String.format("%s %s", typeName(type), name);
        }
    }

    /**
     * Padding index numbers keep names unique within one struct, e.g. __padding0 then __padding1.
     */
    private void emitPadding(int indent, int size, int index) {
        output.println(indent, "char __padding" + index + '[' + size + "];");
    }

    public void emitSignature(FunctionType function, int indent) {
        output.print(indent, signatureName(function));
    }

    private void emitPointerTypedef(DynArrayType dynArray, int indent) {
        output.print(indent, "typedef " + typeName(dynArray.getElementType())
            + " *" + dynArray.getName() + " /* " + dynArray.getSize() + "*/");
    }

    private void emitArrayTypedef(ArrayType arrayType, int indent) {
        output.print(indent, "typedef " + typeName(arrayType.getElementType())
            + ' ' + arrayType.getName() + '[' + arrayType.getCount() + ']');
    }

    private String typeName(OriginType type) {
        return typeNames.formatType(type);
    }

    private String signatureName(FunctionType function) {
        return typeNames.toDeclarationString(function);
    }

}
