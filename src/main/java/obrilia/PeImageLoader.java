/*
 * Parses a PE32 executable from a memory-mapped file into one flat memory image and describes it
 * to the rest of the program. parse walks the headers in file order: the COFF header found through
 * the offset at 0x3c, the optional header, the data directories and the section table, then the
 * COFF symbol table, which is read last because reading it moves the buffer position. It then
 * records the entry point, adds one Section per section header and one function Symbol per
 * function symbol to the inherited lists, and copies each section's raw bytes to its virtual
 * address in a zero-filled buffer. The accessors return state that parse leaves behind, so parse
 * must run before getEntryPoint, getSegments or getSections give meaningful results.
 */
package obrilia;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

public class PeImageLoader extends BinaryFile {
	private static final Log LOG = Log.get(PeImageLoader.class);
	/**
	 * Read once, when the class loads, from the "debuglevel_imageLoader" setting.
	 */
	private final static int DEBUG_LEVEL = Settings.getInt("debuglevel_imageLoader");
      
    // consistency checks are always on, whatever the debug level
    private final static boolean checkEnabled = DEBUG_LEVEL > 1 || true;

    /**
     * Reported as the address type and passed first to the lifter and the operand formatter.
     */
    private final static OperandSize primaryType = OperandSize.Long;
    /**
     * Reported as the long type and passed to DecodeContext, the lifter and the operand formatter.
     */
    private final static OperandSize secondaryType = OperandSize.Long;
    
    /**
     * Expected value of the optional header's magic, compared only inside the check block in
     * parse.
     */
    private static final int PE32_MAGIC = 0x010b;

    public PeImageLoader(File file) {
        super(file);
    }

 
    
