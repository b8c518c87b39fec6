package obrilia;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nullable;
import javax.annotation.WillClose;

/** A single loaded image. */
public class Image {
    /** The loaded bytes. The first byte in this buffer corresponds to address baseAddress. */
    private final ByteBuffer buffer;

    /** Address of the first byte in the buffer. */
    private final long baseAddress;

    public Image(ByteBuffer buffer) {
        // Uses base address 0, so addresses equal buffer offsets.
        this(buffer, 0);
    }

    public Image(ByteBuffer buffer, long baseAddress) {
        this.buffer = buffer;
        this.baseAddress = baseAddress;
    }

    public static Image load(File f) {
        ByteBuffer buffer = FileUtils.readBytes(f);
        return new Image(buffer, 0);
    }

    public void writeTo(@WillClose OutputStream out) {
        try {
            // Needs an array-backed, writable buffer. The whole backing array is written, ignoring
            // position and limit.
            out.write(buffer.array());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            // The stream is closed even when the write fails, as @WillClose requires.
            FileUtils.close(out);
        }
    }

    /** Returns how many bytes can be accessed with readU8 etc. */
    public int size() {
        return buffer.capacity();
    }

    public int readU8(long addr) {
        // Masking gives unsigned 0..255 here and 0..65535 in readU16. readI32 and readI64 stay
        // signed. All reads use the buffer's byte order.
        return buffer.get(toOffset(addr)) & 0xFF;
    }

    /** The byte at addr, 0..255. */
    public int getByte(long addr) {
        return readU8(addr);
    }

    /** The byte at addr as an unsigned value, as jump tables of byte offsets hold it. */
    public int readByte(long addr) {
        return readU8(addr);
    }

    /** The 32-bit word at addr as an unsigned value, as a table of 4-byte addresses holds it. */
    public long readDword(long addr) {
        return readI32(addr) & 0xFFFFFFFFL;
    }

    public int readU16(long addr) {
        return (int) buffer.getShort(toOffset(addr)) & 0xFFFF;
    }

    public int readI32(long addr) {
        return buffer.getInt(toOffset(addr));
    }

    /** The 16-bit word at addr, 0..65535, in the buffer's byte order. */
    public int readWord(long addr) {
        return readU16(addr);
    }

    /** The 32-bit long word at addr, in the buffer's byte order. */
    public int readLong(long addr) {
        return readI32(addr);
    }

    public long readI64(long addr) {
        return buffer.getLong(toOffset(addr));
    }

    // Converts an address to a buffer offset, failing if it lies past the end of the image.
    private int toOffset(long addr) {
        // An address below baseAddress gives a negative offset, which the buffer itself rejects.
        long pos = addr - baseAddress;

        assert pos <= 0x7fff_ffff;

        // Only the first byte is checked. A multi-byte read that runs past the limit is rejected
        // by the buffer.
        if (pos >= buffer.limit())
            throw new RuntimeException(String.format("Reading outside of image: base=0x%x, addr=0x%x, offset=0x%x, image-size=0x%x", baseAddress, addr, pos, buffer.limit()));
        return (int) pos;
    }

    /** Reads a zero-terminated string. Returns null if it contains a bad char,
     *  or if it is empty and emptyOk is false. */
    @Nullable
    public String readCString(long addr, boolean emptyOk) {
        StringBuilder sb = null;
        // Stops at the end of the mapped range and returns what was read, even without a
        // terminator.
        while (isMapped(addr)) {
            int c = readU8(addr++);
            if (c == 0)
                break;

            // Bytes 32..127 plus \n and \r are accepted; any other byte rejects the whole string.
            char ch = (char) c;
            if (isBadChar(ch))
                return null;

            if (sb == null)
                sb = new StringBuilder(20);
            sb.append(ch);
        }
        // sb is still null only if the first byte was zero or unmapped.
        if (sb == null)
            return emptyOk ? "" : null;

        return sb.toString();
    }

    private boolean isBadChar(char c) {
        return ((c < 32) || (c > 127)) && (c != '\n') && (c != '\r');
    }

    public boolean isMapped(long addr) {
        if (addr < baseAddress)
            return false;
        int size = size();
        if (addr >= baseAddress + size)
            return false;
        return toOffset(addr) < size;
    }

    public BitVector readInteger(long offset, int byteCount) {
        // Only the first byte is asserted mapped.
        assert isMapped(offset);

        BigInteger value = BigInteger.ZERO;

        if (buffer.order() == ByteOrder.LITTLE_ENDIAN) {
            for (int i=0; i < byteCount; i++) {
                // Little-endian reads from the highest address down: bytes 0x34 0x12 give 0x1234.
                value = value.shiftLeft(8).add(BigInteger.valueOf(readU8(offset + byteCount - i - 1)));
            }
        } else {
            for (int i=0; i < byteCount; i++) {
                value = value.shiftLeft(8).add(BigInteger.valueOf(readU8(offset + i)));
            }
        }

        return BitVector.ofWidthBig(byteCount, value);
    }

    public CompareOps readValue(long startAddress, int byteCount) {
        BitVector value = readInteger(startAddress, byteCount);
        // The raw bits are reinterpreted as a float of byteCount bytes.
        return value.toFloat();
    }
}
