/*
 * Replaces memory accesses to a method's locals, addressed either as the local label or as the
 * label plus a constant, with named registers. run collects candidate accesses as byte ranges,
 * makes one register per distinct range and links overlapping registers as conflicts. It then
 * rewrites reads, then stores, and finally adds a new entry block that initializes each register.
 * The fields currentBlock and regs are set inside run, so the helpers work only during it. Every
 * store into a register is followed by moves that refresh each overlapping register.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

public class LocalsToRegsPass extends DecompilerPass {

    private static final Log LOG = Log.get(LocalsToRegsPass.class);

    private final List locals;

    public LocalsToRegsPass(List locals) {
        super("regs_from_locals_light", "generate registers from non-aliased locals (light)", DumpLevel.STATEMENTS);
        this.locals = locals;
    }

    /**
     * The local label; an expression equal to it is the base address of the locals area.
     */
    private LabelValue currentBlock;
    private SortedSet<Range> regs;

    @Override
    public void run(MethodContext methodContext, Decompiler decompiler) {
        assert decompiler.localLabel!=null;
        this.currentBlock = decompiler.localLabel;

        // Candidate ranges carry their access kind (INT or FLOAT) in data, and duplicates are kept
        // so that chooseRegType can count them.
        List accesses = findCandidateLocals(decompiler);

        checkLocals(accesses);

        this.regs = createRegisters(accesses);

        rewriteLoads(decompiler);

        rewriteStores(decompiler);

        // Declarations are collected after both rewrites and placed in the new entry block ahead
        // of its jump.
        emitRegisterInit(decompiler, collectRegDecls());

        decompiler.finish();
    }

    /**
     * Builds one register per distinct range, named local_ plus VariableNames.name of its position
     * in sorted order and typed by the majority kind of the matching accesses.
     */
    private SortedSet<Range> createRegisters(List accesses) {
        int index = 0;

        final SortedSet<Range> regs = new TreeSet<>();

        // XXX: For now, assume each local access corresponds to a distinct variable.
        for(Range access: new TreeSet<Range>(accesses)) {
            final String regName = "local_" + VariableNames.name(index);
            final Range tmpAccess = new Range(access.getStart(), access.getCount());// XXX: do we need to copy?
            // The copy holds its own LocalRegister in data, while the original access ranges keep
            // their NumberType.
            tmpAccess.data = new LocalRegister(this, tmpAccess, regName, chooseRegType(accesses,access));
            regs.add(tmpAccess);
            index++;
        }

        // Populate reg conflicts:
        for(Range reg: regs) {
            // Every other register is tested, so both members of an overlapping pair list each
            // other.
            final List conflicts = new ArrayList();
            for(Range other: regs) {
                if(reg.equals(other)) continue;
                if (!reg.overlaps(other)) continue;

                conflicts.add(other.data);
            }
            LocalRegister lr = (LocalRegister) reg.data;
            lr.conflicts = conflicts;
        }

        return regs;
    }


    /**
     * Counts the accesses equal to reg by kind, and ties go to INT. For example, two INT and two
     * FLOAT give INT, while one INT and two FLOAT give FLOAT. Any other data throws.
     */
    private NumberType chooseRegType(List<Range> accesses, Range reg) {
        int varCountInt = 0;
        int varCountFloat = 0;
        for(Range r:accesses) {
            if(r.equals(reg)) {
                if(r.data == NumberType.INT) varCountInt++;
                else if(r.data == NumberType.FLOAT) varCountFloat++;
                else throw new RuntimeException();
            }
        }
        if(varCountInt >= varCountFloat) return NumberType.INT;
        return NumberType.FLOAT;
    }

    private void emitRegisterInit(Decompiler decompiler, SortedSet<Register> regsDecl) {
        // Introduce a new entry block that jumps to a new label and becomes the entry.
        final BasicBlock2 newEntry = (BasicBlock2)decompiler.getOutputBlock();
        // The block becomes the entry only after its jump to a fresh label is added, so its
        // statements come first.
        newEntry.jumps.add(new Branch(null, decompiler.newLabel()));
        decompiler.setEntryLabel(newEntry.getId());

        // Each register is assigned an InitialValue built from its own base name.
        for(Register decl: regsDecl) {
            newEntry.statements.add(new AssignStmt(StmtType.NORMAL, new InitialValue(decl.getBaseName()), decl));
        }
    }

    /**
     * The set orders declarations by Register's ordering, which also fixes the order of the init
     * statements.
     */
    private SortedSet<Register> collectRegDecls() {
        final SortedSet<Register> regsDecl = new TreeSet<>();
        for(Range reg: regs) {
            regsDecl.add(((LocalRegister)reg.data).createDeclaration(null));
        }
        return regsDecl;
    }

    private void checkLocals(List<Range> accesses) {

        for(Range l: accesses) {
        }
    }

    /**
     * Keeps each collected item that equals the local label and sits either directly under a lift
     * or load, or under a label-plus-constant sum that is the first child of one. toLocalAccess
     * turns each kept item into a range or drops it.
     */
    private List findCandidateLocals(Decompiler decompiler) {
        final ItemStore memLocations = new ItemStore();
        memLocations.collect(decompiler);

        // Construct accesses to locals, i.e. Range objects for local variables.

        final List   accesses = new ArrayList<>();

        for(Expression2 item: (List<Expression2>) memLocations.getAllList()) {

            if(!item.equals(currentBlock)) continue;

            if(!isLocalAccess(item)) continue;

            final Range accessedLocal = toLocalAccess(item);

            if(accessedLocal==null) continue;

            accesses.add(accessedLocal);
        }
        return accesses;
    }

    /**
     * Gives Range(offset, size, kind) for one label item, or null. Direct use gives offset 0, and
     * label+8 inside a 4-byte lift gives Range(8, 4, kind). The result is null when no size is
     * found or the sum is not label plus a constant.
     */
    @Nullable
    private Range toLocalAccess(Expression2 item) {
        assert item.parent instanceof Expression2;
        final Expression2 expr = (Expression2)item.parent;

        ValueType accessType = extractAccessedValue(expr, item);

        // Direct access at offset 0, or access through an offset sum.
        long localOffset = -1l;
        if(accessType != null) {
            localOffset = 0l;
        }
        else if(expr instanceof SumOperation) {
            SumOperation sum = (SumOperation)expr;
            if(sum.parent instanceof Expression2) {
                accessType = extractAccessedValue((Expression2)sum.parent, sum);
                // The offset comes from the sum's constant; -1 from slotIndexOf leads to the null
                // return below.
                localOffset = slotIndexOf(sum);
            }
        }

        if(accessType==null || localOffset==-1) return null;

        return new Range(localOffset, accessType.getSize(), accessType.getKind());
    }

    /**
     * Accepts only a sum with two children: the current block value plus a IntConstant, in either
     * order. Anything else gives -1.
     */
    private long slotIndexOf(SumOperation sum) {
        // TODO: also accept deeper expressions here.
        if(sum.childCount()==2) {
            if (sum.getChild(0).equals(currentBlock) && sum.getChild(1) instanceof IntConstant) {
                IntConstant cn = (IntConstant) sum.getChild(1);
                return cn.getUnsignedValue();
            }
            if (sum.getChild(1).equals(currentBlock) && sum.getChild(0) instanceof IntConstant) {
                IntConstant cn = (IntConstant) sum.getChild(0);
                return cn.getUnsignedValue();
            }
        }
        return -1;
    }

    /**
     * Returns a lift's own size, or a load's value size when prev is the load's first child.
     * Otherwise it returns null, including when prev is a load's value.
     */
    private ValueType extractAccessedValue(Expression2 item, Expression2 prev) {
        assert item instanceof CompositeExpression;
        if(item instanceof LiftExpr) {
            return item.size;
        }
        else if(item instanceof LoadNode) {
            final Expression2 target = ((CompositeExpression) item).getChild(0);
            final Expression2 value = ((CompositeExpression) item).getChild(1);
            if(target.equals(prev)) {
                return value.size;
            }
        }
        return null;
    }

    /**
     * Tests only the shape: under a lift or load any child position passes, while a sum must
     * itself be the first child of a lift or load.
     */
    private boolean isLocalAccess(Expression2 item) {
        if(!(item.parent instanceof Expression2)) return false;

        final Expression2 parent = (Expression2)item.parent;
        assert parent instanceof CompositeExpression;

        if(parent instanceof LiftExpr || parent instanceof LoadNode) return true;

        if(parent instanceof SumOperation) {
            if(((SumOperation) parent).parent instanceof Expression2) {
                final Expression2 gg = (Expression2)(((SumOperation) parent).parent);
                if(gg instanceof LiftExpr || gg instanceof LoadNode) {
                    return ((CompositeExpression)gg).getChild(0) == parent;
                }
            }
        }
        return false;
    }

    /**
     * Accepts the same shapes as slotIndexOf, plus the bare label as offset 0; null means the
     * address is not a local slot.
     */
    private Long localIndexOf(Expression2 item) {
        if(item.equals(currentBlock)) return 0l; // indirect access to first register: [register_%s]
        // TODO: also accept deeper expressions here.
        else if(item instanceof SumOperation) {
            final SumOperation sum = (SumOperation)item;
            if(sum.childCount()==2) {
                if (sum.getChild(0).equals(currentBlock) && sum.getChild(1) instanceof IntConstant) {
                    IntConstant cn = (IntConstant) sum.getChild(1);
                    return cn.getUnsignedValue();
                }
                if (sum.getChild(1).equals(currentBlock) && sum.getChild(0) instanceof IntConstant) {
                    IntConstant cn = (IntConstant) sum.getChild(0);
                    return cn.getUnsignedValue();
                }
            }
        }
        return null;
    }

    private void rewriteLoads(Decompiler decompiler) {
        // Each lift of a local address becomes its register converted to the lift's kind, and
        // other expressions pass through unchanged.
        final Rewriter replacer = expr -> {
            if(expr instanceof LiftExpr) {
                final LiftExpr lift = (LiftExpr)expr;
                final Expression2 base = lift.getChild(0);
                final Long index = localIndexOf(base);
                if (index!=null) {
                    // Throws RuntimeException when no register has exactly this start and size.
                    final LocalRegister reg = findRegister(index, lift.size.getSize());
                    final Register in = reg.createDeclaration(lift);
                    return reg.loadAs(in, lift);
                }
            }
            return expr;
        };
        decompiler.applyVisitor(new ContextualReplacer(false, false, true, new RecursiveReplacer(replacer)));
    }

    private LocalRegister findRegister(long index, int count) {
        for(Range r: regs) {
            if (r.getStart()==index && r.getCount()==count) {
                return (LocalRegister)r.data;
            }
        }
        throw new RuntimeException();
    }

    /**
     * Rebuilds each block's statement list. A store whose address is a local slot becomes a
     * register assignment followed by moves into each conflicting register, and every other
     * statement is copied unchanged.
     */
    private void rewriteStores(Decompiler decompiler) {
        for(BasicBlock2 block: (List<BasicBlock2>) decompiler.getBlocks()) {
            final List newStmts = new ArrayList<>();

            for(Stmt stmt: (List<Stmt>) block.statements) {
                if(!(stmt instanceof AssignStmt)) {
                    newStmts.add(stmt);
                    continue;
                }

                // Process only assignments whose source is a LoadNode
                final AssignStmt assign = (AssignStmt)stmt;

                if(!(assign.getSrc() instanceof LoadNode)) {
                    newStmts.add(stmt);
                    continue;
                }
                final LoadNode load = (LoadNode)assign.getSrc();
                // Simplified first, so that the address and value are inspected in their reduced
                // form.
                load.simplify();

                // Child 1 is the stored value and child 0 the address, and the register is picked
                // by the value's width.
                final Expression2 storeAddr = load.getChild(1);
                final Long regIndex = localIndexOf(load.getChild(0));
                if(regIndex!=null) {
                    // Store instr.: store [LHS]:X, RHS
                    final LocalRegister reg = findRegister(regIndex, storeAddr.size.getSize());
                    final Register regVar = reg.createDeclaration(storeAddr);

                    // The value is coerced to the register's type, and the original store
                    // statement is not kept.
                    newStmts.add(new AssignStmt(StmtType.NORMAL, reg.coerceToType(storeAddr), regVar));

                    // Keeps overlapping registers consistent. For example, storing 8 bytes at
                    // offset 0 rewrites a conflicting register that covers bytes 4 to 8.
                    for(LocalRegister conflict: (List<LocalRegister>) reg.conflicts) {
                        final Expression2 move = buildRegisterMove(reg, conflict);
                        newStmts.add(new AssignStmt(StmtType.NORMAL, move, conflict.createDeclaration(null)));
                    }

                }
                else {
                    // Copy unmodified.
                    newStmts.add(stmt);
                }
            }
            // Clearing and refilling keeps the same list object that the block holds.
            block.statements.clear();
            block.statements.addAll(newStmts);
        }
    }

    /**
     * Builds tgt's new value after src was written: the shared bytes come from src and the rest
     * from tgt's current value, with both registers handled as integer bits.
     */
    private Expression2 buildRegisterMove(LocalRegister src, LocalRegister tgt) {
        // Create MOV register1<RANGE1>, X

        final Range common = src.access.intersect(tgt.access);

        final Expression2 srcReg1 = asFloatValue(src.createDeclaration(null));

        // The width is the shared byte count in bits, and the offsets are the shared range's bit
        // start inside src, here, and inside tgt, below. For example, with src (0,8) and tgt (4,4)
        // this gives 32, 32, 0 here and 32, 0, 0 for tgtReg3.
        final Expression2 srcReg2 = ShiftBits.shiftBy(srcReg1, common.getCount()*8, 8l*(common.getStart()-src.access.getStart()), 0l);
        srcReg2.addEqualTrait(srcReg1);

        final Expression2 tgtReg1 = asFloatValue(tgt.createDeclaration(null));

        final Expression2 tgtReg2;
        // Adapts from src size to tgt size: equal sizes share the node, a smaller src is
        // zero-extended, and a larger one goes through TypeConversionExpr.
        if(src.access.getCount()==tgt.access.getCount()) {
            tgtReg2 = srcReg2;
        }
        else if(src.access.getCount()<tgt.access.getCount()) {
            tgtReg2 = new ZeroExtendExpr(srcReg2);
            tgtReg2.addEqualTrait(tgtReg1);
        }
        else if(src.access.getCount()>tgt.access.getCount()) {
            tgtReg2 = new TypeConversionExpr(srcReg2);
            tgtReg2.addEqualTrait(tgtReg1);
        }
        else throw new RuntimeException();
        tgtReg2.addEqualTrait(tgtReg1);

        // srcExpr = tgt & tgtMask
        final Expression2 tgtReg3 = ShiftBits.shiftBy(tgtReg2, common.getCount()*8, 0l, 8l*(common.getStart()-tgt.access.getStart()));
        tgtReg3.addEqualTrait(tgtReg1);

        // The parts of tgt left and right of the shared bytes, made relative to tgt's start, so
        // their bits are taken from the current tgt value at the same place.
        final Range lremain = tgt.access.leftRemainder(common).shiftBy(-tgt.access.getStart());
        final Range rremain = tgt.access.rightRemainder(common).shiftBy(-tgt.access.getStart());

        // tgtExpr = ((tgt & (tgtMask<<k_LC)) <<k_LC) | ((tgt & (tgtMask<<k_RC)) >>k_RC)
        final Expression2 remain1 = ShiftBits.shiftBy(tgtReg1, lremain.getCount() * 8, 8l * lremain.getStart(), 8l * lremain.getStart());
        final Expression2 remain2 = ShiftBits.shiftBy(tgtReg1, rremain.getCount() * 8, 8l * rremain.getStart(), 8l * rremain.getStart());
        remain1.addEqualTrait(tgtReg1);
        remain2.addEqualTrait(tgtReg1);

        // ORing the kept tgt bytes with the placed src bytes forms tgt's new value.
        final Expression2 load = OrNode.of(remain1, remain2, tgtReg3);
        load.addEqualTrait(tgtReg1);

        if(tgt.type==NumberType.FLOAT) {
            // Convert back to the float representation.
            return asIntValue(load);
        }
        return load;
    }

    /**
     * Turns an integer-typed node into a same-size TypeConversionSameSize, and float nodes pass
     * through.
     */
    private Expression2 asIntValue(Expression2 node) {
        if(node.size.isFloat()) return node;
        final TypeConversionSameSize typeConv = new TypeConversionSameSize(node);
        typeConv.setFloatSize(node.size.getSize());
        return typeConv;
    }

    /**
     * Turns a float node into a same-size CastNode so the bit shifts work on it, and other nodes
     * pass through.
     */
    private Expression2 asFloatValue(Expression2 node) {
        if(node.size.isFloat()) {
            final CastNode cast = new CastNode(node);
            cast.setPrimitiveSize(node.size.getSize());
            return cast;
        }
        return node;
    }

}
