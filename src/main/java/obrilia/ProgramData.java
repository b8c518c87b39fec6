/*
 * Collects what is known about the analysed program: entries keyed by top-level address, symbols,
 * ranges, libraries, data blocks, filters, references and transformations, each category in its
 * own collection. Most add methods also append the item to an all-entries list and set the dirty
 * flag; flushIfDirty then writes everything through InfoFileLoader to the output file. Function
 * entries are tied to the shared symbol table, since storing one defines a FUNCTION symbol.
 * Function lookups fall back from address entries to symbols, to named aliases and finally to the
 * builtin signature database, which must have been set beforehand.
 */
package obrilia;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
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

import javax.annotation.Nullable;

/**
 * All the data we have about the program.
 */
public class ProgramData {
    /**
     * Entries by top-level address
     */
    private final Map /*<Address,List<ProgramEntry>>*/ entriesByAddress = new TreeMap();
    /**
     * Address based filters
     */
    private final Set filters = new HashSet();
    /**
     * User-defined symbols
     */
    private final SortedSet /*<TimedOrigin>*/ namedSymbols = new TreeSet();
    /**
     * Labeled ranges
     */
    private final List /*<LabeledRange>*/ rangeEntries = new ArrayList();
    /**
     * Library files
     */
    private final List /*<LibraryExpression>*/ libraries = new ArrayList();

    /**
     * Data ranges are kept in insertion order without duplicates. blockIndex is built from this
     * list and is only as current as its last rebuild.
     */
    private final List /*<DataRange>*/ blocks = new ArrayList();
    /**
     * Named things: functions, aliases and so on
     */
    private final List /*<ProgramEntry>*/ namedEntries = new ArrayList();

    /**
     * These reference lists keep insertion order and duplicates; the matching get...Refs methods
     * return sorted, de-duplicated address sets built from them.
     */
    private final List /*<AddressEntry2>*/ pointerRefs = new ArrayList();
    private final List /*<AddressEntry>*/ typeRefs = new ArrayList();
    private final List /*<ExternalName>*/ externalRefs = new ArrayList();
    private final List /*<ExtraAddress>*/ unknownRefs = new ArrayList();


    /**
     * Holds at most one transformation per address, because each put replaces the previous value.
     * putTransformation decides whether an automatic one may replace what is already there.
     */
    private final Map /*<Address, UserInputTransform>*/ transformations = new HashMap();
    private final List /*<MemoryType>*/ annotations = new ArrayList();

    /**
     * Starts as an empty index so that findBlock and hasBlock can be called before any block is
     * added.
     */
    private RangeIndex blockIndex = new RangeIndex(new ArrayList());

    /**
     * Append-only record of the items passed to the add methods, in call order. Replacing or
     * removing an entry in another collection leaves the earlier item here.
     */
    private final List allEntries = new ArrayList();

    /**
     * Range filters and long filters are held only in these lists and are never appended to
     * allEntries.
     */
    private final List /*<AddressRange>*/ rangeFilters = new ArrayList();
    private final List /*<DataRangeKey>*/ longFilters = new ArrayList();

    private final File outputFile;
    private final SymbolTable symbolTable;
    private final AnalysisState functionFactory;

    /**
     * Keyed by the entry's address, so a later fixup for the same address replaces the earlier
     * one.
     */
    private final Map /*<Address, JumpTableEntry>*/ fixups = new HashMap();

    /**
     * Used by findFunctionByName for names not found among the aliases. It is dereferenced there
     * without a check, so setSigDatabase has to run first.
     */
    private BuiltinRegistry sigDatabase;

    /**
     * These two shared instances are handed out by getPolicy, one for each value of checked.
     */
    private final PatternFilter globalPolicyOn = new PatternFilter("", true, "all");
    private final PatternFilter globalPolicyOff = new PatternFilter("", false, "all");

    /**
     * Starts true, so the first flushIfDirty writes the file even when nothing has been added.
     */
    private boolean dirty = true;

