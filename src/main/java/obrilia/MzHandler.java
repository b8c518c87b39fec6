package obrilia;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MzHandler implements FormatHandler {

    @Override
    public boolean matches(FileChannel channel) throws IOException {
        MappedByteBuffer buffer = channel.map( FileChannel.MapMode.READ_ONLY, 0, channel.size());
        buffer.order( ByteOrder.LITTLE_ENDIAN);
        // Little-endian read turns the bytes 'M' 'Z' into 0x5A4D.
        if (buffer.limit() < 2) return false;
        short magic = buffer.getShort();             // The first 2 magic bytes "MZ"
        return magic == 0x5A4D;
    }


    @Override
    public BinaryFile createImage(File file)  {
        return new DosMzFile(file);
    }
}
