package obrilia;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import lombok.SneakyThrows;

public class PeHandler implements FormatHandler {

	@Override
	@SneakyThrows
	public boolean matches(FileChannel channel) {
		MappedByteBuffer buffer;
		buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		int peHeaderOffset;
		if(buffer.limit()<0x40 || buffer.getShort(0x18)<0x28) return false;
		
		peHeaderOffset = buffer.getInt(0x3c);
		if(peHeaderOffset>buffer.limit() || peHeaderOffset<0) return false;
		buffer.position(peHeaderOffset);

        int signature = buffer.getShort();
        return PeImageLoader.isPeSignature(signature);
	}

	@Override
	public BinaryFile createImage(File file) {
		return new PeImageLoader(file);
	}
}
