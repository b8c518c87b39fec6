/*
 * Rewrites jumps and calls according to the transformation kind that the owner's analysis records
 * for each line's address. The constructor's pattern matches any text, so rewrite sees every line
 * and chooses the case itself. A jump into a known function becomes a call followed by ret, and a
 * direct jump becomes a reflect line. A call into a function flagged by the analysis gets a
 * self-loop after it, and a following function can be called explicitly. Each case that settles a
 * line tells the analysis to suppress that address, and each emitted block starts with a "synnop
 * transformed" marker.
 */
package obrilia;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JumpRewriter extends FpuHandlerBase {
	/**
	 * Function entry addresses that a jump or fall-through may be turned into a call to; a target
	 * missing from this set is an error, not a skip.
	 */
	private final Set knownFunctions;

	final IntelMacroTable owner;

	protected JumpRewriter(IntelMacroTable owner, Set knownFunctions) {
		super("^.*$", 1);
		this.owner = owner;
		this.knownFunctions = knownFunctions;
	}

	@Override
	public PreparedLines rewrite(List lines, int idx, AsmLine line) {
		TransformType type = owner.analysis.getTransformationKind(line.getAddress());
		// Lines with no transformation are left as they are, but are still marked as handled.
		if (type == TransformType.NONE) {
			owner.analysis.suppressTransformation(line.getAddress());
			return null;
		}
		// The marker line that begins each block this method emits gets no further rewriting.
		if (line.getKind().isSynthetic() && (line.operands.length == 1) && line.operands[0].equals("transformed")) {
			owner.analysis.suppressTransformation(line.getAddress());
			return null;
		}
		if (type == TransformType.JMP_TO_JSR || type == TransformType.JMP_AND_FALLTHROUGH_TO_JSR) {

			assert (line.getKind().isJump()) : "Have a transformation (" + type + ") for a non jump line: " + line
					+ " which has type " + line.getKind();
			CodeAddress target = null;
			if (!line.getTargets().isEmpty()) {
				target = (CodeAddress) line.getTargets().get(0);
			}
			if (target == null)
				throw new IllegalArgumentException("Failed to find target in " + line);
			// A target that isn't plain returns null without suppressing, so the transformation
			// stays pending for this address.
			if (!target.isPlain())
				return null;
			if (!knownFunctions.contains(target)) {
				// The set is copied into a TreeSet so that the logged list is sorted.
				IntelMacroTable.log.info("known functions : " + new TreeSet(knownFunctions));
				throw new RuntimeException(
						"Requested " + type + " in " + line + " but the target " + target + " is not a known function.");
			}

			PreparedLines lines2 = new PreparedLines();
			if (line.getKind().isUnconditional()) {
				// drop the return address, call the target and return
				assert (type == TransformType.JMP_TO_JSR);
				// With a 4-byte pointer size this emits "l.add esp,0x4" ahead of the call.
				lines2.addLines("synnop transformed", "l.add esp,0x" + owner.registers.getPointerSize().getBytes(),
						"l.call " + line.operands[0], "ret");
			} else {
				// For a conditional jump the taken branch goes to L1, which drops the return
				// address, calls the target and returns; the untaken branch jumps to L2 and
				// continues after the block.
				if (type == TransformType.JMP_TO_JSR) {
					lines2.addLines("synnop transformed");
					lines2.addLines(line.mnemonic + " L1");
					lines2.addLines("jmp L2");
					lines2.addLines("L1: l.add esp,0x" + (owner.registers.getPointerSize().getBytes()));
					lines2.addLines("call " + line.operands[0]);
					lines2.addLines("ret");
					lines2.addLines("L2: synnop jump target for JMP_TO_JSR");
				} else {
					assert (type == TransformType.JMP_AND_FALLTHROUGH_TO_JSR);
					// there must be a next line
					assert (idx != lines.size() - 1);
					// The fall-through path becomes a call to the next line's address with
					// sub-index 0, so that address must also be a known function.
					AsmLine lineAfter = (AsmLine) lines.get(idx + 1);
					CodeAddress targetAfter = lineAfter.getAddress().withSub(0);
					if (!knownFunctions.contains(targetAfter)) {
						throw new RuntimeException("Requested " + type + " in " + line + " but next line " + lineAfter + " ("
								+ targetAfter + ") is not a known function.");
					}
					lines2.addLines("synnop transformed");
					lines2.addLines(line.mnemonic + " L1");
					lines2.addLines("l.call 0x" + lineAfter.getAddress().addressHex() + "(loc)");
					// do not forget to jump over the first call instruction
					lines2.addLines("jmp L2");
					// L1 is the taken branch; both branches end in the same ret at L2.
					lines2.addLines("L1: l.call " + line.operands[0]);
					lines2.addLines("L2: ret");
				}
			}
			owner.analysis.suppressTransformation(line.getAddress());
			return lines2;

		} else if (type == TransformType.JMP_TO_REFLECT) {
			// Indirect jumps have no fixed target to reflect to, so they are only marked as
			// handled.
			if (line.getKind().isIndirectJump()) {
				owner.analysis.suppressTransformation(line.getAddress());
				return null;
			}
			assert (line.getKind().isJump()) : "Have a transformation for a non jump line: " + line + " " + type;
			CodeAddress target = null;
			if (!line.getTargets().isEmpty()) {
				target = (CodeAddress) line.getTargets().get(0);
			}
			assert (target != null) : "Problem transforming '" + line + "' using " + type;
			assert (line.getKind().isUnconditional() && !line.getTargets().isEmpty());
			owner.analysis.suppressTransformation(line.getAddress());
			// The target address is written in hex after "$".
			return new PreparedLines("reflect $" + target.addressHex());

		} else if (type == TransformType.INSERT_JSR) {
			// The line itself is kept and must fall through to a following line, which is then
			// called explicitly and returned from.
			assert (!line.getKind().hasNoFallthrough() && (idx != lines.size() - 1));
			AsmLine lineAfter = (AsmLine) lines.get(idx + 1);
			CodeAddress targetAfter = lineAfter.getAddress().withSub(0);
			if (!knownFunctions.contains(targetAfter)) {
				throw new RuntimeException("Requested " + type + " in " + line + " but next line " + lineAfter + " (" + targetAfter
						+ ") is not a known function.");
			}
			owner.analysis.suppressTransformation(line.getAddress());
			// artificially create -
			// l.call <next line>
			// ret
			return new PreparedLines("synnop transformed",
					line,
					"l.call 0x" + lineAfter.getAddress().addressHex() + "(loc)",
					"ret");

		} else if (type == TransformType.JSR_TO_JSR_AND_NORETURN) {
			assert (line.operands.length == 1);
			// Only the form "l.call 0x<hex>(loc)" is accepted; for example "l.call 0x401a0(loc)"
			// yields the address 0x401a0.
			Pattern pattern = Pattern.compile("^l.call 0x([0-9a-fA-F]+)\\(loc\\)$");
			Matcher matcher = pattern.matcher(line.getText());
			// call xxx -> call xxx; postNoReturnCallMarker; jmp to itself
			if (!matcher.matches())
				throw new RuntimeException("Bad syntax in " + line);
			CodeAddress addr = AddressFactory.of(Long.parseLong(matcher.group(1), 16));
			FunctionType callType = owner.analysis.getOrCreateFunction(addr, false);
			// The callee is looked up or created in the analysis, and the rewrite throws unless it
			// reports isCommutative.
			if (!callType.isCommutative()) {
				throw new RuntimeException("The call in line (" + line + ") should be transformed via " + type
						+ " but the function " + callType + " doesn't have the noreturn flag.");
			}
			// The call stays, then the marker and a jmp to itself at L1, so control never runs
			// past the call.
			PreparedLines lines2 = new PreparedLines("synnop transformed", line, "L1: postNoReturnCallMarker", "jmp L1");
			owner.analysis.suppressTransformation(line.getAddress());
			return lines2;

		} else {
			// Any other kind has no rewrite here and is an error.
			throw new RuntimeException("Failed to apply " + type + " to current line (" + line + ")");
		}
	}

}
