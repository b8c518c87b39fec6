/*
 * Copy-on-write editor for one ParameterList of a FunctionBuilder. Every mutation first copies the
 * current list and then replaces entries with fresh Parameter objects, so lists obtained earlier
 * through getEntries, or from the source function, are not altered. Type and location strings are
 * parsed through the owning builder.
 */
package obrilia;

class ParameterListBuilder {
	final FunctionBuilder owner;
	private ParameterList entries;
	
	ParameterListBuilder(FunctionBuilder owner, ParameterList entries) {
		this.owner = owner;
		// Stores the given list without copying; the copy happens on the first edit.
		this.entries = entries;
	}
	
	public ParameterList getEntries() {
		return entries;
	}
	
	public void setEntries(ParameterList entries) {
		this.entries = entries;
	}
	
	public void addEntry(OriginType type, Location location, String name, boolean hidden) {
		Parameter param = new Parameter(type, location, hidden);
		param.setName(name);
		
		// Copies the list before adding, so the list passed to the constructor or to setEntries
		// stays as it was.
		entries = new ParameterList(entries);
		entries.add(param);
	}
	
	public void removeEntry(int idx) {
		entries = new ParameterList(entries);
		entries.removeAt(idx);
	}
	
	public void setTypeByName(int idx, String typeName) {
		entries = new ParameterList(entries);
		
		Parameter oldParam = entries.get(idx);
		
		OriginType newType = owner.nameTable.parseType(typeName);
		
		Parameter newParam = new Parameter(newType, oldParam.getLocation());
		newParam.setName(oldParam.getName());
		
		entries.set(idx, newParam);
	}
	
	public void setName(int idx, String name) {
		entries = new ParameterList(entries);
		
		Parameter oldEntry = entries.get(idx);
		// A new Parameter is made so lists holding the old one keep its name.
		Parameter newEntry = new Parameter(oldEntry.getType(), oldEntry.getLocation(), oldEntry.isHidden());
		newEntry.setName(name);
		
		entries.set(idx, newEntry);
	}
	
	public void setLocationByName(int idx, String locName) {
		// The string must satisfy FunctionBuilder.isValidParameterName, since parseName asserts
		// that form.
		setLocation(idx, owner.parseName(locName));
	}
	
	public void setLocation(int idx, Location location) {
		entries = new ParameterList(entries);
		
		Parameter oldEntry = entries.get(idx);
		Parameter newEntry = new Parameter(oldEntry.getType(), location);
		newEntry.setName(oldEntry.getName());
		
		entries.set(idx, newEntry);
	}
	
	public void appendEntry() {
		// New entries get an undefined-signedness int of the platform word size, an unknown
		// location, and the first unused notSetYetN name.
		addEntry(new IntType(Signedness.UNDEF, owner.identifiers.getWordSize()), new Location(), owner.makeUnusedName(entries), false);
	}
	
	public void swapEntryWithNext(int idx) {
		entries = new ParameterList(entries);
		
		// Reads both entries before writing, so idx and idx + 1 must both be valid positions.
		Parameter tmp = entries.get(idx);
		Parameter entry1 = entries.get(idx + 1);
		
		entries.set(idx + 1, tmp);
		entries.set(idx, entry1);
	}
}
