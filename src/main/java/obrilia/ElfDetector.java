package obrilia;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import lombok.SneakyThrows;

public class ElfDetector implements FormatHandler {
    public ElfDetector() {
    }

    @Override
    @SneakyThrows
    public boolean matches(FileChannel channel) {
        // The whole file is mapped just to compare the first four bytes with the ELF magic.
        MappedByteBuffer bb = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        bb.order(ByteOrder.LITTLE_ENDIAN);
        if (bb.limit() < 4) return false;

        // read ELF header
        byte[] EI_MAG = new byte[4]; // e_ident[EI_NIDENT]
        bb.get(EI_MAG);
        return EI_MAG[0] == 0x7f && EI_MAG[1] == 0x45 && EI_MAG[2] == 0x4c && EI_MAG[3] == 0x46;
    }

    @Override
    public BinaryFile createImage(File file) {
        return new ElfBinary(file);
    }
}
