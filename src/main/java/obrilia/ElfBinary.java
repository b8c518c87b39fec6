/*
 * Reads an ELF file into one contiguous little-endian Image. parse maps the whole file and walks
 * the ELF header, program headers and section headers. It copies each loadable section's bytes to
 * its virtual address, measured from a base at or below the lowest one, then decodes relocation
 * sections and symbol tables into Symbol entries. A dynamic symbol with no value is given the
 * address of its PLT stub, found through the PLT relocations. The machine number from the header
 * later chooses the decoder, loader and operand parser for i386, x86-64 or AArch64; any other
 * machine throws.
 */
package obrilia;

import obrilia.jarmo.arm64.ArmDisasmDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

public class ElfBinary extends BinaryFile {
    private final static Log LOG = Log.get(ElfBinary.class);
    private final static int VERSION_ONE = 1;
    /**
     * Set during parse. Like machine, addressType and longType, it has no initializer, because
     * parse runs from the superclass constructor and an initializer would overwrite the parsed
     * value once super returns.
     */
    private boolean is64Bit;
    private final static boolean STRICT = true;
    private final static Set crtSymbols = buildCrtSymbols();

    /**
     * isCrtSymbol matches against these names exactly, character for character.
     */
    private static Set buildCrtSymbols() {
        // Symbols of the C runtime startup code.
        return new HashSet(FileUtils.listOf(new String[]{
                "__do_global_ctors_aux",
                "__do_global_dtors_aux",
                "__libc_init",
                "__setfpucw",
                "__libc_csu_init",
                "__libc_csu_fini",
                "__libc_start_main",
                "__fpstart",
                "__register_frame_info",
                "__register_frame_info_table",
                "__deregister_frame_info",
                "__frame_state_for",
                "_fini",
                "_init",
                "_start",
                "_mcount",
                "_cleanup",
                "init_dummy",
                "fini_dummy",
                "call_gmon_start",
                "frame_init",
                "frame_dummy",
                "decode_uleb128",
                "decode_sleb128",
                "fde_insert",
                "count_fdes",
                "add_fdes",
                "find_fde",
                "extract_cie_info",
                "execute_cfa_insn",
                "register_tm_clones",
                "deregister_tm_clones",
                "__x86.get_pc_thunk.bx",
        }));

    }

    public ElfBinary(File file) {
        super(file);
    }