    @Override
    @SneakyThrows
    public Image parse(FileInputStream fis) {
        // Progress is reported as a single unit, added and finished just before parse returns.
        Monitor s = MonitorProvider.getFactory().start("read image", 1);

        FileChannel channel = fis.getChannel();
        // Maps the whole file read-only, so every offset used below is a file offset into this
        // mapping.
        MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        // All multi-byte header fields are little-endian, and without this every getInt and
        // getShort would return byte-swapped values.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        int peHeaderOffset;
        // Rejects the file when the 16-bit value at offset 0x18 is below 0x28; because getShort is
        // signed, stored values of 0x8000 and up are negative and are rejected too.
        if(buffer.getShort(0x18)<0x28) throw new RuntimeException();
        
        // The int at 0x3c gives the file offset of the PE signature, and the relative reads that
        // follow start there.
        peHeaderOffset = buffer.getInt(0x3c);
        checkRange(peHeaderOffset, 0, buffer.capacity());
        buffer.position(peHeaderOffset);

        int signature;
        short machine;
        short numberOfSections;
        int timeDateStamp;
        int pointerToSymbolTable;
        int numberOfSymbols;
        short sizeOfOptionalHeader;
        short characteristics;

        // These relative gets advance the position, so their order and widths must match the
        // header layout exactly; swapping two of them would shift every later field.
        signature = buffer.getInt();
        machine = buffer.getShort();
        numberOfSections = buffer.getShort();
        timeDateStamp = buffer.getInt();
        pointerToSymbolTable = buffer.getInt();
        numberOfSymbols = buffer.getInt();   
        // Each symbol record is 18 bytes (an 8-byte name plus 4+2+2+1+1), and the string table
        // starts right after the last one; for example, a pointer of 0x1000 with 10 symbols gives
        // 0x1000 + 180 = 0x10B4.
        int endOfSymbols = pointerToSymbolTable + numberOfSymbols * 18;
        sizeOfOptionalHeader = buffer.getShort();
        characteristics = buffer.getShort();
        // Checked only when the JVM runs with assertions enabled; otherwise a different size is
        // not noticed here.
        assert sizeOfOptionalHeader==0xe0;

        short optionalHeaderMagic;
        final byte linkerMajorVersion;
        final byte linkerMinorVersion;
        final int baseOfCode;
        final int baseOfData;
        final int addressOfEntryPoint;

        optionalHeaderMagic = buffer.getShort();
        linkerMajorVersion = buffer.get();
        linkerMinorVersion = buffer.get();
        int sizeOfCode = buffer.getInt();
        int sizeOfInitializedData = buffer.getInt();
        int sizeOfUninitializedData = buffer.getInt();
        addressOfEntryPoint = buffer.getInt();
        baseOfCode = buffer.getInt();
        baseOfData = buffer.getInt();
            // The load base that every virtual address below is added to.
            int imageBase = buffer.getInt();
            final int pageAlignment;
            final short downLevelOsMajor;
            final short downLevelOsMinor;
            final short imageVersionMajor;
            final short imageVersionMinor;
            final int win32Version;
            final int sizeOfImage;
            final int sizeOfHeaders;
            final int checksum;
            final short subsystem;
            final short dllCharacteristics;
            pageAlignment = buffer.getInt();
            int addressAlignment = buffer.getInt();
            downLevelOsMajor = buffer.getShort();
            downLevelOsMinor = buffer.getShort();
            imageVersionMajor = buffer.getShort();
            imageVersionMinor = buffer.getShort();
            short subsystemMajor = buffer.getShort();
            short subsystemMinor = buffer.getShort();
            win32Version = buffer.getInt();
            sizeOfImage = buffer.getInt();
            sizeOfHeaders = buffer.getInt();
            checksum = buffer.getInt();
            subsystem = buffer.getShort();
            dllCharacteristics = buffer.getShort();
            int sizeOfStackReserve = buffer.getInt();
            int sizeOfStackCommit = buffer.getInt();
            int sizeOfHeapReserve = buffer.getInt();
            int sizeOfHeapCommit = buffer.getInt();
            int obsoleteLoaderFlags = buffer.getInt();
            final int numberOfDataDirectories;
            List<DataDirectory> dataDirectories;
            numberOfDataDirectories = buffer.getInt();
            // Each directory entry is two ints (8 bytes), so this rejects a count whose table
            // would run past the end of the file; the long multiply keeps large counts from
            // overflowing.
            checkRange(buffer.position(), numberOfDataDirectories * 8L, buffer.capacity());
            // Reads sequentially and leaves the position just after the last directory, which is
            // where readSections starts reading section headers.
            dataDirectories = readDataDirectories(buffer, numberOfDataDirectories);
        
        // Must come before readSymbols, which jumps the position to the symbol table.
        List<SectionHeader> sectionHeaders = readSections(buffer, numberOfSections);
        // Uses a long multiply, so a huge symbol count fails the range check instead of wrapping
        // around.
        checkRange(pointerToSymbolTable, numberOfSymbols * 18L, buffer.capacity());
        // endOfSymbols is passed as the string table offset, used to resolve long symbol names.
        List<SymbolEntry> symbols = readSymbols(buffer, pointerToSymbolTable, numberOfSymbols, endOfSymbols);
        
        // checkEnabled is always true, so this block is entered on every parse, but its asserts
        // fire only when assertions are enabled.
        if(checkEnabled){
        	assert isPeSignature(signature);
        	assert optionalHeaderMagic==PE32_MAGIC;
        	
            for(int i=0;i<dataDirectories.size();i++){
            	DataDirectory d = dataDirectories.get(i);
            }
            
            for(int i=0;i<sectionHeaders.size();i++){
            	SectionHeader d = sectionHeaders.get(i);
            }
            for(int i=0;i<symbols.size();i++){
            	SymbolEntry d = symbols.get(i);
            }
        }

        // Stored as an absolute address; for example, an image base of 0x400000 and an entry RVA
        // of 0x1000 give 0x401000.
        entryPoint = imageBase + addressOfEntryPoint;
        
            for(int si=0; si<sectionHeaders.size();si++){
            	SectionHeader section = sectionHeaders.get(si);
            	// Bit 0x20 is the bit that describeSectionFlags labels CODE.
            	boolean executable = (section.characteristics & 0x20) != 0;
            	// Bit 0x20000000 is the bit shown as X by describeSectionFlags.
            	boolean inst = (section.characteristics & 0x20000000) != 0;
            	// Bit 0x80000000 is the bit shown as W; the name stands for that single bit.
            	boolean rw = (section.characteristics & 0x80000000) != 0;
            	// A section is TEXT only when both the CODE and the X bits are set; for example,
            	// 0x60000020 gives TEXT, while 0x20 alone gives DATA.
            	SectionKind kind = executable && inst ? SectionKind.TEXT : SectionKind.DATA;
                // Names are 1-based ("obj1" for the first header), the start is the absolute
                // address imageBase + virtualAddress, the size is virtualSize, and the last
                // argument is true when the W bit is clear.
                Section section2 = new Section(kind, "obj"+(si+1), AddressFactory.of(imageBase+section.virtualAddress), 
                		section.virtualSize, !rw);
            	segments.add(section2);
            }
            
                            
            for(SymbolEntry symbol:symbols){
            	// Only symbols whose type is 0x20 (shown as "func") and whose section number is
            	// positive are kept; 0, -1 and -2 carry no section, and the 1-based number is
            	// turned into a list index by subtracting one.
            	if(symbol.type==0x20 && symbol.sectionNumber>0){
            		// For example, symbol value 0x10 in section 1 at virtual address 0x1000 with
            		// base 0x400000 yields 0x401010.
            		long fptr = imageBase + sectionHeaders.get(symbol.sectionNumber-1).virtualAddress + symbol.value;
            		sections.add(new Symbol(AddressFactory.of(fptr), symbol.name,SymbolKind.FUNCTION,SymbolSource.BINARY));
            	}
            }
            
            	//TODO: deal with .bss
            int p = buffer.position();
            // With offset 0 and an unbounded limit, this only rejects a negative sizeOfImage
            // before it reaches allocate.
            checkRange(0, sizeOfImage, Integer.MAX_VALUE);
            for(SectionHeader section:sectionHeaders){
            	// Every check runs before any copy, so a bad header throws before the image buffer
            	// is created.
            	checkRange(section.pointerToRawData, section.sizeOfRawData, buffer.capacity());
            	// Ensures that each section's raw bytes, placed at its virtual address, fit inside
            	// the image, so the put below cannot overflow.
            	checkRange(section.virtualAddress, section.sizeOfRawData, sizeOfImage);
            }
            // Freshly allocated, so it is zero-filled: gaps between sections and any virtual size
            // beyond the raw data stay zero.
            ByteBuffer buffer2 = ByteBuffer.allocate(sizeOfImage);
            buffer2.order(ByteOrder.LITTLE_ENDIAN);
            for(SectionHeader section:sectionHeaders){
            	// Resets the position and the limit narrowed by the previous iteration; without
            	// it, setting a position past that old limit would throw.
            	buffer.clear();
            	buffer.position(section.pointerToRawData);
            	int n = section.sizeOfRawData;
            	// Limits the view to exactly sizeOfRawData bytes, so the slice holds only this
            	// section's raw data.
            	buffer.limit(buffer.position() + n);
            	ByteBuffer c = buffer.slice();
            	buffer2.position(section.virtualAddress);
            	// Copies the section to its RVA; a later section that overlaps an earlier one
            	// overwrites it.
            	buffer2.put(c);
            }
            // Restores the full limit and the position saved before copying, so the mapping is
            // left as the header parse left it.
            buffer.clear();
            buffer.position(p);
        
        // The image maps offset 0 of buffer2 to imageBase, matching the absolute addresses used
        // for segments and symbols.
        Image programMemory = new Image(buffer2, imageBase);
        s.addBytes(1);
        s.finish();
        return programMemory;
    }

    

