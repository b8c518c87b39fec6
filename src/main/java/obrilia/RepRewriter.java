/*
 * Builds a RepLine from the instruction and the shared IntelMacroTable, then lets its kind pick
 * one emitter that appends into a fresh PreparedLines. Copy, fill, compare and search go through
 * the table instance, while load, in and out use its static emitters.
 */
package obrilia;

import java.util.List;

/**
 * Dispatches rep-prefixed string instructions on the kind RepLine finds, to the matching
 * block-operation emitter.
 */
public class RepRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected RepRewriter(IntelMacroTable owner) {
		super("^.*/rep.*$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
		RepLine memOp = new RepLine(owner, passedLine);
		PreparedLines n = new PreparedLines();

		if(memOp.kind==RepKind.MULTI_COPY) {
			owner.emitMemMove(memOp, n);

		} else if(memOp.kind==RepKind.MULTI_FILL) {
			owner.emitMemFill(memOp, n);

		} else if(memOp.kind==RepKind.MULTI_LOAD) {
			IntelMacroTable.emitMemLoad(memOp, n);

		} else if(memOp.kind==RepKind.MULTI_CMP_EQUAL || memOp.kind==RepKind.MULTI_CMP_UNEQUAL) {
			owner.emitMemCompare(memOp, n);

		} else if(memOp.kind==RepKind.MULTI_SCAN_COUNT || memOp.kind==RepKind.MULTI_SCAN_FIND) {
			owner.emitMemSearch(memOp, n);

		} else if(memOp.kind==RepKind.MULTI_IN) {
			IntelMacroTable.emitInArray(memOp, n);

		} else if(memOp.kind==RepKind.MULTI_OUT) {
			IntelMacroTable.emitOutArray(memOp, n);

		}  else {
			// A kind with no branch here yields null instead of an empty expansion.
			return null;
		}
		return n;
	}
}
