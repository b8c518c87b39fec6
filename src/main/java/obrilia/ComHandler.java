package obrilia;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * MS-DOS COM files have no header. DOS loads one into a single 64 KB segment after the
 * 256-byte PSP, so a non-empty file of at most 0xFF00 bytes is taken as one; it is asked last,
 * after every format that has a signature.
 */
public class ComHandler implements FormatHandler {

    private static final long MAX_COM_SIZE = 0x10000 - 0x100;

    @Override
    public boolean matches(FileChannel channel) throws IOException {
        long size = channel.size();
        return size > 0 && size <= MAX_COM_SIZE;
    }

    @Override
    public BinaryFile createImage(File file) {
        return new DosComFile(file);
    }
}
