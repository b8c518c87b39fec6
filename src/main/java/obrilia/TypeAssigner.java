/*
 * Infers a graph of types from a set of traits, which are constraints over integer variable ids.
 * inferTypes drops the traits of id groups that nothing refers to, then builds a candidate type
 * set per id from the remaining traits. It joins ids linked by TraitEqual into groups and stores
 * one combined type per group in the TypeGraph. The graph is then rewritten repeatedly: int and
 * void types are inlined, types are canonicalized, nested types split out, overlapping fields
 * merged, pointers moved onto references and offset-0 placeholders added, until a full round
 * changes nothing. Finally it prunes unreachable types, applies the restructurings and labels from
 * the program entries, and gives default names. The helpers share state only through the graph's
 * types, aliases and resolved maps and the caller's traits set, which countReferences shrinks.
 */
package obrilia;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds static methods only; the private constructor prevents instances.
 */
public final class TypeAssigner {
	private static final Log LOG = Log.get(TypeAssigner.class);
	private static final int DEBUG_LEVEL = Settings.getInt("debuglevel_typeSolver");
	private static final boolean VERBOSE_OFF = false;
	@VisibleForTesting
	static boolean debugEnabled = DEBUG_LEVEL + 1 > 0;
	private static final boolean ASSERTS_ON = true;

	private TypeAssigner() {
	}

	/**
	 * The traits set is modified in place, because countReferences removes traits from it.
	 * expressionMap lists the ids that must end up with traits, and types supplies the expressions
	 * quoted in error messages. Every step after buildUsageMap relies on the pruned trait set.
	 */
	public static TypeGraph inferTypes(Set traits, Map expressionMap, Map types, List programEntries) {
		MethodContext mctx = MonitorProvider.getFactory();
		if (debugEnabled) {
			validateTypes(types);
			sortAndLog(traits);
			applyRelations(expressionMap, traits);
		}
		collectIds(traits);
		Set indices = collectIds(traits);
		countNodeClasses(traits);
		countReferences(indices, traits, expressionMap);
		// Ids are collected again after countReferences, because removing traits can remove every
		// mention of an id.
		Set nextIntId = collectIds(traits);
		Map typeMap = buildUsageMap(nextIntId, traits);
		// No single id may combine to a UnionType; when assertions are enabled the first such id
		// fails with its expression in the message.
		for (Iterator it = nextIntId.iterator(); it.hasNext();) {
			int i = ((Integer) it.next()).intValue();
			OriginType type = TypeUtils.combineTypes((Set) typeMap.get(Integer.valueOf(i)));
			if (type instanceof UnionType) {
				ExpressionEntry expressionEntry = (ExpressionEntry) types.get(Integer.valueOf(i));
				String text = "T" + i + " = " + expressionEntry.expression + " = " + type;
				assert false : text;
			}
		}
		// Ids that are in expressionMap but no longer mentioned by any trait are each logged
		// before the assertion, so the log holds the complete list when it fails.
		Set m = SetUtils.difference(expressionMap.keySet(), nextIntId);
		for (Iterator it = m.iterator(); it.hasNext();) {
			int i = ((Integer) it.next()).intValue();
			ExpressionEntry entry = (ExpressionEntry) types.get(Integer.valueOf(i));
			String description = "";
			try {
				// String concatenation calls toString; if that throws, the description stays as
				// set above and the error is still logged.
				description = entry.expression + ""; // toString may throw
			} catch (Throwable ex) {
				// ignore
			}
			LOG.error("have no traits for  " + i + " = " + description);
		}
		assert m.isEmpty() : "there are some traits missing. See the log file.";
		List typeInfos = groupEquivalent(nextIntId, traits);
		Map idToGroup = indexByVariable(typeInfos);
		// Group ids run from 0 to typeInfos.size() - 1, and that count is passed to the graph.
		TypeGraph result = new TypeGraph(typeInfos.size());
		assignTypes(mctx, typeInfos, result, types, typeMap, expressionMap, traits);
		if (debugEnabled) {
			dumpState(result, "after assignTypes0", types);
		}
		// assignTypes stored each alias as the variable itself, so this substitution is what
		// redirects aliases to their group's type.
		replaceAliases(idToGroup, result);
		doTransformations(result);
		// Pruning sits between two transformation passes, so the reduced graph is normalized again
		// before restructuring.
		pruneByKeys(result, expressionMap);
		doTransformations(result);
		// Restructuring runs first, so the field, parameter and entry indices used by
		// applyModifications refer to the restructured lists.
		applyRestructuring(result, programEntries);
		applyModifications(result, programEntries);
		// nameTypes only fills names that are still null, so names set from OffsetName and
		// OffsetLabel entries are kept.
		nameTypes(result);
		if (!debugEnabled) {
		}
		dumpState(result, "###################### FINAL ##################", expressionMap);
		return result;
	}

