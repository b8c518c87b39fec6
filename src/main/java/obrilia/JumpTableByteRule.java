/*
 * Handles the four-line ldrb, adr, add, br form of a one-byte jump table, where the table address
 * comes from the fixup's base rather than from the code. It checks that the ldrb and adr results
 * feed the add and that the add result is the br operand. It then reads each table byte from the
 * owner's memory and records the table as a data range. The returned lines begin with a mov of the
 * index into w90 and replace the br with a br2 that lists every target.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

class JumpTableByteRule extends LocalOperandPattern2 {
	private static final boolean verbose = false;
	private final Log log = Log.get(JumpTableByteRule.class);
	static final boolean assertionsDisabled = !ArmPeepholeRules.class.desiredAssertionStatus();
	final ArmPeepholeRules owner;

	protected JumpTableByteRule(ArmPeepholeRules owner) {
		// The 3 equals the number of lines after the ldrb that transform reads.
		super("^ldrb$", 3);
		this.owner = owner;
	}

	@Override
	@Nullable
	protected PreparedLines transform(List<AsmLine> lines, int nlines, AsmLine line) {
		AsmLine ldrb = lines.get(nlines);
		AsmLine adr = lines.get(nlines + 1);
		AsmLine add = lines.get(nlines + 2);
		AsmLine br = lines.get(nlines + 3);
		Matcher startLine = Pattern.compile("^ldrb (.*),\\[(.*),(.*), uxtw\\]$").matcher(ldrb.getText());
		Matcher adrLine = Pattern.compile("^adr (.*),0x([0-9a-fA-F]+)\\(loc\\)$").matcher(adr.getText());
		Matcher addLine = Pattern.compile("^add (.*),(.*),(.*), sxtb #2$").matcher(add.getText());
		Matcher brLine = Pattern.compile("^br (.*?)$").matcher(br.getText());
		if(!startLine.matches()) {
			return null;
		}
		if(!adrLine.matches()) {
			return null;
		}
		if(!addLine.matches()) {
			return null;
		}
		if(!brLine.matches()) {
			return null;
		}

		String jumpTableBaseRegister = startLine.group(2);
		if(!adrLine.group(1).equals(addLine.group(2))) {
			return null;
		}
		String dispatchRegister = startLine.group(3).trim();
		if(!startLine.group(1).equals(addLine.group(3))) {
			return null;
		}
		if(!addLine.group(1).equals(brLine.group(1))) {
			return null;
		}
		JumpTableEntry jumpTable = owner.analysis.getFixup(br.getAddress());
		if (jumpTable == null) {
			return null;
		}

		// All jump tables start at index 0, otherwise we would need to check for lower bounds
		if (!assertionsDisabled && jumpTable.getMinIndex() != 0) {
			throw new AssertionError();
		}
		int numOfentries = jumpTable.getMaxIndex()
						   - jumpTable.getMinIndex() + 1;
		// A fixup without a base gives no table address, so the rule returns null and the lines
		// stay unchanged.
		if (jumpTable.getBase() == null) {
			return null;
		}
		long jump8ByteAddress = jumpTable.getBase().address;
		long jumpBase = Long.parseLong(adrLine.group(2), 16);
		CodeAddress jump8ByteAddressStart = AddressFactory.of(jump8ByteAddress);
		// The data range covers one byte per entry, so base 0x5000 with five entries spans 0x5000
		// to 0x5005.
		CodeAddress jump8ByteAddressEnd = AddressFactory.of(jump8ByteAddressStart.address + numOfentries);
		owner.addDataRange(jump8ByteAddressStart, jump8ByteAddressEnd, "jump table " + numOfentries + " 1-byte entries");

		List<String> targetNames = new ArrayList<>();
		for (int idx = 0; idx < numOfentries; idx += 1) {
			int rawOffset = owner.memory.readByte(jump8ByteAddressStart.address + idx);
			// The target is the adr address plus four bytes per unit of the stored value, so
			// 0x2000 with a byte of 2 gives 0x2008.
			CodeAddress targetAddr = AddressFactory.of(jumpBase + 4 * rawOffset);
			if (targetAddr.address % 2 != 0) {
				throw new RuntimeException("line=" + line
										   + " index=" + idx
										   + " jump-byte-addr=" + Long.toHexString(jump8ByteAddressStart.address + idx)
										   + " jumpOffset=" + rawOffset
										   + " base=" + Long.toHexString(jumpBase)
										   + " final addr=" + targetAddr
										   + " is not dividable by 2.");
			}
			targetNames.add("0x" + targetAddr.addressHex() + "(loc)");
		}
		String reg = "w90";
		String brInstruction = "br2 " + reg + "," + StringUtil2.join(targetNames, ",");
		// Placing the mov before the ldrb keeps the index even if the ldrb writes to that same
		// register.
		return new PreparedLines(3,
								 "mov " + reg + "," + dispatchRegister,
								 ldrb, adr, add,
								 brInstruction
		);
	}
}
