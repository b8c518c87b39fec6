/*
 * Visitor that adds to the given set each visited drawable expression reported as an output,
 * ignoring inputs.
 */
package obrilia;

import java.util.Set;

class SetCollector extends ElementVisitor {
	final Set outputs;
	final BasicBlock2 owner;

	SetCollector(BasicBlock2 owner, boolean readInputs, Set outputs) {
		super(readInputs);
		this.owner = owner;
		this.outputs = outputs;
	}

	@Override
	public void visitDrawable(Expression2 register, boolean isInput) {
		if(!isInput) outputs.add(register);
	}
}
