package obrilia.jarmo.arm64;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArmDisasmDecoderTest {
    private final ArmDisasmDecoder decoder = new ArmDisasmDecoder();

    private String decode(long pc, int word) {
        return decoder.decode(pc, word).format();
    }

    @Test
    public void decodesKnownWords() {
        assertEquals("RET", decode(0x1000, 0xd65f03c0));
        assertEquals("ADD X0,X1,#0x1", decode(0x1000, 0x91000420));
        assertEquals("MOV X0,X1", decode(0x1000, 0xaa0103e0));
        assertEquals("STP X29,X30,[SP,#-16]!", decode(0x1000, 0xa9bf7bfd));
        assertEquals("LDP X29,X30,[SP],#16", decode(0x1000, 0xa8c17bfd));
    }

    @Test
    public void branchAndPageTargetsAreRelativeToPc() {
        assertEquals("B 0x1014", decode(0x100c, 0x14000002));
        assertEquals("BL 0x1014", decode(0x1018, 0x97ffffff));
        // adrp x16: the page of pc plus 16 pages
        assertEquals("ADRP X16,0x11000", decode(0x1234, 0x90000090));
    }

    @Test
    public void wordsThatAreNoInstructionStayUnknown() {
        // no pattern matches
        assertEquals(".inst 0xffffffff", decode(0x1000, 0xffffffff));
        // ADD (vector) with size 3 and Q 0, the reserved 1D arrangement
        assertEquals(".inst 0x0ee28420", decode(0x1000, 0x0ee28420));
    }
}
