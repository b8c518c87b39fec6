/*
 * Parses an Amiga hunk executable into one flat big-endian memory image and collects sections,
 * symbols, relocation targets and relocation sites along the way. parse maps the whole file and
 * reads the header's size for each hunk, laying the hunks end to end. It then walks the hunk
 * stream in order: CODE, DATA and BSS blocks fill the image, RELOC32 patches long words by the
 * start of the referenced hunk, SYMBOL adds named addresses, and END moves on to the next hunk.
 * The getters and the decoder return the collections that parse fills, so they hold results only
 * after parse has run.
 */
package obrilia;

import java.io.File;
import java.io.FileInputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

public class AmigaHunkFile extends BinaryFile {
	private static final Log log = Log.get(AmigaHunkFile.class);
	
	public AmigaHunkFile(File file) {
		super(file);
	}

	@Override
	@SneakyThrows
	public Image parse(FileInputStream in_stm) {
		FileChannel inc = in_stm.getChannel();
		// Mapping from 0 for the channel's size covers the whole file, and every relative read
		// moves the position, so fields must be read in the order the format stores them.
		MappedByteBuffer buff = inc.map(FileChannel.MapMode.READ_ONLY, 0, inc.size());
		buff.order(ByteOrder.BIG_ENDIAN);

		// The header is read in this order: the header code, the name-list terminator, the hunk
		// count, the first and last hunk indexes, and then one size for each hunk.
		int hunkCode = buff.getInt();
		assert(hunkCode == 1011);
		
		int nameLen = buff.getInt();
		assert(nameLen == 0);
		
		int hunkCount = buff.getInt();
		// Each hunk needs at least one size long word, so a count above remaining/4 cannot be
		// valid, and this also bounds the two arrays allocated below.
		checkFormat(hunkCount >= 0 && hunkCount <= buff.remaining() / 4, "invalid hunk count " + hunkCount);
		debug("have " + hunkCount + " hunks");
		int firstHunk = buff.getInt();
		int lastHunk = buff.getInt();
		assert(firstHunk == 0);
		assert(lastHunk == (hunkCount-1));
		debug("to load: " + firstHunk + '-' + lastHunk);
		
		int[] hunkStartMap   = new int[hunkCount];
		int[] hunkLengthMap  = new int[hunkCount];
		
		int sumSize = 0;
		for (int i=0; i<hunkCount; i++) {
			// The high bits of a size word are masked off, so only the low 24 bits count as the
			// number of long words.
			int size = buff.getInt() & 0xffffff;
			// This keeps the running byte offset from overflowing an int. For example, sizes of 3
			// and 5 long words give starts 0 and 12 and a total of 32 bytes.
			checkFormat(sumSize <= Integer.MAX_VALUE - 4 * size, "total hunk size too large");
			debug(String.format("  size[%2d] = %6d long word(s) start=%6x end=%6x", i, size, sumSize, sumSize+4*size));
			hunkStartMap[i] = sumSize;
			hunkLengthMap[i] = size;
			sumSize += 4 * size;
		}
		debug(String.format("final size=%d = %x", sumSize, sumSize));
		
		// A single zero-filled buffer holds all hunks back to back, so a hunk's image offset is
		// its hunkStartMap entry.
		ByteBuffer data = ByteBuffer.allocate(sumSize);
		data.order(ByteOrder.BIG_ENDIAN);
		
		// hunkIndex changes only on HUNK_END, so relocation and symbol blocks apply to the hunk
		// whose END has not been read yet.
		int hunkIndex = 0;
		// This is true only after a CODE block, so that only patches inside code are recorded as
		// relocation sites.
		boolean saveRelocations = false;

		nextHunk:
		for (int i=0; i<100000; i++) {
			int hunkType;
			try {
				hunkType = buff.getInt() & 0xffffff;
			} catch (BufferUnderflowException e) {
				break;
			}
			
			if (hunkType == BinHunk.HUNK_CODE) {
				saveRelocations = true;
				int size = buff.getInt();
				debug(String.format("  [%d]: hunkCode=0x%04x CODE size=%d long word(s)", hunkIndex, hunkType, size));
				// The section uses the size declared in the header, which can be larger than the
				// count stored in this block. The loop at 83 pads the difference with zeros so the
				// next hunk starts at its mapped offset: with a header size of 10 and a block size
				// of 6, 6 long words are copied and 4 are zeroed.
				segments.add(new Section(SectionKind.TEXT, "no-name-code", AddressFactory.of(hunkStartMap[hunkIndex]), hunkLengthMap[hunkIndex]*4, false));
				for (int q=0; q<size; q++) {
					data.putInt(buff.getInt());
				}
				for (int q=0; q<hunkLengthMap[hunkIndex]-size; q++) {
					data.putInt(0);
				}
				continue;
				
			}
			
			if (hunkType == BinHunk.HUNK_DATA) {
				saveRelocations = false;
				int size = buff.getInt();
				debug(String.format("  [%d]: hunkCode=0x%04x DATA size=%d long word(s)", hunkIndex, hunkType, size));
				segments.add(new Section(SectionKind.DATA, "no-name-data", AddressFactory.of(hunkStartMap[hunkIndex]), hunkLengthMap[hunkIndex]*4, false));
				for (int q=0; q<size; q++) {
					data.putInt(buff.getInt());
				}
				for (int q=0; q<hunkLengthMap[hunkIndex]-size; q++) {
					data.putInt(0);
				}
				continue;
				
			}
			
			if (hunkType == BinHunk.HUNK_BSS) {
				saveRelocations = false;
				int size = buff.getInt();
				debug(String.format("  [%d]: hunkCode=0x%04x BSS size=%d long word(s)", hunkIndex, hunkType, size));
				// A BSS block has no contents in the file, so as many zero long words as the
				// block's own size are written.
				segments.add(new Section(SectionKind.BSS, "no-name-bss", AddressFactory.of(hunkStartMap[hunkIndex]), hunkLengthMap[hunkIndex]*4, false));
				for (int q=0; q<size; q++) {
					data.putInt(0);
				}
				continue;
				
			}
			
			if (hunkType == BinHunk.HUNK_DEBUG) {
				saveRelocations = false;
				int size = buff.getInt();
				debug(String.format("  [%d]: hunkCode=0x%04x DEBUG size=%d long word(s)", hunkIndex, hunkType, size));
				// The debug payload is read and discarded, which keeps the stream lined up for the
				// next block.
				for (int q=0; q<size; q++) {
					buff.getInt();
				}
				continue;
				
			}
			
			// The block is a list of groups, each holding an offset count, a target hunk and that
			// many offsets, and a count of zero ends the list.
			if (hunkType == BinHunk.HUNK_RELOC32) {
				for (;;) {
					int offsets = buff.getInt();
					if (offsets != 0) {
						int hunkRef = buff.getInt();
						checkFormat(hunkIndex < hunkCount && hunkRef >= 0 && hunkRef < hunkCount, "invalid relocation hunk reference " + hunkRef);
						debug(String.format("  [%d]:   hunkCode=0x%04x RELOC32 %d offsets for hunk %d", hunkIndex, hunkType, offsets, hunkRef));
						for (int k=0; k<offsets; k++) {
							int relOffset = buff.getInt();
							// The offset is relative to the current hunk, and the check keeps the
							// 4-byte read and write inside the image.
							checkFormat(relOffset >= 0 && relOffset <= data.capacity() - 4 - hunkStartMap[hunkIndex], "invalid relocation offset " + relOffset);
							int dstOffset = relOffset + hunkStartMap[hunkIndex];
							int value = data.getInt(dstOffset);
							
							
							// The stored long word is hunk-relative. For example, with the target
							// hunk starting at 0x40 and a stored value of 0x10, the result is
							// 0x50, which is recorded as a dependency and written back.
							value += hunkStartMap[hunkRef];
							
							dependencies.add(AddressFactory.of(value));
							data.putInt(dstOffset, value);
							if (saveRelocations)
								sortedSymbols.put(new Relocation(dstOffset, OperandSize.Long), false);
						
							if (log.isDebugEnabled()) {
							}
						}
					} else {
						break;
					}
				}
				continue;
				
			}
			
			if (hunkType == BinHunk.HUNK_SYMBOL) {
				saveRelocations = false;
				debug(String.format("  [%d]: hunkCode=0x%04x SYMBOL", hunkIndex, hunkType));
				for (;;) {
					// Each entry is a name length in long words, the zero-padded name bytes, and a
					// value relative to the current hunk, and a length of zero ends the block.
					int numSymbols = buff.getInt();
					if (numSymbols != 0) {
						checkFormat(numSymbols > 0 && numSymbols <= buff.remaining() / 4, "invalid symbol length " + numSymbols);
						checkFormat(hunkIndex < hunkCount, "symbol hunk outside of declared hunks");
						byte[] b1 = new byte[numSymbols*4];
						buff.get(b1);
						// The name ends at the first zero byte, or takes the full padded length
						// when there is none.
						int q = b1.length;
						for (int j=0; j<b1.length; j++) {
							if (b1[j]==0) {
								q = j; break;
							}
						}
						String name = new String(b1, 0, q, "ascii");
						
						// All leading underscores are stripped, so "__main" becomes "main".
						while (name.startsWith("_")) {
							name = name.substring(1);
						}
						
						int addr = buff.getInt() + hunkStartMap[hunkIndex];
						debug(String.format("     '%s' = 0x%x", name, addr));
						sections.add(new Symbol(AddressFactory.of(addr), name, SymbolKind.UNKNOWN, SymbolSource.BINARY));
						
					} else {
						break;
					}
				}
				continue;
				
			}
			
			if (hunkType == BinHunk.HUNK_END) {
				debug(String.format("  [%d]: hunkCode=0x%04x END", hunkIndex, hunkType));
				hunkIndex++;
				continue;
			}
			
			// unknown hunk type
			debug(String.format("  [%d]: hunkCode=0x%04x ", i, hunkType));
			throw new RuntimeException("assertion error");
		}
		
		return new Image(data);
	
	}

