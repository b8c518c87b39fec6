/*
 * Recognises Mach-O files by their first four bytes and builds a MachOReader for them. matches
 * maps the file, rejects anything shorter than four bytes, then reads a little-endian int and
 * accepts either the 32-bit or the 64-bit magic.
 */
package obrilia;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MachOFormatDetector implements FormatHandler {

    @Override
    public boolean matches(FileChannel channel) throws IOException {
        // The whole file is mapped.
        MappedByteBuffer buffer = channel.map( FileChannel.MapMode.READ_ONLY, 0, channel.size());
        if (buffer.limit() < 4) return false;
        buffer.order( ByteOrder.LITTLE_ENDIAN);
        int magic = buffer.getInt();                    // The 4 magic bytes
        return magic == 0xFEEDFACE || magic == 0xFEEDFACF;  // 32-bit or 64-bit Mach-O
    }


    @Override
    public BinaryFile createImage(File file)  {
        return new MachOReader(file);
    }
}
