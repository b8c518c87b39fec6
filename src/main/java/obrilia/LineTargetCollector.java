package obrilia;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Scans a linear sequence of lines and collects the entry addresses and the jump targets
 * that are not defined by the scanned lines.
 */
public class LineTargetCollector implements Consumer {
	/**
	 * Addresses defined by the lines consumed so far. Only later targets are checked against it,
	 * so a forward reference counts as external when it is seen.
	 */
	private final Set definedAddrs;
	private final Set jumpTargets;
	private final Set entryAddrs;
	private final Set ignored;
	private AsmLine prevLine;
	private boolean atStart;

	public LineTargetCollector(Set ignored) {
		this.definedAddrs = new HashSet();
		this.jumpTargets = new HashSet();
		this.entryAddrs = new HashSet();
		this.atStart = true;
		this.ignored = ignored;
	}

	public void collect(AsmLine line) {
		if(line != null) {
			CodeAddress lineAddr = line.getAddress();
			// Lines outside an extra space are recorded with any sub, but spaced lines only with
			// sub 0.
			if(lineAddr.getSpace() == IntPair.NONE || lineAddr.sub == 0) {
				this.definedAddrs.add(lineAddr);
			}

			if(this.atStart) {
				this.entryAddrs.add(lineAddr);
				this.atStart = false;
			}

			// Call targets are entries (called functions); jump targets are not.
			if(line.getKind().isCall()) {
				List targetsList = line.getTargets();
				this.entryAddrs.addAll(targetsList);
			}

			if(this.prevLine != null) {
				List targets = this.prevLine.getInfo().getTargets();
				// A line reached by fall-through after a control-flow break, unless mergeable,
				// becomes an implicit target of the previous line. This list comes from getInfo()
				// and is changed in place.
				if((this.prevLine.getKind().isTerminator() || this.prevLine.getKind().isConditionalJump() && !line.getKind().isJump() || this.prevLine.getKind().isFallthrough() && !line.getKind().isFallthrough()) && !AsmLines.isMergeable(this.prevLine, line)) {
					CodeAddress ignoreA1 = line.getAddress();
					// Spaced addresses count only in the previous line's space and with sub 0.
					// They are reduced to their plain address.
					if(ignoreA1.hasSpace()) {
						IntPair flag = this.prevLine.getAddress().getSpace();
						boolean ignoreA2 = !line.getAddress().getSpace().equals(flag);
						if(ignoreA2) {
							ignoreA1 = null;
						} else if(ignoreA1.sub != 0) {
							ignoreA1 = null;
						} else {
							ignoreA1 = AddressFactory.of(ignoreA1.address);
						}
					}

					if(ignoreA1 != null) {
						targets.add(ignoreA1);
					}
				}

				Iterator iterator = targets.iterator();

				while(iterator.hasNext()) {
					CodeAddress addr = (CodeAddress)iterator.next();
					// The ignored set holds raw long addresses, not CodeAddress objects. A sub target
					// lies in the expansion of a line whose sub 0 came first, so it counts as defined.
					if(!this.definedAddrs.contains(addr) && !this.definedAddrs.contains(addr.withSub(0)) && !ignored.contains(Long.valueOf(addr.address))) {
						assert addr.sub == 0 : "Expected sub==0 in " + addr + " prev=" + prevLine + " line=" + line;
						this.jumpTargets.add(addr.stripSpace());
					}
				}
			}

			this.prevLine = line;
		}
	}

	public Set getJumpTargets() {
		return this.jumpTargets;
	}

	public Set getEntries() {
		return this.entryAddrs;
	}

	@Override
	public void accept(Object t) {
		this.collect((AsmLine)t);
	}
}