    /**
     * Transformations listed here are hidden from getSortedTransformations until clearSuppressed,
     * but they stay in the transformation map.
     */
    private final Set /*<UserInputTransform>*/ suppressed = new HashSet();

    private final Map/*<Object, Object>*/ extras = new HashMap();
    protected final static Log LOG = Log.get(ProgramData.class);

    /**
     * The symbol table is shared and is updated in place by the methods that define or retype
     * symbols.
     */
    public ProgramData(File outputFile, SymbolTable symbolTable,
                 AnalysisState functionFactory) {
        this.outputFile = outputFile;
        this.symbolTable = symbolTable;
        this.functionFactory = functionFactory;
    }

    /**
     * Sets the entry list for the top level address.
     *
     * @param address top level address
     * @param entryList entry list for this address
     */
    public void setEntries(CodeAddress address, List /*<ProgramEntry>*/ entryList) {
        // Only one list may be set per address. The list object itself is stored, so later changes
        // the caller makes to it show up here. Only the first LocatedItem in the list defines a
        // function symbol.
        assert !entriesByAddress.containsKey(address) : "Already have function-inputs for " + address;
        assert address.isPlain() : "The address " + address + " is not a top-level address";
        entriesByAddress.put(address, entryList);
        // Mark the function symbol
        FunctionType loc = null;
        for (Iterator it = entryList.iterator(); it.hasNext(); ) {
            ProgramEntry pe = (ProgramEntry) it.next();
            if (pe instanceof LocatedItem) {
                LocatedItem li = (LocatedItem) pe;
                loc = li.getLocation();
                break;
            }
        }
        if (loc != null) {
            defineFunctionSymbol(address, loc);
        }

        allEntries.addAll(entryList);
        markDirty();
    }

    /**
     * Mark as if the data has been modified.
     */
    private void markDirty() {
        dirty = true;
    }

    public void addEntry(CodeAddress address, ProgramEntry entry) {
        assert address.isPlain() : "The address " + address + " is not a top-level address";
        // Unlike setEntries, this accepts any number of entries per address and creates the list
        // on first use. Every LocatedItem added defines a function symbol, subject to the name
        // check in defineSymbol.
        if (!entriesByAddress.containsKey(address)) {
            entriesByAddress.put(address, new ArrayList());
        }
        List /*<ProgramEntry>*/ entryList = (List) entriesByAddress.get(address);
        entryList.add(entry);
        if (entry instanceof LocatedItem) {
            LocatedItem li = (LocatedItem) entry;
            defineFunctionSymbol(address, li.getLocation());
        }

        allEntries.add(entry);
        markDirty();
    }

    private void defineSymbol(CodeAddress address, String name, SymbolKind kind) {
        // A symbol with the same name and kind may already exist only at the same address. With
        // assertions off, the new symbol is added regardless. It is always recorded with the user
        // source.
        Symbol present = symbolTable.findUnique(SymbolFilter.create().withName(name).withKinds(kind));
        assert present == null || present.address.equals(address) :
                "There is already a symbol with the name " + StringUtil2.quote(name) +
                        " at address " + present + " wants to add another symbol with this name at " + address;
        Symbol symbol = new Symbol(address, name, kind, SymbolSource.USER);
        symbolTable.addSymbol(symbol);
    }

    private void defineFunctionSymbol(CodeAddress address, FunctionType loc) {
        defineSymbol(address, loc.getName(), SymbolKind.FUNCTION);
    }

    public List getEntries(CodeAddress address) {
        // A missing address yields a new empty list that is not stored, so adding to the returned
        // list changes nothing here.
        List result = (List) entriesByAddress.get(address);
        if (result == null) {
            result = new ArrayList();
        }
        return result;
    }

