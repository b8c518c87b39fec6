/*
 * Rewrites one assembly line according to the transformation kind that the owner's analysis
 * records for its address. It returns replacement lines, or null to keep the line as it is. Every
 * rewrite begins with a "synnop transformed" line, and a synthetic line whose only operand is
 * "transformed" is left alone, so those marker lines are not rewritten. Several branches also call
 * suppressTransformation for the address, and an unhandled kind or a call that fails its checks
 * throws.
 */
package obrilia;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JumpLineTransform extends LocalOperandPattern2 {
	protected JumpLineTransform(ArmPeepholeRules owner, Set allowedTargets) {
		// The 1 equals the number of lines after the current one that this transform reads, which
		// happens only in the INSERT_JSR branch.
		super("^.*$", 1);
		this.owner = owner;
		this.allowedTargets = allowedTargets;
	}

	static final boolean assertionsDisabled = !ArmPeepholeRules.class.desiredAssertionStatus();
	final ArmPeepholeRules owner;
	private final Set allowedTargets;

	@Override
	public PreparedLines transform(List lines, int nlines, AsmLine line) {
		TransformType transform = this.owner.analysis.getTransformationKind(line.getAddress());
		if (transform == TransformType.NONE) {
			this.owner.analysis.suppressTransformation(line.getAddress());
			return null;
		} else if (line.getKind().isSynthetic() && line.operands.length == 1 && line.operands[0].equals("transformed")) {
			this.owner.analysis.suppressTransformation(line.getAddress());
			return null;
		} else {
			PreparedLines result;
			boolean isReg;
			if (transform == TransformType.JMP_TO_JSR) {
				if (!assertionsDisabled && !line.getKind().isJump()) {
					throw new AssertionError("Have a transformation for a non jump line: " + line + " " + transform + " line has type " + line.getKind());
				} else {
					result = new PreparedLines();
					// An indirect jump becomes a call through the same operand followed by ret.
					// blr is used when the operand is a register, and bl otherwise.
					if (line.getKind().isIndirect()) {
						if (!assertionsDisabled && line.operands.length != 1) {
							throw new AssertionError();
						} else {
							isReg = this.owner.registers.isRegisterOperand(line.operands[0]);
							result.addLines("synnop transformed", (isReg ? "blr" : "bl") + " " + line.operands[0], "ret");
							this.owner.analysis.suppressTransformation(line.getAddress());
							return result;
						}
					} else {
						isReg = this.owner.registers.isRegisterOperand(line.operands[0]);
						// A direct jump keeps its own mnemonic but now targets L1, where the call
						// and its ret sit. Execution that falls past the jump takes "b L2" around
						// them to the marker line.
						result.addLines("synnop transformed", line.mnemonic + " L1", "b L2", "L1: " + (isReg ? "blr" : "bl") + " " + line.operands[0], "ret", "L2: synnop jump target for JMP_TO_JSR");
						return result;
					}
				}
			} else if (transform == TransformType.INSERT_JSR) {
				if (!assertionsDisabled && (line.getKind().isTerminator() || nlines == lines.size() - 1)) {
					throw new AssertionError();
				} else {
					// Relies on a following line, which the assertion above checks, and uses that
					// line's address with sub 0 as the call target.
					AsmLine nextLine = (AsmLine)lines.get(nlines + 1);
					CodeAddress nextAddress = nextLine.getAddress().withSub(0);
					if (this.allowedTargets.contains(nextAddress)) {
						this.owner.analysis.suppressTransformation(line.getAddress());
						return new PreparedLines("synnop transformed", line, "bl 0x" + nextLine.getAddress().addressHex() + "(loc)", "ret");
					} else {
						// Returns null without suppressing, so the recorded transformation kind
						// stays in place for this address.
						return null;
					}
				}
			} else if (transform == TransformType.JSR_TO_JSR_AND_NORETURN) {
				if (!assertionsDisabled && line.operands.length != 1) {
					throw new AssertionError();
				} else {
					// Only a direct "bl 0x<hex>(loc)" call is accepted, and its hex target is
					// looked up as a function or created.
					Pattern p = Pattern.compile("^bl 0x([0-9a-fA-F]+)\\(loc\\)$");
					Matcher m = p.matcher(line.getText());
					if (!m.matches()) {
						throw new RuntimeException("Bad syntax in " + line);
					} else {
						String address = m.group(1);
						CodeAddress callTarget = AddressFactory.of(Long.parseLong(address, 16));
						FunctionType callTargetInfos = this.owner.analysis.getOrCreateFunction(callTarget, false);
						if (callTargetInfos.isCommutative()) {
							this.owner.analysis.suppressTransformation(line.getAddress());
							// After the kept call, "L1: postNoReturnCallMarker" and "b L1" form a
							// loop that branches back to itself, so control never reaches the next
							// original line.
							return new PreparedLines("synnop transformed", line, "L1: postNoReturnCallMarker", "b L1");
						} else {
							throw new RuntimeException("The call in line (" + line + ") should be transformed via " + transform + " but the function " + callTargetInfos + " doesn't have the noreturn flag.");
						}
					}
				}
			} else {
				throw new RuntimeException("Failed to apply " + transform + " to current line (" + line + ")");
			}
		}
	}
}
