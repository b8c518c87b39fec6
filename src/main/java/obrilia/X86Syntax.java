/*
 * Parses x86 assembly lines into expression trees for the OperandParser superclass.
 * normalizeMnemonic folds spellings into base command names, operandSize works out a line's width
 * from size prefixes or register operands, and classifyOperand sorts each operand string into
 * registers, register pairs, globals, hex immediates or bracketed memory forms, each with its own
 * builder. Register names, sizes and types all come from the OperandFormatter given to the
 * constructor. Its default mode fixes sizeMode for stack-pointer detection and the reported
 * address, stack and word widths. createConditions and buildFlagMap describe the x86 condition
 * codes as flag expressions and the eight flags with their defaults.
 */
package obrilia;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class X86Syntax extends OperandParser {

   private static final Log LOG = Log.get(X86Syntax.class);

   private static final boolean DEBUG_ENABLED = false;

   /**
    * Base command names that normalizeMnemonic returns as they are once an exact match is found.
    * The scan is a linear equals test, so order does not matter and repeated names such as movsw
    * or stc are harmless. Names here win over the j, set and cmov folding, which is why jmp and
    * setflag are never treated as condition forms.
    */
   private static final String[] MNEMONICS = {
       /*           0 */ "macro",
       /*           1 */ "libcall",
       /*           2 */ "terminated",
       /*           3 */ "data",
       /*           4 */ "section",
       /*           5 */ "unknown",
       /*           6 */ "setflag",
       /*           7 */ "undef",
       /*           8 */ "trashflags",
       /*           9 */ "saveflags",
       /*          10 */ "restoreflags",
       /*          11 */ "invalid",
       /*          12 */ "updateszp",
       /*          13 */ "notmodel",
       /*          14 */ "lea",
       /*          15 */ "mov",
       /*          16 */ "movsx",
       /*          17 */ "movzx",
       /*          18 */ "movsxd",
       /*          19 */ "movzxd",
       /*          20 */ "narrow",
       /*          21 */ "movsw",
       /*          22 */ "cbw",
       /*          23 */ "cwde",
       /*          24 */ "cwd",
       /*          25 */ "cdq",
       /*          26 */ "cdqe",
       /*          27 */ "cqo",
       /*          28 */ "sahf",
       /*          29 */ "xchg",
       /*          30 */ "jmp",
       /*          31 */ "jmp2",
       /*          32 */ "call",
       /*          33 */ "ret",
       /*          34 */ "iretd",
       /*          35 */ "enter",
       /*          36 */ "leave",
       /*          37 */ "retf",
       /*          38 */ "push",
       /*          39 */ "pop",
       /*          40 */ "pusha",
       /*          41 */ "popa",
       /*          42 */ "pushad",
       /*          43 */ "popad",
       /*          44 */ "pushf",
       /*          45 */ "popf",
       /*          46 */ "pushfd",
       /*          47 */ "popfd",
       /*          48 */ "pushfw",
       /*          49 */ "popfw",
       /*          50 */ "test",
       /*          51 */ "cmp",
       /*          52 */ "not",
       /*          53 */ "or",
       /*          54 */ "and",
       /*          55 */ "xor",
       /*          56 */ "neg",
       /*          57 */ "add",
       /*          58 */ "sub",
       /*          59 */ "inc",
       /*          60 */ "dec",
       /*          61 */ "mul",
       /*          62 */ "imul",
       /*          63 */ "div",
       /*          64 */ "idiv",
       /*          65 */ "sbb",
       /*          66 */ "stc",
       /*          67 */ "adc",
       /*          68 */ "das",
       /*          69 */ "aam",
       /*          70 */ "aaa",
       /*          71 */ "aad",
       /*          72 */ "daa",
       /*          73 */ "signedmult",
       /*          74 */ "unsignedmult",
       /*          75 */ "signeddiv",
       /*          76 */ "unsigneddiv",
       /*          77 */ "rol",
       /*          78 */ "ror",
       /*          79 */ "shl",
       /*          80 */ "shr",
       /*          81 */ "sal",
       /*          82 */ "sar",
       /*          83 */ "rcl",
       /*          84 */ "rcr",
       /*          85 */ "shld",
       /*          86 */ "shrd",
       /*          87 */ "bt",
       /*          88 */ "bts",
       /*          89 */ "btr",
       /*          90 */ "btc",
       /*          91 */ "lodsb",
       /*          92 */ "lodsw",
       /*          93 */ "lodsd",
       /*          94 */ "lodsq",
       /*          95 */ "movsb",
       /*          96 */ "movsw",
       /*          97 */ "movsd",
       /*          98 */ "movsq",
       /*          99 */ "stosb",
       /*         100 */ "stosw",
       /*         101 */ "stosd",
       /*         102 */ "stosq",
       /*         103 */ "insb",
       /*         104 */ "insw",
       /*         105 */ "insd",
       /*         106 */ "insq",
       /*         107 */ "outsb",
       /*         108 */ "outsw",
       /*         109 */ "outsd",
       /*         110 */ "outsq",
       /*         111 */ "scasb",
       /*         112 */ "scasw",
       /*         113 */ "scasd",
       /*         114 */ "scasq",
       /*         115 */ "cmpsb",
       /*         116 */ "cmpsw",
       /*         117 */ "cmpsd",
       /*         118 */ "cmpsq",
       /*         119 */ "fcmovb",
       /*         120 */ "fcmovbe",
       /*         121 */ "fcmove",
       /*         122 */ "fcmovnb",
       /*         123 */ "fcmovnbe",
       /*         124 */ "fcmovne",
       /*         125 */ "fcmovnu",
       /*         126 */ "fcmovu",
       /*         127 */ "fcom",
       /*         128 */ "fcomp",
       /*         129 */ "fcompp",
       /*         130 */ "fcompq",
       /*         131 */ "ficom",
       /*         132 */ "fucompp",
       /*         133 */ "fucom",
       /*         134 */ "fucomp",
       /*         135 */ "fucomi",
       /*         136 */ "fucomip",
       /*         137 */ "fcomp3",
       /*         138 */ "ficomp",
       /*         139 */ "fcomip",
       /*         140 */ "fcomi",
       /*         141 */ "fcomip",
       /*         142 */ "fadd",
       /*         143 */ "faddp",
       /*         144 */ "faddq",
       /*         145 */ "fiadd",
       /*         146 */ "fiaddw",
       /*         147 */ "fsub",
       /*         148 */ "fsubp",
       /*         149 */ "fsubq",
       /*         150 */ "fisub",
       /*         151 */ "fisubw",
       /*         152 */ "fsubr",
       /*         153 */ "fsubrp",
       /*         154 */ "fsubrq",
       /*         155 */ "fisubr",
       /*         156 */ "fisubrw",
       /*         157 */ "fmul",
       /*         158 */ "fmulp",
       /*         159 */ "fmulq",
       /*         160 */ "fimul",
       /*         161 */ "fimulw",
       /*         162 */ "fdiv",
       /*         163 */ "fdivp",
       /*         164 */ "fdivq",
       /*         165 */ "fidiv",
       /*         166 */ "fidivw",
       /*         167 */ "fdivr",
       /*         168 */ "fdivrp",
       /*         169 */ "fdivrq",
       /*         170 */ "fidivr",
       /*         171 */ "fidivrw",
       /*         172 */ "fild",
       /*         173 */ "fildw",
       /*         174 */ "fildq",
       /*         175 */ "fld",
       /*         176 */ "fldcw",
       /*         177 */ "fldq",
       /*         178 */ "fldt",
       /*         179 */ "fld1",
       /*         180 */ "fld2",
       /*         181 */ "fldlg2",
       /*         182 */ "fldln2",
       /*         183 */ "fldpi",
       /*         184 */ "fldz",
       /*         185 */ "fldl2e",
       /*         186 */ "fldl2t",
       /*         187 */ "fist",
       /*         188 */ "fistw",
       /*         189 */ "fistpw",
       /*         190 */ "fistp",
       /*         191 */ "fistpq",
       /*         192 */ "fst",
       /*         193 */ "fstpq",
       /*         194 */ "fstq",
       /*         195 */ "fstpt",
       /*         196 */ "fstp",
       /*         197 */ "fbstp",
       /*         198 */ "fbld",
       /*         199 */ "fpush",
       /*         200 */ "fpop",
       /*         201 */ "fmov",
       /*         202 */ "fcos",
       /*         203 */ "fpatan",
       /*         204 */ "fsin",
       /*         205 */ "fptan",
       /*         206 */ "fsincos",
       /*         207 */ "f2xm1",
       /*         208 */ "fprem",
       /*         209 */ "fprem1",
       /*         210 */ "fscale",
       /*         211 */ "fyl2xp1",
       /*         212 */ "fabs",
       /*         213 */ "fchs",
       /*         214 */ "fxtract",
       /*         215 */ "fimul",
       /*         216 */ "frndint",
       /*         217 */ "fsqrt",
       /*         218 */ "fyl2x",
       /*         219 */ "fdecstp",
       /*         220 */ "fincstp",
       /*         221 */ "ffree",
       /*         222 */ "fnop",
       /*         223 */ "fnstenv",
       /*         224 */ "frstor",
       /*         225 */ "fxrstor",
       /*         226 */ "fxsave",
       /*         227 */ "fclex",
       /*         228 */ "fxch",
       /*         229 */ "fninit",
       /*         230 */ "fnsave",
       /*         231 */ "fnstcw",
       /*         232 */ "fnstsw",
       /*         233 */ "fstenv",
       /*         234 */ "fstsw",
       /*         235 */ "ftst",
       /*         236 */ "wait",
       /*         237 */ "fxam",
       /*         238 */ "fstp9",
       /*         239 */ "fisttp",
       /*         240 */ "fbld",
       /*         241 */ "movd",
       /*         242 */ "movdqa",
       /*         243 */ "movdqu",
       /*         244 */ "movlhps",
       /*         245 */ "movq",
       /*         246 */ "palignr",
       /*         247 */ "pcmpeqb",
       /*         248 */ "pcmpistri",
       /*         249 */ "pmovmskb",
       /*         250 */ "pshufd",
       /*         251 */ "pshuflw",
       /*         252 */ "punpcklbw",
       /*         253 */ "punpcklwd",
       /*         254 */ "pxor",
       /*         255 */ "stmxcsr",
       /*         256 */ "ldmxcsr",
       /*         257 */ "cld",
       /*         258 */ "std",
       /*         259 */ "clc",
       /*         260 */ "stc",
       /*         261 */ "cmc",
       /*         262 */ "cli",
       /*         263 */ "sti",
       /*         264 */ "lsl",
       /*         265 */ "les",
       /*         266 */ "lfs",
       /*         267 */ "lds",
       /*         268 */ "lgs",
       /*         269 */ "lss",
       /*         270 */ "in",
       /*         271 */ "out",
       /*         272 */ "smsw",
       /*         273 */ "sidt",
       /*         274 */ "clts",
       /*         275 */ "lar",
       /*         276 */ "lgdt",
       /*         277 */ "lidt",
       /*         278 */ "lldt",
       /*         279 */ "lmsw",
       /*         280 */ "ltr",
       /*         281 */ "sgdt",
       /*         282 */ "sldt",
       /*         283 */ "str",
       /*         284 */ "verr",
       /*         285 */ "verw",
       /*         286 */ "invd",
       /*         287 */ "wbinvd",
       /*         288 */ "invlpg",
       /*         289 */ "rdmsr",
       /*         290 */ "wrmsr",
       /*         291 */ "sysenter",
       /*         292 */ "syscall",
       /*         293 */ "sysexit",
       /*         294 */ "sysret",
       /*         295 */ "nop",
       /*         296 */ "synnop",
       /*         297 */ "int",
       /*         298 */ "int3",
       /*         299 */ "into",
       /*         300 */ "iret",
       /*         301 */ "hlt",
       /*         302 */ "loadall",
       /*         303 */ "arpl",
       /*         304 */ "prefetcht0",
       /*         305 */ "movhps",
       /*         306 */ "iretw",
       /*         307 */ "postnoreturncallmarker",
       /*         308 */ "msdoslibcall",
       /*         309 */ "codesectionendmarker",
       /*         310 */ "jcxz",
       /*         311 */ "jecxz",
       /*         312 */ "loop",
       /*         313 */ "loopne",
       /*         314 */ "loope",
       /*         315 */ "repe",
       /*         316 */ "repne",
       /*         317 */ "bsf",
       /*         318 */ "bsr",
       /*         319 */ "rcl",
       /*         320 */ "xlatb",
       /*         321 */ "bound",
       /*         322 */ "aas",
       /*         323 */ "lahf",
       /*         324 */ "xadd",
       /*         325 */ "cmpxchg",
       /*         326 */ "cmpxchg8b",
       /*         327 */ "bswap",
       /*         328 */ "cpuid",
       /*         329 */ "rdtsc",
       /*         330 */ "mulx",
       /*         331 */ "tzcnt",
       /*         332 */ "andn",
       /*         333 */ "blsi",
       /*         334 */ "blsmsk",
       /*         335 */ "blsr",
       /*         336 */ "bextr",
       /*         337 */ "bzhi",
       /*         338 */ "pdep",
       /*         339 */ "pext",
       /*         340 */ "rorx",
       /*         341 */ "sarx",
       /*         342 */ "shlx",
       /*         343 */ "shrx",
       /*         344 */ "adox",
       /*         345 */ "adcx",
       /*         346 */ "crc32",
       /*         347 */ "lzcnt",
       // ---------------------------------------------------------
       //                End of list
   };

   /**
    * Both are fixed at construction; sizeMode is the formatter's default mode, so one parser
    * instance works in exactly one size mode.
    */
   private final OperandSize sizeMode;
   private final OperandFormatter formatter;

   /**
    * The formatter's mode and default mode go to the superclass, and the prefix arrays are
    * assigned before initConditionCodes is called.
    */
   public X86Syntax(OperandFormatter formatter) {
      super(formatter.getMode(), formatter.getDefaultMode());
      this.formatter = formatter;
      this.sizeMode = formatter.getDefaultMode();
      // Prefixes that normalizeMnemonic combines with a condition-code key, so setnz becomes set
      // and cmovl becomes cmov; numberNames holds the single prefix j.
      registerNamesArray = new String[] { //
            "set", //
            "cmov", //
      };
      numberNames = new String[] { "j" };
      initConditionCodes();
   }

   /**
    * Builds a new fixed-size list of eight entries on each call. The six arithmetic flags c, p, a,
    * z, s and o are writable, instantly defined and start Undefined. The flags d and i are neither
    * writable nor instantly defined; d starts Cleared and i starts Undefined.
    */
   protected List buildFlagMap() {
      //@formatter:off
      return Arrays.asList( //    flag, writable, instantDefine, defaultvalue
            new FlagEntry("c",      true,   true,   FlagState.Undefined),
            new FlagEntry("p",      true,   true,   FlagState.Undefined),
            new FlagEntry("a",      true,   true,   FlagState.Undefined),
            new FlagEntry("z",      true,   true,   FlagState.Undefined),
            new FlagEntry("s",      true,   true,   FlagState.Undefined),
            new FlagEntry("o",      true,   true,   FlagState.Undefined),
            new FlagEntry("d",      false,  false,  FlagState.Cleared),
            new FlagEntry("i",      false,  false,  FlagState.Undefined)
      );
      //@formatter:on
   }

   /**
    * Each descriptor pairs a code with an operator text, a sign mode, a string of the flag letters
    * involved, and the flag expression that decides it. Complementary codes receive the other code
    * of their pair as a trailing argument: nz gets z, ge gets l, a gets be and no gets o.
    */
   @Override
   protected Collection createConditions() {
      List conditions = new ArrayList();
      conditions.add(new OpDescriptor("z", "==", SignMode.noSign, "z", createFlag("z")));
      conditions.add(new OpDescriptor("nz", "!=", SignMode.noSign, "z", new LogicalNot(createFlag("z")), "z"));
      conditions.add(new OpDescriptor("p", "parity", SignMode.noSign, "p", createFlag("p")));
      conditions.add(new OpDescriptor("np", "notParity", SignMode.noSign, "p", new LogicalNot(createFlag("p")), "p"));

      // Signed less-than is true exactly when s and o differ, as (s && !o) || (!s && o). With s=1
      // and o=0 the first term holds; with s=o=1 both terms are false, so l is false and ge is
      // true.
      LogicalNot notFO = new LogicalNot(createFlag("o"));
      notFO.setBitSize();
      LogicalNot notFS = new LogicalNot(createFlag("s"));
      notFS.setBitSize();
      LogicalAnd fs_notfo = new LogicalAnd(createFlag("s"), notFO);
      LogicalAnd notfs_fo = new LogicalAnd(notFS, createFlag("o"));
      LogicalOr or2 = new LogicalOr(fs_notfo, notfs_fo);
      or2.setBitSize();

      conditions.add(new OpDescriptor("l", "s<", SignMode.signed, "so", or2));
      conditions.add(new OpDescriptor("ge", "s>=", SignMode.signed, "so", new LogicalNot(or2), "l"));
      // le adds z to the signed less-than test and g is its negation; or4 does the same for
      // unsigned codes with c or z, giving be and a.
      LogicalOr or3 = new LogicalOr(or2, createFlag("z"));
      conditions.add(new OpDescriptor("le", "s<=", SignMode.signed, "soz", or3));
      conditions.add(new OpDescriptor("g", "s>", SignMode.signed, "soz", new LogicalNot(or3), "le"));
      LogicalOr or4 = new LogicalOr(createFlag("c"), createFlag("z"));
      conditions.add(new OpDescriptor("be", "u<=", SignMode.unsigned, "cz", or4));
      conditions.add(new OpDescriptor("a", "u>", SignMode.unsigned, "cz", new LogicalNot(or4), "be"));
      conditions.add(new OpDescriptor("b", "u<", SignMode.unsigned, "c", createFlag("c")));
      conditions.add(new OpDescriptor("ae", "u>=", SignMode.unsigned, "c", new LogicalNot(createFlag("c")), "b"));

      // s and ns reuse the signed-comparison texts but depend on the s flag alone.
      conditions.add(new OpDescriptor("s", "s<", SignMode.signed, "s", createFlag("s")));
      conditions.add(new OpDescriptor("ns", "s>=", SignMode.signed, "s", new LogicalNot(createFlag("s")), "s"));

      // Overflow, direction and adjust conditions use subclasses whose apply ignores the operands
      // and builds a fresh flag expression from this parser instead of comparing right and left.
      conditions.add(new OverflowSetCondition(this, "o", "overflowSet", SignMode.unknown, "o", createFlag("o")));
      conditions.add(new OverflowClearCondition(this, "no", "overflowClear", SignMode.unknown, "o", new LogicalNot(createFlag("o")), "o"));

      // These two pass null, false and true to the longer OpDescriptor constructor, unlike the
      // conditions above.
      conditions.add(new DirectionSetCondition(this, "ds", "directionSet", SignMode.noSign, "d", createFlag("d"), null, false, true));
      conditions.add(new AdjustSetCondition(this, "as", "adjustSet", SignMode.noSign, "a", createFlag("a"), null, false, true));
      return conditions;
   }

   /**
    * Maps an instruction text to its base command. It lowercases the text, strips decorations and
    * address-size suffixes and merges aliases. It then returns a MNEMONICS name, j for any j plus
    * condition code, or set or cmov for their conditioned forms. Text starting with j, set or cmov
    * that fits none of these throws IllegalArgumentException; any other unknown text comes back in
    * its original casing.
    */
   @Override
   protected String normalizeMnemonic(String mnemonic) {
      String original = mnemonic;
      mnemonic = mnemonic.toLowerCase();
      // Drops every slash-led token followed by a space, a leading ~, and a single leading size
      // letter with a dot, so "~W.MOV" becomes "mov".
      mnemonic = mnemonic.replaceAll("/[a-z0-9]+ ", "");
      mnemonic = mnemonic.replaceAll("^~", "");
      mnemonic = mnemonic.replaceAll("^[bwlqed?][.]", "");

      // Sign- and zero-extending dword moves share movsx and movzx; replace works on substrings,
      // so the match need not cover the whole text.
      mnemonic = mnemonic.replace("movsxd", "movsx");
      mnemonic = mnemonic.replace("movzxd", "movzx");

      mnemonic = mnemonic.replace(" addr16", "");
      mnemonic = mnemonic.replace(" addr32", "");
      mnemonic = mnemonic.replace(" addr64", "");

      // Far and near calls collapse to call, and interrupt and far returns collapse to ret, before
      // the MNEMONICS lookup; jcxz and jecxz become j at once, without the condition-code check
      // below.
      if ("callf".equals(mnemonic)) {
         mnemonic = "call";
      }
      if ("calln".equals(mnemonic)) {
         mnemonic = "call";
      }
      if ("iretd".equals(mnemonic) || "iret".equals(mnemonic) || "retf".equals(mnemonic)) {
         mnemonic = "ret";
      }
      if ("jcxz".equals(mnemonic) || "jecxz".equals(mnemonic))
         return "j";

      // A nop or synnop with operand text after a space is cut to the bare name; the bare names
      // themselves match MNEMONICS later.
      if (mnemonic.startsWith("nop "))
         return "nop";

      if (mnemonic.startsWith("synnop "))
         return "synnop";

      // Only div or mult names ending in a digit lose all their trailing digits, so "signeddiv32"
      // becomes "signeddiv".
      if (mnemonic.matches("^.*(div|mult).*[0-9]$")) {
         while (mnemonic.matches("^.*[0-9]$")) {
            mnemonic = mnemonic.substring(0, mnemonic.length() - 1);
         }
      }

      // This lookup must come before the prefix checks. jmp and setflag start with j and set but
      // are listed here, so they return before the condition-code tests could reject them.
      for (String mnem : MNEMONICS) {
         if (mnemonic.equals(mnem)) {
            return mnemonic;
         }
      }

      // Any other j name must be j followed by a key of conditionCodes: jge returns j, while jfoo
      // throws.
      if (mnemonic.startsWith("j")) {
         for (String cc : (Set<String>) conditionCodes.keySet()) {
            if (mnemonic.equals("j" + cc)) {
               return "j";
            }
         }
         throw new IllegalArgumentException("Strange command starting with j: " + mnemonic);
      }

      // The same rule applies to each entry of registerNamesArray: setz returns set and cmovnz
      // returns cmov, while a set or cmov name with an unknown suffix throws.
      for (String rnp : registerNamesArray) {
         if (mnemonic.startsWith(rnp)) {
            for (String cc : (Set<String>) conditionCodes.keySet()) {
               if (mnemonic.equals(rnp + cc)) {
                  return rnp;
               }
            }
            throw new IllegalArgumentException("Strange command starting with set: " + mnemonic);
         }
      }

      // unrecognized mnemonics are passed through unchanged
      return original;

   }

   /**
    * Returns the operand width in bytes, or -1 for commands whose size is not taken from register
    * operands. An explicit size prefix wins. Otherwise the first non-memory register operand sets
    * the size and every later one must match. Throws when suffix notation is used, when register
    * sizes disagree, or when no size can be found.
    */
   @Override
   protected int operandSize(AsmLine line) {
      String mnemonic = line.mnemonic;
      mnemonic = mnemonic.replaceAll("/[a-z0-9]+ ", "");
      mnemonic = mnemonic.replaceAll("^~", "").trim();
      // Size letters after the name, as in "mov.b", are rejected; the prefix form "b.mov" is read
      // below.
      if (mnemonic.matches(".*[.][a-z]$")) {
         throw new RuntimeException("Do not use suffixes for x86: " + line);
      }
      // Prefix letters map b to 1, w to 2, l to 4, q to 8 and e to 10 bytes; they are tested on
      // the raw mnemonic before any normalization.
      if (mnemonic.startsWith("b."))
         return 1;
      if (mnemonic.startsWith("w."))
         return 2;
      if (mnemonic.startsWith("l."))
         return 4;
      if (mnemonic.startsWith("q."))
         return 8;
      if (mnemonic.startsWith("e."))
         return 10;
      // The normalized base command picks out control flow, pseudo-commands, operand-less FPU
      // commands and the signed or unsigned mult and div helpers, all of which return -1.
      String bc = getMnemonic(line);
      //@formatter:off
      if ("j".equals(bc) || "jmp".equals(bc) || "jmp2".equals(bc) || "call".equals(bc) || "ret".equals(bc)
            || "msdoslibcall".equals(bc) || "linuxlibcall".equals(bc) || "rlvs".equals(bc) || "nop".equals(bc)
            || "synnop".equals(bc) || "terminated".equals(bc)
            || "data".equals(bc) || "section".equals(bc) || "macro".equals(bc) || "trashflags".equals(bc)
            || "saveflags".equals(bc) || "restoreflags".equals(bc) || "setflag".equals(bc) || "unknown".equals(bc)
            || "undef".equals(bc) || "stc".equals(bc) || "postnoreturncallmarker".equals(bc) || "codesectionendmarker".equals(bc) ||
            "fclex".equals(bc) || "fdecstp".equals(bc) || "fincstp".equals(bc) || 
            "fninit".equals(bc) || "finit".equals(bc) || "fpop".equals(bc) || "fchs".equals(bc) ||
            "fld1".equals(bc) || "fld2".equals(bc) || "fldpi".equals(bc) || "fldz".equals(bc) || "fldl2e".equals(bc) ||
            "fldln2".equals(bc) || "fldl2t".equals(bc) || "fldlg2".equals(bc) ||
            "fnop".equals(bc) || "fprem".equals(bc) || "fprem1".equals(bc) || 
            "fptan".equals(bc) || "frndint".equals(bc) || "fscale".equals(bc) || "fsin".equals(bc) || 
            "fsincos".equals(bc) || "fsqrt".equals(bc) || "fxam".equals(bc) || "ftst".equals(bc) ||
            "fxtract".equals(bc) || "fyl2x".equals(bc) || "fyl2xp1".equals(bc) ||
            "narrow".equals(bc) ||
            bc.matches("^(un)?signed(mult|div).*$")) {
        // commands without an operand size taken from register operands
        return -1;
      }
      //@formatter:on
      int opsize = -1;
      // In a shift or rotate, a cl count as second operand is skipped, so "shl eax, cl" takes
      // eax's size and cannot trip the mismatch check.
      boolean shift_hack = "shr".equals(bc) || "shl".equals(bc) || "sar".equals(bc) || "sal".equals(bc) || "ror".equals(bc) || "rol".equals(bc);
      for (int i = 0; i < line.operands.length; i++) {
         String operand = line.operands[i];
         if (operand.endsWith("]"))
            // memory access should not influence on operand size
            continue;
         if (shift_hack && i == 1 && "cl".equals(operand)) {
            continue;
         }
         // Only operands the formatter knows as registers count, so immediates and other text
         // leave opsize alone. For "mov ax, ebx" the exception fires if the two registers report
         // different sizes.
         if (formatter.isKnownRegister(operand)) {
            int sz = formatter.getRegisterSize(operand);
            if (opsize == -1) {
               opsize = sz;
            } else if (opsize != sz)
               throw new RuntimeException("Different register sizes in " + line);
         }
      }
      if (opsize != -1)
         return opsize;

      // Reached when no size prefix was given and no operand outside brackets is a known register.
      throw new RuntimeException("don't know the opsize for " + line + " (basecommand=" + bc + ")");
   }

   /**
    * Accepts 0x-prefixed hex text only; the digits after 0x are read in base 16, so "0x1f" becomes
    * a constant of 31 at the given size.
    */
   @Override
   public IntConstant createImmediate(String s, int size) {
      assert s.startsWith("0x");
      return createConstant(new BigInteger(s.substring(2), 16), size);
   }

   @Override
   public FloatConstant createTarget(String target, int size) {
      throw new UnsupportedOperationException();
   }

   /**
    * Builds an address from "first:second" register text. With a segment register first, the
    * result is the normalized segment plus the zero-extended offset, both at the parser's operand
    * size. Otherwise both must be Reg_2 registers, each zero-extended to 4 bytes. The first then
    * goes through TruncateNode with constant 16 and is ORed with the second, all at 4 bytes.
    */
   @Override
   protected Expression2 createSegmentPair(String s, int size) {
      String[] x = StringUtil2.split(s, ':');
      assert x.length == 2;
      assert isRegister(x[0]) && isRegister(x[1]);
      // Both registers are created with size -1, so each keeps the size of its own register type.
      Register seg = createRegister2(x[0], -1);
      Register off = createRegister2(x[1], -1);
      Expression2 dest;
      if (formatter.isSegmentRegister(x[0])) {
         NormalizeNode seg2 = new NormalizeNode(seg);
         seg2.setPrimitiveSize(getOperandSize().getBytes());

         Expression2 off2 = new ZeroExtendExpr(off);
         off2.setPrimitiveSize(getOperandSize().getBytes());
         dest = new SumOperation(seg2, off2);
         dest.setPrimitiveSize(getOperandSize().getBytes());
      } else {
         assert formatter.getRegisterType(x[0]) == RegisterType.Reg_2;
         assert formatter.getRegisterType(x[1]) == RegisterType.Reg_2;
         Expression2 seg2 = new ZeroExtendExpr(seg);
         seg2.setPrimitiveSize(4);
         Expression2 off2 = new ZeroExtendExpr(off);
         off2.setPrimitiveSize(4);
         Expression2 seg3 = new TruncateNode(seg2, createConstant(16L, 4));
         seg3.setPrimitiveSize(4);
         dest = OrNode.of(seg3, off2);
         dest.setPrimitiveSize(4);
      }
      return dest;
   }

   /**
    * Names starting with l become symbol references and 0x text becomes a parsed address, each
    * with "(loc)" removed, so "0x401000(loc)" hands "401000" to AddressFactory.parse. Anything
    * else throws.
    */
   @Override
   protected WrappedValue createGlobal2(String s, int size) {
      WrappedValue val;
      if (s.startsWith("l")) {
         val = new WrappedValue(new SymbolName(s.replace("(loc)", "")));
      } else if (s.startsWith("0x")) {
         s = s.replace("(loc)", "");
         val = new WrappedValue(AddressFactory.parse(s.substring(2)));
      } else {
         throw new RuntimeException("createGlobal(s='" + s + "')");
      }
      return val;
   }

   /**
    * A global is lowercase hex text ending in "(loc)" and a plain number is lowercase hex with
    * nothing after it, so "0xFF" matches neither.
    */
   private static final Pattern GLOBAL_PATTERN = Pattern.compile("^0x[0-9a-f]+(\\(loc\\))$");
   private static final Pattern NUMBER_PATTERN = Pattern.compile("^0x[0-9a-f]+$");

   /**
    * Checks run in the order register, register pair, global, number; everything else counts as
    * Complex.
    */
   @Override
   protected OperandType classifyOperand(String x) {
      if (formatter.isKnownRegister(x))
         return OperandType.Register;
      if (formatter.isRegisterPair(x))
         return OperandType.RegisterPair;
      if (GLOBAL_PATTERN.matcher(x).matches())
         return OperandType.Global;
      if (NUMBER_PATTERN.matcher(x).matches())
         return OperandType.NumberInt;
      return OperandType.Complex;
   }

   @Override
   protected List unsupportedOperands(String s) {
      throw new RuntimeException();
   }

   @Override
   public int getRegisterSize(String regName) {
      return formatter.getRegisterSize(regName);
   }

   /**
    * Only a Register named sp in the word mode, or named esp in the long mode, counts; any other
    * expression or size mode gives false.
    */
   @Override
   public boolean isStackPointer(Expression2 reg) {
      if (reg instanceof Register) {
         Register r = (Register) reg;
         String regName = formatter.getRegisterName(r);
         if (sizeMode == OperandSize.Word && "sp".equals(regName))
            return true;
         if (sizeMode == OperandSize.Long && "esp".equals(regName))
            return true;
      }
      return false;
   }

   @Override
   protected String getFlagPrefix() {
      return "eflags";
   }

   /**
    * Address, stack and word widths all report the byte count of the default size mode.
    */
   @Override
   public int getAddressBits() {
      return sizeMode.getBytes();
   }

   @Override
   public int getStackBits() {
      return sizeMode.getBytes();
   }

   @Override
   public boolean acceptsRegister(Register regName) {
      return true;
   }

   /**
    * Uses the formatter's native-size test, not the formatter's isKnownRegister that
    * classifyOperand and createRegister2 call.
    */
   @Override
   public boolean isKnownRegister(String regName) {
      return formatter.isNativeSizeRegister(regName);
   }

   /**
    * Requires a register whose type size is 10 bytes, since createRegister2 throws on any other
    * size; flag registers skip that check.
    */
   @Override
   public Expression2 parseRegister(String s) {
      return createRegister2(s, 10);
   }

   /**
    * Returns register names, not registers. A TreeSet removes duplicates, then esp, ds and ss are
    * dropped, along with ax, bx, cx or dx whenever their e-form is present. The formatter then
    * applies its own order, so {eax, ax, esp, ecx} yields eax and ecx.
    */
   @Override
   public List sortRegisters(Set regs) {
      Set tmp = new TreeSet();
      for (Register r : (Set<Register>) regs) {
         String name = registerNameOf(r);
         tmp.add(name);
      }
      tmp.remove("esp");

      tmp.remove("ds");
      tmp.remove("ss");

      for (String name : new String[] { "ax", "bx", "cx", "dx" }) {
         if (tmp.contains("e" + name))
            tmp.remove(name);
      }

      List result = new ArrayList(tmp);

      formatter.sortByRegisterOrder(result);

      return result;
   }

   @Override
   public Expression2 parseOperand(String r, int size) {
      return createRegister2(r, size);
   }

   /**
    * Builds a Register named by the formatter's getSuffix of the text. Flag types get a bit size
    * with no size check. Other types must match the requested size unless it is -1, then take a
    * float or primitive size by type. Unknown names throw, listing the known ones.
    */
   @Override
   public Register createRegister2(String n, int size) {
      String name = n;
      if (formatter.isKnownRegister(name)) {
         String actualName = formatter.getSuffix(name);
         Register result = new Register(actualName);
         RegisterType nt = formatter.getRegisterType(name);
         if (nt.isFlag()) {
            result.setBitSize();
         } else {
            int size2 = nt.getSize();
            if (size != -1 && size != size2)
               throw new RuntimeException(String.format("createRegister('%s', given-size=%d, size-from-reg-type=%d)", name, size, size2));
            if (nt.isFloat()) {
               result.setFloatSize(size2);
            } else {
               result.setPrimitiveSize(size2);
            }
         }
         return result;
      }
      throw new RuntimeException("Unknown register '" + name + "' have " + formatter.getRegisterNames());
   }

   @Override
   public String formatOperand(ReturnRegister returnRegister, int size) {
      return formatter.getScratchRegister(returnRegister, size);
   }

   @Override
   public Register resizeRegister(Register r, int size) {
      throw new RuntimeException();
   }

   /**
    * Returns null when the formatter has no register of that type; otherwise it creates one with
    * size -1, so no size check applies.
    */
   @Override
   public Register registerForType(Register r, RegisterType type) {
      String res = formatter.findRegisterOfType(r, type);
      if (res == null)
         return null;
      return createRegister2(res, -1);
   }

   /**
    * Parses "segment:[terms]" into a sum at the given size. For size 4, "ds:[ebx+esi*4-0x10]"
    * yields the normalized ds, ebx, a ShiftExpr of esi with constant 4, and the negation of
    * constant 16. Registers narrower than the size are wrapped in a ResizeExpr. Globals and
    * immediates are built and sized, then negated when a minus leads them.
    */
   @Override
   protected Expression2 createComplex2(String s, AccessMode accessMode, int size, NumberType nt) {
      String original = s;
      List numbers = new ArrayList();
      String[] x = StringUtil2.split(s, ':');
      // The segment prefix is mandatory: text with no colon, or with more than one, throws before
      // any term is parsed.
      if (x.length != 2) {
         throw new RuntimeException("Segment missing in " + s + " result=" + Arrays.toString(x));
      }
      assert formatter.isSegmentRegister(x[0]);
      Expression2 e = new NormalizeNode(createRegister2(x[0], -1));
      e.setPrimitiveSize(size);
      numbers.add(e);
      s = x[1];
      assert s.startsWith("[");
      assert s.endsWith("]");
      s = s.substring(1); // remove [
      s = s.substring(0, s.length() - 1); // remove ]
      // Subtraction is rewritten as addition of a negative term so that one split on + separates
      // every term; "ebx-0x10" becomes "ebx" and "-0x10".
      s = s.replace("-", "+-");
      String[] parts = StringUtil2.split(s, '+');
      for (String ss : parts) {
         if (isRegister(ss)) {
            e = (Expression2) createRegister2(ss, -1);
            // Only a size mismatch triggers wrapping, and the assertion requires the register to
            // be smaller than the access size.
            if (e.size.getSize() != size) {
               assert e.size.getSize() < size : String.format("createComplex('%s', size=%d) exp.size=%s", s, size, e.size);
               e = new ResizeExpr(e);
               e.setPrimitiveSize(size);
            }
            numbers.add(e);
            continue;
         }
         if (ss.contains("*")) {
            // Multiplied by (1, 2, 4 or 8)
            String[] x2 = StringUtil2.split(ss, '*');
            assert x2.length == 2;
            Register reg = createRegister2(x2[0], -1);
            // The parsed factor itself becomes the ShiftExpr's constant operand at the access
            // size.
            int factor = Integer.parseInt(x2[1]);
            assert (factor == 1 || factor == 2 || factor == 4 || factor == 8) : "createComplex('" + original + "', " + size + ") " + factor;
            IntConstant exp = createConstant(factor, size);
            ShiftExpr e2 = new ShiftExpr(reg, exp);
            e2.setPrimitiveSize(size);
            numbers.add(e2);
            continue;
         }
         boolean isNeg = false;
         if (ss.startsWith("-")) {
            isNeg = true;
            ss = ss.substring(1);
         }
         // With any minus removed, the term must be a global or a hex number.
         if (isGlobal(ss)) {
            e = createGlobalExpression(ss, size, accessMode, nt);
         } else {
            assert isNumberInt(ss) : "createComplex('" + original + "', " + size + ") " + ss;
            e = createImmediate(ss, size);
         }
         e.setPrimitiveSize(size);
         if (isNeg) {
            e = new NegationExpr(e);
            e.setPrimitiveSize(size);
         }
         numbers.add(e);
      }
      // A single collected term is returned unwrapped rather than as a one-element sum; either way
      // the result is set to the access size.
      Expression2 result;
      if (numbers.size() == 1)
         result = (Expression2) numbers.get(0);
      else
         result = new SumOperation(numbers);
      result.setPrimitiveSize(size);
      return result;
   }

   @Override
   public boolean validateRegister(Register r) {
      throw new RuntimeException();
   }

   @Override
   public String registerNameForSize(int size) {
      return formatter.accumulatorOfSize(size);
   }

   @Override
   public int getWordBits() {
      return sizeMode.getBytes();
   }

   @Override
   public String registerNameOf(Register r) {
      return formatter.getRegisterName(r);
   }

   @Override
   protected boolean isSpecialRegister(String right) {
      return formatter.isValidRegister(right);
   }

   public OperandFormatter collectFlagNames() {
      return formatter;
   }

   /**
    * Maps each flag-typed formatter register name to its flag index in a TreeMap, so iteration
    * runs in ascending index order; if two names share an index, the later one is kept.
    */
   @Override
   protected SortedMap getSortedFlags() {
      SortedMap flagMap = new TreeMap();
      for (String flag : (Set<String>) formatter.getRegisterNames()) {
         if (!formatter.getRegisterType(flag).isFlag())
            continue;
         flagMap.put(flagOf(flag).getIndex(), flag);
      }
      return flagMap;
   }

   /**
    * Returns a freshly built list from buildFlagMap on every call.
    */
   @Override
   protected Collection getFlagEntries() {
      return buildFlagMap();
   }

}