    /**
     * Reads numberOfSymbols records starting at offset; auxiliary records count toward that
     * number, so a symbol with one aux record consumes 36 bytes and two of the count.
     */
    private List<SymbolEntry> readSymbols(MappedByteBuffer buffer, int offset, int numberOfSymbols, int stringTableOffset) {
        List<SymbolEntry> out = new ArrayList<>();
        buffer.position(offset);
        for(int i = 0; i < numberOfSymbols; i++) {
            String name;
            int l = buffer.getInt();
            // A zero first word marks a long name, whose next int is an offset into the string
            // table; otherwise the eight bytes are the inline name.
            if(l == 0) {
                int offset2 = buffer.getInt();
                name = readCString(buffer, stringTableOffset + offset2);
            } else {
                // Steps back over the word just read, so readName8 sees all eight name bytes.
                buffer.position(buffer.position() - 4);
                name = readName8(buffer);
            }
            int value = buffer.getInt();
            short sectionNumber = buffer.getShort();
            short type = buffer.getShort();
            byte storageClass = buffer.get();
            byte numberOfAuxSymbols = buffer.get();
            out.add(new SymbolEntry(name, value, sectionNumber, type, storageClass, numberOfAuxSymbols));
            // Skip over the auxiliary symbol table entries.
            for(int j = 0; j < numberOfAuxSymbols; j++) {
                buffer.position(buffer.position() + 18);
                // Counting the skipped aux record in i keeps the loop from reading past the table.
                i++;
            }
        }
        return out;
    }

