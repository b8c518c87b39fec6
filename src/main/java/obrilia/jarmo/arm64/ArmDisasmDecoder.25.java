package obrilia.jarmo.arm64;

// Decodes AArch64 instructions. searchInLeaf26 tries to match a group of SIMD and crypto opcodes
// and fills in the statement when one matches.
public class ArmDisasmDecoder {

	private boolean verbose;

	private final ArmDisasmHelper helper;

	/**
	 * Branches are tried top to bottom and the first match wins. The fixed bit patterns here do
	 * not overlap, but a new, looser mask placed above an existing branch could claim its
	 * encodings.
	 */
	private AsmStatement searchInLeaf26(long pc, int opcode32Bit, AsmStatement stmt) {
// Every bit of the word is fixed except Rn (bits 5-9) and Rd (bits 0-4). For example, 0x4e284820
// gives Rn = 1 and Rd = 0.
if ((opcode32Bit & 0b1111_1111__1111_1111_1111_1100_0000_0000) == 0b0100_1110__0010_1000__0100_1000_0000_0000) {
// get terminal leaf 'AESE  <Vd>.16B,<Vn>.16B'
if (verbose) System.out.println("   trying AESE <Vd>.16B,<Vn>.16B");
int Rn = helper.getPart(opcode32Bit, 5, 5);
int Rd = helper.getPart(opcode32Bit, 0, 5);
// succeded
stmt.opcode = "AESE";
// The key records the mask and value that matched. It is written as a hex string, so a leading
// zero of the value is not shown.
stmt.key = "opcode & 0xfffffc00 = 0x4e284800";
stmt.arg1 = helper.formatVectorRegister(Rd, "16B");
stmt.arg2 = helper.formatVectorRegister(Rn, "16B");
return(stmt);
} else if ((opcode32Bit & 0b1111_1111__1111_1111_1111_1100_0000_0000) == 0b0100_1110__0010_1000__0110_1000_0000_0000) {
// get terminal leaf 'AESMC  <Vd>.16B,<Vn>.16B'
if (verbose) System.out.println("   trying AESMC <Vd>.16B,<Vn>.16B");
int Rn = helper.getPart(opcode32Bit, 5, 5);
int Rd = helper.getPart(opcode32Bit, 0, 5);
// succeded
stmt.opcode = "AESMC";
stmt.key = "opcode & 0xfffffc00 = 0x4e286800";
stmt.arg1 = helper.formatVectorRegister(Rd, "16B");
stmt.arg2 = helper.formatVectorRegister(Rn, "16B");
return(stmt);
} else if ((opcode32Bit & 0b1011_1111__1011_1111__1111_1100_0000_0000) == 0b0000_1110_0010_0001__0110_1000_0000_0000) {
// get terminal leaf 'FCVTN{2}  <Vd>.<T-szq1>,<Vn>.<T-sz4>'
if (verbose) System.out.println("   trying FCVTN{2} <Vd>.<T-szq1>,<Vn>.<T-sz4>");
int Q = helper.getPart(opcode32Bit, 30, 1);
int sz = helper.getPart(opcode32Bit, 22, 1);
int Rn = helper.getPart(opcode32Bit, 5, 5);
int Rd = helper.getPart(opcode32Bit, 0, 5);
// succeded
stmt.opcode = "FCVTN" + ((Q == 0) ? "" : "2");
stmt.key = "opcode & 0xbfbffc00 = 0xe216800";
stmt.arg1 = helper.decodeVectorReg_szQ1(Rd, sz, Q);
// The source is always a full 128-bit register: 4S when sz is 0, and 2D when sz is 1.
stmt.arg2 = helper.decodeVectorReg_sz(Rn, sz, "4S", "2D");
return(stmt);
} else if ((opcode32Bit & 0b1011_1111__0011_1111__1111_1100_0000_0000) == 0b0000_1110_0010_0000__0100_1000_0000_0000) {
// get terminal leaf 'CLS  <Vd>.<T-siq1>,<Vn>.<T-siq1>'
if (verbose) System.out.println("   trying CLS <Vd>.<T-siq1>,<Vn>.<T-siq1>");
int Q = helper.getPart(opcode32Bit, 30, 1);
// Size is two bits (22-23), both left free by the mask. The pattern string passed below tells the
// helper how each size/Q combination is treated.
int size = helper.getPart(opcode32Bit, 22, 2);
int Rn = helper.getPart(opcode32Bit, 5, 5);
int Rd = helper.getPart(opcode32Bit, 0, 5);
// succeded
stmt.opcode = "CLS";
stmt.key = "opcode & 0xbf3ffc00 = 0xe204800";
stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
return(stmt);
} else if ((opcode32Bit & 0b1011_1111__0011_1111__1111_1100_0000_0000) == 0b0000_1110_0010_0000__0110_1000_0000_0000) {
// get terminal leaf 'SADALP  <Vd>.<T-siq10>,<Vn>.<T-siq9>'
if (verbose) System.out.println("   trying SADALP <Vd>.<T-siq10>,<Vn>.<T-siq9>");
int Q = helper.getPart(opcode32Bit, 30, 1);
int size = helper.getPart(opcode32Bit, 22, 2);
int Rn = helper.getPart(opcode32Bit, 5, 5);
int Rd = helper.getPart(opcode32Bit, 0, 5);
// succeded
stmt.opcode = "SADALP";
stmt.key = "opcode & 0xbf3ffc00 = 0xe206800";
// The destination arrangement comes from the custom helper, not the shared size/Q table, because
// the pairwise add widens the elements.
stmt.arg1 = helper.decodeVectorReg_sizeQ_custom1(Rd, Q, size);
stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "_______r");
return(stmt);
} else if ((opcode32Bit & 0b1011_1111__0011_1111__1111_1100_0000_0000) == 0b0000_1110_0010_0001__0100_1000_0000_0000) {
// get terminal leaf 'SQXTN{2}  <Vd>.<T-siq1>,<Vn>.<T-si1>'
if (verbose) System.out.println("   trying SQXTN{2} <Vd>.<T-siq1>,<Vn>.<T-si1>");
int Q = helper.getPart(opcode32Bit, 30, 1);
int size = helper.getPart(opcode32Bit, 22, 2);
int Rn = helper.getPart(opcode32Bit, 5, 5);
int Rd = helper.getPart(opcode32Bit, 0, 5);
// succeded
stmt.opcode = "SQXTN" + ((Q == 0) ? "" : "2");
stmt.key = "opcode & 0xbf3ffc00 = 0xe214800";
stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
// The narrowing forms read a wide source whose arrangement depends only on size, not on Q.
stmt.arg2 = helper.decodeVectorReg_size1(size, Rn);
return(stmt);
} else if ((opcode32Bit & 0b1011_1111__0010_0000__1111_1100_0000_0000) == 0b0000_1110_0010_0000__0100_0000_0000_0000) {
// get terminal leaf 'ADDHN{2}  <Vd>.<T-siq1>,<Vn>.<T-si1>,<Vm>.<T-si1>'
if (verbose) System.out.println("   trying ADDHN{2} <Vd>.<T-siq1>,<Vn>.<T-si1>,<Vm>.<T-si1>");
int Q = helper.getPart(opcode32Bit, 30, 1);
int size = helper.getPart(opcode32Bit, 22, 2);
int Rm = helper.getPart(opcode32Bit, 16, 5);
int Rn = helper.getPart(opcode32Bit, 5, 5);
int Rd = helper.getPart(opcode32Bit, 0, 5);
// succeded
stmt.opcode = "ADDHN" + ((Q == 0) ? "" : "2");
stmt.key = "opcode & 0xbf20fc00 = 0xe204000";
stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
stmt.arg2 = helper.decodeVectorReg_size1(size, Rn);
stmt.arg3 = helper.decodeVectorReg_size1(size, Rm);
return(stmt);
} else if ((opcode32Bit & 0b1011_1111__0010_0000__1111_1100_0000_0000) == 0b0000_1110_0010_0000__0110_0100_0000_0000) {
// get terminal leaf 'SMAX  <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>'
if (verbose) System.out.println("   trying SMAX <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
int Q = helper.getPart(opcode32Bit, 30, 1);
int size = helper.getPart(opcode32Bit, 22, 2);
int Rm = helper.getPart(opcode32Bit, 16, 5);
int Rn = helper.getPart(opcode32Bit, 5, 5);
int Rd = helper.getPart(opcode32Bit, 0, 5);
// succeded
stmt.opcode = "SMAX";
stmt.key = "opcode & 0xbf20fc00 = 0xe206400";
stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
return(stmt);
} else if ((opcode32Bit & 0b1011_1111__0010_0000__1111_1100_0000_0000) == 0b0000_1110_0010_0000__0110_1100_0000_0000) {
// get terminal leaf 'SMIN  <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>'
if (verbose) System.out.println("   trying SMIN <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
int Q = helper.getPart(opcode32Bit, 30, 1);
int size = helper.getPart(opcode32Bit, 22, 2);
int Rm = helper.getPart(opcode32Bit, 16, 5);
int Rn = helper.getPart(opcode32Bit, 5, 5);
int Rd = helper.getPart(opcode32Bit, 0, 5);
// succeded
stmt.opcode = "SMIN";
stmt.key = "opcode & 0xbf20fc00 = 0xe206c00";
stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
return(stmt);
} else if ((opcode32Bit & 0b1011_1111__0010_0000__1111_1100_0000_0000) == 0b0000_1110_0010_0000__0100_1100_0000_0000) {
// get terminal leaf 'SQSHL  <Vd>.<T>,<Vn>.<T>,<Vm>.<T>'
if (verbose) System.out.println("   trying SQSHL <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
int Q = helper.getPart(opcode32Bit, 30, 1);
int size = helper.getPart(opcode32Bit, 22, 2);
int Rm = helper.getPart(opcode32Bit, 16, 5);
int Rn = helper.getPart(opcode32Bit, 5, 5);
int Rd = helper.getPart(opcode32Bit, 0, 5);
// succeded
stmt.opcode = "SQSHL";
stmt.key = "opcode & 0xbf20fc00 = 0xe204c00";
// The shift forms use a different pattern string ("______r_") from SMAX/SMIN, so the helper treats
// their size/Q combinations differently.
stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
return(stmt);
} else if ((opcode32Bit & 0b1011_1111__0010_0000__1111_1100_0000_0000) == 0b0000_1110_0010_0000__0100_0100_0000_0000) {
// get terminal leaf 'SSHL  <Vd>.<T>,<Vn>.<T>,<Vm>.<T>'
if (verbose) System.out.println("   trying SSHL <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
int Q = helper.getPart(opcode32Bit, 30, 1);
int size = helper.getPart(opcode32Bit, 22, 2);
int Rm = helper.getPart(opcode32Bit, 16, 5);
int Rn = helper.getPart(opcode32Bit, 5, 5);
int Rd = helper.getPart(opcode32Bit, 0, 5);
// succeded
stmt.opcode = "SSHL";
stmt.key = "opcode & 0xbf20fc00 = 0xe204400";
stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
return(stmt);
} else if ((opcode32Bit & 0b1011_1111__0010_0000__1111_1100_0000_0000) == 0b0000_1110_0010_0000__0110_0000_0000_0000) {
// get terminal leaf 'SUBHN{2}  <Vd>.<T-siq1>,<Vn>.<T-si1>,<Vm>.<T-si1>'
if (verbose) System.out.println("   trying SUBHN{2} <Vd>.<T-siq1>,<Vn>.<T-si1>,<Vm>.<T-si1>");
int Q = helper.getPart(opcode32Bit, 30, 1);
int size = helper.getPart(opcode32Bit, 22, 2);
int Rm = helper.getPart(opcode32Bit, 16, 5);
int Rn = helper.getPart(opcode32Bit, 5, 5);
int Rd = helper.getPart(opcode32Bit, 0, 5);
// succeded
stmt.opcode = "SUBHN" + ((Q == 0) ? "" : "2");
stmt.key = "opcode & 0xbf20fc00 = 0xe206000";
stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
stmt.arg2 = helper.decodeVectorReg_size1(size, Rn);
stmt.arg3 = helper.decodeVectorReg_size1(size, Rm);
return(stmt);
} else {
// When nothing matched, stmt is marked unknown and the same object is still returned, so callers
// must check its state rather than test for null.
if (verbose) helper.logUnknownOpcode(opcode32Bit);
stmt.markAsUnknown(opcode32Bit);
}
// failed
return(stmt);
	}
}
