/*
 * Recognises a six-line adrp, add, ldrb, adr, add, br sequence that dispatches through a table of
 * one-byte offsets, and rewrites it so the final branch lists every target. It checks that the
 * register operands chain from line to line. The owner's analysis must also hold a jump-table
 * fixup at the br address. It reads the table bytes from the owner's memory and records their
 * range as data before returning the new lines. Any mismatch returns null, which leaves the lines
 * unchanged.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

class JumpTableAdrpRule extends LocalOperandPattern2 {
	private static final boolean verbose = false;
	private final Log log = Log.get(JumpTableAdrpRule.class);
	static final boolean assertionsDisabled = !ArmPeepholeRules.class.desiredAssertionStatus();
	final ArmPeepholeRules owner;

	protected JumpTableAdrpRule(ArmPeepholeRules owner) {
		// The 5 equals the number of lines after the adrp that transform reads.
		super("^adrp$", 5);
		this.owner = owner;
	}

	@Override
	@Nullable
	protected PreparedLines transform(List<AsmLine> lines, int nlines, AsmLine line) {
		AsmLine adrp = lines.get(nlines);
		AsmLine add = lines.get(nlines + 1);
		AsmLine ldrb = lines.get(nlines + 2);
		AsmLine adr = lines.get(nlines + 3);
		AsmLine add2 = lines.get(nlines + 4);
		AsmLine br = lines.get(nlines + 5);

		Matcher adrpLine = Pattern.compile("^adrp (.*?),0x([0-9a-fA-F]+)\\(loc\\)$").matcher(adrp.getText());
		Matcher addLine = Pattern.compile("^add (.*),(.*),#0x(.*)$").matcher(add.getText());
		Matcher ldrbLine = Pattern.compile("^ldrb (.*),\\[(.*),(.*), uxtw\\]$").matcher(ldrb.getText());
		Matcher adrLine = Pattern.compile("^adr (.*),0x([0-9a-fA-F]+)\\(loc\\)$").matcher(adr.getText());
		Matcher addLine2 = Pattern.compile("^add (.*),(.*),(.*), sxtb #2$").matcher(add2.getText());
		Matcher brLine = Pattern.compile("^br (.*?)$").matcher(br.getText());
		if (!adrpLine.matches()) {
			return null;
		}
		if (!addLine.matches()) {
			return null;
		}
		if (!ldrbLine.matches()) {
			return null;
		}
		if (!adrLine.matches()) {
			return null;
		}
		if (!addLine2.matches()) {
			return null;
		}
		if (!brLine.matches()) {
			return null;
		}

		// The adrp destination must also be the first add's destination and source and the ldrb's
		// base. The adr destination must feed the second add, and that add's result must be the br
		// operand.
		String baseRegister = adrpLine.group(1);
		if (!baseRegister.equals(addLine.group(1))) {
			return null;
		}
		if (!baseRegister.equals(addLine.group(2))) {
			return null;
		}
		if (!baseRegister.equals(ldrbLine.group(2))) {
			return null;
		}
		if (!adrLine.group(1).equals(addLine2.group(2))) {
			return null;
		}

		// Trimmed because the group starts right after a comma, so " w8" becomes "w8".
		String dispatchRegister = ldrbLine.group(3).trim();
		if (!ldrbLine.group(1).equals(addLine2.group(3))) {
			return null;
		}
		if (!addLine2.group(1).equals(brLine.group(1))) {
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
		// With the minimum index asserted to be 0, a maximum index of 4 gives five entries.
		int numOfentries = jumpTable.getMaxIndex()
						   - jumpTable.getMinIndex() + 1;
		// The table address is the adrp page plus the add immediate, so 0x20000 + 0x1a0 gives
		// 0x201a0. The data range then runs numOfentries bytes from that address.
		long jump8ByteAddress = Long.parseLong(adrpLine.group(2), 16) + Long.parseLong(addLine.group(3), 16);
		long jumpBase = Long.parseLong(adrLine.group(2), 16);
		CodeAddress jump8ByteAddressStart = AddressFactory.of(jump8ByteAddress);
		CodeAddress jump8ByteAddressEnd = AddressFactory.of(jump8ByteAddressStart.address + numOfentries);
		owner.addDataRange(jump8ByteAddressStart, jump8ByteAddressEnd, "jump table " + numOfentries + " 1-byte entries");

		List<String> targetNames = new ArrayList<>();
		for (int idx = 0; idx < numOfentries; idx += 1) {
			int rawOffset = owner.memory.readByte(jump8ByteAddressStart.address + idx);
			// Each byte counts four-byte steps from the adr address, so base 0x1000 with a byte of
			// 3 gives 0x100c.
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
		ReturnRegister tempReg = ReturnRegister.PUBLIC_1;
		String reg = owner.registers.formatOperand(tempReg, 4);
		String brInstruction = "br2 " + reg + "," + StringUtil2.join(targetNames, ",");
		// The mov comes before the ldrb, so the index is copied even if the ldrb overwrites that
		// register. br2 then names the copy along with every target in table order.
		return new PreparedLines(5,
								 adrp,
								 add,
								 "mov " + reg + "," + dispatchRegister,
								 ldrb, adr, add2,
								 brInstruction
		);
	}

}
