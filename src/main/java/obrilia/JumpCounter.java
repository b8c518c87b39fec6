package obrilia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adds one for each ObriLiaCall reached through visitDrawableChildren. Other expressions are not
 * counted.
 */
class JumpCounter extends ElementVisitor {

	final AtomicInteger count;
	final FunctionStatsCollector owner;

	JumpCounter(FunctionStatsCollector owner, boolean drawableMode, AtomicInteger count) {
		super(drawableMode);
		this.owner = owner;
		this.count = count;
	}

	@Override
	public void visitDrawableChildren(Expression2 expr) {
		if(expr instanceof ObriLiaCall) {
			count.incrementAndGet();
		}
	}
	
}