    /**
     * Returns the function for this address or null if we have no info about
     * the function.
     *
     * @param toFunction address
     * @return function or null
     */
    public @Nullable FunctionType findFunction(CodeAddress toFunction) {
        // Lookup order: the first LocatedItem stored at the address, then a FUNCTION symbol there,
        // then a GLOBAL or UNKNOWN symbol. A symbol's name is resolved through findFunctionByName.
        List /*List ProgramEntry*/ pal = (List) entriesByAddress.get(toFunction);
        if (pal != null) {
            for (Iterator it = pal.iterator(); it.hasNext(); ) {
                ProgramEntry pe = (ProgramEntry) it.next();
                if (pe instanceof LocatedItem) {
                    return ((LocatedItem) pe).getLocation();
                }
            }
        }
        Symbol found = symbolTable.findSymbol(toFunction, SymbolKind.FUNCTION);
        if (found == null) {
            // A symbol of another kind found here is replaced by a FUNCTION symbol with the same
            // address, name and source. This retyping stays in place even if no signature is found
            // for the name below.
            found = symbolTable.findSymbol(toFunction, SymbolKind.FUNCTION, SymbolKind.GLOBAL, SymbolKind.UNKNOWN);
            if (found != null && found.getKind() != SymbolKind.FUNCTION) {
                symbolTable.removeSymbol(found);
                symbolTable.addSymbol(new Symbol(found.address, found.getName(),
                        SymbolKind.FUNCTION, found.getSource()));
            }
        }
        if (found != null) {
            // The name is resolved through the aliases and then the builtin database; a symbol
            // with no known signature still gives null.
            FunctionType signature = findFunctionByName(found.getName());
            if (signature != null) {
                return signature;
            }
        }
        return null;
    }

    /**
     * Returns a function definition for this address.
     *
     * @param toFunction address
     * @return a possibly newly created function definition
     */
    public FunctionType getOrCreateFunction(CodeAddress toFunction, boolean execute) {
        FunctionType fn = findFunction(toFunction);
        if (fn != null) {
            // One found by its symbol's name (a library function) is stored at the address too, as a
            // created one is, so that resolveAlias and replaceFunction find the function there.
            if (getEntries(toFunction).stream().noneMatch(e -> e instanceof LocatedItem)) {
                addEntry(toFunction, new LocatedItem(null, fn));
            }
            return fn;
        }
        // A called address without a function symbol gets one named after the address.
        Symbol symbol = symbolTable.findOrCreate(toFunction, SymbolKind.FUNCTION);
        // The new function takes the symbol's name and is stored with the label auto-created;
        // addEntry then also defines a function symbol under that name.
        FunctionType created = functionFactory.create(symbol.getName());
        addEntry(toFunction, new LocatedItem("auto-created", created));
        markDirty();
        return created;
    }

    @Nullable
    public FunctionType findFunctionByName(String name) {
        // The first LocatedItem alias whose function name matches exactly wins, before the builtin
        // database is consulted.
        for (Iterator it = namedEntries.iterator(); it.hasNext(); ) {
            ProgramEntry pe = (ProgramEntry) it.next();
            if (pe instanceof LocatedItem) {
                LocatedItem li = (LocatedItem) pe;
                if (li.getLocation().getName().equals(name)) {
                    return li.getLocation();
                }
            }

        }
        FunctionType result = sigDatabase.findBuiltin(name);
        if (result != null) {
            return result;
        }
        return null;
    }

    public FunctionType getExternalFunction(String name, boolean create) {
        FunctionType resolveName = findFunctionByName(name);
        if (resolveName != null) {
            return resolveName;
        }
        // An unknown name gets a new function with an ext_ prefix, so puts gives ext_puts. The
        // function is not stored, so each such call builds a separate object.
        return functionFactory.create("ext_" + name);
    }

    public void addFilter(AddressFilter filter) {
        filters.add(filter);
        allEntries.add(filter);
        markDirty();
    }