	/**
	 * Runs only when debugging is on. It groups ids the same way inferTypes does and maps each
	 * member to its group id. For each group it counts pair traits by name and kind, gathers the
	 * other non-equality traits that touch a member, and remaps those into a fresh set per group.
	 */
	private static void applyRelations(Map expressionMap, Set traits) {
		Set indices = collectIds(traits);
		List typeInfos = groupEquivalent(indices, traits);
		Map idMap = new HashMap();
		for (Iterator it = typeInfos.iterator(); it.hasNext();) {
			TypeGroup g = (TypeGroup) it.next();
			int[] vars = g.getMembers();
			for (int i = 0; i < vars.length; i++) {
				idMap.put(Integer.valueOf(vars[i]), Integer.valueOf(g.getId()));
			}
		}
		for (Iterator it = typeInfos.iterator(); it.hasNext();) {
			TypeGroup g = (TypeGroup) it.next();
			Set labels = new TreeSet();
			int[] vars = g.getMembers();
			for (int i = 0; i < vars.length; i++) {
				ExpressionEntry entry = (ExpressionEntry) expressionMap.get(Integer.valueOf(vars[i]));
				if (entry != null) {
					labels.add(entry.expression.toString());
				}
			}
			if (labels.isEmpty()) {
			}
			Set nonPairTraits = new HashSet();
			Map counts = new TreeMap();
			for (Iterator traitIt = traits.iterator(); traitIt.hasNext();) {
				Trait trait = (Trait) traitIt.next();
				if (trait instanceof PairTrait) {
					PairTrait pairTrait = (PairTrait) trait;
					// A pair trait is counted for a group when its index is a member; the key
					// joins name and kind with a space, so two traits with the same name and kind
					// give a count of 2.
					if (g.contains(pairTrait.getIndex())) {
						String key = pairTrait.getName() + " " + pairTrait.getKind();
						if (counts.containsKey(key)) {
							counts.put(key, Integer.valueOf(((Integer) counts.get(key)).intValue() + 1));
						} else {
							counts.put(key, Integer.valueOf(1));
						}
					}
				} else if (!(trait instanceof TraitEqual)) {
					// A trait that touches several members of the group is still held only once,
					// because nonPairTraits is a set.
					int[] vars2 = g.getMembers();
					for (int i = 0; i < vars2.length; i++) {
						if (trait.usesIndex(vars2[i])) {
							nonPairTraits.add(trait);
						}
					}
				}
			}
			if (counts.isEmpty() && nonPairTraits.isEmpty()) {
				continue;
			}
			if (!counts.isEmpty()) {
				for (Iterator iterator = counts.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry2 = (Map.Entry) iterator.next();
				}
			}
			if (!nonPairTraits.isEmpty()) {
				Set newSet = new HashSet();
				for (Iterator traitIt = nonPairTraits.iterator(); traitIt.hasNext();) {
					Trait trait = (Trait) traitIt.next();
					trait.remap(idMap, newSet);
				}
			}
		}
	}

	/**
	 * Walks the ids in ascending order and reads each entry's expression; a value that is not an
	 * ExpressionEntry fails the cast here.
	 */
	private static void validateTypes(Map types) {
		List<Integer> ids = FileUtils.sortedCopy(new ArrayList<Integer>(types.keySet()));
		for (Iterator it = ids.iterator(); it.hasNext();) {
			int id = ((Integer) it.next()).intValue();
			Expression2 expression = ((ExpressionEntry) types.get(Integer.valueOf(id))).expression;
		}
	}

	/**
	 * Sets mapHits to the number of members found in expressionMap and setHits to the number of
	 * members used by any trait other than TraitEqual, FixedTrait and PairTrait. A group with
	 * neither is unreferenced, and every trait that touches one of its members is removed from the
	 * caller's set.
	 */
	private static void countReferences(Set allIds, Set traits, Map expressionMap) {
		// Groups are formed from the traits as they are before any removal in this method.
		List typeInfos = groupEquivalent(allIds, traits);
		for (Iterator it = typeInfos.iterator(); it.hasNext();) {
			TypeGroup g = (TypeGroup) it.next();
			g.mapHits = 0;
			int[] vars = g.getMembers();
			for (int i = 0; i < vars.length; i++) {
				if (expressionMap.containsKey(Integer.valueOf(vars[i]))) {
					g.mapHits++;
				}
			}
		}
		// traitsByIndex maps every id to all traits that mention it, so an unreferenced group's
		// traits can be found by member id without scanning the trait set again.
		Map traitsByIndex = new HashMap();
		Set usedIndices = new HashSet();
		Set indices = new HashSet();
		for (Iterator it = traits.iterator(); it.hasNext();) {
			Trait trait = (Trait) it.next();
			// The same set is reused for each trait, so it must be cleared before collectIndices
			// adds to it.
			indices.clear();
			trait.collectIndices(indices);
			for (Iterator indexIt = indices.iterator(); indexIt.hasNext();) {
				int i = ((Integer) indexIt.next()).intValue();
				if (!traitsByIndex.containsKey(Integer.valueOf(i))) {
					traitsByIndex.put(Integer.valueOf(i), new HashSet());
				}
				((Set) traitsByIndex.get(Integer.valueOf(i))).add(trait);
			}
			// TraitEqual, FixedTrait and PairTrait mentions do not count as use; only the other
			// trait kinds mark their ids as used.
			if (!(trait instanceof TraitEqual)) {
				if (!(trait instanceof FixedTrait)) {
					if (!(trait instanceof PairTrait)) {
						usedIndices.addAll(indices);
					}
				}
			}
		}
		int removed = 0;
		int kept = 0;
		for (Iterator it = typeInfos.iterator(); it.hasNext();) {
			TypeGroup g = (TypeGroup) it.next();
			int[] vars = g.getMembers();
			for (Iterator indexIt = usedIndices.iterator(); indexIt.hasNext();) {
				int i = ((Integer) indexIt.next()).intValue();
				// binarySearch needs the members in ascending order; groupEquivalent builds each
				// group from a SortedSet.
				if (Arrays.binarySearch(vars, i) >= 0) {
					g.setHits++;
				}
			}
			// Example: group {3, 7} with 7 in expressionMap has mapHits 1 and is kept. Group {5},
			// mentioned only by TraitEqual or PairTrait traits, has both counts at 0, so every
			// trait mentioning 5 is removed.
			if (g.mapHits != 0) {
				kept++;
				continue;
			} else if (g.setHits != 0) {
				kept++;
				continue;
			} else {
				// group is referenced by nothing: drop all traits touching its members
				int[] members = vars;
				int length = members.length;
				for (int k = 0; k < length; k++) {
					int i = members[k];
					// Every member came from collectIds over these same traits, so each has an
					// entry here. A trait already removed for an earlier group may be removed
					// again, which leaves the set unchanged.
					for (Iterator traitIt = ((Set) traitsByIndex.get(Integer.valueOf(i))).iterator(); traitIt.hasNext();) {
						Trait trait = (Trait) traitIt.next();
						traits.remove(trait);
					}
				}
				removed++;
			}
		}
	}