	private void debug(String message) {
		if (log.isDebugEnabled()) {
		}
	}

	/**
	 * Header and block values that would otherwise index outside the arrays or the image fail here
	 * with a RuntimeException carrying the message.
	 */
	private static void checkFormat(boolean condition, String message) {
		if (!condition) {
			throw new RuntimeException(message);
		}
	}

	@Override
	public AbstractCallEmitter createLoader(ProgramData programData, SectionTable sectionTable, BuiltinRegistry builtinRegistry) {
		return new M68kTranslator(programData, sectionTable, builtinRegistry);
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
	public CodeAddress getEntryPoint() {
		// The entry point is image offset 0, which is the start of the first hunk.
		return AddressFactory.of(0L);
	}

	@Override
	public OperandSize getAddressType() {
		return OperandSize.Long;
	}

	@Override
	public OperandSize getLongType() {
		return OperandSize.Long;
	}

	@Override
	public OperandSizes getDataModel() {
		return OperandSizes.SIZES_C;
	}

	@Override
	public Set getDependencies() {
		return dependencies;
	}

	@Override
	public CrossReferenceIndex createProgramInfo() {
		// The relocation sites collected by parse are passed on to the decoder.
		return new Motorola68kDecoder(getImage(),  sortedSymbols);
	}

	@Override
	public String getFormatName() {
		return "Amiga Hunk";
	}

	@Override
	public boolean isCrtSymbol(String string) {
		return false;
	}

	@Override
	public List getResources() {
		// A new list is built on each call, so callers can change it without touching the
		// registry's collection.
		return new ArrayList(CpuRegistry.getSupported());
	}

	@Override
	public OperandParser createUnwinder() {
		return new DefaultAnalyzer();
	}
	
	private static final boolean verbose = false;
	
}