    public void addSymbol(TimedOrigin origin) {
        // Two origins with the same timestamp value are rejected by an assertion. With assertions
        // off, this loop has no effect.
        for (Iterator it = namedSymbols.iterator(); it.hasNext(); ) {
            TimedOrigin other = (TimedOrigin) it.next();
            if (other.getTimestamp() == origin.getTimestamp()) {
                assert false : String.format("While adding '%s' = %d (=0x%x) found that there is already a name: '%s'",
                        origin.getOriginName(), other.getTimestamp(), other.getTimestamp(), other.getOriginName());
            }
        }
        // The timestamp is used as the address: a value of 0x4000 defines a GLOBAL symbol at
        // address 0x4000 under the origin's name.
        defineSymbol(AddressFactory.of(origin.getTimestamp()),
                origin.getOriginName(), SymbolKind.GLOBAL);
        namedSymbols.add(origin);
        allEntries.add(origin);
        markDirty();
    }

    /**
     * Returns a sorted set of (probably user-defined) global symbols.
     *
     * @return set of {@link TimedOrigin}
     */
    public Set<TimedOrigin> getSymbols() {
        // The live set is returned, so changes made through it do not set the dirty flag.
        return namedSymbols;
    }

    public Set<AddressFilter> getFilters() {
        return filters;
    }

    public void addRange(LabeledRange range) {
        rangeEntries.add(range);
        allEntries.add(range);
        markDirty();
    }

    public void addLibrary(LibraryExpression library) {
        libraries.add(library);
        allEntries.add(library);
        markDirty();
    }

    public @Nullable String getRangeName(CodeAddress address) {
        // Both ends are inclusive, and only the numeric address part is compared. The first range
        // in insertion order that contains the address wins: a range from 0x100 to 0x1ff matches
        // 0x1ff but not 0x200.
        for (Iterator it = rangeEntries.iterator(); it.hasNext(); ) {
            LabeledRange lr = (LabeledRange) it.next();
            if (address.address >= lr.getStart().address &&
                    address.address <= lr.getEnd().address) {
                return lr.getLabel();
            }
        }
        return null;
    }

    public void addBlock(DataRange range) {
        // Rebuilds the index immediately, so findBlock sees the new block right away.
        addBlockInternal(range, true);
        markDirty();
    }

    void addBlockInternal(DataRange range, boolean rebuild) {
        // A range equal to one already stored is ignored without setting the dirty flag. Passing
        // false for rebuild lets callers add many ranges and then call rebuildBlockIndex once;
        // until then, lookups do not see the new ranges.
        for (Iterator it = blocks.iterator(); it.hasNext(); ) {
            DataRange dr = (DataRange) it.next();
            if (dr.equals(range)) {
                return;
            }
        }
        blocks.add(range);
        allEntries.add(range);
        if (rebuild) {
            rebuildBlockIndex();
        }
        markDirty();
    }

    public @Nullable DataRange findBlock(CodeAddress address) {
        assert blockIndex != null;
        assert address != null;

        // The index is searched by numeric address; the DataRange was stored as the range's data
        // when the index was built.
        Range range = blockIndex.find(address.address);
        if (range != null) {
            return (DataRange) range.data;
        }

        return null;
    }

    public boolean hasBlock(CodeAddress address) {
        assert blockIndex != null;
        assert address != null;

        Range range = blockIndex.find(address.address);
        return range != null;
    }

    public void addAlias(ProgramEntry entry) {
        namedEntries.add(entry);
        allEntries.add(entry);
        markDirty();
    }

    public void addValueCollector(ValueCollector collector) {
        allEntries.add(collector);
        markDirty();
    }

    public void addLabeledInt(LabeledInt entry) {
        allEntries.add(entry);
        markDirty();
    }

    public void addPointerRef(AddressEntry2 entry) {
        pointerRefs.add(entry);
        allEntries.add(entry);
        markDirty();
    }

    public void addTypeRef(AddressEntry entry) {
        typeRefs.add(entry);
        allEntries.add(entry);
        markDirty();
    }

    public void addExternalRef(ExternalName entry) {
        externalRefs.add(entry);
        allEntries.add(entry);
        markDirty();
    }

    public void addUnknownRef(ExtraAddress entry) {
        unknownRefs.add(entry);
        allEntries.add(entry);
        markDirty();
    }