    @Override
    @SneakyThrows
    public Image parse(FileInputStream fis) {
        // A one-unit monitor, advanced only after the whole image and symbol set are built.
        Monitor progress = MonitorProvider.getFactory().createMonitor("read image", 1);
        MappedByteBuffer bb;
        FileChannel channel = fis.getChannel();
        // Later reads mix relative gets, which move the position, with absolute gets, which leave
        // it unchanged.
        bb = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        // Every multi-byte field is read little-endian; the EI_DATA assert below is the only check
        // that the file really is little-endian.
        bb.order(ByteOrder.LITTLE_ENDIAN);

        byte[] EI_MAG = new byte[4];
        bb.get(EI_MAG);
        byte EI_CLASS = bb.get();
        // Only class byte 2 means 64-bit; any other value selects 4-byte address fields in every
        // later read.
        is64Bit = EI_CLASS == 0x2;

        // Quad for 64-bit files and Long for 32-bit, with addressType always the same value as
        // longType.
        longType = is64Bit ? OperandSize.Quad : OperandSize.Long;
        addressType = longType;
        byte EI_DATA = bb.get();
        byte EI_VERSION = bb.get();
        byte EI_OSABI = bb.get();

        byte[] EI_PAD = new byte[8];  // unused
        bb.get(EI_PAD);
        short E_TYPE = bb.getShort();
        // Kept for the later choice of decoder, loader and unwinder; machineName maps 0x03, 62 and
        // 183 to i386, X86_64 and Arm AArch64.
        this.machine = bb.getShort();
        int e_version = bb.getInt();
        // readAddress takes 8 bytes in 64-bit files and 4 otherwise, so the following header
        // fields line up only if is64Bit is right.
        entryPoint = readAddress(bb, is64Bit);
        long e_phoff = readAddress(bb, is64Bit);
        long e_shoff = readAddress(bb, is64Bit);
        int e_flags = bb.getInt();
        short e_ehsize = bb.getShort();
        short e_phentsize = bb.getShort();
        short e_phnum = bb.getShort();
        short e_shentsize = bb.getShort();
        short e_shnum = bb.getShort();
        short e_shstrndx = bb.getShort();
        if (e_phnum != 0) {
            if (is64Bit) {
                assert e_phentsize == 56;
            } else {
                assert e_phentsize == 32;
            }
        }


        // These checks of the ELF magic, a class of 1 or 2, little-endian data and version 1 run
        // only with assertions enabled; otherwise parsing goes on regardless.
        assert EI_MAG[0] == 0x7f;
        assert EI_MAG[1] == 0x45;
        assert EI_MAG[2] == 0x4c;
        assert EI_MAG[3] == 0x46;
        assert EI_CLASS == 0x01 || EI_CLASS == 0x02;
        assert EI_DATA == 0x01;
        assert EI_VERSION == 0x01;


        long symstroffset = 0;
        if (e_shstrndx != 0 && e_shoff != 0) {
            // get the section header string table
            long sectionOffset = e_shoff + e_shentsize * e_shstrndx;
            // Skips sh_name, sh_type, sh_flags and sh_addr (4+4+8+8 = 24 bytes in 64-bit, 4+4+4+4
            // = 16 in 32-bit) to reach sh_offset. Example: e_shoff 0x1000, e_shentsize 64,
            // e_shstrndx 30 give 0x1000 + 1920 + 24 = 0x1798.
            sectionOffset += is64Bit ? 24 : 16;
            // Absolute read, so the buffer position is untouched; when either header field is 0,
            // symstroffset stays 0.
            long sh_offset = readAddressAt(bb, is64Bit, sectionOffset);
            symstroffset = sh_offset;
        }

        if (e_phoff != 0) {
            seek(bb, e_phoff);
            for (int i = 0; i < e_phnum; i++) {
                // read program header
                int p_type = bb.getInt();
                // The layouts order fields differently: 64-bit entries put p_flags right after
                // p_type, 32-bit entries put it after p_memsz. Each read advances the buffer past
                // one entry.
                if (is64Bit) {
                    int p_flags = bb.getInt();
                    long p_offset = bb.getLong();
                    long p_vaddr = bb.getLong();
                    long p_paddr = bb.getLong();
                    long p_filesz = bb.getLong();
                    long p_memsz = bb.getLong();
                    long alignment = bb.getLong();
                } else {
                    long p_offset = bb.getInt();
                    long p_vaddr = bb.getInt();
                    long p_paddr = bb.getInt();
                    long p_filesz = bb.getInt();
                    long p_memsz = bb.getInt();
                    long p_flags = bb.getInt();
                    long alignment = bb.getInt();

                }
            }
        }


        List<ElfSection> sections = new ArrayList<>();
        // Start at the extremes so the first loadable section sets both bounds.
        long imageVa_first = Long.MAX_VALUE;
        long imageVa_last = Long.MIN_VALUE;
        if (e_shoff != 0) {
            seek(bb, e_shoff);
            for (int i = 0; i < e_shnum; i++) {
                int sh_name = bb.getInt();
                int sh_type = bb.getInt();
                long sh_flags = readAddress(bb, is64Bit);
                long sh_addr = readAddress(bb, is64Bit);
                long sh_offset = readAddress(bb, is64Bit);
                long sh_size = readAddress(bb, is64Bit);
                int sh_link = bb.getInt();
                int sh_info = bb.getInt();
                long sh_addralign = readAddress(bb, is64Bit);
                long sh_entsize = readAddress(bb, is64Bit);

                // With assertions on, checks that the reads consumed exactly one entry, leaving
                // the position at e_shoff + (i + 1) * e_shentsize.
                assertEntryPosition(bb, e_shoff, i, e_shentsize);

                String type = sectionTypeName(sh_type);
                String rwx = permissionString(sh_flags);
                // readName uses absolute reads, so the header walk keeps its position while the
                // name is resolved.
                String nam = readName(bb, symstroffset, sh_name);

                ElfSection elfSection = new ElfSection(sh_name, sh_type, sh_flags, sh_addr, sh_offset, sh_size, sh_link, sh_info, sh_addralign, sh_entsize, type, rwx, nam);
                sections.add(elfSection);

                // check if the section should be loaded into memory
                boolean shfExecinstr = (elfSection.flags & 4) != 0;
                boolean shfAlloc = (elfSection.flags & 2) != 0;

                // Only non-empty PROGBITS sections or the section named .bss qualify, and only if
                // flagged executable or allocated; any other NOBITS section is never loaded.
                elfSection.loadable = ("SHT_PROGBITS".equals(elfSection.typeName) || ".bss".equals(elfSection.name))
                        && (shfExecinstr || shfAlloc) && elfSection.size > 0;

                if (elfSection.loadable) {
                    // Example: sections at 0x401000 (size 0x200) and 0x402000 (size 0x80) give
                    // first 0x401000 and last 0x402080.
                    imageVa_first = Math.min(imageVa_first, elfSection.address);
                    imageVa_last = Math.max(imageVa_last, elfSection.address + elfSection.size);
                }
            }
        }
        assert imageVa_first != Long.MAX_VALUE;

        long imageVa_base = FileUtils.alignDown(imageVa_first, 20);
        // The image runs from the aligned-down base to the end of the highest loadable section, so
        // it can begin with padding below the first section.
        long imageSize = imageVa_last - imageVa_base;
        assert imageSize < 10000000 : String.format("first=0x%08x last=0x%08x size=%d=0x%08x base=0x%08x (last-first)=%d", imageVa_first, imageVa_last, imageSize, imageSize, imageVa_base, imageVa_last - imageVa_first);

        // ByteBuffer.allocate takes an int, so a span that does not fit 32 bits throws here
        // instead of wrapping. The new buffer is zero-filled, which is all a .bss range ever
        // holds.
        ensureInt32(imageSize);
        ByteBuffer image = ByteBuffer.allocate((int) imageSize);
        image.order(ByteOrder.LITTLE_ENDIAN);

        for (ElfSection section : sections) {
            if (!section.loadable) {
                continue;
            }

            SectionKind kind;
            boolean writable;

            // The executable flag is tested first, so an executable section is TEXT even if named
            // .bss. Examples: flags 0x6 give TEXT, .bss with 0x3 gives BSS, .data with 0x3 gives
            // DATA.
            if ((section.flags & 4) == 4) {
                // text section
                kind = SectionKind.TEXT;

            } else if (".bss".equals(section.name)) {
                kind = SectionKind.BSS;

            } else {
                kind = SectionKind.DATA;
            }

            // Flag bit 1 is the write flag, the 'w' of permissionString; Section receives its
            // negation.
            if ((section.flags & 0x01) == 0) {
                writable = false;
            } else {
                writable = true;
            }

            ensureInt32(section.size);
            segments.add(new Section(kind, section.name, AddressFactory.of(section.address), (int) section.size, !writable));

            // BSS has no bytes in the file, so once its Section is recorded nothing is copied.
            if (kind == SectionKind.BSS) {
                continue;
            }

            // Resets position and limit left by earlier reads before the section window is set.
            bb.clear();
            seek(bb, section.offset);
            setLimit(bb, bb.position() + section.size);
            ByteBuffer mapped = bb.slice();
            // The window covers exactly the section's file bytes. Example: base 0x400000 and a
            // section at 0x401000 of size 0x200 copy 0x200 bytes to image offset 0x1000.
            seek(image, section.address - imageVa_base);
            image.put(mapped);
            // Clear / reset indices on byte buffers to avoid bugs
            bb.clear();
        }

        // relocation entries from all relocation sections
        List<ElfRelocation> relocations = new ArrayList<>();


        // Relocations are collected before any symbol table is read, because findPltEntryAddress
        // searches this list during the symbol loop.
        for (ElfSection section : sections) {
            // look for relocation
            if (section.typeName.startsWith("SHT_REL")) {
                seek(bb, section.offset);
                // Of the names sectionTypeName returns, only SHT_REL and SHT_RELA start with
                // SHT_REL.
                assert "SHT_REL".equals(section.typeName) || "SHT_RELA".equals(section.typeName);
                boolean rela = "SHT_RELA".equals(section.typeName);
                long entries = section.size / section.entrySize;
                for (long i = 0; i < entries; i++) {
                    long r_offset, r_addend, r_sym, r_type;
                    // Two layouts are read: 64-bit RELA (8-byte offset, info and addend) and
                    // 32-bit REL (4-byte offset and info, addend 0). 64-bit REL and 32-bit RELA
                    // throw.
                    if (is64Bit || rela) {
                        if (is64Bit && rela) {
                            r_offset = bb.getLong();
                            long r_info = bb.getLong();
                            r_addend = bb.getLong();
                            // The symbol index is in the high 32 bits and the type in the low 32;
                            // e.g. 0x0000000500000402 gives symbol 5, type 0x402.
                            r_sym = r_info >>> 32;
                            r_type = r_info & 0xffffffffL;
                        } else {
                            throw new RuntimeException("Unsupported relocation");
                        }
                    } else {
                        r_offset = bb.getInt();
                        long r_info = bb.getInt();
                        r_addend = 0;
                        // The type is in the low 8 bits and the symbol above them; e.g. 0x00000307
                        // gives symbol 3, type 7.
                        r_sym = r_info >>> 8;
                        r_type = r_info & 0xff;
                    }

                    assertEntryPosition(bb, section.offset, i, section.entrySize);
                    // The entry's position i within its own section is kept; the 32-bit PLT lookup
                    // turns it into a stub number.
                    relocations.add(new ElfRelocation(section, i, r_offset, r_addend, r_sym, r_type));
                }
            }
        }

        for (ElfSection section : sections) {
            // look for symbol tables
            if (section.typeName.contains("SYM")) {
                seek(bb, section.offset);
                long entries = section.size / section.entrySize;
                // A symbol table's link field is the index of its string table, whose file offset
                // is the base for symbol names.
                ElfSection string_table = sections.get(section.link);
                long stroff = string_table.offset;
                for (int i = 0; i < entries; i++) {
                    int st_name;
                    long st_value, st_size;
                    byte st_info;
                    int st_shndx, st_other;
                    // 32-bit entries (16 bytes) put value and size before info, other and section
                    // index; 64-bit entries (24 bytes) put them last as 8-byte fields.
                    if (!is64Bit) {
                        st_name = bb.getInt();
                        st_value = bb.getInt();
                        st_size = bb.getInt();
                        st_info = bb.get();
                        st_other = bb.get();
                        // Masking turns the signed short into 0..65535, so high indexes compare as
                        // large rather than negative.
                        st_shndx = bb.getShort() & 0xffff;
                    } else {
                        st_name = bb.getInt();
                        st_info = bb.get();
                        st_other = bb.get();
                        st_shndx = bb.getShort() & 0xffff;
                        st_value = bb.getLong();
                        st_size = bb.getLong();
                    }

                    assertEntryPosition(bb, section.offset, i, section.entrySize);
                    String shndx;
                    // Index 0 is undefined, and any index past the section list is shown as
                    // absolute.
                    if (st_shndx == 0) {
                        shndx = "*UNDEF*";
                    } else if (st_shndx < sections.size()) {
                        shndx = sections.get(st_shndx).name;
                    } else {
                        shndx = "*ABS*";
                    }
                    // Binding is the high nibble and type the low one; e.g. st_info 0x12 gives
                    // binding 1 ('g') and type 2 ('func').
                    final int bind = st_info >>> 4;
                    final int type = st_info & 0xf;
                    String bindname = bindName(bind);
                    String typename = symbolTypeName(type);
                    String name = readName(bb, stroff, st_name);
                    
                    // A named dynamic symbol with value 0 gets its PLT stub address when one is
                    // found; otherwise it stays 0 and the filter below drops it.
                    if(section.name.equals(".dynsym") && st_value == 0 && st_name > 0) {
                        st_value = findPltEntryAddress(bb, sections, relocations, i);
                        if(st_value != 0)
                            LOG.warn(String.format("There is no value given. Found 0x%08x using the PLT reloc entries.", st_value));
                    }

                    // keep untyped, object and function symbols that have a value and a name
                    if( ( type == 0 || type == 1 || type == 2 ) && st_value != 0 && st_name != 0) {
                        SymbolKind kind;
                        // Only type 2 becomes a function; untyped and object symbols both become
                        // GLOBAL.
                        if (type == 2) {
                            kind = SymbolKind.FUNCTION;
                        } else {
                            kind = SymbolKind.GLOBAL;
                        }
                        String mangled = name;
                        // Names that Symbol rejects are rewritten by toUnderscoreName before being
                        // stored.
                        if (!Symbol.isValidName(mangled)) {
                            mangled = Symbol.toUnderscoreName(mangled);
                        }

                        this.sections.add(new obrilia.Symbol(AddressFactory.of(st_value), mangled, kind, SymbolSource.BINARY));
                    }
                }
            }
        }
        // Buffer offset 0 of the Image stands for virtual address imageVa_base.
        Image img = new Image(image, imageVa_base);
        progress.addBytes(1);
        progress.finish();
        return img;
    }

