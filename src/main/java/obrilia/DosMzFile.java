/*
 * Loads an MS-DOS MZ executable. parse reads the fixed little-endian header words, copies
 * everything after the header into the image buffer and records one code section starting at
 * address 0. The entry point is computed from the header's initial CS and IP. The rest of the
 * class gives the analysis the same 16-bit x86 lifter, syntax and interrupt signatures as a plain
 * COM program, with legacy data-model sizes and no dependencies.
 */
package obrilia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * MS-DOS program file with MZ header.
 */
public class DosMzFile extends BinaryFile{

    private static final Log LOG = Log.get( DosMzFile.class );
    private static final boolean VERBOSE = false;

    private final OperandSize addressSize = OperandSize.Long;

    private final OperandSize wordSize = OperandSize.Word;

    public DosMzFile( File file ) {
        super(file);
    }

    @Override
    public Image parse( FileInputStream is )
    {
        FileChannel ch = is.getChannel();
        MappedByteBuffer mmap = null;
        try {
            mmap = ch.map( FileChannel.MapMode.READ_ONLY, 0, ch.size());
            mmap.order( ByteOrder.LITTLE_ENDIAN);
            // Fourteen consecutive 16-bit header words are read in header order, starting at file
            // offset 0.
            short mz = mmap.getShort();             // "MZ" signature
            short partPag = mmap.getShort();
            short pageCnt = mmap.getShort();
            short reloCnt = mmap.getShort();
            short hdrSize = mmap.getShort();
            short minMem = mmap.getShort();
            short maxMem = mmap.getShort();
            short reloSS = mmap.getShort();
            short exeSP = mmap.getShort();
            short chksum = mmap.getShort();
            short exeIP = mmap.getShort();
            short reloCS = mmap.getShort();
            short tablOff = mmap.getShort();
            short ovlrNum = mmap.getShort();

            int pos = mmap.position();
            // The header size is given in 16-byte paragraphs, so a value of 32 puts the load
            // module at file offset 512.
            int imageBase = hdrSize*16;
            int imageEntry = imageBase + reloCS*16 + exeIP;
            // The entry point is relative to the start of the load module: CS 0x10 and IP 0x20
            // give 0x10*16 + 0x20 = 0x120.
            entryPoint = reloCS*16 + exeIP;

            int textRawSize = (partPag == 0) ? pageCnt*512 : (pageCnt-1)*512+partPag;

            // Checked only when assertions are enabled; otherwise a file without the MZ signature
            // is parsed the same way.
            assert mz == 0x5A4D;

            // The image is the file from the load module to end of file, so image address 0 is
            // file offset imageBase.
            ByteBuffer imageData = ByteBuffer.allocate( (int) (ch.size() - imageBase));
            imageData.order( ByteOrder.LITTLE_ENDIAN);
            // slice covers the bytes from this new position up to the limit, which is the end of
            // the mapping.
            mmap.position( imageBase );
            imageData.put( mmap.slice());

            // The section length equals the number of bytes copied, which is the file size minus
            // the header size.
            segments.add(new Section( SectionKind.TEXT, "code", AddressFactory.of( 0), imageData.array().length, false));

            return new Image( imageData );
        }catch( IOException e ){
            // Rethrows the IOException as it is, through the same erasure trick as below.
            throw throwUnchecked( e );
        }
    }

    /**
     * Rethrows the exception unchanged without declaring it.
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException throwUnchecked( Throwable t ) throws T
    {
        throw (T) t;
    }


    @Override
    public CrossReferenceIndex createProgramInfo()
    {
        return new DecodeContext( getImage(), sortedSymbols,wordSize);
    }

    @Override
    public String getFormatName()
    {
        return "MZ (MS-DOS)";
    }

    @Override
    public AbstractCallEmitter createLoader( ProgramData program, SectionTable sectionBase, BuiltinRegistry registry )
    {
        return new X86Lifter( program, sectionBase, registry, addressSize, wordSize, Platform.MSDOS);
    }

    @Override
    public List getSections() {
        return sections;
    }

    @Override
    public List getSegments() {
        return segments;
    }

    @Override
    public CodeAddress getEntryPoint()
    {
        return AddressFactory.of( entryPoint );
    }

    @Override
    public OperandSize getAddressType()
    {
        return addressSize;
    }

    @Override
    public OperandSize getLongType()
    {
        return wordSize;
    }

    @Override
    public OperandSizes getDataModel()
    {
        return OperandSizes.LEGACY_SIZES;
    }

    @Override
    public Set getDependencies() {
        // Returns a new empty set on every call, so MZ programs report no library dependencies.
        return new TreeSet<String>();
    }

    @Override
    public boolean isCrtSymbol( String functionName )
    {
        return false;
    }

    @Override
    public List getResources()
    {
        return InterruptSignatures.getSignatures();
    }

    @Override
    public OperandParser createUnwinder() {
        return new X86Syntax(new OperandFormatter(addressSize,wordSize));
    }
}