    public SortedSet<CodeAddress> getPointerRefs() {
        // The sorted set drops repeated addresses, so two pointer entries for one address give one
        // element.
        SortedSet result = new TreeSet();
        for (Iterator it = pointerRefs.iterator(); it.hasNext(); ) {
            AddressEntry2 ae = (AddressEntry2) it.next();
            result.add(ae.getAddress());
        }
        return result;
    }

    public SortedSet<CodeAddress> getTypeRefs() {
        SortedSet result = new TreeSet();
        for (Iterator it = typeRefs.iterator(); it.hasNext(); ) {
            AddressEntry ae = (AddressEntry) it.next();
            result.add(ae.getAddress());
        }
        return result;
    }

    public Set getExternalNames() {
        // Each external name is looked up as a function symbol and that symbol's address is
        // collected, so the result holds addresses rather than names.
        Set result = new TreeSet();
        for (Iterator it = externalRefs.iterator(); it.hasNext(); ) {
            ExternalName en = (ExternalName) it.next();
            Symbol function = symbolTable.getFunction(en.getValue());
            result.add(function.getAddress());
        }
        return result;
    }

    public SortedSet<CodeAddress> getUnknownRefs() {
        SortedSet result = new TreeSet();
        for (Iterator it = unknownRefs.iterator(); it.hasNext(); ) {
            ExtraAddress ex = (ExtraAddress) it.next();
            result.add(ex.getAddress());
        }
        return result;
    }

    /**
     * These getters return the live lists, not copies, and changing them does not set the dirty
     * flag.
     */
    public List<AddressEntry2> getPointerList() {
        return pointerRefs;
    }

    public List<AddressEntry> getTypeList() {
        return typeRefs;
    }

    public List<ExternalName> getExternalList() {
        return externalRefs;
    }

    public List<ExtraAddress> getUnknownList() {
        return unknownRefs;
    }

    public FunctionType resolveFunction(NamedSymbol obj, boolean ignoreLinkForm) {
        // A recorded signature takes precedence over the plain name.
        if (obj.getSignature() != null) {
            return getExternalFunction(obj.getSignature(), ignoreLinkForm);
        }
        return getExternalFunction(obj.getName(), ignoreLinkForm);
    }