    /**
     * Reads numberOfSections 40-byte headers sequentially from the current position, which must
     * already be at the section table.
     */
    private List<SectionHeader> readSections(MappedByteBuffer buffer, int numberOfSections) {
        List<SectionHeader> out = new ArrayList<>();
        for(int i = 0; i < numberOfSections; i++) {
            String name = readName8(buffer);
            int virtualSize = buffer.getInt();
            int virtualAddress = buffer.getInt();
            int sizeOfRawData = buffer.getInt();
            int pointerToRawData = buffer.getInt();
            int pointerToRelocations = buffer.getInt();
            int pointerToLinenumbers = buffer.getInt();
            short numberOfRelocations = buffer.getShort();
            short numberOfLinenumbers = buffer.getShort();
            int characteristics = buffer.getInt();
            out.add(new SectionHeader(name, virtualSize, virtualAddress, sizeOfRawData, pointerToRawData, pointerToRelocations, pointerToLinenumbers, numberOfRelocations, numberOfLinenumbers, characteristics));
        }
        return out;
    }

    /**
     * The entry's index selects its name, so more than 16 entries make dataDirectoryName throw
     * ArrayIndexOutOfBoundsException.
     */
    private List<DataDirectory> readDataDirectories(MappedByteBuffer buffer, int numberOfDataDirectories) {
        List<DataDirectory> out = new ArrayList<>();

        for(int i = 0; i < numberOfDataDirectories; i++) {
            int address = buffer.getInt();
            int size = buffer.getInt();
            out.add(new DataDirectory(address, size, dataDirectoryName(i)));
        }
        return out;
    }
    
    /**
     * Throws when the span [offset, offset + length) leaves [0, limit]; for example, offset 0x200
     * with length 0x400 against limit 0x500 fails, since 0x600 > 0x500. Taking longs keeps the sum
     * from wrapping.
     */
    private static void checkRange(long offset, long length, long limit) {
        if(offset < 0 || length < 0 || offset + length > limit) throw new RuntimeException();
    }

    /**
     * Values 0, -1 and -2 get labels, and any other value is printed as its decimal number.
     */
    private String describeSectionNumber(int sn) {
        if(sn == 0) return "unset";
        if(sn == -1) return "abs value";
        if(sn == -2) return "other";
        return String.valueOf(sn);
    }
    
