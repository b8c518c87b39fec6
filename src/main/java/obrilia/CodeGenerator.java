/*
 * Prints a control flow graph as C-like source text through a shared CodeWriter. generate() writes
 * a header, either a typed prologue from DeclarationWriter or optional signature comments plus an
 * opening brace. It then emits every reachable block and closes the brace. Blocks are printed as
 * labelled statement lists with goto jumps, and structured statements (if, loops) pull in the
 * blocks they target by id, so one block can be printed inline inside another. Every printed block
 * id is recorded in visitedLabels, and checkLabels() fails afterwards if any block of the graph
 * was never printed.
 */
package obrilia;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class CodeGenerator {
    /**
     * Graph being printed; structured statements refer to their bodies by block id and resolve
     * them through getBlock.
     */
    protected final ControlFlowGraph<? extends BasicBlock> method;
    private final Symbol address;
    /**
     * Taken from options.cStyle; when set, ExtendedAssignStmt is printed as ++, -- or a compound
     * operator instead of a plain assignment.
     */
    private final boolean compoundAssign;
    private final DeclarationWriter declWriter;
    private final SignaturePrinter typeNamer;
    protected final Stringifier exprFormatter;
    /**
     * Ids of every block printed so far, filled by emitBlockWith and read only by checkLabels.
     */
    private final Set visitedLabels;
    private final FunctionType signature;
    protected CodeWriter output;
    private final TypeContext context;

    /**
     * The declaration writer shares this generator's output, so prologue text and block text end
     * up in one stream in call order.
     */
    public CodeGenerator(ControlFlowGraph<? extends BasicBlock> method, @Nullable Symbol address, CodeWriter output, @Nullable FunctionType signature,
                         PrintOptions options, TypeContext context) {
        this.method = method;
        this.address = address;
        this.output = output;
        this.context = context;
        this.compoundAssign = options.cStyle;

        this.signature       = signature;
        this.declWriter      = new DeclarationWriter(output, context);
        this.typeNamer       = new SignaturePrinter(context.getTypeLookup());
        this.exprFormatter   = new ExpressionWriter(options);
        this.visitedLabels   = new HashSet();
    }

    /**
     * Must be called once per generator, because visitedLabels only grows and checkLabels reads it
     * at the end.
     */
    public void generate() {
        if(context.hasTypeInfo() && method instanceof Decompiler) {
            Decompiler decompiler = (Decompiler)method;
            final OriginType selfPtr;
            if(DecompilerContext.INSTANCE.isSelfLabel(decompiler.getLabel())) {
                selfPtr = context.typeOf(decompiler.getLabel());
            } else {
                selfPtr = null;
            }
            OriginType otherPtr = context.typeOf(decompiler.getResult());
            // The prologue prints its own opening brace, which is why this branch prints none.
            declWriter.emitPrologue(selfPtr, otherPtr, decompiler);
        } else {
            // Without a signature only a bare "{" is written; with one, the address comment
            // depends on Config.current.hideAddresses.
            if (signature != null) {
                if(!Config.current.hideAddresses) {
                    output.println(0, "// address: " + address.getAddress());
                }
                output.println(0, "// full-signature: " + signature);
                output.println(0, typeNamer.toSignatureString(signature));
            }
            output.println(0, "{");
        }

        emitBlocks();

        output.println(0, "}");
        output.newline();

        // Runs after all output is written, so a missing block raises an exception only once the
        // text is already printed.
        checkLabels();
    }

    /**
     * Unreachable blocks are skipped by emitBlocks, so they pass this check only if a structured
     * statement printed them inline.
     */
    protected void checkLabels() {
        for (BasicBlock block : method.getBlocks()) {
            if (!visitedLabels.contains(block.id)) {
                throw new RuntimeException("The block " + block.id + " is not referenced.");
            }
        }
    }

    /**
     * Top-level blocks print at indent 1, inside the function brace.
     */
    protected void emitBlocks() {
        for (BasicBlock block : method.getBlocks()) {
            if (!block.isUnreachable()) {
                emitBlock(block, 1);
            }
        }
    }

    public void emitBlock(BasicBlock block, int indent) {
        emitBlockWith(block, indent, true, true);
    }


    /**
     * Marks the block as visited before printing, so a block reached only through an if or a loop
     * still counts for checkLabels.
     */
    public void emitBlockWith(BasicBlock block, int indent, boolean withHeader, boolean withJumps) {
        visitedLabels.add(block.id);
        if (withHeader) {
            block.printHeader(output, method.getEntryId(), method.getExitIdIfSet());
        }
        for (Stmt stmt : block.statements) {
            emitStatement(stmt, indent);
        }
        // This marker can show only for blocks printed inline through emitBlockAt, since
        // emitBlocks skips unreachable blocks.
        if (block.statements.isEmpty() && block.isUnreachable()) {
            output.println(indent, "// nothing");
        }
        if (withJumps) {
            for (Branch jump : block.branches) {
                emitJump(jump, indent);
            }
        }
    }

    /**
     * An unconditional branch with target 7 prints "goto L7;"; a conditional one prints "if(cond)
     * goto L7;".
     */
    public void emitJump(Branch jump, int indent) {
        if (jump.getCondition() == null) {
            output.println(indent, "goto L" + jump.getTarget() + ';');
        } else {
            output.println(indent, "if(" + expression(jump.getCondition()) + ") goto L" + jump.getTarget() + ';');
        }
    }

    /**
     * Dispatches on the runtime class in the order listed; a null statement and any class not
     * listed both throw.
     */
    public void emitStatement(Stmt stmt, int indent) {
        if (stmt == null) {
            throw new RuntimeException("no statement");
        } else if(stmt instanceof ExtendedAssignStmt) {
            emitAssignment((ExtendedAssignStmt) stmt, indent);
        } else if (stmt instanceof AssignStmt) {
            emitExprStatement((AssignStmt) stmt, indent);
        } else if (stmt instanceof ContinueStatement) {
            emitBreak(indent);
        } else if (stmt instanceof EmptyStmt) {
            emitContinue(indent);
        } else if (stmt instanceof ExprStmt) {
            emitDoWhile((ExprStmt) stmt, indent);
        } else if (stmt instanceof IfStmt) {
            emitIf((IfStmt) stmt, indent);
        } else if(stmt instanceof MissingStmt ) {
            emitAsm((MissingStmt) stmt, indent);
        } else if (stmt instanceof ReturnStmt) {
            emitReturn((ReturnStmt) stmt, indent);
        } else if (stmt instanceof AssignNextStatement) {
            emitWhile((AssignNextStatement) stmt, indent);
        } else if( stmt instanceof MultiwayStmt) {
            emitFor((MultiwayStmt) stmt, indent);
        } else if( stmt instanceof EmptyStackStmt) {
            emitStackOp((EmptyStackStmt) stmt, indent);
        } else if( stmt instanceof AssertStmt) {
            emitAssert((AssertStmt) stmt, indent);
        } else if( stmt instanceof ArtElement) {
            emitTest((ArtElement) stmt, indent);
        } else {
            throw new RuntimeException("Unknown statement class " + stmt.getClass());
        }
    }

    private void emitAssert(AssertStmt assertStmt, int indent) {
        output.println(indent, "ASSERT " + expression(assertStmt.getExpr()) + ';');
    }

    private void emitTest(ArtElement artElement, int indent) {
        output.println(indent,
            "test(" + artElement.getFirstArg() + ", "+ artElement.getSecondArg() + ", "+ artElement.getThirdArg() + ");");
    }

    private void emitStackOp(EmptyStackStmt stackStmt, int indent) {
        output.println(indent, "STACK + " + stackStmt.getChange() + ';');
    }

    /**
     * The body is requested at indent - 1, and emitBlockAt adds one back, so body lines use the
     * same indent as the while line.
     */
    private void emitWhile(AssignNextStatement whileStmt, int indent) {
        output.println(indent, "while(" + expression(whileStmt.getCondition()) + ") {");
        emitBlockAt(whileStmt.getTargetId(), indent - 1);
        output.println(indent, "}");
    }

    /**
     * The step comes from getDefaultValue and chooses the operators, e.g. min 0, max 10, step 1
     * prints "for(i = 0; i < 10; i++) {", and step -2 prints "i >= 10; i-=2".
     */
    private void emitFor(MultiwayStmt forStmt, int indent) {
        String loopVar = expression(forStmt.getExpr());
        String increment;
        String comparison;
        if (forStmt.getDefaultValue() == 1) {
            increment = "++";
            comparison = "<";
        } else if (forStmt.getDefaultValue() > 0) {
            increment = "+=" + forStmt.getDefaultValue();
            comparison = "<";
        } else if (forStmt.getDefaultValue() == -1) {
            increment = "--";
            comparison = ">=";
        } else if (forStmt.getDefaultValue() < 0) {
            // the step is negative, so subtract its magnitude
            increment = "-=" + (-forStmt.getDefaultValue());
            comparison = ">=";
        } else {
            // A step of zero matches no branch and throws.
            throw new RuntimeException();
        }

        output.println(indent, String.format("for(%s = %d; %s %s %d; %s%s) {",
            loopVar,
            forStmt.getMinValue(),
            loopVar, comparison,
            forStmt.getMaxValue(),
            loopVar, increment));

        emitBlockAt(forStmt.getTargetId(), indent - 1);

        output.println(indent, "}");
    }

    private void emitReturn(ReturnStmt returnStmt, int indent) {
        Expression2 value = returnStmt.getExpr();

        // A VoidValue return prints nothing at all, not even "return;".
        if (value instanceof VoidValue) {
            return;
        }
        output.println(indent, "return " + expression(value) + ';');
    }

    private void emitAsm(MissingStmt asmStmt, int indent) {
        output.println(indent, "asm(\"" + asmStmt.getMessage() + "\");");
    }

    /**
     * The true branch is printed one level deeper via emitBlockAt; a false target of -1 means no
     * else part.
     */
    private void emitIf(IfStmt ifStmt, int indent) {
        output.println(indent, "if(" + expression(ifStmt.getCondition()) + ") {");
        emitBlockAt(ifStmt.getTrueTarget(), indent);
        boolean emitClosingBrace = true;

        if (ifStmt.getFalseTarget() != -1) {
            BasicBlock target = method.getBlock(ifStmt.getFalseTarget());
            // An else block whose only statement is another IfStmt is chained as "} else if(...)"
            // instead of nesting a new brace pair.
            boolean falseIf = target.statements.size() == 1 && target.statements.get(0) instanceof IfStmt;
            if (falseIf) {
                output.print(indent, "} else ");
                // After the partial line "} else ", the indent is set so the nested if line
                // continues on it; the nested if then prints its own closing brace.
                output.setIndent(indent);

                emitBlockAt(ifStmt.getFalseTarget(), indent - 1);
                // The nested if already closed the chain, so printing another brace here would
                // leave an extra "}".
                emitClosingBrace = false;
            } else {
                output.println(indent, "} else {");
                emitBlockAt(ifStmt.getFalseTarget(), indent);
            }
        }
        if (emitClosingBrace) {
            output.println(indent, "}");
        }
    }

    private void emitDoWhile(ExprStmt doStmt, int indent) {
        output.println(indent, "do {");
        emitBlockAt(doStmt.getTargetId(), indent - 1);
        output.println(indent, "} while(" + expression(doStmt.getExpr()) + ");");
    }

    private void emitContinue(int indent) {
        output.println(indent, "continue;");
    }

    private void emitBreak(int indent) {
        output.println(indent, "break;");
    }

    private void emitExprStatement(AssignStmt assignStmt, int indent) {
        Expression2 src = assignStmt.getSrc();
        Register dest = assignStmt.getDest();

        // No destination means the value is evaluated only, printed with a (void) cast.
        if (dest == null) {
            output.println(indent, "(void) " + expression(src) + ';');
        } else {
            String prefix = "";
            // With printShortTypes, the destination's formatted type (or the typeComment fallback)
            // is prefixed to the line.
            if(Config.current.printShortTypes) {
                prefix = typeComment(dest) + ' ';
            }
            output.println(indent, prefix + expression(dest) + " = " + expression(src) + ';');
        }
    }

    /**
     * The destination must be non-null (asserted); getSrc is the full expression and getExtraExpr
     * is the operand used in the compound form.
     */
    private void emitAssignment(ExtendedAssignStmt extAssign, int indent) {
        Expression2 src = extAssign.getSrc();
        Register dest = extAssign.getDest();

        assert dest != null;
        String prefix = "";
        if(Config.current.printShortTypes) {
            prefix = typeComment(dest) + ' ';
        }
        if(compoundAssign) {
            // With compound output on, a SumOperation whose extra operand is the constant 1 prints
            // "x++;" and -1 prints "x--;"; otherwise e.g. "x += y;".
            if(extAssign.getSrc() instanceof SumOperation && extAssign.getExtraExpr().isConstantValue(1)) {
                output.println(indent, prefix + expression(dest) + "++;");
            } else if(extAssign.getSrc() instanceof SumOperation && extAssign.getExtraExpr().isConstantValue(-1)) {
                output.println(indent, prefix + expression(dest) + "--;");
            } else {
                output.println(indent, prefix + expression(dest) + " " + compoundOperator(extAssign.getSrc()) + " " + expression(extAssign.getExtraExpr()) + ';');
            }
        } else {
            output.println(indent, prefix + expression(dest) + " = " + expression(src) + ';');
        }
    }

    /**
     * Maps the source expression class to the operator text used by emitAssignment; classes not
     * listed throw.
     */
    private String compoundOperator(Expression2 expr) {
        if(expr instanceof SumOperation || expr instanceof AnyOf) {
            return "+=";
        } else if(expr instanceof AssociativeExpr || expr instanceof XorNode) {
            return "*=";
        } else if(expr instanceof BinaryBitOp || expr instanceof AddNode) {
            return "/=";
        } else if(expr instanceof MulNode) {
            return "-=";
        } else if(expr instanceof BitwiseAnd) {
            return "&=";
        } else if(expr instanceof OrNode) {
            return "|=";
        } else if(expr instanceof OrExpr) {
            return "^=";
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Returns the fixed text "NYA" when there is no type info or the expression has no type.
     */
    private String typeComment(Expression2 expr) {
        if(context.hasTypeInfo()) {
            OriginType type = context.typeOf(expr);
            if(type != null) {
                return typeNamer.formatType(type);
            }
        }
        return "NYA";
    }

    private String expression(Expression2 expr) {
        return exprFormatter.toText(expr);
    }

    /**
     * Resolves a block id and prints it one indent level deeper than given, recording it as
     * visited.
     */
    private void emitBlockAt(int index, int indent) {
        emitBlock(method.getBlock(index), indent + 1);
    }

    public SignaturePrinter getTypeNamer() {
        return typeNamer;
    }
}