    /**
     * Tests whether we have a block between the two addresses.
     */
    public boolean hasBlockBetween(CodeAddress from, CodeAddress to) {
        // Only a stored block whose range is exactly from..to matches; overlap or containment does
        // not. With from at 0x100 and to at 0x180, the test range starts at 0x100 with length
        // 0x80.
        Range range = new Range(from.address, to.address - from.address);
        for (Iterator it = blocks.iterator(); it.hasNext(); ) {
            DataRange dr = (DataRange) it.next();
            if (range.equals(dr.getRange())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that no extra function starts inside a data range.
     */
    public void validateDataRanges() {
        // The check is made only through assertions, so with assertions disabled this method does
        // nothing. Each pointer-reference address must lie outside every indexed data block.
        for (CodeAddress address : getPointerRefs()) {
            assert !hasBlock(address) : "Address " + address + " is an extra function in a data range";
        }
    }

    public void flushIfDirty() {
        // The flag is cleared only after save returns, so a failed save leaves the data marked as
        // dirty.
        if (dirty) {
            InfoFileLoader.save(this, outputFile, symbolTable);
            dirty = false;
        }
    }

    public void forceSave() {
        // Setting the flag first makes the save happen even when nothing has changed.
        markDirty();
        flushIfDirty();
    }

    public Map<CodeAddress, List<ProgramEntry>> getEntriesByAddress() {
        return entriesByAddress;
    }

    public List<LabeledRange> getRangeList() {
        return rangeEntries;
    }

    public List<LibraryExpression> getLibraryList() {
        return libraries;
    }

    public List<DataRange> getBlockList() {
        return blocks;
    }

    public List getAliasList() {
        return namedEntries;
    }

    /**
     * Returns a policy object for a checked/unchecked ranges.
     *
     * @param checked value for ranges
     * @return policy object
     */
    public PatternFilter getPolicy(boolean checked) {
        return checked ? globalPolicyOn : globalPolicyOff;
    }

    public void addTransformation(UserInputTransform uit) {
        putTransformation(uit, false);
        markDirty();
    }

    public void putTransformation(UserInputTransform uit, boolean nonSilentReplace) {
        // With nonSilentReplace set, an existing transformation at the address breaks the
        // precondition. Otherwise only automatic transformations may be put, and they never
        // replace a non-automatic one: auto over user-set is dropped without setting the dirty
        // flag, while auto over auto replaces it.
        if (nonSilentReplace) {
            assert !transformations.containsKey(uit.getAddress()) : "Multiple transformations for " + uit.getAddress();
        } else {
            UserInputTransform present = (UserInputTransform)transformations.get(uit.getAddress());
            assert "auto".equals(uit.getName());
            if (present != null) {
                if (!"auto".equals(present.getName())) {
                    return;
                }
            }
        }
        // Each accepted transformation is appended to allEntries, even when it replaces one at the
        // same address.
        transformations.put(uit.getAddress(), uit);
        allEntries.add(uit);
        markDirty();
    }

    public List<UserInputTransform> getTransformations() {
        // Returns a sorted copy, so changing it does not touch the map.
        List result = new ArrayList(transformations.values());
        result.sort(Comparator.comparing(UserInputTransform::getAddress));
        return result;
    }

    public TransformType getTransformationKind(CodeAddress inAddress) {
        // Keys are stored with the space part stripped, so the lookup address is stripped the same
        // way. An address with no transformation reports NONE.
        inAddress = inAddress.stripSpace();
        UserInputTransform uit = (UserInputTransform) transformations.get(inAddress);
        if (uit != null) {
            return uit.getTransformation();
        } else {
            return TransformType.NONE;
        }
    }

    public void setTransformation(CodeAddress inAddress, TransformType tt) {
        inAddress = inAddress.stripSpace();
        // This always replaces whatever is at the address. Because its name is not auto, later
        // addTransformation calls for this address are ignored.
        UserInputTransform uit = new UserInputTransform("user-set", inAddress, tt);
        transformations.put(inAddress, uit);
        allEntries.add(uit);
        markDirty();
    }

    public void rebuildBlockIndex() {
        // Builds a fresh index from every stored block, so blocks added without a rebuild become
        // visible from here on.
        List sr = new ArrayList();
        for (Iterator it = blocks.iterator(); it.hasNext(); ) {
            DataRange dr = (DataRange) it.next();
            sr.add(new Range(dr.getRange(), dr));
        }
        blockIndex = new RangeIndex(sr);
    }

    public List<AddressFilter> getFiltersFor(CodeAddress address) {
        List result = new ArrayList();
        // The filters come from a hash set, so the order of the result is not defined.
        for (Iterator it = filters.iterator(); it.hasNext(); ) {
            AddressFilter af = (AddressFilter) it.next();
            if (af.includes(address)) {
                result.add(af);
            }
        }
        return result;
    }

    public boolean matchesRange(Expression2 expression) {
        Long location = expression.getConstantLong();
        // Only expressions with a constant value can match; any filter span containing that value
        // gives true.
        if (location == null) {
            return false;
        }
        for (Iterator it = rangeFilters.iterator(); it.hasNext(); ) {
            AddressRange range = (AddressRange) it.next();
            if (range.getSpan().contains((long) location)) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesLongFilter(long location) {
        for (Iterator it = longFilters.iterator(); it.hasNext(); ) {
            DataRangeKey key = (DataRangeKey) it.next();
            if (key.getRange().contains(location)) {
                return true;
            }
        }
        return false;
    }

    public void addRangeFilter(AddressRange addressRange) {
        rangeFilters.add(addressRange);
        markDirty();
    }

    public void addLongFilter(DataRangeKey key) {
        longFilters.add(key);
        markDirty();
    }

    public List<AddressRange> getRangeFilters() {
        return rangeFilters;
    }

    public List<DataRangeKey> getLongFilters() {
        return longFilters;
    }

    public FunctionType resolveAlias(FunctionType location) {
        // Inlinable functions are returned unchanged. Otherwise the method finds the address
        // holding a LocatedItem with this function's name, which throws if there is none, and the
        // first DefaultLocatedItem there supplies the result. Without one, the function itself is
        // returned.
        if (location.isInlinable()) {
            return location;
        }

        CodeAddress address = findAddress(location);
        for (Iterator it = ((List) entriesByAddress.get(address)).iterator(); it.hasNext();) {
            ProgramEntry pe = (ProgramEntry) it.next();
            if (pe instanceof DefaultLocatedItem) {
                DefaultLocatedItem entry = (DefaultLocatedItem) pe;
                return entry.getLocation();
            }

        }
        return location;
    }

    public void replaceFunction(FunctionType prevLocation, FunctionType location) {
        CodeAddress address = findAddress(prevLocation);
        // Every DefaultLocatedItem at the previous function's address is removed, and one for the
        // new function is appended. Decrementing before the increment keeps the index on the
        // element that moved into the removed slot.
        List entries = (List) entriesByAddress.get(address);

        int i = 0;
        while (i < entries.size()) {
            if (entries.get(i) instanceof DefaultLocatedItem) {
                entries.remove(i);
                i--;
            }
            i++;
        }
        entries.add(new DefaultLocatedItem(null, location));
        markDirty();
    }

    public void setFunction(CodeAddress address, FunctionType location) {
        ProgramEntry newEntry = new LocatedItem(null, location);

        // Every LocatedItem at the address is replaced by the new one. Only when the address has
        // no list does addEntry run, which also defines a function symbol and appends to
        // allEntries; the replacing branch does neither.
        List entries = (List) entriesByAddress.get(address);

        if (entries != null) {
            int i = 0;
            while (i < entries.size()) {
                if (entries.get(i) instanceof LocatedItem) {
                    entries.remove(i);
                    i--;
                }
                i++;
            }
            entries.add(newEntry);
        } else {
            addEntry(address, newEntry);
        }

        markDirty();

    }

    /**
     * Finds an address with that location.
     */
    private CodeAddress findAddress(FunctionType location) {
        // Scans every address and stops at the first LocatedItem per address whose function name
        // matches. The assertion requires that only one address has such a name, and no match at
        // all raises IllegalArgumentException.
        String symbName = location.getName();
        CodeAddress target = null;
        for (Iterator it = entriesByAddress.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            for (Iterator elements = ((List) entry.getValue()).iterator(); elements.hasNext(); ) {
                ProgramEntry element = (ProgramEntry) elements.next();
                if (element instanceof LocatedItem) {
                    LocatedItem li = (LocatedItem) element;
                    if (li.getLocation().getName().equals(symbName)) {
                        assert target == null;
                        target = (CodeAddress) entry.getKey();
                        break;
                    }
                }
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("Can not find the signature of " + location);
        }
        return target;
    }

    public void addFixup(JumpTableEntry entry) {
        fixups.put(entry.getAddress(), entry);
        markDirty();
    }

    public JumpTableEntry getFixup(CodeAddress entryAddress) {
        return (JumpTableEntry) fixups.get(entryAddress);
    }

    public Collection<JumpTableEntry> getFixups() {
        return fixups.values();
    }

    /**
     * Returns the path of the library with this name.
     *
     * @param libraryName library name; names ending in ".l" are looked up as "as"
     * @return library path
     */
    public String findLibraryFor(String libraryName) {
        if (libraryName.endsWith(".l")) {
            libraryName = "as";
        }
        // The first library with exactly this name wins; otherwise the exception lists every known
        // library name.
        List names = new ArrayList();
        for (Iterator it = libraries.iterator(); it.hasNext(); ) {
            LibraryExpression lib = (LibraryExpression) it.next();
            String thisName = lib.getLibraryName();
            if (thisName.equals(libraryName)) {
                return lib.getExpression();
            }
            names.add(thisName);
        }
        throw new RuntimeException("Could not find the library for the " + libraryName + " have: " + names);
    }

    public void addAutoRange(String label, long address) {
        // Start and end are the same address, so getRangeName matches only that single address.
        LabeledRange range = new LabeledRange("auto",
                AddressFactory.of(address), AddressFactory.of(address), label);
        addRange(range);

        markDirty();
    }

    public void setSigDatabase(BuiltinRegistry sigDatabase) {
        this.sigDatabase = sigDatabase;
        markDirty();
    }

    public void setFunctionFlags(int flags) {
        // Only functions registered as aliases are checked, and the dirty flag is not set.
        for (Iterator it = namedEntries.iterator(); it.hasNext(); ) {
            ProgramEntry ent = (ProgramEntry) it.next();
            if (ent instanceof LocatedItem) {
                LocatedItem li = (LocatedItem) ent;
                li.getLocation().checkStackAlignment(flags);
            }
        }
    }

    public BuiltinRegistry getSigDatabase() {
        return sigDatabase;
    }

    public @Nullable TimedOrigin findSymbol(long address) {
        // A linear scan returns the first origin whose timestamp equals the address, or null.
        for (Iterator it = namedSymbols.iterator(); it.hasNext(); ) {
            TimedOrigin to = (TimedOrigin) it.next();
            if (to.getTimestamp() == address) {
                return to;
            }
        }
        return null;
    }

    public void renameFunction(CodeAddress address, String name) {
        // The address must already have an entry list. Only an entry whose class is exactly
        // LocatedItem counts, so instances of subclasses are skipped. The first match is replaced
        // by a new item carrying the given name and the same function, and no match throws.
        List entries = (List) entriesByAddress.get(address);
        for (int i = 0; i < entries.size(); i++) {
            ProgramEntry entry = (ProgramEntry) entries.get(i);
            if (entry.getClass().equals(LocatedItem.class)) {
                LocatedItem li = (LocatedItem) entry;
                entries.set(i, new LocatedItem(name, li.getLocation()));
                markDirty();
                return;
            }
        }
        throw new RuntimeException("There is no function signature for " + address);
    }

    public @Nullable String getFunctionName(CodeAddress address) {
        // No entries at all gives null, but entries without an item of exactly the LocatedItem
        // class throw, so callers have to handle the two cases differently.
        List entries = (List) entriesByAddress.get(address);
        if (entries == null) {
            return null;
        }
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            ProgramEntry entry = (ProgramEntry) it.next();
            if (entry.getClass().equals(LocatedItem.class)) {
                LocatedItem li = (LocatedItem) entry;
                return li.getName();
            }
        }
        throw new RuntimeException("There is no function signature for " + address);
    }

    public void addAnnotation(MemoryType annotation) {
        // Annotations are not appended to allEntries.
        annotations.add(annotation);
        markDirty();
    }

    public List<MemoryType> getAnnotations()
    {
        return annotations;
    }

    public void clearSuppressed() {
        // Makes every suppressed transformation visible again without setting the dirty flag.
        suppressed.clear();
    }

    public SortedSet getSortedTransformations() {
        // Transformations are ordered by address, and suppressed ones are removed from this copy
        // only, not from the map.
        SortedSet result = new TreeSet(Comparator.comparing(UserInputTransform::getAddress));
        result.addAll(getTransformations());
        result.removeIf(transform -> suppressed.contains(transform));
        return result;
    }

    public void suppressTransformation(CodeAddress address) {
        address = address.stripSpace();
        // Suppresses the transformation present at this moment; an address without one is ignored.
        UserInputTransform uit = (UserInputTransform)transformations.get(address);
        if (uit != null) {
            suppressed.add(uit);
        }
    }

    public Map getExtras() {
        // Returns the live map for callers to share values of their own; changes to it do not set
        // the dirty flag.
        return extras;
    }
}
