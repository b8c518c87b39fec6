/*
 * Rewrites the four ASCII-adjust mnemonics into pseudo-instruction sequences, one branch per
 * mnemonic. Each branch asserts its operand count, and any other mnemonic reaching expand throws.
 */
package obrilia;

import java.util.List;

public class AsciiAdjustHandler extends FpuHandlerBase {
  protected AsciiAdjustHandler() {
    super("^(aaa|aad|aas|aam)$");
  }
  
  @Override public PreparedLines expand(List lines, int start, AsmLine line) {
    if (line.mnemonic.equals("aaa")) {
      assert line.operands.length == 0;
      // bx is parked in up because bl serves as scratch for the low nibble of al. Both paths meet
      // at L2, which masks al and restores bx.
      return new PreparedLines("mov up,bx",
          // if ((al & 0xf) > 9 || af) { ax += 0x106; af = cf = 1 } else { af = cf = 0 }; al &= 0xf
          "mov bl,al",
          "and bl,0xf",
          "cmp bl,0x9",
          "jg L1",
          "jas L1",
          "setflag a,0",
          "setflag c,0",
          "jmp L2",
          "L1: add ax,0x106",
          "setflag a,1",
          "setflag c,1",
          "L2: ~and al,0xf",
          "mov bx,up",
          "undef eflags_of",
          "undef eflags_sf",
          "undef eflags_zf",
          "undef eflags_pf");
    }
    if (line.mnemonic.equals("aad")) {
      assert line.operands.length == 1;
      // Computes al = al + operand * ah and clears ah. For example, ax = 0x0207 with operand 0xa
      // gives 2 * 10 + 7 = 0x1b in al. bx holds the product and is saved in up around it.
      return new PreparedLines("mov tl," + line.operands[0],
          // al += tl * ah
          "mov ul,al", // temporary storage
          "mov vl,ah",
          "mov up,bx", // save bx
          "unsignedMult112 tl,vl,bx", // bx = tl * vl
          "~add bl,ul", // bl += ul
          "mov al,bl",
          "~xor ah,ah",
          "mov bx,up", // restore bx
          "test al,al",
          "undef eflags_af",
          "undef eflags_cf",
          "undef eflags_of");
    }
    if (line.mnemonic.equals("aam")) {
      assert line.operands.length == 1;
      // Only al forms the dividend, so ah is masked off in tp before the divide. The divide's two
      // results are then copied to ah and al.
      return new PreparedLines("mov tl," + line.operands[0],
          "mov tp,ax",
          "~and tp,0xff",
          "unsignedDiv2111 tp,tl,ul,vl",
          "mov ah,ul",
          "mov al,vl",
          "updateszp al",
          "undef eflags_af",
          "undef eflags_cf",
          "undef eflags_of");
    }
    if (line.mnemonic.equals("aas")) {
      assert line.operands.length == 0;
      // Uses the same low-nibble test as aaa, but the adjust subtracts 6 from ax and 1 from ah.
      return new PreparedLines("mov up,bx",
          "mov bl,al",
          "and bl,0xf",
          "cmp bl,0x9",
          "jg L1",
          "jas L1",
          "setflag a,0",
          "setflag c,0",
          "jmp L2",
          "L1: sub ax,0x6",
          "sub ah,0x1",
          "setflag a,1",
          "setflag c,1",
          "L2: ~and al,0xf",
          "mov bx,up",
          "undef eflags_of",
          "undef eflags_sf",
          "undef eflags_zf",
          "undef eflags_pf");
    }
    throw new RuntimeException("Unknown line " + line);
  }
}
