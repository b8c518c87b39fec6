/*
 * Decodes a Mach-O bind opcode stream from a mapped buffer and prints a trace of each opcode and
 * each bind it performs. readBindOpcodes steps through the bytes from baseOffset. Each opcode
 * either updates the bind state held in the fields (library ordinal, flags, type, segment,
 * address, symbol name) or emits a bind through bindCurrentSymbol, which resolves the address
 * against segmentBases. readUleb128 and readCString share readPosition with the main loop, so each
 * consumes its operand bytes and leaves the cursor on the next opcode.
 */
package obrilia;

import java.nio.MappedByteBuffer;
import java.util.List;

class BindInfoReader
{
    private final  MappedByteBuffer mappedBuffer;
    private final  int              baseOffset;
    private final  int              dataLength;
    /**
     * Absolute buffer index of the next byte to read; advanced by the opcode loop and by both
     * operand readers.
     */
    private int                     readPosition;
    /**
     * Segment start addresses as Long values, indexed by segmentIndex; bind addresses are offsets
     * relative to these.
     */
    private final  List             segmentBases;

    final MachOReader owner;
    int libraryOrdinal;
    int symbolFlags;
    int                             bindType;
    int segmentIndex;
    /**
     * Offset within the selected segment rather than an absolute address; -1 after a reset.
     */
    long address;

     String symbolName;

    private BindInfoReader( MachOReader owner, MappedByteBuffer mappedBuffer, int baseOffset, int dataLength, List bases )
    {
        this.owner = owner;
        this.mappedBuffer = mappedBuffer;
        this.baseOffset = baseOffset;
        this.dataLength = dataLength;
        this.segmentBases = bases;
    }

    /**
     * Read all bind opcodes
     * the static bind section
     */
    public void readBindOpcodes()
    {
        // Restarting at baseOffset means each call decodes the stream again from its beginning.
        readPosition = baseOffset;
        // Every bind fills a pointer slot of this fixed 8-byte width, so each DO_BIND variant
        // advances address by at least 8.
        int     pointerSize = 8;
        // State starts cleared, so a bind before any symbol is set is skipped by the null name
        // check.
        resetState();
        while( readPosition < baseOffset + dataLength){
            byte    cud = mappedBuffer.get( readPosition );
            int     cmd = cud & 0xF0;         // upper 4 bits: opcode
            int     immediate = cud & 0x0F;   // lower 4 bits: immediate value
            System.out.printf("== at offset =0x%x (+0x%x) = 0x%02x\n", readPosition, readPosition-baseOffset, cud);
            // Moves past the opcode byte so that ULEB or string operands are read from the bytes
            // that follow.
            readPosition++;
            switch( cmd ){
                case 0x00:{        // BIND_OPCODE_DONE
                    resetState();
                    break;
                }
                case 0x10:{        // BIND_OPCODE_SET_DYLIB_ORDINAL_IMM
                    libraryOrdinal = immediate;
                    break;
                }
                case 0x20:{        // BIND_OPCODE_SET_DYLIB_ORDINAL_ULEB
                    libraryOrdinal = (int) readUleb128();
                    break;
                }
                case 0x30:{        // BIND_OPCODE_SET_DYLIB_SPECIAL_IMM
                    // Special ordinals become small negative numbers: immediate 0xF gives
                    // (byte)0xFF = -1 and 0xE gives -2, while 0 stays 0.
                    libraryOrdinal = immediate == 0 ? 0 : (byte)( 0xF0 | immediate );
                    break;
                }
                case 0x60:{        // BIND_OPCODE_SET_ADDEND_SLEB, addend is not printed
                    // The operand is still consumed so that the cursor lands on the next opcode.
                    readUleb128();
                    break;
                }
                case 0x50:{        // BIND_OPCODE_SET_TYPE_IMM
                    bindType = immediate;
                    break;
                }
                case 0x40:{        // BIND_OPCODE_SET_SYMBOL_TRAILING_FLAGS_IMM, string with bind symbol
                    symbolFlags = immediate;
                    symbolName = readCString();
                    System.out.println("currentName="+symbolName);
                    break;
                }
                case 0x80: {       // BIND_OPCODE_ADD_ADDR_ULEB
                    long    v1 = readUleb128();
                    address += v1;
                    break;
                }
                case 0x90: {       // BIND_OPCODE_DO_BIND
                    bindCurrentSymbol();
                    address += pointerSize;
                    break;
                }
                case 0x70: {       // BIND_OPCODE_SET_SEGMENT_AND_OFFSET_ULEB
                    // The immediate selects the segment, and the ULEB that follows resets address
                    // to an offset inside it; a bind needs this first so that segmentIndex is a
                    // valid index into segmentBases.
                    segmentIndex =  immediate;
                    address  = readUleb128();
                    System.out.printf("currentOffset=%d = 0x%x\n", address,address);
                    break;
                }
                case 0xA0: {       // BIND_OPCODE_DO_BIND_ADD_ADDR_ULEB
                    bindCurrentSymbol();
                    address += pointerSize;
                    address += readUleb128();
                    break;
                }
                case 0xB0: {       // BIND_OPCODE_DO_BIND_ADD_ADDR_IMM_SCALED
                    bindCurrentSymbol();
                    address += pointerSize;
                    // The immediate counts whole pointers: immediate 2 grows the address by 8 +
                    // 2*8 = 24.
                    address += immediate * pointerSize;
                    break;
                }
                case 0xC0: {       // BIND_OPCODE_DO_BIND_ULEB_TIMES_SKIPPING_ULEB
                    long    count = readUleb128();
                    long    skip = readUleb128();
                    // With count 3 and skip 8, binds happen at address, address+16 and address+32,
                    // and address ends 48 further on.
                    for( long i = 0; i < count; i++ ){
                        bindCurrentSymbol();
                        address += pointerSize + skip;
                    }
                    break;
                }

                default:
                    // Reached for any upper nibble that has no case, 0xD0 through 0xF0, and this
                    // ends the decode.
                    throw new RuntimeException(String.format( "Unknown bind command 0x%02x byte=0x%02x",cmd, cud ) );
            }
        }
    }

