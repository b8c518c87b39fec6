/*
 * Iterator that a ParameterList returns when its backing list is null: hasNext is always false,
 * next throws NoSuchElementException, and remove throws RuntimeException.
 */
package obrilia;

import java.util.Iterator;
import java.util.NoSuchElementException;

class EmptyParameterIterator implements Iterator {
	final ParameterList list;
	
	EmptyParameterIterator(ParameterList list) {
		this.list = list;
	}
	
	@Override
	public boolean hasNext() {
		return false;
	}
	
	public Parameter nextParameter() {
		throw new NoSuchElementException();
	}
	
	@Override
	public void remove() {
		throw new RuntimeException();
	}
	
	@Override public Object next() {
		return nextParameter();
	}
}
