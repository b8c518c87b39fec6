package obrilia;

/**
 * Block type codes of the Amiga hunk format, as they stand in the long word that opens each
 * block of a load file.
 */
public final class BinHunk {
	public static final int HUNK_CODE = 0x3E9;
	public static final int HUNK_DATA = 0x3EA;
	public static final int HUNK_BSS = 0x3EB;
	public static final int HUNK_RELOC32 = 0x3EC;
	public static final int HUNK_SYMBOL = 0x3F0;
	public static final int HUNK_DEBUG = 0x3F1;
	public static final int HUNK_END = 0x3F2;
	public static final int HUNK_HEADER = 0x3F3;

	private BinHunk() {
	}
}
