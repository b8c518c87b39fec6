package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SizedOperandFactoryTest {

	private final X86Lifter lifter = new X86Lifter(null, new SectionTable(new ArrayList<>()),
			new BuiltinRegistry(new SignatureParser(OperandSizes.STANDARD_SIZES)), OperandSize.Long, OperandSize.Long,
			Platform.LINUX_32);
	private final FunctionContext function = new FunctionContext(new LabelValue("f"),
			new AnalysisState(lifter.getContext()).create("f"), new StackLayout(4, 4), lifter.getContext(),
			OperandSizes.STANDARD_SIZES);

	@Before
	public void addressesAreFourBytes() {
		Expression2.setDefaults(4, 4);
	}

	@After
	public void resetTheDefaults() {
		Expression2.setDefaults(0, 0);
	}

	private static Expression2 stackRead(long offset, int size) {
		InitStackPointer entry = new InitStackPointer();
		entry.setPrimitiveSize(4);
		SumOperation address = new SumOperation(entry, OperandParser.createConstant(offset, 4));
		address.setPrimitiveSize(4);
		LiftExpr read = new LiftExpr(address);
		read.setPrimitiveSize(size);
		return read;
	}

	@Test
	public void aWordReadOfTheSecondSlotReadsTheSecondArgument() {
		Expression2 result = lifter.createOperand(function).replace(stackRead(8, 2), UsageContext.StatementRightHandSide);
		assertTrue(result instanceof LiftExpr);
		assertEquals(2, result.size.getSize());
		Expression2 address = ((LiftExpr) result).getChild(0);
		assertTrue(address instanceof LongValuedWrapper);
		assertEquals("ARG_1", ((Argument) ((LongValuedWrapper) address).getChild(0)).getAltDefaultSize());
		assertEquals(2, function.getFunction().getParameters().countStackParameters());
	}

	@Test
	public void theReturnAddressAndReadsInsideASlotStay() {
		Expression2 returnAddress = stackRead(0, 4);
		Expression2 highWord = stackRead(6, 2);
		assertSame(returnAddress, lifter.createOperand(function).replace(returnAddress, UsageContext.StatementRightHandSide));
		assertSame(highWord, lifter.createOperand(function).replace(highWord, UsageContext.StatementRightHandSide));
	}
}
