package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {

    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Tries to match the opcode against the NEG, ADD and SUB encodings (shifted-register and
     * extended-register forms) and fills in the given statement when one matches; otherwise
     * the statement is marked as unknown.
     */
    private AsmStatement searchInLeaf31(long pc, int opcode32Bit, AsmStatement stmt){
        // Order matters: NEG is the shifted-register SUB with Rn fixed to 31, so it is tested
        // before the general SUB pattern at 0x4b000000, which would otherwise claim these opcodes
        // and print them as SUB with a zero register.
        if( (opcode32Bit&0xff2003e0) == 0x4b0003e0 ){
            if(verbose)
                System.out.println( "   trying NEG <Wd>,<Wm>{,<shift2> #<amount>}" );
            
            // shift selects the shift kind and imm6 the amount; both are passed through unchecked,
            // so an out-of-range combination is left for decodeShiftedRegister to render.
            int shift = helper.getPart( opcode32Bit, 22, 2 );
            int Rm = helper.getPart( opcode32Bit, 16, 5 );
            int imm6 = helper.getPart( opcode32Bit, 10, 6 );
            int Rd = helper.getPart( opcode32Bit, 0, 5 );

            stmt.opcode = "NEG";
            stmt.key = "opcode & 0xff2003e0 = 0x4b0003e0";
            // The shifted-register forms pass false here, so register 31 is named as the zero
            // register, unlike the extended-register forms below, which pass true.
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.decodeShiftedRegister("W", Rm, shift, imm6, false);

            return stmt;
        }
        if( (opcode32Bit&0xff2003e0) == 0xcb0003e0 ){
            if(verbose)
                System.out.println( "   trying NEG <Xd>,<Xm>{,<shift2> #<amount>}" );

            int shift = helper.getPart( opcode32Bit, 22, 2 );
            int Rm = helper.getPart( opcode32Bit, 16, 5 );
            int imm6 = helper.getPart( opcode32Bit, 10, 6 );
            int Rd = helper.getPart( opcode32Bit, 0, 5 );

            stmt.opcode = "NEG";
            stmt.key = "opcode & 0xff2003e0 = 0xcb0003e0";
                    
            stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
            stmt.arg2 = helper.decodeShiftedRegister("X", Rm, shift, imm6, false);

            return stmt;
        }
        
        // The extended-register forms have bit 21 set; they are tested before the shifted-register
        // forms, whose masks 0xff200000 also check bit 21 and so never overlap them, keeping each
        // opcode matched by exactly one branch.
        if( (opcode32Bit&0xffe00000) == 0x0b200000 ){
            if(verbose)
                System.out.println( "   trying ADD <Wd|WSP>,<Wn|WSP>,<Wm>{,<extend> {#<amount>}}" );

            int Rm = helper.getPart( opcode32Bit, 16, 5 );
            int option = helper.getPart( opcode32Bit, 13, 3 );
            int imm3 = helper.getPart( opcode32Bit, 10, 3 );
            int Rn = helper.getPart( opcode32Bit, 5, 5 );
            int Rd = helper.getPart( opcode32Bit, 0, 5 );
            
            stmt.opcode = "ADD";
            // The key string drops the leading zero of the mask value (0xb200000 for 0x0b200000);
            // it is a label only and is not parsed back.
            stmt.key = "opcode & 0xffe00000 = 0xb200000";
            stmt.arg1 = helper.getRegisterName("W", Rd, true, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, true, -1);
            // Register 31 is shown as the stack pointer in the first two operands here, and
            // whether Rd or Rn is 31 is passed on because it changes how the extend of Rm is
            // printed.
            stmt.arg3 = helper.decodeRegisterWithExtend("W", Rm, option, imm3, Rn==31||Rd==31, false);
                    
            return stmt;
        }
        if( (opcode32Bit&0xffe00000) == 0x8b200000 ){
            if(verbose)
                System.out.println( "   trying ADD <Xd|SP>,<Xn|SP>,<R><m>{,<extend> {#<amount>}}" );

            int Rm = helper.getPart( opcode32Bit, 16, 5 );
            int option = helper.getPart( opcode32Bit, 13, 3 );
            int imm3 = helper.getPart( opcode32Bit, 10, 3 );
            int Rn = helper.getPart( opcode32Bit, 5, 5 );
            int Rd = helper.getPart( opcode32Bit, 0, 5 );
            
            stmt.opcode = "ADD";
            stmt.key = "opcode & 0xffe00000 = 0x8b200000";
            stmt.arg1 = helper.getRegisterName("X", Rd, true, -1);
            stmt.arg2 = helper.getRegisterName("X", Rn, true, -1);
            // In the 64-bit form Rm is named as X only when the low two bits of option are both
            // set (option 3 or 7); every other option extends a 32-bit source, so Rm is named as
            // W. For example, option 0b010 gives W and option 0b111 gives X.
            stmt.arg3 = helper.decodeRegisterWithExtend((option&0b011)==0b011 ? "X" : "W", Rm, option, imm3, Rn==31||Rd==31, true);
            
            return stmt;
        }
        if( (opcode32Bit&0xffe00000) == 0x4b200000 ){
            if(verbose)
                System.out.println( "   trying SUB <Wd|WSP>,<Wn|WSP>,<Wm>{,<extend> {#<amount>}}" );

            int Rm = helper.getPart( opcode32Bit, 16, 5 );
            int option = helper.getPart( opcode32Bit, 13, 3 );
            int imm3 = helper.getPart( opcode32Bit, 10, 3 );
            int Rn = helper.getPart( opcode32Bit, 5, 5 );
            int Rd = helper.getPart( opcode32Bit, 0, 5 );

            stmt.opcode = "SUB";
            stmt.key = "opcode & 0xffe00000 = 0x4b200000";
            stmt.arg1 = helper.getRegisterName("W", Rd, true, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, true, -1);
            stmt.arg3 = helper.decodeRegisterWithExtend("W", Rm, option, imm3, Rn==31||Rd==31, false);

            return stmt;
        }
        if( (opcode32Bit&0xffe00000) == 0xcb200000 ){
            if(verbose)
                System.out.println( "   trying SUB <Xd|SP>,<Xn|SP>,<R><m>{,<extend> {#<amount>}}" );

            int Rm = helper.getPart( opcode32Bit, 16, 5 );
            int option = helper.getPart( opcode32Bit, 13, 3 );
            int imm3 = helper.getPart( opcode32Bit, 10, 3 );
            int Rn = helper.getPart( opcode32Bit, 5, 5 );
            int Rd = helper.getPart( opcode32Bit, 0, 5 );

            stmt.opcode = "SUB";
            stmt.key = "opcode & 0xffe00000 = 0xcb200000";
            stmt.arg1 = helper.getRegisterName("X", Rd, true, -1);
            stmt.arg2 = helper.getRegisterName("X", Rn, true, -1);
            // Same W/X choice for Rm as in the 64-bit ADD: only an option with both low bits set
            // gives an X source.
            stmt.arg3 = helper.decodeRegisterWithExtend((option&0b011)==0b011 ? "X" : "W", Rm, option, imm3, Rn==31||Rd==31, true);

            return stmt;
        }

        if( (opcode32Bit&0xff200000) == 0x0b000000 ){
            if(verbose)
                System.out.println( "   trying ADD <Wd>,<Wn>,<Wm>{,<shift2> #<amount>}" );

            int shift = helper.getPart( opcode32Bit, 22, 2 );
            int Rm = helper.getPart( opcode32Bit, 16, 5 );
            int imm6 = helper.getPart( opcode32Bit, 10, 6 );
            int Rn = helper.getPart( opcode32Bit, 5, 5 );
            int Rd = helper.getPart( opcode32Bit, 0, 5 );

            stmt.opcode = "ADD";
            stmt.key = "opcode & 0xff200000 = 0xb000000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg3 = helper.decodeShiftedRegister("W", Rm, shift, imm6, false);

            return stmt;
        }
        if( (opcode32Bit&0xff200000) == 0x8b000000 ){
            if(verbose)
                System.out.println( "   trying ADD <Xd>,<Xn>,<Xm>{,<shift2> #<amount>}" );

            int shift = helper.getPart( opcode32Bit, 22, 2 );
            int Rm = helper.getPart( opcode32Bit, 16, 5 );
            int imm6 = helper.getPart( opcode32Bit, 10, 6 );
            int Rn = helper.getPart( opcode32Bit, 5, 5 );
            int Rd = helper.getPart( opcode32Bit, 0, 5 );

            stmt.opcode = "ADD";
            stmt.key = "opcode & 0xff200000 = 0x8b000000";
            stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);
            stmt.arg3 = helper.decodeShiftedRegister("X", Rm, shift, imm6, false);

            return stmt;
        }
        if( (opcode32Bit&0xff200000) == 0x4b000000 ){
            if(verbose)
                System.out.println( "   trying SUB <Wd>,<Wn>,<Wm>{,<shift2> #<amount>}" );

            int shift = helper.getPart( opcode32Bit, 22, 2 );
            int Rm = helper.getPart( opcode32Bit, 16, 5 );
            int imm6 = helper.getPart( opcode32Bit, 10, 6 );
            int Rn = helper.getPart( opcode32Bit, 5, 5 );
            int Rd = helper.getPart( opcode32Bit, 0, 5 );

            stmt.opcode = "SUB";
            stmt.key = "opcode & 0xff200000 = 0x4b000000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg3 = helper.decodeShiftedRegister("W", Rm, shift, imm6, false);

            return stmt;
        }
        if( (opcode32Bit&0xff200000) == 0xcb000000 ){
            if(verbose)
                System.out.println( "   trying SUB <Xd>,<Xn>,<Xm>{,<shift2> #<amount>}" );

            int shift = helper.getPart( opcode32Bit, 22, 2 );
            int Rm = helper.getPart( opcode32Bit, 16, 5 );
            int imm6 = helper.getPart( opcode32Bit, 10, 6 );
            int Rn = helper.getPart( opcode32Bit, 5, 5 );
            int Rd = helper.getPart( opcode32Bit, 0, 5 );

            stmt.opcode = "SUB";
            stmt.key = "opcode & 0xff200000 = 0xcb000000";
            stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);
            stmt.arg3 = helper.decodeShiftedRegister("X", Rm, shift, imm6, false);

            return stmt;
        }

        
        // Reached only when none of the ten masks match; the same statement object is returned,
        // marked as unknown, instead of null, so callers always get a statement back.
        if(verbose)
            helper.logUnknownOpcode( opcode32Bit);
        stmt.markAsUnknown( opcode32Bit );
        return stmt;
    }
}
