/*
 * Turns a Linear Executable into one flat memory image. parse repeats the handler's header check
 * and reads the LE header at the offset stored at 0x3c. It then adds a Section to segments for
 * each object table entry, copies each object's pages into a buffer at the object's base address,
 * and resolves 16- and 32-bit offset fixups by writing target addresses into that buffer. Fixup
 * sources go into the inherited sortedSymbols and targets into dependencies, and the entry point
 * comes from the EIP object; the other methods expose these results and the widths set in the
 * constructor.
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

public class LinearExecutableImage extends BinaryFile {

    private static final Log                     log;
    private static final int                     debugLevel;
    private static final boolean                 debugEnabled;
    /**
     * Both widths are OperandSize.Long, and dataWidth is the same object as addressWidth; they
     * feed relocations, DecodeContext, the lifter and the operand formatter.
     */
    private final        OperandSize             addressWidth;
    private final        OperandSize             dataWidth;

    static {
        log = Log.get(obrilia.LinearExecutableImage.class);
        debugLevel = Settings.getInt("debuglevel_imageLoader");
        // The signature assertion in parse runs only when this setting exceeds 1 and the JVM has
        // assertions enabled.
        debugEnabled = debugLevel > 1;
    }


    public LinearExecutableImage(final File in) {
        super(in);
        this.addressWidth = OperandSize.Long;
        this.dataWidth = this.addressWidth;
    }


    @Override
    public Image parse(final FileInputStream fis) {
        try {
            final Monitor t = MonitorProvider.getFactory().start("read image", 1);
            final FileChannel ch = fis.getChannel();
            MappedByteBuffer bb = ch.map(FileChannel.MapMode.READ_ONLY, 0L, ch.size());
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // This is the same check as LinearExecutableHandler.matches, but a failure here throws
            // instead of returning false.
            final short magic = bb.getShort(0x18);

            if ( magic < 0x28 ) {
                throw new RuntimeException();
            }
            final int PE_start = bb.getInt( 0x3c );

            // Each read below advances bb, so the order of reads must mirror the header layout;
            // dropping or adding one read shifts every later field.
            bb.position(PE_start);

            short signature       = bb.getShort  () ; // 0x00  signature
            byte  oeByteOrder     = bb.get     () ; // 0x02
            byte  oeWordOrder     = bb.get     () ; // 0x03
            int   e32level        = bb.getInt  () ; // 0x04
            short cpuType         = bb.getShort() ; // 0x08
            short os2Type         = bb.getShort() ; // 0x0a
            int   modVer          = bb.getInt  () ; // 0x0c
            int   oeFlags         = bb.getInt  () ; // 0x10
            int   numPages        = bb.getInt  () ; // 0x14  page count
            int   eipObject       = bb.getInt  () ; // 0x18  EIP-object
            int   eip             = bb.getInt  () ; // 0x1c  EIP
            int   espObject       = bb.getInt  () ; // 0x20
            int   esp             = bb.getInt  () ; // 0x24
            int   pageSize        = bb.getInt  () ; // 0x28  page size
            int   pageShift       = bb.getInt  () ; // 0x2c  size of the last page
            int   fixupSize       = bb.getInt  () ; // 0x30
            int   fixupChksum     = bb.getInt  () ; // 0x34
            int   loaderSize      = bb.getInt  () ; // 0x38
            int   loaderChksum    = bb.getInt  () ; // 0x3c
            int   objTab_Offs     = bb.getInt  () ; // 0x40  object table offset
            int   objCnt          = bb.getInt  () ; // 0x44  object table entry count
            int   objPageTab_Offs = bb.getInt  () ; // 0x48  object page map offset
            int   iterPgs_Offs    = bb.getInt  () ; // 0x4c
            int   rsrcTab_Offs    = bb.getInt  () ; // 0x50
            int   rsrcTab_Entries = bb.getInt  () ; // 0x54
            int   resNames_Offs   = bb.getInt  () ; // 0x58  resident names table offset
            int   resNames_End    = bb.getInt  () ; // 0x5c  end of resident names table
            int   nameTab_Offs    = bb.getInt  () ; // 0x60
            int   modRef_Cnt      = bb.getInt  () ; // 0x64
            int   modRef_Offs     = bb.getInt  () ; // 0x68  fixup page table offset
            int   modRef_Entries  = bb.getInt  () ; // 0x6c  fixup record table offset
            int   objPageSum      = bb.getInt  () ; // 0x70  end of fixup record table
            int   objFixupTab_End = bb.getInt  () ; // 0x74
            int   fixupRcdTab_Cnt = bb.getInt  () ; // 0x78
            int   fixupRcdTab_Len = bb.getInt  () ; // 0x7c
            int   debugInfoOffs   = bb.getInt  () ; // 0x80  file offset of the page data
            int   debugInfoLen    = bb.getInt  () ; // 0x84
            int   realPg_Offs     = bb.getInt  () ; // 0x88
            int   policyToward    = bb.getInt  () ; // 0x8c
            int   policyIncluded  = bb.getInt  () ; // 0x90
            int   policyForward   = bb.getInt  () ; // 0x94
            int   policyReserved  = bb.getInt  () ; // 0x98
            int   const8000       = bb.getInt  () ; // 0x9c
            int   reservedA0      = bb.getInt  () ; // 0xa0
            int   reservedA4      = bb.getInt  () ; // 0xa4
            int   reservedA8      = bb.getInt  () ; // 0xa8
            int   reservedAC      = bb.getInt  () ; // 0xac

            // assert that we are actually an LE file
            if (debugEnabled)
                assert isLeSignature(signature);

            // Sections are called "objects" in LE/LX/W4 terminology
            final long objTabPos = (long) PE_start + objTab_Offs;
            // The sums are done in long so a large offset cannot wrap an int. Each entry is 24
            // bytes, so, for example, 3 objects need 72 bytes between objTabPos and the end of the
            // mapping.
            if (objTabPos < 0 || objTabPos > bb.limit() || objCnt < 0 || (long) objCnt * 24 > bb.limit() - objTabPos) {
                throw new RuntimeException("Invalid object table: offset=" + objTab_Offs + " count=" + objCnt);
            }
            // Slot 0 stays null so that the 1-based object numbers used by eipObject and by fixup
            // records index the array directly; findObjectEntry starts at 1 for the same reason.
            final ObjectEntry[] objectVectorEntries = new ObjectEntry[objCnt + 1];
            int totalObjectEntrySize = 0;

            bb.position((int) objTabPos);

            for (int n = 0; n < objCnt; n++) {
                final int objectVirtualSize       = bb.getInt();
                final int objectBase              = bb.getInt();
                final int objectFlags             = bb.getInt();
                final int objectPageMapIndex      = bb.getInt();
                final int objectPageMapEntries    = bb.getInt();
                final int objectReserved          = bb.getInt();
                objectVectorEntries[n + 1] = new ObjectEntry(objectBase, objectPageMapIndex, objectPageMapEntries, objectVirtualSize);

                // This value is overwritten on each pass, so the buffer size comes from the last
                // object. For example, base 0x10000 with 3 pages of 0x1000 and virtual size 0x2800
                // gives 0x10000 + max(0x3000, 0x2800) = 0x13000.
                totalObjectEntrySize = objectBase + Math.max(objectPageMapEntries * pageSize, objectVirtualSize);

                // Flag bit 4 selects TEXT, otherwise DATA. Sections are named obj1, obj2 and so
                // on, and the last argument is true when flag bit 2 is clear.
                segments.add(new Section( (objectFlags & 4) == 4 ? SectionKind.TEXT : SectionKind.DATA, "obj" + (n+1), AddressFactory.of(objectBase), objectVirtualSize, (objectFlags & 2) == 0 ));

                // The entry point is the EIP object's base plus eip; if no object number equals
                // eipObject, entryPoint keeps its previous value.
                if ((n + 1) == eipObject) {
                    entryPoint = objectBase + eip;
                }
            }
            final int objToPageMapTableOffs = bb.position();

            /*
                Read the pages of all objects into a single ByteBuffer,
                each at the position given by the object's base address.
            */

            final ByteBuffer putBuffer = ByteBuffer.allocate(totalObjectEntrySize);
            // Buffer offsets equal virtual addresses, so each object's base plus the bytes copied
            // for it must fit within totalObjectEntrySize.
            putBuffer.order(ByteOrder.LITTLE_ENDIAN);

            for (int n = 1; n < objectVectorEntries.length; n++) {
                final ObjectEntry objectTableEntry = objectVectorEntries[n];
                // An object without pages has nothing stored in the file.
                if (objectTableEntry.pageCount == 0) {
                    continue;
                }

                // This resets the limit narrowed by the previous pass; without it, the next
                // position could lie beyond the old limit.
                bb.clear();
                // Page numbers are 1-based: firstPage 3 with pageSize 0x1000 starts at
                // debugInfoOffs + 0x2000.
                bb.position(debugInfoOffs + (objectTableEntry.firstPage-1) * pageSize);

                int objectPageSize = objectTableEntry.pageCount * pageSize;

                // When the object's last page is the file's last page, that page holds only
                // pageShift bytes; for example, 2 pages of 0x1000 with pageShift 0x200 copy 0x1200
                // bytes.
                if (objectTableEntry.firstPage + objectTableEntry.pageCount - 1 == numPages) {
                    objectPageSize = objectPageSize - pageSize + pageShift;
                }

                bb.limit(bb.position() + objectPageSize);

                // The slice covers exactly objectPageSize bytes from the current position, and put
                // copies them to the object's base.
                final ByteBuffer in = bb.slice();
                putBuffer.position(objectTableEntry.base);
                putBuffer.put(in);
            }

            bb.clear();
            bb.position(objToPageMapTableOffs);

            bb.position(PE_start + objPageTab_Offs);

            // Each page map entry is 4 bytes. The first three form a 24-bit number with b1 as the
            // most significant byte, and the fourth is asserted to be zero.
            for (int n = 0; n < numPages; n++) {
                // Get 24bit page number from page map.
                final byte b1 = bb.get();
                final byte b2 = bb.get();
                final byte b3 = bb.get();
                final byte b4 = bb.get();
                final int pageNum = b3 + b2 * 0x100 + b1 * 0x10000;

                assert b4 == 0;
            }


            /*
                Resident names table
            */

            bb.position(resNames_Offs + PE_start);
            final int resNamesEnd = resNames_End + PE_start;
            int recIndex = 0;

            // Each record is a length byte, that many one-byte characters, then a 2-byte ordinal;
            // scanning stops once fewer than four bytes remain before resNamesEnd.
            while (bb.position() + 3 < resNamesEnd) {
                recIndex++;
                final byte   resName_strlen = bb.get();
                final char[] chars          = new char[resName_strlen];

                for (int i = 0; i < chars.length; i++) {
                    chars[i] = (char)bb.get();
                }
                final String resName_encString = new String(chars);
                final short  resName_ordinal   = bb.getShort();
            }

            /*
                Fixup page table: offset of each page's first fixup record
            */

            final long modRefPos = (long) PE_start + modRef_Offs;
            // One more entry than there are pages is read, because entry n+1 marks where page n's
            // fixup records end; the check keeps those (numPages+1)*4 bytes inside the mapping.
            if (modRefPos < 0 || modRefPos > bb.limit() || numPages < 0 || (numPages + 1L) * 4 > bb.limit() - modRefPos) {
                throw new RuntimeException("Invalid fixup page table: offset=" + modRef_Offs + " pages=" + numPages);
            }
            final int[] obj_to_pageMap_indexes = new int[numPages + 1];

            bb.position((int) modRefPos);

            for (int n = 0; n < numPages + 1; n++) {
                int num = bb.getInt();

                obj_to_pageMap_indexes[n] = num;
            }

            /*
                Fixup information
            */

            bb.position(PE_start + modRef_Entries);

            // srcdst is the zero-based index of the current source page; its 1-based page number
            // is srcdst + 1.
            int srcdst = 0;
            recIndex = 0;
            final int fixupPageTabEnd = PE_start + objPageSum;

            // Example with table entries 0, 0, 12: at rpos 0 the boundary test sees entry 1 = 0
            // and moves srcdst to 1. Skipping then stops because entries 1 and 2 differ, so the
            // first records belong to page 2.
            while (bb.position() + 3 < fixupPageTabEnd) {
                recIndex++;

                // rpos is the record's offset within the fixup record table, which is the same
                // base the fixup page table entries use.
                final int rpos = bb.position() - PE_start - modRef_Entries;

                // Advance to new source page on boundary
                if (rpos >= obj_to_pageMap_indexes [srcdst + 1] ) {
                    // We should have hit boundary exactly
                    assert rpos == obj_to_pageMap_indexes [srcdst + 1];
                    // Advance to source page with records
                    srcdst++;
                    // Skip to next source page that has records
                    while (obj_to_pageMap_indexes [srcdst] == obj_to_pageMap_indexes [srcdst + 1]) srcdst++;
                }

                byte addr_type    = bb.get();
                byte reloc_type   = bb.get();

                // Page srcdst + 1 is mapped to its object and turned into a virtual address. For
                // example, object base 0x10000, firstPage 3, page 4 and pageSize 0x1000 give
                // 0x11000.
                final ObjectEntry oe = findObjectEntry(objectVectorEntries, srcdst + 1);
                final int virt_src_base = oe.base + (srcdst + 1 - oe.firstPage) * pageSize;

                // Only two record shapes are understood; any other pair of type bytes ends parsing
                // with an exception that reports the record's start offset and index.
                if (addr_type == (byte)0x07 && (reloc_type == 0x00 || reloc_type == 0x10)) {

                    short srcoff  = bb.getShort(); // source offset
                    byte tgtobj = bb.get();     // target object number
                    final int tgt; // target-offset
                    final String ints;

                    if (reloc_type == 0x00) {
                        // The 16-bit target offset is masked to read as unsigned; the 32-bit form
                        // is used as read.
                        tgt = bb.getShort() & 0xffff;
                        ints = "16";
                    } else { // reloc_type == 0x10
                        tgt = bb.getInt();
                        ints = "32";
                    }

                    final int src = virt_src_base + srcoff;
                    // tgtobj indexes objectVectorEntries directly as a 1-based object number. For
                    // example, page base 0x11000, srcoff 0x10, target object base 0x20000 and
                    // target offset 0x40 write 0x20040 at 0x11010.
                    final int dst = objectVectorEntries[tgtobj].base + tgt;

                    // The absolute putInt leaves putBuffer's position alone and writes the
                    // resolved address little-endian, so the image holds final addresses. The
                    // source location is also kept as a relocation and the target as a dependency.
                    putBuffer.putInt(src, dst );
                    sortedSymbols.put(new Relocation(src,addressWidth), false);
                    dependencies.add(AddressFactory.of(dst));

                } else if (addr_type == (byte)0x02 && reloc_type == (byte)0x00) {
                    // Reads the rest of this record so that the next record starts in the right
                    // place.
                    short srcoff  = bb.getShort();
                    byte tgtobj = bb.get();
                    int   tgt     = virt_src_base + srcoff;
                    int   dst     = objectVectorEntries[tgtobj].base;
                } else {
                    throw new RuntimeException(String.format("Unknown address type ADDR=0x%06x    [%5d]: addr-type=0x%02x reloc-type=0x%02x", bb.position() - 2, recIndex, (int) addr_type, (int) reloc_type));
                }
            }

            // The image wraps the patched buffer, and the monitor reports its single unit of work
            // before parse returns.
            final Image image = new Image(putBuffer);
            t.addBytes(1);
            t.finish();
            return image;
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    /**
     * Searches linearly for the object whose pages [firstPage, firstPage + pageCount) contain
     * pageIndex; a page outside every object throws, which aborts parse.
     */
    private ObjectEntry findObjectEntry(final ObjectEntry[] objectVecteorEntries, final int pageIndex) {
        for (int n = 1; n < objectVecteorEntries.length; n++) {
            final ObjectEntry objectTabEntry = objectVecteorEntries[n];
            if (pageIndex >= objectTabEntry.firstPage &&  pageIndex < (objectTabEntry.firstPage + objectTabEntry.pageCount))
                return objectTabEntry;
        }
        throw new RuntimeException();
    }

    @Override
    public CrossReferenceIndex createProgramInfo() {
        // sortedSymbols holds the fixup relocations only after parse has run.
        return new DecodeContext(this.getImage(), this.sortedSymbols, this.dataWidth);
    }

    @Override
    public String getFormatName() {
        return "LE (Linear Executable)";
    }

    @Override
    public AbstractCallEmitter createLoader(final obrilia.ProgramData dat, final SectionTable sd, final BuiltinRegistry br) {
        return new X86Lifter(dat, sd, br, this.addressWidth, this.dataWidth, obrilia.Platform.MSDOS);
    }

    @Override
    public List getSections() {
        return this.sections;
    }

    @Override
    public List getSegments() {
        return this.segments;
    }

    @Override
    public CodeAddress getEntryPoint() {
        return AddressFactory.of(this.entryPoint);
    }

    @Override
    public OperandSize getAddressType() {
        return this.addressWidth;
    }

    @Override
    public OperandSize getLongType() {
        return this.dataWidth;
    }

    @Override
    public OperandSizes getDataModel() {
        return OperandSizes.SIZES_C;
    }

    @Override
    public Set getDependencies() {
        return this.dependencies;
    }

    public static boolean isLeSignature(final int signature) {
        // "LE" read as a little-endian short
        return signature == 0x454C;
    }

    @Override
    public boolean isCrtSymbol(final String symbolName) {
        return false;
    }

    @Override
    public List getResources() {
        return InterruptSignatures.getSignatures();
    }

    @Override
    public OperandParser createUnwinder() {
        return new X86Syntax(new OperandFormatter(addressWidth, dataWidth));

    }

    /**
     * The unchecked cast lets the original throwable, checked or not, leave without a throws
     * clause; callers write throw sneakyThrow(...) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