    /**
     * Uses absolute gets, so the buffer position is not moved; it reads until a zero byte, and
     * each byte becomes one char with no charset decoding.
     */
    private String readCString(MappedByteBuffer buffer, int offset) {
        StringBuilder out = new StringBuilder();
        int p = offset;
        for(;;){
            byte b = buffer.get(p++);
            if(b==0) break;
            out.append((char)b);
        }
        return out.toString();
    }

    /**
     * Matches the signed int form of the byte, so a stored 0xFF arrives as -1; any value not
     * listed, such as 106, gives "unknown".
     */
    private String storageClassName(int storageClass) {
        if(storageClass==-1)
            return "END_OF_FUNCTION";
        if(storageClass==0)
            return "NULL";
        if(storageClass==1)
            return "AUTOMATIC";
        if(storageClass==2)
            return "EXTERNAL";
        if(storageClass==3)
            return "STATIC";
        if(storageClass==4)
            return "REGISTER";
        if(storageClass==5)
            return "EXTERNAL_DEF";
        if(storageClass==6)
            return "LABEL";
        if(storageClass==7)
            return "UNDEFINED_LABEL";
        if(storageClass==8)
            return "MEMBER_OF_STRUCT";
        if(storageClass==9)
            return "ARGUMENT";
        if(storageClass==10)
            return "STRUCT_TAG";
        if(storageClass==11)
            return "MEMBER_OF_UNION";
        if(storageClass==12)
            return "UNION_TAG";
        if(storageClass==13)
            return "TYPE_DEFINITION";
        if(storageClass==14)
            return "UNDEFINED_STATIC";
        if(storageClass==15)
            return "ENUM_TAG";
        if(storageClass==16)
            return "MEMBER_OF_ENUM";
        if(storageClass==17)
            return "REGISTER_PARAM";
        if(storageClass==18)
            return "BIT_FIELD";
        if(storageClass==100)
            return "BLOCK";
        if(storageClass==101)
            return "FUNCTION";
        if(storageClass==102)
            return "END_OF_STRUCT";
        if(storageClass==103)
            return "FILE";
        if(storageClass==104)
            return "SECTION";
        if(storageClass==105)
            return "WEAK_EXTERNAL";
        if(storageClass==107)
            return "CLR_TOKEN";
        return "unknown";
    }

    /**
     * Every result is exactly four characters, so the output lines up in columns.
     */
    private String describeSymbolType(int type) {
        if(type == 0) return "    ";
        if(type == 0x20) return "func";
        return "othr";
    }
    
    /**
     * Returns the R, W and X letters (or dashes), then the other flags joined by commas; for
     * example, 0x60000020 gives "R-X CODE". Any bit inside 0xf00000 adds a single "ALIGN".
     */
    private String describeSectionFlags(int flags) {
        List<String> f = new ArrayList<>();
        
// The section should not be padded to the next boundary. 
// This flag is obsolete and is replaced by IMAGE_SCN_ALIGN_1BYTES. 
// This is valid only for object files.
        if((flags & 8) != 0) 
            f.add("TYPE_NO_PAD");
// Section contains code.            
        if((flags & 32) != 0) 
            f.add("CODE");
// Section contains initialized data.  
        if((flags & 64) != 0)
            f.add("IDATA");
// Section contains uninitialized data.
        if((flags & 128) != 0)
            f.add("UDATA");
// Section contains comments or other information.
        if((flags & 512) != 0)
            f.add("LNK_INFO");
// Section contents will not become part of image.
        if((flags & 2048) != 0)
            f.add("LNK_REMOVE");
// Section contents comdat. 
        if((flags & 4096) != 0)
            f.add("LNK_COMDAT");
// Section content can be accessed relative to GP
        if((flags & 32768) != 0)
            f.add("GPREL");
// Reserved.
        if((flags & 131072) != 0)
            f.add("MEM_16BIT");
// Any of the alignment values.
        if((flags & 0xf00000) != 0)
            f.add("ALIGN");
// Section contains extended relocations.             
        if((flags & 16777216) != 0)
            f.add("LNK_NRELOC_OVFL");
// Section can be discarded.
        if((flags & 33554432) != 0)
            f.add("MEM_DISCARDABLE");
// Section is not cacheable.
        if((flags & 67108864) != 0) 
            f.add("MEM_NOT_CACHED");
// Section is not pageable.
        if((flags & 134217728) != 0)
            f.add("MEM_NOT_PAGED");
// Section can be shared in memory.
        if((flags & 268435456) != 0)
            f.add("MEM_SHARED");
            
        boolean x = (flags & 0x20000000) != 0;
        boolean r = (flags & 0x40000000) != 0;
        boolean w = (flags & 0x80000000) != 0;
        return String.format("%s%s%s %s", r ? "R" : "-", w ? "W" : "-", x ? "X" : "-", StringUtil2.join(f, ", "));
    }