    /**
     * Returns the PLT stub address for symbol index i, or 0 when none is found. For 64-bit files
     * only machine 183 is searched; other 64-bit machines always get 0.
     */
    private long findPltEntryAddress(MappedByteBuffer bb, List<ElfSection> sections, List<ElfRelocation> relocations, int i) {
        if(is64Bit && machine == 183) { // arm 64bit
            ElfSection plt = findSection(sections, ".plt");
            ElfSection rel_secplt = findSection(sections, ".rela.plt");
            if(plt != null && rel_secplt != null) {
                // Keeps the .rela.plt relocations whose symIndex equals the symbol's table index;
                // at most one is expected.
                List<ElfRelocation> entries2 = relocations.stream().filter(rf -> rf.section.name.equals(".rela.plt")).filter(rf -> rf.symIndex == i).collect(Collectors.toList());
                if(entries2.size() != 0) {
                    assert entries2.size() == 1;
                    ElfRelocation rel = entries2.get(0);
                    long rel_offset = rel.offset;
                    
                    // The stub is found by decoding each stub and comparing the slot it loads with
                    // the relocation's offset.
                    int stubIndex = findPltStubIndex(bb, plt, rel_offset);
                    if(stubIndex != -1) {
                        // Stubs are 16 bytes, so stub 3 of a .plt at 0x400500 is at 0x400530.
                        return plt.address + stubIndex * 16;
                    }
                }
            }
        } else if(!is64Bit) {
            ElfSection plt = findSection(sections, ".plt");
            ElfSection rel_secplt = findSection(sections, ".rel.plt");
            if(plt != null && rel_secplt != null) {
                assert plt.size % 0x10 == 0;
                long pltStubs = plt.size / 0x10;
                long pltRelocations = rel_secplt.size / rel_secplt.entrySize;
                // The first 16-byte stub is reserved, so there is one stub more than relocations;
                // e.g. a 0x40-byte .plt pairs with 3 relocations.
                assert pltStubs == pltRelocations +1;
                
                List<ElfRelocation> entries2 = relocations.stream().filter(rf -> rf.section.name.equals(".rel.plt")).filter(rf -> rf.symIndex == i).collect(Collectors.toList());
                if(entries2.size() != 0) {
                    assert entries2.size() == 1;
                    ElfRelocation rel = entries2.get(0);
                    final long addressPlt = plt.address;
                    // Skips the reserved first stub: a .plt at 0x8048300 and relocation index 2
                    // give 0x8048300 + 0x10 * 3 = 0x8048330.
                    final long pltEntryVa = addressPlt + 0x10 * (rel.index + 1);
                    return pltEntryVa;
                }
            }
        }
        return 0;
    }


