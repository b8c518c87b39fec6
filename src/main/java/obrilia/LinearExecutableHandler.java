/*
 * Recognises LE executables by checking header fields in a read-only mapping of the whole file,
 * and creates a LinearExecutableImage for files that pass.
 */
package obrilia;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/*
	Linear Executable Format, a.k.a. LE Format , handler
*/
public class LinearExecutableHandler implements FormatHandler {

    @Override
    public boolean matches(final FileChannel ch) {
        try {
            final MappedByteBuffer bb = ch.map(FileChannel.MapMode.READ_ONLY, 0L, ch.size());
            bb.order(ByteOrder.LITTLE_ENDIAN);
            if (bb.limit() < 0x40) return false;
            final short magic = bb.getShort( 0x18 );

            // A short at 0x18 below 0x28 rejects the file before the header offset at 0x3c is even
            // read.
            if ( magic < 0x28 ) {
                return false;
            }
            final int PE_start = bb.getInt( 0x3c );

            // The offset must fall inside the mapping, and the two bytes stored there must then be
            // the LE signature.
            if (PE_start >= 0 && PE_start <= bb.limit()) {
                bb.position( PE_start );
                return LinearExecutableImage.isLeSignature(bb.getShort());
            }
            return false;

        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    @Override
    public BinaryFile createImage(final File in) {
        return new LinearExecutableImage(in);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