    /**
     * Always consumes exactly eight bytes, but stops appending at the first zero; ".text" padded
     * with zeros gives ".text", and a name that fills all eight bytes keeps all of them.
     */
    private String readName8(MappedByteBuffer buffer) {
        StringBuilder name = new StringBuilder();
        boolean zeroSeen = false;
        for(int i=0; i<8; i++){
            byte b = buffer.get();
            if(b==0) zeroSeen = true;
            if(!zeroSeen) name.append((char)b);
        }
        return name.toString();
    }
    
    /**
     * The array is indexed by position, so its order must match the order in which the directory
     * entries are read.
     */
    private String dataDirectoryName(int index) {
        String[] names = {"Export", "Import", "Resource", "Exception", "Certificate", "Base Relocation", "Debug", 
        		"Architecture", "Global Ptr", "TLS Table", "Load Config Table", "Bound Import", "Import Address",
        		"Delay Import Descriptor", "CLR Runtime Header", "Reserved"};
        return names[index];
    }

    /**
     * Returns the List toString form; for example, 0x0140 gives "[DYNAMIC_BASE, NX_COMPAT]", and
     * no set bits give "[]".
     */
    private String describeDllCharacteristics(int characteristics) {
        List<String> descriptions = new ArrayList<>();
        if((characteristics & 0x0040) != 0) {
            descriptions.add("DYNAMIC_BASE");
        }
        if((characteristics & 0x0080) != 0) {
            descriptions.add("FORCE_INTEGRITY");
        }
        if((characteristics & 0x0100) != 0) {
            descriptions.add("NX_COMPAT");
        }
        if((characteristics & 0x0200) != 0) {
            descriptions.add("NO_ISOLATION");
        }
        if((characteristics & 0x0400) != 0) {
            descriptions.add("NO_SEH");
        }
        if((characteristics & 0x0800) != 0) {
            descriptions.add("NO_BIND");
        }
        if((characteristics & 0x2000) != 0) {
            descriptions.add("WDM_DRIVER");
        }
        if((characteristics & 0x8000) != 0) {
            descriptions.add("TERMINAL_SERVER_AWARE");
        }
        return descriptions.toString();
    }

    /**
     * Values not listed, such as 4, 6 or anything above 14, return "reallyUnknown".
     */
    private String subsystemName(int subsystemValue) {
        if(subsystemValue == 0) return "UNKNOWN";
        if(subsystemValue == 1) return "NATIVE";
        if(subsystemValue == 2) return "WINDOWS_GUI";
        if(subsystemValue == 3) return "WINDOWS_CUI";
        if(subsystemValue == 5) return "OS2_CUI";
        if(subsystemValue == 7) return "POSIX_CUI";
        if(subsystemValue == 8) return "NATIVE_WINDOWS";
        if(subsystemValue == 9) return "WINDOWS_CE_GUI";
        if(subsystemValue == 10) return "EFI_APPLICATION";
        if(subsystemValue == 11) return "EFI_BOOT_SERVICE_DRIVER";
        if(subsystemValue == 12) return "EFI_RUNTIME_DRIVER";
        if(subsystemValue == 13) return "EFI_ROM";
        if(subsystemValue == 14) return "XBOX";
        return "reallyUnknown";
    }
    
