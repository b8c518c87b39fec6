/*
 * Decodes one A64 instruction word at a time through the arm64 decoder and turns the resulting
 * statement into an AsmLine with a lowercase mnemonic and lowercase operands. Labels are produced
 * by LabelFormatter, so branch targets carry the same "(loc)" suffix that Disassembler appends to
 * the jumps it builds itself.
 */
package obrilia;

import obrilia.jarmo.arm64.ArmDisasmDecoder;
import obrilia.jarmo.arm64.AsmStatement;

import java.util.SortedMap;

public class Arm64Disassembler extends CrossReferenceIndex {
    private final ArmDisasmDecoder disasm;    

    public Arm64Disassembler(Image c, SortedMap refs, Arch arch) {
        super(c, refs);
        // Only A64 is accepted, and this check runs only when assertions are enabled.
        assert arch==Arch.A64;
        this.disasm= new ArmDisasmDecoder(new LabelFormatter());
    }
    
    @Override
    public AsmLine lookup(long mo) {        
        int word= owner.readLong(mo);
        AsmStatement statement= disasm.decode(mo, word);
        return toStatement(statement);
    }

    /**
     * Operands are checked from arg5 downward, so the array ends at the highest non-null argument,
     * and the arguments below it are lowercased without null checks. For example, a statement with
     * arg1 and arg2 set gives a two-element array. Every line has size 4.
     */
    private AsmLine toStatement(AsmStatement statement) {
        String opcode = statement.opcode.toLowerCase();
        String arg1= statement.arg1;
        String arg2= statement.arg2;
        String arg3= statement.arg3;
        String arg4= statement.arg4;
        String arg5= statement.arg5;
        if(arg5 != null)
            return new AsmLine(statement.address, 4, opcode,  new String[] {
                    arg1.toLowerCase(),
                    arg2.toLowerCase(),
                    arg3.toLowerCase(),
                    arg4.toLowerCase(),
                    arg5.toLowerCase()
            });
        if(arg4 != null)
            return new AsmLine(statement.address, 4, opcode,  new String[] {
                    arg1.toLowerCase(),
                    arg2.toLowerCase(),
                    arg3.toLowerCase(),
                    arg4.toLowerCase()
            });
        if(arg3 != null)
            return new AsmLine(statement.address, 4, opcode,  new String[] {
                    arg1.toLowerCase(),
                    arg2.toLowerCase(),
                    arg3.toLowerCase()
            });
        if(arg2 != null)
            return new AsmLine(statement.address, 4, opcode, new String[] {
                    arg1.toLowerCase(),
                    arg2.toLowerCase()
            });
        if(arg1 != null)
            return new AsmLine(statement.address, 4, opcode, new String[] {
                    arg1.toLowerCase()
            });
        return new AsmLine(statement.address, 4, opcode, new String[] {});
    }
    
    /**
     * Fixed A64 instruction width; Disassembler uses it as the step between candidate jump-target
     * offsets inside an instruction.
     */
    @Override
    public int size() {
        return 4;
    }

    /**
     * Label prefix: Disassembler writes generated jump targets as this prefix plus hex plus
     * "(loc)", for example 0x1000(loc).
     */
    @Override
    public String getName() {
        return "0x";
    }
}