	private static void countNodeClasses(Set traits) {
		// Counts traits per concrete class, ordered by class name; a class's first trait inserts
		// 0, which the next line raises to 1.
		Map map = new TreeMap(Comparator.comparing((Class t) -> t.getName()));
		for (Iterator it = traits.iterator(); it.hasNext();) {
			Trait trait = (Trait) it.next();
			Class clazz = trait.getClass();
			if (!map.containsKey(clazz)) {
				map.put(clazz, Integer.valueOf(0));
			}
			map.put(clazz, Integer.valueOf(((Integer) map.get(clazz)).intValue() + 1));
		}
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
		}
	}

	private static Map buildUsageMap(Set allIds, Set traits) {
		// Every id gets an empty set before any trait runs, so addConstraints finds an entry for
		// each id it adds a candidate type to; ids with no constraints keep an empty set.
		Map typeMap = new HashMap();
		for (Iterator it = allIds.iterator(); it.hasNext();) {
			int i = ((Integer) it.next()).intValue();
			typeMap.put(Integer.valueOf(i), new HashSet());
		}
		for (Iterator it = traits.iterator(); it.hasNext();)
			((Trait) it.next()).addConstraints(typeMap);
		return typeMap;
	}

	/**
	 * convert a raw type graph into a graph with things like union and struct
	 */
	private static void doTransformations(TypeGraph tgraph) {
		if (debugEnabled) {
			dumpState(tgraph, "********* doTrans start ********", null);
		}
		int loopCount = 0;
		// The condition short-circuits, so each round stops at the first pass that reports a
		// change and the next round starts again with removeRedundant. The loop ends only when all
		// four passes report no change in the same round; with assertions enabled, a tenth round
		// fails.
		do {
			loopCount++;
			assert loopCount < 10 : "Too many loops in doTransformations";
		} while (removeRedundant(tgraph) || normalizeAll(tgraph) || removeForwarded(tgraph) || addArtificialStart(tgraph));
		if (debugEnabled) {
			dumpState(tgraph, "********* doTrans end ********", null);
		}
	}

	/**
	 * apply the labels and names of the program entries to fields, parameters, union entries and types
	 */
	private static void applyModifications(TypeGraph tgraph, List programEntries) {
		Iterator it = programEntries.iterator();
		while (it.hasNext()) {
			ProgramEntry programEntry = (ProgramEntry) it.next();
			// getOffset is used as the type id and getSize as the index into the field, parameter
			// or union entry list of that type.
			if (programEntry instanceof OffsetLabel) {
				OffsetLabel label = (OffsetLabel) programEntry;
				Integer offset = label.getOffset();
				NamedType type = (NamedType) tgraph.types.get(offset);
				if (type instanceof MemoryType) {
					MemoryType struct = (MemoryType) type;
					StructField field = (StructField) struct.getFields().get(label.getSize());
					field.setName(label.getLabel());
				} else if (type instanceof FunctionType) {
					FunctionType func = (FunctionType) type;
					Parameter param = (Parameter) func.getParameters().get(label.getSize());
					param.setName(label.getLabel());
				} else if (type instanceof UnionType) {
					UnionType union = (UnionType) type;
					UnionEntry entry = (UnionEntry) union.getEntries().get(label.getSize());
					entry.setLabel(label.getLabel());
				} else {
					// Any other type kind fails here; so does an id with no type, since null
					// matches none of the cases.
					throw new RuntimeException("assertion error");
				}
			}
			if (programEntry instanceof OffsetName) {
				OffsetName name = (OffsetName) programEntry;
				Integer offset = name.getOffset();
				NamedType type = (NamedType) tgraph.types.get(offset);
				type.setName(name.getName());
			}
		}
	}

	/**
	 * turn arrays into memory, memory ranges into arrays and memory ranges into nested memory
	 */
	private static void applyRestructuring(TypeGraph tgraph, List programEntries) {
		Iterator it = programEntries.iterator();
		while (it.hasNext()) {
			ProgramEntry p = (ProgramEntry) it.next();
			// Turns an array into memory with one field per element. Example: 4 elements of size 2
			// give fields at offsets 0, 2, 4 and 6, and the memory takes the array's whole size.
			if (p instanceof ValueEntry) {
				Integer id = ((ValueEntry) p).getValue();
				ArrayType array = (ArrayType) tgraph.types.get(id);
				int alength = array.sizeOf(tgraph);
				int aelength = array.getElementType().sizeOf(tgraph);
				FieldList fields = new FieldList();
				for (int i = 0; i < array.getCount(); i++) {
					fields.add(new StructField(i * aelength, array.getElementType()));
				}
				tgraph.types.put(id, new MemoryType(alength, fields));
			}
			if (p instanceof MemoryToArray) {
				MemoryToArray ma = (MemoryToArray) p;
				Integer pid = ma.getId();
				MemoryType memory = (MemoryType) tgraph.types.get(pid);
				// getCount is a byte length. Example: count 12 with element size 4 gives 3
				// elements; the second assertion requires the length to divide exactly.
				assert ma.getElementSize() > 0 && ma.getCount() > 0;
				int ecount = ma.getCount() / ma.getElementSize();
				assert ecount * ma.getElementSize() == ma.getCount();
				for (int i = 0; i < ma.getCount(); i++) {
					// Each field found at a byte of the range is removed; with assertions enabled,
					// each must be exactly one element in size.
					StructField conflict = memory.findFieldAtOffset(ma.getOffset() + i);
					if (conflict != null) {
						assert conflict.getType().sizeOf(tgraph) == ma.getElementSize();
						memory.getFields().remove(conflict);
					}
				}
				// The element memory is allocated first, empty and of element size, then an array
				// of ecount such elements, which is placed as one new field at the range's start.
				int newId2 = tgraph.nextId();
				tgraph.types.put(newId2, new MemoryType(ma.getElementSize(), new FieldList()));
				int newId = tgraph.nextId();
				tgraph.types.put(newId, new ArrayType(new TypeVariable(newId2), ecount));
				StructField newField = new StructField(ma.getOffset(), new TypeVariable(newId));
				boolean checkOverlap = !memory.conflictsWith(newField, tgraph);
				assert checkOverlap;
				memory.getFields().add(newField);
				memory.sortFields();
			}
			// getFirst is the memory id, getSecond the start offset and getThird the length.
			// Fields lying wholly inside the range move into a new nested memory with rebased
			// offsets. Example: start 8, length 16: a field at 12 ending at 16 moves to offset 4,
			// while a field at 20 ending at 28 stays because 28 exceeds 24.
			if (p instanceof IntTriple) {
				IntTriple ima = (IntTriple) p;
				Integer pid = ima.getFirst();
				MemoryType memory = (MemoryType) tgraph.types.get(pid);
				assert memory != null : "can't find type " + pid;
				FieldList fields = new FieldList();
				for (int i = 0; i < memory.getFields().size(); i++) {
					StructField f = (StructField) memory.getFields().get(i);
					if (f.getOffset() >= ima.getSecond() && f.getEnd(tgraph) <= ima.getSecond() + ima.getThird()) {
						memory.getFields().remove(f);
						// Removing field i shifts the next field into slot i, so the index steps
						// back to visit it.
						i--;
						fields.add(new StructField(f.getOffset() - ima.getSecond(), f.getType()));
					}
				}
				int newId = tgraph.nextId();
				MemoryType newObject = new MemoryType(ima.getThird(), fields);
				tgraph.types.put(newId, newObject);
				StructField newField = new StructField(ima.getSecond(), new TypeVariable(newId));
				assert !memory.conflictsWith(newField, tgraph) : "conflict between " + newField + " and " + memory;
				memory.getFields().add(newField);
				memory.sortFields();
			}
		}
	}

	/**
	 * An array or dynamic array whose element is an inline MemoryType gets that element moved to a
	 * new id and referenced through a type variable. In a union, every composite, memory or
	 * function entry is moved out the same way, and the union is replaced only if at least one
	 * entry moved. Only the first matching case is applied.
	 */
	private static void normalizeNode(TypeGraph tgraph, Integer id, OriginType type) {
		if (type instanceof ArrayType) {
			ArrayType array = (ArrayType) type;
			if (array.getElementType() instanceof MemoryType) {
				int newId = tgraph.nextId();
				tgraph.types.put(id, new ArrayType(new TypeVariable(newId), array.getCount()));
				tgraph.types.put(newId, array.getElementType());
				return;
			}
		}
		if (type instanceof DynArrayType) {
			DynArrayType darray = (DynArrayType) type;
			if (darray.getElementType() instanceof MemoryType) {
				int newId = tgraph.nextId();
				tgraph.types.put(id, new DynArrayType(new TypeVariable(newId), darray.getSize()));
				tgraph.types.put(newId, darray.getElementType());
				return;
			}
		}
		if (type instanceof UnionType) {
			UnionType union = (UnionType) type;
			UnionEntryList copies = new UnionEntryList();
			boolean replaced = false;
			for (int i = 0; i < union.getEntries().size(); i++) {
				UnionEntry uentry = (UnionEntry) union.getEntries().get(i);
				OriginType etype = uentry.getType();
				if ((etype instanceof CompositeType) || (etype instanceof MemoryType) || (etype instanceof FunctionType)) {
					int nid = tgraph.nextId();
					tgraph.types.put(nid, etype);
					copies.add(new UnionEntry(new TypeVariable(nid)));
					replaced = true;
				} else {
					copies.add(uentry);
				}
			}
			if (replaced) {
				tgraph.types.put(id, new UnionType(copies));
			}
			return;
		}
	}

	/**
	 * Acts only when all entries share one class. Pointer-only unions become a pointer to a union
	 * of the pointees: {P(T1), P(T2)} becomes P(union{T1, T2}). Variables, ints and functions are
	 * returned unchanged, and with assertions enabled any other single class fails. Unions of
	 * mixed classes are returned unchanged.
	 */
	private static OriginType simplifyUnion(OriginType type) {
		if (type instanceof UnionType) {
			UnionType union = (UnionType) type;
			Set typeClasses = new HashSet();
			for (int i = 0; i < union.getEntries().size(); i++) {
				UnionEntry uentry = (UnionEntry) union.getEntries().get(i);
				typeClasses.add(uentry.getType().getClass());
			}
			if (typeClasses.size() == 1) {
				Class clazz = (Class) typeClasses.iterator().next();
				if (PointerType.class.equals(clazz)) {
					UnionEntryList copies = new UnionEntryList();
					for (int i = 0; i < union.getEntries().size(); i++) {
						UnionEntry uentry = (UnionEntry) union.getEntries().get(i);
						PointerType ptype = (PointerType) uentry.getType();
						copies.add(new UnionEntry(ptype.getPointee()));
					}
					return new PointerType(new UnionType(copies));
				} else if (TypeVariable.class.equals(clazz)) {
					// nothing
				} else if (IntType.class.equals(clazz)) {
					// nothing
				} else if (FunctionType.class.equals(clazz)) {
					// ok
				} else {
					assert false : clazz + " " + union;
				}
			}
		}
		return type;
	}

	private static void nameTypes(TypeGraph tgraph) {
		List ids = tgraph.getIds();
		// The type counters run across the whole graph in getIds order. The counters for fields,
		// entries and parameters restart for each type and advance only when a name is given.
		// Example: fields named null, x, null become f0, x, f1.
		int tcount = 0, ucount = 0, fcount = 0, acount = 0;
		for (Iterator it = ids.iterator(); it.hasNext();) {
			int id = ((Integer) it.next()).intValue();
			OriginType type = (OriginType) tgraph.types.get(Integer.valueOf(id));
			if (type instanceof MemoryType) {
				MemoryType memory = (MemoryType) type;
				if (memory.getName() == null) {
					memory.setName("mem" + tcount);
					tcount++;
				}
				int fc = 0;
				FieldList fl = memory.getFields();
				for (int i = 0; i < fl.size(); i++) {
					StructField f = (StructField) fl.get(i);
					if (f.getName() == null) {
						f.setName("f" + fc);
						fc++;
					}
				}
			}
			if (type instanceof UnionType) {
				UnionType union = (UnionType) type;
				if (union.getName() == null) {
					union.setName("union" + ucount);
					ucount++;
				}
				int ac = 0;
				UnionEntryList uel = union.getEntries();
				for (int i = 0; i < uel.size(); i++) {
					UnionEntry uentry = (UnionEntry) uel.get(i);
					if (uentry.getLabel() == null) {
						uentry.setLabel("a" + ac);
						ac++;
					}
				}
			}
			if (type instanceof FunctionType) {
				FunctionType func = (FunctionType) type;
				if (func.getName() == null) {
					func.setName("func" + fcount);
					fcount++;
				}
				int pc = 0;
				ParameterList pl = func.getParameters();
				for (int i = 0; i < pl.size(); i++) {
					Parameter param = (Parameter) pl.get(i);
					if (param.getName() == null) {
						param.setName("para" + pc);
						pc++;
					}
				}
			}
			if (type instanceof CompositeType) {
				CompositeType array = (CompositeType) type;
				if (array.getName() == null) {
					array.setName("arr" + acount);
					acount++;
				}
			}
		}
	}

	/**
	 * Works on a copy of the fields and splits it into clusters of fields that overlap directly or
	 * through a chain of others. Each cluster of two or more becomes one field whose type is a
	 * union from buildUnionChain. Example: A at [0,4), B at [2,6) and C at [8,10) become a union
	 * field at 0 plus C; the count drops from 3 to 2, so the type is replaced.
	 */
	private static void mergeStructs(TypeGraph tgraph, Integer id, OriginType type) {
		if (!(type instanceof MemoryType)) { 
			return;
		}
		MemoryType memory = (MemoryType) type;
		FieldList currentFields = new FieldList();
		currentFields.addAll(memory.getFields());
		if (currentFields.size() < 2) {
			return;
		}
		if (debugEnabled) {
		}
		FieldList newFields = new FieldList();
		while (currentFields.size() > 0) {
			FieldList cluster = new FieldList();
			cluster.add(currentFields.removeAt(0));
			boolean progress;
			do {
				progress = false;
				for (int i = 0; i < cluster.size(); i++) {
					StructField field = (StructField) cluster.get(i);
					for (int j = 0; j < currentFields.size(); j++) {
						StructField other = (StructField) currentFields.get(j);
						if (!field.overlaps(other, tgraph)) {
							continue;
						}
						progress = true;
						currentFields.remove(other);
						cluster.add(other);
						j--;
						// The break ends this member's scan, and setting progress forces another
						// full pass, so fields that overlap a member added later are still picked
						// up.
						break;
					}
				}
			} while (progress);
			if (cluster.size() == 1) {
				newFields.addAll(cluster);
			} else {
				StructField ubranch = buildUnionChain(cluster, tgraph);
				newFields.add(ubranch);
			}
		}
	
		// The memory is replaced only when merging changed the number of fields.
		if (memory.getFields().size() != newFields.size()) {
			tgraph.types.put(id, new MemoryType(memory.getSize(), newFields));
		}
	}

	private static StructField buildUnionChain(FieldList fields, TypeGraph tgraph) {
		// find size of union
		int min = -1;
		int max = -1;
		for (int i = 0; i < fields.size(); i++) {
			StructField field = (StructField) fields.get(i);
			if (min == -1 || field.getOffset() < min) {
				min = field.getOffset();
			}
			if (max == -1 || field.getEnd(tgraph) > max) {
				max = field.getEnd(tgraph);
			}
		}
	
		// Each field becomes its own memory of the full span, with its offset rebased to the span
		// start. Example: A at 0 with size 4 and B at 2 with size 4 give min 0, max 6 and size 6;
		// A's memory holds a field at 0 and B's a field at 2.
		int size = max - min;
		UnionEntryList ucases = new UnionEntryList();
		for (int i = 0; i < fields.size(); i++) {
			StructField field = (StructField) fields.get(i);
			int nid = tgraph.nextId();
			FieldList fieldlist = new FieldList();
			fieldlist.add(new StructField(field.getOffset() - min, field.getType()));
			tgraph.types.put(nid, new MemoryType(size, fieldlist));
			ucases.add(new UnionEntry(new TypeVariable(nid)));
		}
		// One new id is used per field and one more for the union; the returned field places that
		// union at min.
		int catchall = tgraph.nextId();
		tgraph.types.put(catchall, new UnionType(ucases));
		StructField group = new StructField(min, new TypeVariable(catchall));
		return group;
	}

	/**
	 * Groups the fields by offset and replaces each group's types with TypeUtils.expandTypes of
	 * their set. The rebuilt list follows HashMap value order rather than the original field
	 * order. A new memory is returned only when the field count changed.
	 */
	private static OriginType mergeEqualOffsets(OriginType type) {
		if (!(type instanceof MemoryType)) { 
			return type;
		}
		MemoryType memory = (MemoryType) type;
		FieldList list = memory.getFields();
		if (list.size() < 2) {
			return type;
		}
		Map map = new HashMap();
		for (int i = 0; i < list.size(); i++) {
			StructField field = (StructField) list.get(i);
			int index = field.getOffset();
			if (!map.containsKey(Integer.valueOf(index))) {
				map.put(Integer.valueOf(index), new ArrayList());
			}
			((List) map.get(Integer.valueOf(index))).add(field);
		}
		for (Iterator it = new ArrayList(map.keySet()).iterator(); it.hasNext();) {
			Integer index = (Integer) it.next();
			Set base = new HashSet();
			List subList = (List) map.get(index);
			for (Iterator fieldIt = subList.iterator(); fieldIt.hasNext();) {
				StructField field = (StructField) fieldIt.next();
				base.add(field.getType());
			}
			Set simple = TypeUtils.expandTypes(base);
			subList.clear();
			for (Iterator typeIt = simple.iterator(); typeIt.hasNext();) {
				OriginType t = (OriginType) typeIt.next();
				subList.add(new StructField(index.intValue(), t));
			}
		}
		FieldList newList = new FieldList();
		for (Iterator it = map.values().iterator(); it.hasNext();) {
			List subList = (List) it.next();
			for (Iterator fieldIt = subList.iterator(); fieldIt.hasNext();) {
				StructField field = (StructField) fieldIt.next();
				newList.add(field);
			}
		}
		if (list.size() != newList.size()) {
			if (debugEnabled) {
			}
			return new MemoryType(memory.getSize(), newList);
		}
		return type;
	}

	/**
	 * A memory of size 0 that holds a single field at offset 0 is replaced by that field's type;
	 * anything else is returned as is.
	 */
	private static OriginType unwrapSingle(OriginType type) {
		if (!(type instanceof MemoryType)) { 
			return type;
		}
		MemoryType memory = (MemoryType) type;
		FieldList fields = memory.getFields();
		if (fields.size() != 1) {
			return type;
		}
		if (memory.getSize() != 0) {
			return type;
		}
		StructField field = (StructField) fields.get(0);
		if (field.getOffset() != 0) {
			return type;
		}
		return field.getType();
	}

	/**
	 * canonicalize, split out nested types and merge overlapping fields of every type
	 */
	private static boolean normalizeAll(TypeGraph tgraph) {
		List ids = tgraph.getIds();
		boolean changed = false;
		for (Iterator it = ids.iterator(); it.hasNext();) {
			int id = ((Integer) it.next()).intValue();
			OriginType type = (OriginType) tgraph.types.get(Integer.valueOf(id));
			// normalizeNode and mergeStructs each reread the entry from the map, because the step
			// before may have replaced it. The result is compared with the original type using
			// equals.
			tgraph.types.put(Integer.valueOf(id), canonicalize(type));
			normalizeNode(tgraph, Integer.valueOf(id), (OriginType) tgraph.types.get(Integer.valueOf(id)));
			mergeStructs(tgraph, Integer.valueOf(id), (OriginType) tgraph.types.get(Integer.valueOf(id)));
			if (!((OriginType) tgraph.types.get(Integer.valueOf(id))).equals(type)) {
				changed = true;
			}
		}
		return changed;
	}

	private static OriginType canonicalize(OriginType type) {
		// Each call uses a new TypeSimplifier built with true.
		return new TypeSimplifier(true).simplify(type);
	}

	/**
	 * Collapses a union into the combination of its entry types, with duplicate entries removed by
	 * the set; any other type is returned unchanged.
	 */
	static OriginType unionOfTypes(OriginType utype) {
		if (!(utype instanceof UnionType)) { 
			return utype;
		}
		UnionType utypex = (UnionType) utype;
		Set set = new HashSet();
		for (int i = 0; i < utypex.getEntries().size(); i++) {
			UnionEntry entry = (UnionEntry) utypex.getEntries().get(i);
			OriginType type = entry.getType();
			set.add(type);
		}
		OriginType newType = TypeUtils.combineTypes(set);
		return newType;
	}

	/**
	 * replace pointer types by their pointee and refer to them through pointers
	 */
	private static boolean removeForwarded(TypeGraph tgraph) {
		List ids = tgraph.getIds();
		TypeSubstitution subst = new TypeSubstitution();
		for (Iterator it = ids.iterator(); it.hasNext();) {
			int id = ((Integer) it.next()).intValue();
			OriginType type = (OriginType) tgraph.types.get(Integer.valueOf(id));
			// Example: T5 = P(T2) becomes T5 = T2, and every reference to T5 becomes P(T5), so the
			// meaning is kept. pruneLeafVars then inlines T5, which is now a plain variable. A
			// true result starts another transformation round.
			if (type instanceof PointerType) {
				PointerType ptype = (PointerType) type;
				tgraph.types.put(Integer.valueOf(id), ptype.getPointee());
				subst.put(new TypeVariable(id), new PointerType(new TypeVariable(id)));
			}
		}
		applySubstitution(tgraph.types, subst);
		applySubstitution(tgraph.aliases, subst);
		pruneLeafVars(tgraph);
		return !subst.isEmpty();
	}

	/**
	 * add a placeholder field at offset 0 to memory types that have none
	 */
	private static boolean addArtificialStart(TypeGraph tgraph) {
		List ids = tgraph.getIds();
		boolean changed = false;
		for (Iterator it = ids.iterator(); it.hasNext();) {
			int id = ((Integer) it.next()).intValue();
			OriginType type = (OriginType) tgraph.types.get(Integer.valueOf(id));
			if (type instanceof MemoryType) {
				MemoryType memory = (MemoryType) type;
				// The placeholder is a 1-byte int of undefined signedness added to the existing
				// field list. On the next round that memory already has a field at offset 0, so it
				// reports no change.
				StructField field = memory.findFieldAtOffset(0);
				if (field == null) {
					field = new StructField(0, new IntType(Signedness.UNDEF, 1));
					field.setName("artifical_start");
					memory.getFields().add(field);
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * inline leaf variables
	 */
	private static void pruneLeafVars(TypeGraph tgraph) {
		List ids = tgraph.getIds();
		TypeSubstitution subst = new TypeSubstitution();
		for (Iterator it = ids.iterator(); it.hasNext();) {
			int id = ((Integer) it.next()).intValue();
			OriginType type = (OriginType) tgraph.types.get(Integer.valueOf(id));
			// Ids whose type is just another variable are deleted, and references to them are
			// replaced by that variable.
			if (type instanceof TypeVariable) {
				tgraph.types.remove(Integer.valueOf(id));
				subst.put(new TypeVariable(id), type);
			}
		}
		// Applying the substitution five times over both maps resolves references through T1 = T2,
		// T2 = T3 to T3, even if each application rewrites only one step.
		for (int i = 0; i < 5; i++) {
			applySubstitution(tgraph.types, subst);
			applySubstitution(tgraph.aliases, subst);
		}
	}

	/**
	 * inline int and void types
	 */
	private static boolean removeRedundant(TypeGraph tgraph) {
		List ids = tgraph.getIds();
		TypeSubstitution subst = new TypeSubstitution();
		for (Iterator it = ids.iterator(); it.hasNext();) {
			int id = ((Integer) it.next()).intValue();
			OriginType type = (OriginType) tgraph.types.get(Integer.valueOf(id));
			// The int or void type itself replaces every reference to the deleted id, in types and
			// aliases alike.
			if (type instanceof IntType || type instanceof VoidType) {
				tgraph.types.remove(Integer.valueOf(id));
				subst.put(new TypeVariable(id), type);
			}
		}
		applySubstitution(tgraph.types, subst);
		applySubstitution(tgraph.aliases, subst);
		return !subst.isEmpty();
	}

	private static void replaceAliases(Map idToGroup, TypeGraph tgraph) {
		TypeSubstitution subst = new TypeSubstitution();
		idToGroup.keySet();
		// Maps every member variable to its group's variable. Example: for group 2 = {4, 9}, alias
		// 9, stored as T9, becomes T2.
		for (Iterator it = idToGroup.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			int index = ((Integer) entry.getValue()).intValue();
			subst.put(new TypeVariable(((Integer) entry.getKey()).intValue()), new TypeVariable(index));
		}
		applySubstitution(tgraph.types, subst);
		applySubstitution(tgraph.aliases, subst);
	}

	private static void applySubstitution(Map tmap, TypeSubstitution subst) {
		// Only the values of existing keys are replaced, so the key set stays the same while it is
		// iterated.
		for (Iterator it = tmap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			OriginType type = (OriginType) entry.getValue();
			type = type.substitute(subst, false);
			tmap.put(entry.getKey(), type);
		}
	}

	/**
	 * First phase: each group's type is the combination of all its members' candidate sets, stored
	 * under the group id. Each member gets an alias to itself and its own separately combined type
	 * in idsRemap. Second phase: each member's type has the member types substituted in, is
	 * canonicalized, and goes into resolved. The monitor advances one unit per group.
	 */
	private static void assignTypes(MethodContext mctx, List typeInfos, TypeGraph tgraph, Map types, Map typeMap, Map expressionMap, Set traits) {
		Map idsRemap = new HashMap();
		Monitor assignMonitor = mctx.startMonitor("assign-types0", typeInfos.size());
		for (Iterator it = typeInfos.iterator(); it.hasNext();) {
			TypeGroup group = (TypeGroup) it.next();
			int id = group.getId();
			Set base1 = new HashSet();
			int[] src = group.getMembers();
			int[] vars = src;
			int count = src.length;
			for (int k = 0; k < count; k++) {
				int var = vars[k];
				base1.addAll((Collection) typeMap.get(Integer.valueOf(var)));
			}
			OriginType tx = TypeUtils.combineTypes(base1);
			// If a group's candidates combine to UnknownType, every member's expression is logged
			// before the run aborts.
			if (tx instanceof UnknownType) {
				String names = "cid=" + group.getId();
				LOG.error("the types " + names + " are all unknown; expressions follow:");
				for (int var : vars) {
					ExpressionEntry expressionEntry = (ExpressionEntry) types.get(Integer.valueOf(var));
					LOG.error("  " + var + " = " + describeSafely(expressionEntry.expression));
				}
				throw new RuntimeException("assertion error");
			}
			tgraph.types.put(Integer.valueOf(id), tx);
			int[] members = vars;
			int memberCount = vars.length;
			for (int k = 0; k < memberCount; k++) {
				int var = members[k];
				tgraph.aliases.put(Integer.valueOf(var), new TypeVariable(var));
				idsRemap.put(Integer.valueOf(var), TypeUtils.combineTypes((Set) typeMap.get(Integer.valueOf(var))));
			}
			assignMonitor.addBytes(1);
		}
		assignMonitor.finish();
		TypeSubstitution sub1 = new TypeSubstitution();
		for (Iterator it = idsRemap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Integer var = (Integer) entry.getKey();
			OriginType type = (OriginType) entry.getValue();
			sub1.put(new TypeVariable(var.intValue()), type);
		}
		for (Iterator it = typeInfos.iterator(); it.hasNext();) {
			int[] src = ((TypeGroup) it.next()).getMembers();
			int[] varsa = src;
			int count = src.length;
			for (int k = 0; k < count; k++) {
				int vara = varsa[k];
				OriginType typea = (OriginType) idsRemap.get(Integer.valueOf(vara));
				typea = typea.substitute(sub1, true);
				typea = canonicalize(typea);
				tgraph.resolved.put(Integer.valueOf(vara), typea);
			}
		}
	}

	/**
	 * Returns the expression text, or "exception" followed by the thrown exception's text if
	 * toString fails.
	 */
	private static String describeSafely(Expression2 expression) {
		String repText = "exception";
		try {
			repText = expression + "";
		} catch (Throwable ex) {
			repText += ex.toString();
		}
		return repText;
	}

	/**
	 * expressionMap may be null, as in doTransformations; resolved ids then get an empty label.
	 */
	private static void dumpState(TypeGraph tgraph, String text, Map expressionMap) {
		for (Iterator it = tgraph.getIds().iterator(); it.hasNext();) {
			int id = ((Integer) it.next()).intValue();
		}
		for (Iterator it = tgraph.getResolvedIds().iterator(); it.hasNext();) {
			int id = ((Integer) it.next()).intValue();
			String label;
			if (expressionMap != null && expressionMap.get(Integer.valueOf(id)) != null) {
				label = " " + ((ExpressionEntry) expressionMap.get(Integer.valueOf(id))).expression;
			} else {
				label = "";
			}
		}
	}

	/**
	 * prune graph: remove keys
	 */
	private static void pruneByKeys(TypeGraph tgraph, Map expressionMap) {
		if (debugEnabled) {
		}
		// First, aliases of resolved ids that have no entry in expressionMap are removed. Then
		// each type id that no remaining alias contains, according to containsType, is removed
		// from types.
		List keys = tgraph.getResolvedIds();
		for (Iterator it = keys.iterator(); it.hasNext();) {
			int key = ((Integer) it.next()).intValue();
			if (!expressionMap.containsKey(Integer.valueOf(key))) {
				tgraph.aliases.remove(Integer.valueOf(key));
			}
		}
		keys = tgraph.getIds();
		for (Iterator it = keys.iterator(); it.hasNext();) {
			int i0 = ((Integer) it.next()).intValue();
			boolean mem = false;
			TypeVariable typeVar = new TypeVariable(i0);
			for (Iterator aliasIt = tgraph.aliases.values().iterator(); aliasIt.hasNext();) {
				OriginType type = (OriginType) aliasIt.next();
				if (type.containsType(typeVar, tgraph)) {
					mem = true;
					break;
				}
			}
			if (!mem) {
				tgraph.types.remove(Integer.valueOf(i0));
			}
		}
	}

	/*
	 * unordered!!!!!!!!
	 */
	private static Map indexByVariable(List typeInfos) {
		Map map = new HashMap(typeInfos.size() * 10);
		for (Iterator it = typeInfos.iterator(); it.hasNext();) {
			TypeGroup group = (TypeGroup) it.next();
			int[] vars = group.getMembers();
			for (int i = 0; i < vars.length; i++) {
				map.put(Integer.valueOf(vars[i]), Integer.valueOf(group.getId()));
			}
		}
		return map;
	}

	/**
	 * Union-find over TraitEqual pairs: each id starts in its own singleton set, and merging two
	 * sets points every member at one new combined set. Group ids are handed out in an order fixed
	 * by the comparator, so the same input always yields the same numbering.
	 */
	private static List groupEquivalent(Set allIds, Set traits) {
		Map map = new HashMap();
		for (Iterator it = allIds.iterator(); it.hasNext();) {
			int i = ((Integer) it.next()).intValue();
			SortedSet set = new TreeSet();
			set.add(Integer.valueOf(i));
			map.put(Integer.valueOf(i), set);
		}
		for (Iterator it = traits.iterator(); it.hasNext();) {
			Trait trait = (Trait) it.next();
			if (!(trait instanceof TraitEqual)) {
				continue;
			}
			TraitEqual st = (TraitEqual) trait;
			Set set0 = (Set) map.get(Integer.valueOf(st.getFirst()));
			Set set1 = (Set) map.get(Integer.valueOf(st.getSecond()));
			// All members of a merged set share one set object, so identity shows the two ids are
			// already joined. Example: traits 1=2 then 2=3 give {1,2} and then {1,2,3}.
			if (set0 == set1) {
				continue;
			}
			SortedSet combined = new TreeSet();
			combined.addAll(set0);
			combined.addAll(set1);
			for (Iterator idIt = combined.iterator(); idIt.hasNext();) {
				int id = ((Integer) idIt.next()).intValue();
				map.put(Integer.valueOf(id), combined);
			}
		}
		List list = new ArrayList();
		int groupId = 0;
		// Smaller groups come first; groups of equal size are ordered by their ascending ids
		// element by element. Example: {5} precedes {1,2}, and {1,4} precedes {2,3}.
		Comparator<SortedSet> comparator = (a, b) -> {
			int sc = a.size() - b.size();
			if (sc != 0) {
				return sc;
			}
			if (a.equals(b)) {
				return 0;
			}
			Iterator ia = a.iterator();
			Iterator ib = b.iterator();
			while (ia.hasNext()) {
				int ia2 = ((Integer) ia.next()).intValue();
				int ib2 = ((Integer) ib.next()).intValue();
				int scx = Integer.compare(ia2, ib2);
				if (scx != 0) {
					return scx;
				}
			}
			throw new RuntimeException("Should not happen");
		};
		// The HashSet removes the repeated references to each shared group set, so each group gets
		// exactly one id.
		for (Iterator it = FileUtils.sortedCopy(new ArrayList(new HashSet(map.values())), comparator).iterator(); it.hasNext();) {
			SortedSet set = (SortedSet) it.next();
			list.add(new TypeGroup(groupId, set));
			groupId++;
		}
		
		return list;
	}

	/**
	 * Splits the traits into equality, pair and other traits by their toString text and sorts each
	 * list alphabetically.
	 */
	public static void sortAndLog(Set traits) {
		List sames = new ArrayList();
		List pairs = new ArrayList();
		List others = new ArrayList();
		for (Iterator it = traits.iterator(); it.hasNext();) {
			Trait trait = (Trait) it.next();
			if (trait instanceof TraitEqual) {
				sames.add(trait.toString());
			} else if (trait instanceof PairTrait) {
				pairs.add(trait.toString());
			} else {
				others.add(trait.toString());
			}
		}
		Collections.sort(sames);
		Collections.sort(pairs);
		Collections.sort(others);
		for (Iterator it = sames.iterator(); it.hasNext();) {
			String text = (String) it.next();
		}
		for (Iterator it = pairs.iterator(); it.hasNext();) {
			String text = (String) it.next();
		}
		for (Iterator it = others.iterator(); it.hasNext();) {
			String text = (String) it.next();
		}
	}

	private static Set collectIds(Set traits) {
		// A TreeSet, so the ids come back in ascending order with duplicates removed.
		TreeSet ids = new TreeSet();
		for (Iterator it = traits.iterator(); it.hasNext();) {
			Trait trait = (Trait) it.next();
			trait.collectIndices(ids);
		}
		return ids;
	}
}
