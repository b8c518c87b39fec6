/*
 * Visitor that adds one to a shared counter for each statement element visitElement receives, so a
 * walk yields the number of statements.
 */
package obrilia;

import java.util.concurrent.atomic.AtomicInteger;

class NodeCounter extends ElementVisitor {

	final AtomicInteger count;
	final FunctionStatsCollector owner;

	NodeCounter(FunctionStatsCollector owner, boolean drawableMode, AtomicInteger count) {
		super(drawableMode);
		this.owner = owner;
		this.count = count;
	}

	@Override
	public void visitElement(Stmt node) {
		count.incrementAndGet();
	}
	
}
