/*
 * Loads a headerless MS-DOS COM program as one flat image and supplies the 16-bit x86 pieces used
 * to analyse it. parse copies the whole file into a buffer at offset 256, so buffer indices equal
 * program addresses. It also records one text section starting at 256 and sets the entry point.
 * The other overrides return fixed sizes, the x86 lifter and syntax, interrupt signatures and the
 * register values assumed at program start. parse fills segments and entryPoint, so it has to run
 * before getEntryPoint or getSegments give meaningful results.
 */
package obrilia;

import static obrilia.FileUtils.listOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * MS-DOS program file without header.
 */
public class DosComFile extends BinaryFile{

    /**
     * Address operand size, passed to the lifter and to the operand formatter.
     */
    private final OperandSize addressSize = OperandSize.Long;

    /**
     * The 16-bit word size; it is also reported as the long type and handed to DecodeContext.
     */
    private final OperandSize wordSize = OperandSize.Word;

    public DosComFile( File file ) {
        super(file);
    }

    @Override
    public Image parse( FileInputStream is )
    {
        // Progress is reported as a single unit, marked finished once the image is built.
        Monitor monitor = MonitorProvider.getFactory().newMonitor("read image", 1);
        FileChannel ch = is.getChannel();
        MappedByteBuffer mmap = null;
        try {
            mmap = ch.map( FileChannel.MapMode.READ_ONLY, 0, ch.size());
            mmap.order( ByteOrder.LITTLE_ENDIAN);
            // The program is loaded to 0x100, and a PSP (Program Segment Prefix) is created
            // below it in memory. So the entry point will be at 0x100
            entryPoint = 0x0100;

            int size = (int) ch.size();
            // The section covers only the file bytes, from address 256 to 256 plus the file size;
            // the 256 bytes below it stay zero in the buffer.
            segments.add(new Section( SectionKind.TEXT, "mainSection", AddressFactory.of( 256), size, false));
            // A 1000-byte file gives a 1256-byte buffer, with program byte n at index 256+n.
            ByteBuffer imageData = ByteBuffer.allocate( 256 + size);
            imageData.order( ByteOrder.LITTLE_ENDIAN);
            // Resets the mapping's position to 0 and its limit to capacity, so put copies the
            // entire file.
            mmap.clear();
            imageData.position(256);
            imageData.put(mmap);
            // Rewinds the buffer to position 0 with the full limit, so the image starts at address
            // 0.
            imageData.clear();
            Image img = new Image(imageData, 0);
            monitor.addBytes(1);
            monitor.finish();
            return img;
        }
        catch( IOException e ) {
            // The IOException escapes unwrapped; the throw keyword only satisfies the compiler,
            // because throwUnchecked never returns normally.
            throw throwUnchecked( e );
        }
    }

    /**
     * Rethrows the exception unchanged without declaring it.
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException throwUnchecked( Throwable t ) throws T
    {
        // Erasure removes the check from this cast, which lets a checked exception leave a method
        // that does not declare it.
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
        return "MS-DOS COM";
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
        return OperandSizes.SIZES_C;
    }

    @Override
    public Set getDependencies() {
        return dependencies;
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


    @Override
    public Collection findReferences( OperandParser asm )
    {
        // Register state assumed at program start. Judging from the calls, each slice takes an
        // assumed value and a width in bytes (1 for 8-bit registers, 2 for 16-bit ones), so cl and
        // cx start at 255, si at 256 and the rest at 0.
        return listOf(
                // On application start the AL register contains the status if the first argument is
                // incorrectly formatted.
                new AssignStmt( StmtType.NORMAL, OperandParser.slice(0, 1), asm.register( "al" ) ),
                // ah is not defined
                new AssignStmt( StmtType.NORMAL, OperandParser.slice(0, 1), asm.register( "ah" ) ),
                new AssignStmt( StmtType.NORMAL, OperandParser.slice(0, 2), asm.register( "ax" ) ),

                new AssignStmt( StmtType.NORMAL, OperandParser.slice(0, 1), asm.register( "bl" ) ),
                new AssignStmt( StmtType.NORMAL, OperandParser.slice(0, 1), asm.register( "bh" ) ),
                new AssignStmt( StmtType.NORMAL, OperandParser.slice(0, 2), asm.register( "bx" ) ),
                new AssignStmt( StmtType.NORMAL, OperandParser.slice(255, 1), asm.register( "cl" ) ),
                new AssignStmt( StmtType.NORMAL, OperandParser.slice(0, 1), asm.register( "ch" ) ),
                new AssignStmt( StmtType.NORMAL, OperandParser.slice(255, 2), asm.register( "cx" ) ),
                // si is assumed to be 256
                new AssignStmt( StmtType.NORMAL, OperandParser.slice(256, 2), asm.register( "si" ) )
        );
    }
}
