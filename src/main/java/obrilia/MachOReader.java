package obrilia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MachOReader extends BinaryFile {

  private static final Log log = Log.get(MachOReader.class);

  private static final int ONE = 1;

  private static final boolean ENABLED = true;

  private static final Set<String> ignoredSymbols = newIgnoredSymbols();

  private boolean is64Bit;

  private OperandSize primaryType = OperandSize.Quad;
  private OperandSize secondaryType = OperandSize.Quad;

  private static Set<String> newIgnoredSymbols() {
    return new HashSet<>();
  }

  public MachOReader(File file) {
    super(file);
  }

  @Override
  public Image parse(FileInputStream input) {
    Monitor m = MonitorProvider.getFactory().begin("read image", 1);
    FileChannel c = input.getChannel();
    MappedByteBuffer buffer;
    try {
      buffer = c.map(FileChannel.MapMode.READ_ONLY, 0, c.size());
    } catch (IOException exc) {
      throw rethrow(exc);
    }
    buffer.order(ByteOrder.LITTLE_ENDIAN);

    // struct mach_header_64 {
    //    uint32_t  magic;    /* mach magic number identifier */
    //    cpu_type_t  cputype;  /* cpu specifier */
    //    cpu_subtype_t cpusubtype; /* machine specifier */
    //    uint32_t  filetype; /* type of file */
    //    uint32_t  ncmds;    /* number of load commands */
    //    uint32_t  sizeofcmds; /* the size of all the load commands */
    //    uint32_t  flags;    /* flags */
    //    uint32_t  reserved; /* reserved */
    // };

    int magic = buffer.getInt();
    int cputype = buffer.getInt();
    // Bit 24 (0x01000000) of cputype marks a 64-bit CPU. This is the same test cpuTypeName uses.
    is64Bit = (cputype & ONE<<24) != 0;

    int cpusubtype = buffer.getInt();
    int filetype = buffer.getInt();
    int ncmds = buffer.getInt();
    int sizeofcmds = buffer.getInt();
    int flags = buffer.getInt();
    // Only the 64-bit header has the extra reserved word. The 32-bit header is 28 bytes, the
    // 64-bit header 32.
    boolean is64magic = (magic == -17958193); // 0xfeedfacf
    if (is64magic) {
      // struct mach_header_64 additionally has the word uint32_t reserved
      int reserved = buffer.getInt();
    }
    // Only 64-bit images are supported. The load-command parsing below assumes the 64-bit layouts
    // throughout.
    assert is64magic == is64Bit;
    assert is64Bit;

    List<MachOSegment> mySegments = new ArrayList<>();
    List<MachOSymbol> mySymbols = new ArrayList<>();
    Set<MachOSegment> zeroFillSections = new HashSet<>();
    long fileStartVm = Long.MAX_VALUE;
    long fileEndVm = Long.MIN_VALUE;
    List<Long> baseAddresses = new ArrayList<>();
    // load commands

    for (int i1 = 0; i1 < ncmds; ++i1) {
      int cmd = buffer.getInt();
      int cmdsize = buffer.getInt();

      if (cmd == 0x19) { // LC_SEGMENT_64

        // struct segment_command_64 {
        //   uint32_t  cmd;    /* LC_SEGMENT_64 */
        //   uint32_t  cmdsize;  /* includes sizeof section_64 structs */
        //   char    segname[16];  /* segment name */
        //   uint64_t  vmaddr;   /* memory address of this segment */
        //   uint64_t  vmsize;   /* memory size of this segment */
        //   uint64_t  fileoff;  /* file offset of this segment */
        //   uint64_t  filesize;   /* amount to map from the file */
        //   vm_prot_t maxprot;  /* maximum VM protection */
        //   vm_prot_t initprot;   /* initial VM protection */
        //   uint32_t  nsects;   /* number of sections in segment */
        //   uint32_t  flags;    /* flags */
        // };

        String segname;
        {
          byte[] a = new byte[16];
          buffer.get(a);
          segname = readCString(a);
        }
        long vmaddr = buffer.getLong();
        long vmsize = buffer.getLong();
        long fileoff = buffer.getLong();
        long filesize = buffer.getLong();
        int maxprot = buffer.getInt();
        int initprot = buffer.getInt();
        int nsects = buffer.getInt();

        // The base addresses are collected per segment, but nothing here reads them.
        baseAddresses.add(vmaddr);

        int flags2 = buffer.getInt();

        // struct section_64 {

        //   char      sectname[16];   /* name of this section */
        //   char      segname[16];    /* segment this section goes in */
        //   uint64_t  addr;     /* memory address of this section */
        //   uint64_t  size;     /* size in bytes of this section */
        //   uint32_t  offset;   /* file offset of this section */
        //   uint32_t  align;    /* section alignment (power of 2) */
        //   uint32_t  reloff;   /* file offset of relocation entries */
        //   uint32_t  nreloc;   /* number of relocation entries */
        //   uint32_t  flags;    /* flags (section type and attributes)*/
        //   uint32_t  reserved1;  /* reserved (for offset or index) */
        //   uint32_t  reserved2;  /* reserved (for count or sizeof) */
        //   uint32_t  reserved3;  /* reserved */
        // };

        boolean _w = (initprot & 2) != 0;
        boolean _x = (initprot & 4) != 0;

        for (int i2 = 0; i2 < nsects; i2++) {
          String sectname;
          {
            byte[] a = new byte[16];
            buffer.get(a);
            sectname = readCString(a);
          }

          String segname2;
          {
            byte[] a = new byte[16];
            buffer.get(a);
            segname2 = readCString(a);
          }

          long addr = buffer.getLong();
          long size = buffer.getLong();
          int offset = buffer.getInt();
          int align = buffer.getInt();
          int reloff = buffer.getInt();
          int nreloc = buffer.getInt();
          int flags3 = buffer.getInt();
          long reserved1 = buffer.getInt();
          long reserved2 = buffer.getInt();
          long reserved3 = buffer.getInt();

          assert segname.equals(segname2);
          assert nreloc == 0;
          // S_ATTR_PURE_INSTRUCTIONS or S_ATTR_SOME_INSTRUCTIONS
          boolean hasCode = (flags3 & 0x80000000) != 0 || (flags3 & 0x400) != 0;
          if (hasCode) {
            assert _x;
          }

          // reserved2 is passed as the entry size. The LC_DYSYMTAB branch divides by it to count
          // stub slots.
          MachOSegment s = new MachOSegment(
            segname,
            sectname,
            addr,
            offset,
            size,
            _w,
            _x,
            hasCode,
            reserved2
          );
          mySegments.add(s);
          if (sectionType(flags3).endsWith("ZEROFILL")) {
            zeroFillSections.add(s);
          }
          // Empty sections are kept in the list but marked unused. They are then left out of the
          // image bounds, the entry-point search and image assembly.
          boolean used = s.size > 0L;
          s.used = used;
          if (used) {
            fileStartVm = Math.min(fileStartVm, addr);
            // fileEndVm is exclusive, one past the last byte of the highest used section.
            fileEndVm = Math.max(fileEndVm, (addr + size));
          }
        }

      } else if (cmd == 0x80000022) { // LC_DYLD_INFO_ONLY

        // struct dyld_info_command {   /* for compressed LINKEDIT images */
        //   uint32_t  cmd;    /* LC_DYLD_INFO or LC_DYLD_INFO_ONLY */
        //   uint32_t  cmdsize;  /* sizeof(struct dyld_info_command) */
        //   uint32_t  rebase_off;/* file offset to rebase info  */
        //   uint32_t  rebase_size;/* size of rebase info   */
        //   uint32_t  bind_off; /* file offset to binding info   */
        //   uint32_t  bind_size;/* size of binding info  */
        //   uint32_t  weak_bind_off;/* file offset to weak binding info   */
        //   uint32_t  weak_bind_size; /* size of weak binding info  */
        //   uint32_t  lazy_bind_off;/* file offset to lazy binding info */
        //   uint32_t  lazy_bind_size; /* size of lazy binding infs */
        //   uint32_t  export_off; /* file offset to lazy binding info */
        //   uint32_t  export_size;  /* size of lazy binding infs */
        // };

        int rebase_off = buffer.getInt();
        int rebase_size = buffer.getInt();
        int bind_off = buffer.getInt();
        int bind_size = buffer.getInt();
        int weak_bind_off = buffer.getInt();
        int weak_bind_size = buffer.getInt();
        int lazy_bind_off = buffer.getInt();
        int lazy_bind_size = buffer.getInt();
        int export_off = buffer.getInt();
        int export_size = buffer.getInt();
      } else if (cmd == 2) { // LC_SYMTAB

        // struct symtab_command {
        //  uint32_t  cmd;  /* LC_SYMTAB */
        //  uint32_t  cmdsize;  /* sizeof(struct symtab_command) */
        //  uint32_t  symoff; /* symbol table offset */
        //  uint32_t  nsyms;  /* number of symbol table entries */
        //  uint32_t  stroff; /* string table offset */
        //  uint32_t  strsize;  /* string table size in bytes */
        // };

        int symoffF = buffer.getInt();
        int nsyms = buffer.getInt();
        int stroff = buffer.getInt();
        int strsize = buffer.getInt();
        // The symbol table is read out of line. The cursor is saved here and restored at the end
        // so the next load command is read from the right place.
        int old = buffer.position();
        buffer.position(symoffF);
        for (int i = 0; i < nsyms; i++) {
          MachOSymbol symbol = readSymbol(buffer, i, stroff, strsize);
          mySymbols.add(symbol);
          // Symbols with a nonzero value, other than the two names below, go straight into the
          // symbol list with an unknown kind. The assert flags these cases when assertions are on.
          if (symbol.value != 0L) {
            if (symbol.name.equals("radr://5614542") || symbol.name.equals("__mh_execute_header")) {
              continue;
            }
            assert false : "Check me for "+symbol;
            Symbol symbol0 = new Symbol(
              AddressFactory.of(symbol.value),
              symbol.name,
              SymbolKind.UNKNOWN,
              SymbolSource.BINARY
            );
            sections.add(symbol0);
          }
        }
        buffer.position(old);

      } else
      if (cmd == 0xb) { // LC_DYSYMTAB

        // struct dysymtab_command {         ///+ 80
        //    uint32_t  cmd;      /* LC_DYSYMTAB */
        //    uint32_t  cmdsize;  /* sizeof(struct dysymtab_command) */
        //    uint32_t  ilocalsym; /* index to local symbols */
        //    uint32_t  nlocalsym; /* number of local symbols */
        //    uint32_t  iextdefsym;/* index to externally defined symbols */
        //    uint32_t  nextdefsym;/* number of externally defined symbols */
        //    uint32_t  iundefsym; /* index to undefined symbols */
        //    uint32_t  nundefsym; /* number of undefined symbols */
        //    uint32_t  tocoff;    /* file offset to table of contents */
        //    uint32_t  ntoc;     /* number of entries in table of contents */
        //    uint32_t  modtaboff; /* file offset to module table */
        //    uint32_t  nmodtab;  /* number of module table entries */
        //    uint32_t  extrefsymoff;/* offset to referenced symbol table */
        //    uint32_t  nextrefsyms;/* number of referenced symbol table entries */
        //    uint32_t  indirectsymoff; /* file offset to the indirect symbol table */
        //    uint32_t  nindirectsyms;  /* number of indirect symbol table entries */
        //    uint32_t  extreloff; /* offset to external relocation entries */
        //    uint32_t  nextrel;  /* number of external relocation entries */
        //    uint32_t  locreloff; /* offset to local relocation entries */
        //    uint32_t  nlocrel;  /* number of local relocation entries */
        // };

        int ilocalsym = buffer.getInt();
        int nlocalsym = buffer.getInt();
        int iextdefsym = buffer.getInt();
        int nextdefsym = buffer.getInt();
        int iundefsym = buffer.getInt();
        int nundefsym = buffer.getInt();
        int tocoff = buffer.getInt();
        int ntoc = buffer.getInt();
        int modtaboff = buffer.getInt();
        int nmodtab = buffer.getInt();
        int extrefsymoff = buffer.getInt();
        int nextrefsyms = buffer.getInt();
        int indirectsymoff = buffer.getInt();
        int nindirectsyms = buffer.getInt();
        int extreloff = buffer.getInt();
        int nextrel = buffer.getInt();
        int locreloff = buffer.getInt();
        int nlocrel = buffer.getInt();

        // This needs the __stubs section from an LC_SEGMENT_64 read earlier in the load commands.
        // Without it, findStubsSection throws.
        MachOSegment stubSection = findStubsSection(mySegments);
        // Indirect symbol entries map one to one onto stub slots. For example, a __stubs size of
        // 0x60 with an entry size of 12 gives 8 slots, named at address, address+12, and so on.
        long countL = stubSection.size / stubSection.entrySize;
        int count = Math.toIntExact(countL);
        for (int i = 0; i < Math.min(nindirectsyms, count); i++) {
          // This is an absolute read, so the load-command cursor stays where it is. Each indirect
          // entry is a 4-byte index into mySymbols.
          int symIdx = buffer.getInt(indirectsymoff + 4 * i);
          // mySymbols is filled by LC_SYMTAB, so that command must come before LC_DYSYMTAB for
          // this index to resolve.
          MachOSymbol sym = mySymbols.get(symIdx);
          Symbol symbol0 = new Symbol(
            AddressFactory.of(stubSection.address + i * stubSection.entrySize),
            sym.name,
            SymbolKind.FUNCTION,
            SymbolSource.BINARY
          );
          sections.add(symbol0);
        }

      } else
      if (cmd == 0xe) { // LC_LOAD_DYLINKER

        // struct dylinker_command {
        //  uint32_t  cmd;  /* LC_ID_DYLINKER, LC_LOAD_DYLINKER or LC_DYLD_ENVIRONMENT */
        //  uint32_t  cmdsize;  /* includes pathname string */
        //  union lc_str  name; /* dynamic linker's path name */
        // };

        int x = buffer.getInt(); // offset of the path name
        assert x == 12;
        // The path runs from offset 12 to the end of the command, padding included. readCString
        // stops at the first NUL.
        byte[] dylinker = new byte[cmdsize - 12];
        buffer.get(dylinker);
        readCString(dylinker);
      } else
      if (cmd == 0x1b) { // LC_UUID

        byte[] a = new byte[16];
        buffer.get(a);
        formatUuid(a);
      } else
      if (cmd == 0x80000028) { // LC_MAIN

        // struct entry_point_command {
        //   uint32_t  cmd;    /* LC_MAIN only used in MH_EXECUTE filetypes */
        //   uint32_t  cmdsize;  /* 24 */
        //   uint64_t  entryoff; /* file (__TEXT) offset of main() */
        //   uint64_t  stacksize;/* if not zero, initial stack size */
        // }

        assert cmdsize == 24;
        long data_offset = buffer.getLong(); // file (__TEXT) offset of main()
        long stacksize = buffer.getLong();

        // find entrypoint __text section
        long entrypointVm = 0L;
        for (MachOSegment segment : mySegments) {
          if (!segment.used) {
            continue;
          }
          // Only used code sections are checked, so an entry offset that falls in a data section
          // leaves entrypointVm at 0.
          if (!segment.code) {
            continue;
          }
          if (segment.containsFileOffset(data_offset)) {
            // The entry offset is converted to a VM address through the section that holds it. For
            // example, an entryoff of 0x3f50 in a section with file offset 0x3f50 at address
            // 0x100003f50 gives 0x100003f50.
            long delta = data_offset - segment.fileOffset;
            entrypointVm = segment.address + delta;
          }
        }
        assert entrypointVm != 0L;
        entryPoint = entrypointVm;
      } else

      // we ignore those for now
      if (cmd == 0x26 // LC_FUNCTION_STARTS
        || cmd == 0x1d // LC_CODE_SIGNATURE
        || cmd == 0x29 // LC_DATA_IN_CODE
      ) {
        // struct linkedit_data_command {
        //   uint32_t  cmd;    /* LC_CODE_SIGNATURE, LC_SEGMENT_SPLIT_INFO, LC_FUNCTION_STARTS, */
        //             /* LC_DATA_IN_CODE, LC_DYLIB_CODE_SIGN_DRS, */
        //             /* LC_ATOM_INFO or LC_OPTIMIZATION_HINT */
        //   uint32_t  cmdsize;  /* sizeof(struct linkedit_data_command) */
        //   uint32_t  dataoff;  /* file offset of data in __LINKEDIT segment */
        //   uint32_t  datasize; /* file size of data in __LINKEDIT segment  */
        // };
        assert cmdsize == 16;
        int dataoff = buffer.getInt();
        int datasize = buffer.getInt();
      } else

      {
        // This skips the unhandled command's body. cmdsize includes the 8 bytes of cmd and cmdsize
        // that were already read.
        byte[] args = new byte[cmdsize - 8];
        buffer.get(args);
      }
    }

    assert fileStartVm != Long.MAX_VALUE;
    // The image base is fileStartVm rounded down to a 1 MiB boundary (low 20 bits cleared), so the
    // heap covers everything from that boundary up to the end of the highest used section. For
    // example, a first section at 0x100003f50 gives a base of 0x100000000.
    long imageBase = FileUtils.clearLowBits(fileStartVm, 20);
    long imageSize = fileEndVm - imageBase;
    assert imageSize < ONE*150_000_000 : String.format(
      "first=0x%08x last=0x%08x size=%d=0x%08x base=0x%08x (last-first)=%d",
      fileStartVm,
      fileEndVm,
      imageSize,
      imageSize,
      imageBase,
      (fileEndVm - fileStartVm)
    );
    // The casts below depend on these range checks rather than silently truncating.
    checkIntRange(imageSize);
    // The whole image lives in one heap buffer indexed from imageBase, so its size must fit in an
    // int. checkIntRange throws before this allocation if it does not.
    ByteBuffer heap = ByteBuffer.allocate((int) imageSize);
    heap.order(ByteOrder.LITTLE_ENDIAN);

    // Assemble image.

    for (MachOSegment info : mySegments) {
      if (!info.used) {
        continue;
      }
      SectionKind kind;
      if (info.code) {
        kind = SectionKind.TEXT;
      } else {
        if ("__bss".equals(info.sectionName) || zeroFillSections.contains(info)) {
          kind = SectionKind.BSS;
        } else {
          kind = SectionKind.DATA;
        }
      }
      boolean isReadOnly = !info.writable;
      checkIntRange(info.size);
      Section section = new Section(kind, info.sectionName, AddressFactory.of(info.address),
        (int) info.size, isReadOnly);
      segments.add(section);

      // BSS sections are not backed by file bytes. They are left as the zeros that
      // ByteBuffer.allocate gives the heap.
      boolean hasFile = kind != SectionKind.BSS;
      if (hasFile) {
        // copy segment data
        buffer.clear();
        seekBuffer(buffer, info.fileOffset);
        long pos2 = buffer.position() + info.size;
        // The limit bounds the slice to exactly info.size bytes, so heap.put copies only this
        // section's bytes.
        limitBuffer(buffer, pos2);
        ByteBuffer slice = buffer.slice();
        // The section's heap position is its VM address relative to imageBase, not its file
        // offset.
        long offset = info.address - imageBase;
        seekBuffer(heap, offset);
        heap.put(slice);
        // This leaves the mapped buffer with its full range again for any later absolute reads.
        buffer.clear();
      }
    }

    Image image = new Image(heap, imageBase);
    m.addBytes(ONE);
    m.finish();
    return image;
  }

  private MachOSegment findStubsSection(List<MachOSegment> segments) {
    for (MachOSegment segment : segments) {
      if (segment.sectionName.equals("__stubs")) {
        return segment;
      }
    }
    throw new RuntimeException();
  }

  /**
   * The symbol is read at the buffer's current position, 16 bytes per nlist_64 entry, which
   * advances the cursor. The name is resolved by an absolute read, so the cursor is unaffected.
   * idx and strsize are not used.
   */
  private MachOSymbol readSymbol(MappedByteBuffer buffer, int idx, int stroff, int strsize) {
    int n_strx = buffer.getInt();
    byte n_type = buffer.get();
    byte n_sect = buffer.get();
    short n_desc = buffer.getShort();
    long n_value = buffer.getLong();
    String name = readName(buffer, stroff, n_strx);
    return new MachOSymbol(this, name, n_type, n_sect, n_desc, n_value);
  }

  private String sectionAttributes(int n) {
    // The low byte holds the section type, so only the attribute bits are looked up here.
    int flags = n & 0xFFFFFF00;
    Map<Integer, String> table = new LinkedHashMap<>();
    table.put(0x80000000, "S_ATTR_PURE_INSTRUCTIONS");
    table.put(0x40000000, "S_ATTR_NO_TOC");
    table.put(0x20000000, "S_ATTR_STRIP_STATIC_SYMS");
    table.put(0x10000000, "S_ATTR_NO_DEAD_STRIP");
    table.put(0x08000000, "S_ATTR_LIVE_SUPPORT");
    table.put(0x04000000, "S_ATTR_SELF_MODIFYING_CODE");
    table.put(0x02000000, "S_ATTR_DEBUG");
    table.put(0x400, "S_ATTR_SOME_INSTRUCTIONS");
    table.put(0x200, "S_ATTR_EXT_RELOC");
    table.put(0x100, "S_ATTR_LOC_RELOC");
    return joinFlagNames(flags, table);
  }

  private String sectionType(int sectionFlags) {
    String kindName;
    switch (sectionFlags & 0xFF) {
      case 0: kindName = "S_REGULAR"; break;
      case 1: kindName = "S_ZEROFILL"; break;
      case 2: kindName = "S_CSTRING_LITERALS"; break;
      case 3: kindName = "S_4BYTE_LITERALS"; break;
      case 4: kindName = "S_8BYTE_LITERALS"; break;
      case 5: kindName = "S_LITERAL_POINTERS"; break;
      case 6: kindName = "S_NON_LAZY_SYMBOL_POINTERS"; break;
      case 7: kindName = "S_LAZY_SYMBOL_POINTERS"; break;
      case 8: kindName = "S_SYMBOL_STUBS"; break;
      case 9: kindName = "S_MOD_INIT_FUNC_POINTERS"; break;
      case 10: kindName = "S_MOD_TERM_FUNC_POINTERS"; break;
      case 11: kindName = "S_COALESCED"; break;
      case 12: kindName = "S_GB_ZEROFILL"; break;
      case 13: kindName = "S_INTERPOSING"; break;
      case 14: kindName = "S_16BYTE_LITERALS"; break;
      case 15: kindName = "S_DTRACE_DOF"; break;
      case 16: kindName = "S_LAZY_DYLIB_SYMBOL_POINTERS"; break;
      case 17: kindName = "S_THREAD_LOCAL_REGULAR"; break;
      case 18: kindName = "S_THREAD_LOCAL_ZEROFILL"; break;
      case 19: kindName = "S_THREAD_LOCAL_VARIABLES"; break;
      case 20: kindName = "S_THREAD_LOCAL_VARIABLE_POINTERS"; break;
      case 21: kindName = "S_THREAD_LOCAL_INIT_FUNCTION_POINTERS"; break;
      default: kindName = "unknown"; break;
    }
    return kindName;
  }

  private String formatPermissions(int prot) {
    boolean r = (prot & 1) != 0;
    boolean w = (prot & 2) != 0;
    boolean x = (prot & 4) != 0;
    return String.format("%s%s%s", r ? "r" : "-", w ? "w" : "-", x ? "x" : "-");
  }

  /**
   * The bytes are decoded one per char, stopping at the first NUL. If there is no NUL, all 16
   * bytes are used.
   */
  private String readCString(byte... a) {
    StringBuilder sb = new StringBuilder();
    for (byte b : a) {
      if (b == 0) {
        break;
      }
      sb.append((char)b);
    }
    return sb.toString();
  }

  private String loadCommandName(int cmd) {
    String cmdName;
    switch (cmd) {
      case 0x1: cmdName = "LC_SEGMENT"; break;
      case 0x2: cmdName = "LC_SYMTAB"; break;
      case 0x3: cmdName = "LC_SYMSEG"; break;
      case 0x4: cmdName = "LC_THREAD"; break;
      case 0x5: cmdName = "LC_UNIXTHREAD"; break;
      case 0x6: cmdName = "LC_LOADFVMLIB"; break;
      case 0x7: cmdName = "LC_IDFVMLIB"; break;
      case 0x8: cmdName = "LC_IDENT"; break;
      case 0x9: cmdName = "LC_FVMFILE"; break;
      case 0xa: cmdName = "LC_PREPAGE"; break;
      case 0xb: cmdName = "LC_DYSYMTAB"; break;
      case 0xc: cmdName = "LC_LOAD_DYLIB"; break;
      case 0xd: cmdName = "LC_ID_DYLIB"; break;
      case 0xe: cmdName = "LC_LOAD_DYLINKER"; break;
      case 0xf: cmdName = "LC_ID_DYLINKER"; break;
      case 0x10: cmdName = "LC_PREBOUND_DYLIB"; break;
      case 0x11: cmdName = "LC_ROUTINES"; break;
      case 0x12: cmdName = "LC_SUB_FRAMEWORK"; break;
      case 0x13: cmdName = "LC_SUB_UMBRELLA"; break;
      case 0x14: cmdName = "LC_SUB_CLIENT"; break;
      case 0x15: cmdName = "LC_SUB_LIBRARY"; break;
      case 0x16: cmdName = "LC_TWOLEVEL_HINTS"; break;
      case 0x17: cmdName = "LC_PREBIND_CKSUM"; break;
      case 0x80000018: cmdName = "LC_LOAD_WEAK_DYLIB"; break;
      case 0x19: cmdName = "LC_SEGMENT_64"; break;
      case 0x1a: cmdName = "LC_ROUTINES_64"; break;
      case 0x1b: cmdName = "LC_UUID"; break;
      case 0x8000001c: cmdName = "LC_RPATH"; break;
      case 0x1d: cmdName = "LC_CODE_SIGNATURE"; break;
      case 0x1e: cmdName = "LC_SEGMENT_SPLIT_INFO"; break;
      case 0x8000001f: cmdName = "LC_REEXPORT_DYLIB"; break;
      case 0x20: cmdName = "LC_LAZY_LOAD_DYLIB"; break;
      case 0x21: cmdName = "LC_ENCRYPTION_INFO"; break;
      case 0x22: cmdName = "LC_DYLD_INFO"; break;
      case 0x80000022: cmdName = "LC_DYLD_INFO_ONLY"; break;
      case 0x80000023: cmdName = "LC_LOAD_UPWARD_DYLIB"; break;
      case 0x24: cmdName = "LC_VERSION_MIN_MACOSX"; break;
      case 0x25: cmdName = "LC_VERSION_MIN_IPHONEOS"; break;
      case 0x26: cmdName = "LC_FUNCTION_STARTS"; break;
      case 0x27: cmdName = "LC_DYLD_ENVIRONMENT"; break;
      case 0x80000028: cmdName = "LC_MAIN"; break;
      case 0x29: cmdName = "LC_DATA_IN_CODE"; break;
      case 0x2a: cmdName = "LC_SOURCE_VERSION"; break;
      case 0x2b: cmdName = "LC_DYLIB_CODE_SIGN_DRS"; break;
      case 0x2c: cmdName = "LC_ENCRYPTION_INFO_64"; break;
      case 0x2d: cmdName = "LC_LINKER_OPTION"; break;
      case 0x2e: cmdName = "LC_LINKER_OPTIMIZATION_HINT"; break;
      case 0x2f: cmdName = "LC_VERSION_MIN_TVOS"; break;
      case 0x30: cmdName = "LC_VERSION_MIN_WATCHOS"; break;
      case 0x31: cmdName = "LC_NOTE"; break;
      case 0x32: cmdName = "LC_BUILD_VERSION"; break;
      default: cmdName = "unknown"; break;
    }
    return cmdName;
  }

  private String fileTypeName(int n) {
    String fileName;
    switch (n) {
      case 1: fileName = "MH_OBJECT"; break; // relocatable object file
      case 2: fileName = "MH_EXECUTE"; break; // demand paged executable file
      case 3: fileName = "MH_FVMLIB"; break; // fixed VM shared library file
      case 4: fileName = "MH_CORE"; break; // core file
      case 5: fileName = "MH_PRELOAD"; break; // preloaded executable file
      case 6: fileName = "MH_DYLIB"; break; // dynamically bound shared library
      case 7: fileName = "MH_DYLINKER"; break; // dynamic link editor
      case 8: fileName = "MH_BUNDLE"; break; // dynamically bound bundle file
      case 9: fileName = "MH_DYLIB_STUB"; break; // static link version of shared lib for dylib use
      case 10: fileName = "MH_DSYM"; break; // companion file for symbols
      case 11: fileName = "MH_KEXT_BUNDLE"; break; // x86_64 kexts
      default: fileName = "unknown";
    }
    return fileName;
  }

  private String describeUnknown(int a, int b) {
    return "unknown";
  }

  private String cpuTypeName(int n) {
    boolean is64 = (n & 0x01000000) != 0;
    String type;
    switch (n & 0x00FFFFFF) {
      case 7: type = is64 ? "X86_64" : "I386"; break;
      case 12: type = is64 ? "ARM64" : "ARM"; break;
      default: type = "unknown"; break;
    }
    return type;
  }

  private void checkPosition(MappedByteBuffer buffer, long start, long i, long size) {
    // After i+1 records of the given size, the cursor must be exactly that far past start.
    assert buffer.position() == (start + (i+1L) * size) : String.format(
      "%d after start; i=%d size=%d",
      (buffer.position() - start),
      i,
      size
    );
  }

  /**
   * This throws rather than truncating when the value falls outside the int range. For example,
   * 0x80000000 fails the check.
   */
  private static void checkIntRange(long val) {
    if (val != ((long)(int) val)) {
      throw new RuntimeException("The long value " +val+ " can not be cast to a 32bit signed integer");
    }
  }

  private static void limitBuffer(ByteBuffer buffer, long limit) {
    checkIntRange(limit);
    buffer.limit((int) limit);
  }

  /**
   * The offset must lie in [0, limit). These bounds are only checked when assertions are enabled.
   */
  private static void seekBuffer(ByteBuffer buffer, long offset) {
    checkIntRange(offset);
    assert offset >= 0L;
    assert offset < buffer.limit();
    buffer.position((int) offset);
  }

  private static byte readByteAt(MappedByteBuffer buffer, long offset) {
    checkIntRange(offset);
    return buffer.get((int) offset);
  }

  private static int readIntAt(ByteBuffer buffer, long offset) {
    checkIntRange(offset);
    return buffer.getInt((int) offset);
  }

  private static long readLongAt(ByteBuffer buffer, long offset) {
    checkIntRange(offset);
    return buffer.getLong((int) offset);
  }

  private String dylibFlagNames(int flagValue) {
    Map<Integer, String> table = new LinkedHashMap<>();
    table.put(0x1, "NOUNDEFS");
    table.put(0x2, "INCRLINK");
    table.put(0x4, "DYLDLINK");
    table.put(0x8, "BINDATLOAD");
    table.put(0x10, "PREBOUND");
    table.put(0x20, "SPLIT_SEGS");
    table.put(0x40, "LAZY_INIT");
    table.put(0x80, "TWOLEVEL");
    table.put(0x100, "FORCE_FLAT");
    table.put(0x200, "NOMULTIDEFS");
    table.put(0x400, "NOFIXPREBINDING");
    table.put(0x800, "PREBINDABLE");
    table.put(0x1000, "ALLMODSBOUND");
    table.put(0x2000, "SUBSECTIONS_VIA_SYMBOLS");
    table.put(0x4000, "CANONICAL");
    table.put(0x8000, "WEAK_DEFINES");
    table.put(0x10000, "BINDS_TO_WEAK");
    table.put(0x20000, "ALLOW_STACK_EXECUTION");
    table.put(0x40000, "ROOT_SAFE");
    table.put(0x80000, "SETUID_SAFE");
    table.put(0x100000, "NO_REEXPORTED_DYLIBS");
    table.put(0x200000, "PIE");
    table.put(0x400000, "DEAD_STRIPPABLE_DYLIB");
    table.put(0x800000, "HAS_TLV_DESCRIPTORS");
    table.put(0x1000000, "NO_HEAP_EXECUTION");
    table.put(0x2000000, "APP_EXTENSION_SAFE");
    return joinFlagNames(flagValue, table);
  }

  /**
   * Flags are matched in the table's insertion order, and each one matched is removed from the
   * value. Any bits left over are listed as remain=0x....
   */
  private String joinFlagNames(int flagValue, Map<Integer, String> table) {
    List<String> result = new ArrayList<>();
    for (Map.Entry<Integer, String> entry : table.entrySet()) {
      int val = entry.getKey();
      // The test requires all bits of a table key to be set, so a key with several bits only
      // matches when every one of them is present.
      if ((flagValue & val) == val) {
        flagValue -= val;
        result.add(entry.getValue());
      }
    }
    if (flagValue != 0) {
      result.add(String.format("remain=0x%x", flagValue));
    }
    String s = StringUtil2.join(result, ", ");
    return s;
  }

  private static String readName(MappedByteBuffer buffer, long charTableStart, int absIdx) {
    // A string index of 0 means the symbol has no name, by Mach-O convention.
    if (absIdx == 0) {
      return "--NO-NAME--";
    }
    StringBuilder builder = new StringBuilder();
    // absIdx is relative to the start of the string table. Reading continues until a NUL, with no
    // check against strsize.
    long pos = charTableStart + absIdx;
    while (true) {
      byte c = readByteAt(buffer, pos);
      if (c == 0) {
        break;
      }
      builder.append((char)c);
      pos += 1;
    }
    return builder.toString();
  }

  private static String formatUuid(byte... uuid) {
    assert uuid.length == 16;
    return String.format(
      "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
      uuid[0],
      uuid[1],
      uuid[2],
      uuid[3],
      uuid[4],
      uuid[5],
      uuid[6],
      uuid[7],
      uuid[8],
      uuid[9],
      uuid[10],
      uuid[11],
      uuid[12],
      uuid[13],
      uuid[14],
      uuid[15]
    ).toUpperCase();
  }

  @Override
  public CrossReferenceIndex createProgramInfo() {
    // The disassembler is always ARM64, whatever CPU type the header gives.
    return new Arm64Disassembler(getImage(), sortedSymbols, Arch.A64);
  }

  @Override
  public String getFormatName() {
    return "Mach-O";
  }

  @Override
  public boolean isCrtSymbol(String sym) {
    return ignoredSymbols.contains(sym);
  }

  @Override
  public AbstractCallEmitter createLoader(
    ProgramData program,
    SectionTable data,
    BuiltinRegistry builtins
  ) {
    return new AArch64Translator(program, data, builtins);
  }

  @Override
  public List<Symbol> getSections() {
    return sections;
  }

  @Override
  public List<Section> getSegments() {
    return segments;
  }

  @Override
  public CodeAddress getEntryPoint() {
    return AddressFactory.of(entryPoint);
  }

  @Override
  public OperandSize getAddressType() {
    return primaryType;
  }

  @Override
  public OperandSize getLongType() {
    return secondaryType;
  }

  @Override
  public OperandSizes getDataModel() {
    // Only 64-bit images get past parse, so the 32-bit branch applies only before parse has run.
    return is64Bit ? OperandSizes.SIZES_64BIT : OperandSizes.SIZES_32BIT;
  }

  @Override
  public Set<String> getDependencies() {
    return dependencies;
  }

  @Override
  public List<FunctionType> getResources() {
    return new ArrayList<>();
  }

  @Override
  public OperandParser createUnwinder() {
    return new RegisterFile();
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Java erases the generic cast, so the checked exception propagates without being declared.
    // The return type lets callers write "throw rethrow(e)".
    throw (T) thrown;
  }
}
