package obrilia;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The traits of one expression are looked up by its id: lifting a function of some thousand stores
 * asks for the traits of every store's address, while the traits of all the others are kept.
 */
public class DecompilerContextTest {

	@Test(timeout = 3000)
	public void theTraitsOfAnExpressionAreFoundWithoutGoingThroughAllOthers() {
		List<Register> registers = new ArrayList<>();
		for (int i = 0; i < 40000; i++) {
			Register register = new Register("traits_" + i);
			DecompilerContext.INSTANCE.setSignedSize(register, Signedness.UNSIGNED, 2);
			registers.add(register);
		}
		for (Register register : registers) {
			assertEquals(1, DecompilerContext.INSTANCE.traitsOf(register).size());
		}
	}
}