    /**
     * Returns the index of the first .plt stub whose adrp/ldr/add/br sequence loads from
     * mustMatchOffset, or -1 if none does.
     */
    private int findPltStubIndex(MappedByteBuffer bb, ElfSection plt, long mustMatchOffset) {
        // arm64 specific
        assert plt.entrySize == 0x10;
        assert plt.size % 0x10 == 0;
        ArmDisasmDecoder disasm = new ArmDisasmDecoder(new LabelFormatter());

        // A file position read with absolute getInt, so the caller's place in the symbol table is
        // unchanged; toIntExact throws if the offset exceeds int range.
        int index = Math.toIntExact(plt.offset);
        long indexVa = plt.address;

        for(int p = 0; p < plt.size / plt.entrySize; p++) {
            List<String> instrs = new ArrayList<>();
            for(int i = 0; i < 4; i++) {
                int instrOpCode = bb.getInt(index);

                // Each instruction is decoded at its own virtual address, since adrp output
                // depends on where it sits.
                instrs.add(disasm.decode(indexVa, instrOpCode).format().toLowerCase());
                index += 4;
                indexVa += 4;
            }

            // Only stubs of exactly this printed shape count; any other stub is skipped.
            boolean isPltEntry1 = instrs.get(0).matches("^adrp x16,0x[0-9a-f]+\\(loc\\)$") && instrs.get(1).matches("^ldr x17,\\[x16,#[0-9]+\\]$")  && instrs.get(2).matches("^add x16,x16,#0x[0-9a-f]+$")  && instrs.get(3).matches("^br x17$");
            if(isPltEntry1) {
                // Example: 'adrp x16,0x11000(loc)', 'ldr x17,[x16,#24]' and 'add x16,x16,#0x18'
                // yield the strings 11000, 24 and 18.
                String addrLabel = instrs.get(0).split(",")[1].substring(2).split("\\(")[0]; // drop trailing (loc)
                String offset1 = instrs.get(1).split(",")[2].substring(1).split("\\]")[0];
                String offset2 = instrs.get(2).split(",")[2].substring(3);

                // Parsed as hex, decimal and hex to match how the decoder prints each operand; the
                // example gives 0x11000, 24 and 24.
                int pageNum = Integer.parseInt(addrLabel, 16);
                int relOffset1 = Integer.parseInt(offset1, 10);
                int relOffset2 = Integer.parseInt(offset2, 16);

                assert relOffset1 == relOffset2;

                // The slot the stub loads, 0x11018 in the example, which must equal the
                // relocation's offset.
                long relocOffset = pageNum + relOffset1;

                if(relocOffset == mustMatchOffset) {
                    return p;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first section with exactly this name, or null when there is none.
     */
    @Nullable
    private ElfSection findSection(List<ElfSection> sections, String name) {
        ElfSection candidate = null;
        for(ElfSection sec : sections) {
            if(sec.name.equals(name)) {
                candidate = sec;
                break;
            }
        }
        return candidate;
    }

    private void assertEntryPosition(MappedByteBuffer bb, long offset, long i, long entrySize) {
        // With assertions on, after entry i the position must be offset + (i + 1) * entrySize;
        // e.g. offset 0x2000, i 2, entrySize 24 give 0x2048.
        assert bb.position() == offset + ( i+1 ) * entrySize: String.format("%d after start; i=%d size=%d", bb.position() - offset, i , entrySize);
    }

    private static void ensureInt32(long target) {
        // A long fits an int exactly when narrowing and widening returns the same value;
        // 0x80000000 turns negative and is rejected.
        if (target != (int) target) {
            throw new RuntimeException("The long value " + target + " can not be cast to a 32bit signed integer");
        }
    }

    private static void setLimit(ByteBuffer bb, long value) {
        ensureInt32(value);
        bb.limit((int) value);
    }

    /**
     * With assertions on, rejects negative positions and any position at or past the current
     * limit.
     */
    private static void seek(ByteBuffer bb, long value) {
        ensureInt32(value);
        assert value >= 0;
        assert value < bb.limit();
        bb.position((int) value);
    }

    /**
     * Absolute read; the buffer position is unchanged.
     */
    private static byte readByte(MappedByteBuffer bb, long offset) {
        ensureInt32(offset);
        return bb.get((int) offset);
    }

    private static int readIntAt(ByteBuffer bb, long offset) {
        ensureInt32(offset);
        return bb.getInt((int) offset);
    }

    private static long readLongAt(ByteBuffer bb, long offset) {
        ensureInt32(offset);
        return bb.getLong((int) offset);
    }

    private long readAddressAt(MappedByteBuffer bb, boolean is64Bit, long offset) {
        if (is64Bit) {
            return readLongAt(bb, offset);
        } else {
            return readIntAt(bb, offset);
        }
    }

    /**
     * Relative read that advances the position by 8 or 4 bytes.
     */
    private static long readAddress(ByteBuffer bb, boolean is64Bit) {
        if (is64Bit) {
            return bb.getLong();
        } else {
            return bb.getInt();
        }
    }

    private String machineName(int machine) {
        String res;
        switch (machine) {
            case 0x03:
                res = "i386";
                break;
            case 62:
                res = "X86_64";
                break;
            case 183: res = "Arm AArch64"; break;
            default:
                res = "unknown";
                break;
        }
        return res;
    }

    private String fileTypeName(int type) {
        String res;
        switch (type) {
            case 1:
                res = "relocatable";
                break;
            case 2:
                res = "executable";
                break;
            case 3:
                res = "shared";
                break;
            case 4:
                res = "core";
                break;
            default:
                res = "unknown";
                break;
        }
        return res;
    }

    private String endianName(byte b) {
        String res;
        switch (b) {
            case 1: res = "little endian"; break;
            case 2: res = "big endian"; break;
            default: res = "unknown";
        }
        return res;
    }

    private String bitsName(byte b) {
        String res;
        switch (b) {
            case 1: res = "32bit"; break;
            case 2: res = "64bit"; break;
            default: res = "unknown";
        }
        return res;
    }

    private String symbolTypeName(int type) {
        String res ;
        switch (type) {
            case 1:
                res = "obj ";
                break;
            case 2:
                res = "func";
                break;
            case 0:
                res = "unkn";
                break;
            case 3:
                res = "sect";
                break;
            case 4:
                res = "file";
                break;
            default:
                res = String.valueOf(type);
                break;
        }
        return res;
    }

    private String bindName(int bindname) {
        String bindingName;
        switch (bindname) {
            case 1:
                bindingName = "g";
                break;
            case 0:
                bindingName = "l";
                break;
            case 2:
                bindingName = "w";
                break;
            default:
                bindingName = String.valueOf(bindname);
                break;
        }
        return bindingName;
    }

    /**
     * Three characters in a, w, x order from the allocate (2), write (1) and execute (4) bits;
     * e.g. flags 0x6 give 'a-x'.
     */
    private String permissionString(long flags) {
        String rwx = "";

        if ((flags & 2) == 2) {
            rwx += "a";
        } else {
            rwx += "-";
        }

        if ((flags & 1) == 1) {
            rwx += "w";
        } else {
            rwx += '-';
        }

        if ((flags & 4) == 4) {
            rwx += "x";
        } else {
            rwx += '-';
        }
        return rwx;
    }

    /**
     * These strings drive parsing: loadability compares with SHT_PROGBITS, relocation reading with
     * the SHT_REL prefix, and symbol reading searches for SYM, so renaming a case changes what is
     * read.
     */
    private String sectionTypeName(int type) {
        String res;
        switch (type) {
            case 0:
                res = "SHT_NULL";
                break;
            case 1:
                res = "SHT_PROGBITS";
                break;
            case 2:
                res = "SHT_SYMTAB";
                break;
            case 3:
                res = "SHT_STRTAB";
                break;
            case 4:
                res = "SHT_RELA";
                break;
            case 5:
                res = "SHT_HASH";
                break;
            case 6:
                res = "SHT_DYNAMIC";
                break;
            case 7:
                res = "SHT_NOTE";
                break;
            case 8:
                res = "SHT_NOBITS";
                break;
            case 9:
                res = "SHT_REL";
                break;
            case 10:
                res = "SHT_SHLIB";
                break;
            case 11:
                res = "SHT_DYNSYM";
                break;
            default:
                res = String.format("0x%08x", type);
                break;
        }
        return res;
    }

    /**
     * Reads a NUL-terminated name nameIndex bytes into the table at offset2, one byte per char,
     * using absolute reads; index 0 returns a fixed placeholder without reading.
     */
    private static String readName(MappedByteBuffer bb, long offset2, int nameIndex) {
        if (nameIndex == 0) return "--NO-NAME--";
        StringBuilder s = new StringBuilder();

        long offset = offset2 + nameIndex;
        while (true) {
            byte tmp = readByte(bb, offset);
            if (tmp == 0) {
                break;
            }
            s.append(((char) tmp));
            offset++;
        }
        return s.toString();
    }

    /**
     * Two lowercase hex digits and a space per byte; e.g. 0x7f, 0x45 give '7f 45 '.
     */
    private static String toHex(byte... data) {
        StringBuilder res = new StringBuilder();
        for (byte b : data) {
            res.append(String.format("%02x ", (b & 0xff)));
        }
        return res.toString();
    }


    @Override
    public CrossReferenceIndex createProgramInfo() {
        final CrossReferenceIndex index;
        // i386 and x86-64 share DecodeContext and differ only in longType; the asserts check that
        // the class byte agrees with the machine.
        if (machine == 0x03) {
            assert is64Bit == false;
            index = new DecodeContext(getImage(), sortedSymbols, longType);
        } else if (machine == 62) {
            assert is64Bit;
            index = new DecodeContext(getImage(), sortedSymbols, longType);
        } else if (machine == 183) {
            index = new Arm64Disassembler(getImage(), sortedSymbols, Arch.A64);
        } else {
            throw new RuntimeException("Unknown machine " + machine);
        }
        return index;
    }

    @Override
    public String getFormatName() {
        return "ELF (Executable and Linkable Format)";
    }

    @Override
    public boolean isCrtSymbol(String mangled) {
        return crtSymbols.contains(mangled);
    }

    @Override
    public AbstractCallEmitter createLoader(ProgramData programInfo, SectionTable sectionTable, BuiltinRegistry builtins) {
        // Same machine dispatch as createProgramInfo, with the x86 platform chosen by file class.
        if (machine == 0x03 || machine == 62) {
            return new X86Lifter(programInfo, sectionTable, builtins, addressType, longType, is64Bit ? Platform.LINUX_64 : Platform.LINUX_32);
        } else if(machine == 183) {
            return new AArch64Translator(programInfo, sectionTable, builtins);
        } else {
            throw new RuntimeException("Unknown machine " + machine);
        }
    }

    @Override
    public List getSections() {
        return this.sections;
    }

    @Override
    public List getSegments() {
        return segments;
    }

    @Override
    public CodeAddress getEntryPoint() {
        return AddressFactory.of(entryPoint);
    }

    @Override
    public OperandSize getAddressType() {
        return addressType;
    }

    @Override
    public OperandSize getLongType() {
        return longType;
    }

    @Override
    public OperandSizes getDataModel() {
        // Follows the class byte only, not the machine.
        return is64Bit ? OperandSizes.SIZES_64BIT : OperandSizes.SIZES_32BIT;
    }

    @Override
    public Set getDependencies() {
        return dependencies;
    }

    @Override
    public List getResources() {
        // A new empty list on every call.
        return new ArrayList();
    }

    @Override
    public OperandParser createUnwinder() {
        if (machine == 0x03 || machine == 62) {
            return new X86Syntax(new OperandFormatter(addressType, longType));
        } else if(machine == 183) {
            return new RegisterFile();
        } else {
            throw new RuntimeException("Unknown machine " + machine);
        }
    }

    private OperandSize addressType;
    private OperandSize longType;

    /**
     * Raw header value; 0x03, 62 and 183 are the only values the factory methods accept.
     */
    private int machine;


}