    /**
     * Only reports the bind: the absolute address is the segment start plus the current offset,
     * printed together with the segment number.
     */
    private void bindCurrentSymbol()
    {
        // A bind before any symbol is named, or after DONE, prints nothing.
        if (symbolName == null){
            return ;
        }
        long segBase = (Long) segmentBases.get( segmentIndex );
        long    bindAddr = segBase+ address;
        System.out.printf( "binding '%s' at 0x%06x\n", symbolName, bindAddr );
        System.out.printf( "  segment=%d, segStart at 0x%06x, \n", segmentIndex,segBase);
    }


    /**
     * Marks every numeric field unset with -1; called at the start and on each DONE opcode, so no
     * state carries across a DONE.
     */
    private void resetState()
    {
        libraryOrdinal  = -1;
        symbolFlags     = -1;
        bindType        = -1;
        segmentIndex    = -1;
        address  = -1;
        symbolName      = null;
    }

    /**
     * Decodes an unsigned LEB128 value: seven payload bits per byte, lowest group first,
     * continuing while the high bit is set. Bytes E5 8E 26 give 0x65 + (0x0E<<7) + (0x26<<14) =
     * 624485.
     */
    private long readUleb128()
    {
        long    result = 0;
        int     shift  = 0;
        for(;;){
            byte    v = mappedBuffer.get( readPosition );
            readPosition++;
            // A zero byte ends the number at once, since its payload would add nothing.
            if( v== 0 ){
                break;
            }
            result |= ((long) (v & 0x7F))<<shift;
            if( ( v & 0x80 ) == 0){
                break;
            }
            shift += 7;
        }
        return result;
    }

    /**
     * Reads a NUL-terminated string at the cursor and leaves the cursor just past the terminator;
     * each byte becomes one char, so names are read as single-byte text.
     */
    private String readCString()
    {
        StringBuilder sb = new StringBuilder();
        for(;;){
            byte    c = mappedBuffer.get( readPosition );
            readPosition++;
            if( c == 0){
                break;
            }
            sb.append( (char) c );
        }
        return sb.toString();
    }

}
