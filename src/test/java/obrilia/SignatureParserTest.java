package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SignatureParserTest {

	private final SignatureParser parser = new SignatureParser(OperandSizes.STANDARD_SIZES);

	@Test
	public void libraryAttributesSurviveParsingAndPrinting() {
		FunctionType exit = parser.parseFunction("void exit(int status) {noReturn}", FunctionOrigin.FROM_LIBRARY_FILE);
		assertTrue(new SignaturePrinter(null).toDeclarationString(exit).endsWith("{noReturn}"));
		FunctionType printf = parser.parseFunction("int printf(const char* format, ...) {format.type=printf,format.index=0}", FunctionOrigin.FROM_LIBRARY_FILE);
		assertEquals(FormatKind.PRINTF, printf.getFormat());
		assertTrue(printf.isVarargs());
	}

	/** A star width or precision of printf takes an int argument of its own. */
	@Test
	public void aStarInAPrintfFormatTakesAnIntArgument() {
		IntType integer = new IntType(Signedness.SIGNED, 4);
		assertEquals(Arrays.asList(integer, integer, integer, new PointerType(new IntType(Signedness.UNSIGNED, 1))),
				new StringLiteralReplacer(null, null, OperandSizes.STANDARD_SIZES).parseFormat(FormatKind.PRINTF, "%*d %.*s"));
	}

	/** A struct without a stated size has the size of its fields, u4 then u2 giving 6. */
	@Test
	public void aStructWithoutAStatedSizeHasTheSizeOfItsFields() {
		assertEquals(6, parser.parseStruct("struct pair { u4 a; u2 b; };").getSize());
	}

	@Test(expected = RuntimeException.class)
	public void formatTypeWithoutIndexIsRefused() {
		parser.parseFunction("int printf(const char* format, ...) {format.type=printf}", FunctionOrigin.FROM_LIBRARY_FILE);
	}

	@Test
	public void typesCombineToTheMostSpecificOrAUnion() {
		IntType signed = new IntType(Signedness.SIGNED, 4);
		Set<OriginType> types = new HashSet<>();
		types.add(signed);
		types.add(new IntType(Signedness.UNDEF, 4));
		assertEquals(signed, TypeUtils.combineTypes(types));
		types.add(new FloatType(8));
		assertTrue(TypeUtils.combineTypes(types) instanceof UnionType);
		assertTrue(TypeUtils.combineTypes(Collections.emptySet()) instanceof UnknownType);
	}

	/**
	 * A bit-sized expression is recorded as an int of one byte, unsigned and of undefined sign;
	 * where a signature gives it the bit type too, that int stays (the type graph inlines ints, a
	 * bit would stay a type of its own, which the declarations cannot write) and no union is made.
	 */
	@Test
	public void aOneByteIntCoversTheBitItRecords() {
		Set<OriginType> types = new HashSet<>();
		types.add(new BitType());
		types.add(new IntType(Signedness.UNSIGNED, 1));
		types.add(new IntType(Signedness.UNDEF, 1));
		assertEquals(new IntType(Signedness.UNSIGNED, 1), TypeUtils.combineTypes(types));
	}
}