    /**
     * Same output form as describeDllCharacteristics; for example, 0x0102 gives
     * "[EXECUTABLE_IMAGE, 32BIT_MACHINE]".
     */
    private String describeCharacteristics(int characteristics) {
        List<String> descriptions = new ArrayList<>();
        if((characteristics & 0x0001) != 0) {
            descriptions.add("RELOCS_STRIPPED");
        }
        if((characteristics & 0x0002) != 0) {
            descriptions.add("EXECUTABLE_IMAGE");
        }
        if((characteristics & 0x0004) != 0) {
            descriptions.add("LINE_NUMS_STRIPPED");
        }
        if((characteristics & 0x0008) != 0) {
            descriptions.add("LOCAL_SYMS_STRIPPED");
        }
        if((characteristics & 0x0010) != 0) {
            descriptions.add("AGGRESIVE_WS_TRIM");
        }
        if((characteristics & 0x0020) != 0) {
            descriptions.add("LARGE_ADDRESS_AWARE");
        }
        if((characteristics & 0x0040) != 0) {
            descriptions.add("16BIT_MACHINE");
        }
        if((characteristics & 0x0080) != 0) {
            descriptions.add("BYTES_REVERSED_LO");
        }
        if((characteristics & 0x0100) != 0) {
            descriptions.add("32BIT_MACHINE");
        }
        if((characteristics & 0x0200) != 0) {
            descriptions.add("DEBUG_STRIPPED");
        }
        if((characteristics & 0x0400) != 0) {
            descriptions.add("REMOVABLE_RUN_FROM_SWAP");
        }
        if((characteristics & 0x0800) != 0) {
            descriptions.add("NET_RUN_FROM_SWAP");
        }
        if((characteristics & 0x1000) != 0) {
            descriptions.add("SYSTEM");
        }
        if((characteristics & 0x2000) != 0) {
            descriptions.add("DLL");
        }
        if((characteristics & 0x4000) != 0) {
            descriptions.add("UP_SYSTEM_ONLY");
        }
        if((characteristics & 0x8000) != 0) {
            descriptions.add("BYTES_REVERSED_HI");
        }
        return descriptions.toString();
    }

	@Override
	public CrossReferenceIndex createProgramInfo() {
		// Built from the image and symbol state that parse leaves, so calling this before parse
		// sees none of that data.
		return new DecodeContext(getImage(), sortedSymbols, secondaryType);
	}

	@Override
	public String getFormatName() {
		return "PE (Portable Executable)";
	}

	@Override
	public AbstractCallEmitter createLoader(ProgramData programData, SectionTable sectionTable, BuiltinRegistry bib) {
		// The lifter always targets Platform.MSDOS, using both operand sizes of this loader.
		return new X86Lifter(programData, sectionTable, bib, primaryType, secondaryType, Platform.MSDOS);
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
		// Wraps the absolute address stored by parse.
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
		return OperandSizes.SIZES_C;
	}

	@Override
	public Set<String> getDependencies() {
		return dependencies;
	}
	
	public static boolean isPeSignature(int signature){
		// Compares the whole little-endian int, so the upper two bytes of the signature must be
		// zero.
		return signature==0x4550;
	}

	@Override
	public boolean isCrtSymbol(String name) {
		// No name is ever treated as a CRT symbol for this format.
		return false;
	}

	@Override
	public List<FunctionType> getResources() {
		return InterruptSignatures.getSignatures();
	}

	@Override
	public OperandParser createUnwinder() {
		// The formatter gets the same two sizes that are given to the lifter.
		return new X86Syntax(new OperandFormatter(primaryType, secondaryType));
	}
}
