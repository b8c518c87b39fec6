/*
 * Writes a program's collected data into a sectioned text file, then swaps it in for the existing
 * file. save hands the fields to saveToFile, which writes everything into a sibling file with the
 * ".new" suffix, deletes the target and renames the new file into place. writeSections emits one
 * bracketed section per kind of data, skipping empty ones and ending each with a blank line; most
 * sections are sorted by address first. Item lines may end with ';' plus the item's URL-encoded
 * name, through writeComment.
 */
package obrilia;

import com.google.common.primitives.Ints;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class ListingWriter {
	private static final Log LOG = Log.get(ListingWriter.class);
	private static final boolean DEBUG = false;
	
	private final ProgramData program;
	/**
	 * Target listing file; save replaces it as a whole.
	 */
	private final File file;
	private final SymbolTable symbols;

	/**
	 * Derives the target from the input file through FileUtils.siblingWithSuffix with the given
	 * suffix.
	 */
	public ListingWriter(ProgramData program, File inputFile, String suffix, SymbolTable symbols) {
		this(program, FileUtils.siblingWithSuffix(inputFile, suffix), symbols);
	}

	public ListingWriter(ProgramData program, File file, SymbolTable symbols) {
		this.program = program;
		this.file = file;
		this.symbols = symbols;
	}
	
	public void save() {
		saveToFile(program, file, symbols);
	}
	
	private static void saveToFile(ProgramData programData, @Nonnull File programFile, SymbolTable symbols) {
		// Writing to a separate file first keeps the existing listing intact if any step before
		// the rename fails, for example an unknown entry type thrown by writeEntry.
		File newWaiFile = FileUtils.siblingWithSuffix(programFile, ".new");
		PrintWriter writer;
		try {
			writer = new PrintWriter(newWaiFile);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		try {
			writeSections(programData, writer, symbols);
			// PrintWriter swallows IOExceptions, so write errors surface only through checkError.
			if (writer.checkError()) {
				throw new RuntimeException("Can not write " + newWaiFile);
			}
		} finally {
			FileUtils.close(writer);
		}
		FileUtils.sync2(newWaiFile);

		// The original is deleted only after the new file was written, checked and closed.
		FileUtils.delete(programFile);
		// The rename result is checked only by the assertion.
		boolean success = newWaiFile.renameTo(programFile);
		assert success : "Can not rename " + newWaiFile + " to " + programFile;
	}
	
	private static void writeSections(ProgramData programData, PrintWriter writer, SymbolTable symbols) {
		// Struct types, each followed by a line holding ';'.
		if (!programData.getAnnotations().isEmpty()) {
			writer.println("[structs]");
			IndentedWriter out = new IndentedWriter(writer);
			DeclarationWriter declarationWriter = new DeclarationWriter(out, new DeclarationContext());
			for (MemoryType type : programData.getAnnotations()) {
				declarationWriter.emitStructType(type, 0, false, true);
				out.println(0, ";");
			}
			writer.println();
		}
		
		// One section per function address, headed by a binary-sourced function symbol's name when
		// one exists, else by the address, e.g. "[0x001234]" for 0x1234; %06x pads to six hex
		// digits and prints more when needed.
		if (!programData.getEntriesByAddress().isEmpty()) {
			for (CodeAddress address : programData.getEntriesByAddress().keySet()) {
				assert address.isPlain() : "There is a function at " + address + " but this is not a top-level address.";
				
				Set<Symbol> symbolSet = symbols.findAll(SymbolFilter.create().withAddress(address).withKinds(SymbolKind.FUNCTION).withSources(SymbolSource.BINARY));
				if (symbolSet.isEmpty()) {
					writer.printf("[0x%06x]\n", address.address);
				} else {
					// With several matching symbols, the first one the set's iterator returns
					// names the section.
					Symbol symbol = symbolSet.iterator().next();
					writer.printf("[func:%s]\n", symbol.getName());
				}

				// Each entry under the header becomes one line through writeEntry.
				for (ProgramEntry entry : programData.getEntriesByAddress().get(address)) {
					writeEntry(writer, entry);
				}
				writer.println();
			}
		}
		
		if (!programData.getSymbols().isEmpty()) {
			writer.println("[globals]");
			for (TimedOrigin irq : programData.getSymbols()) {
				// Each line is the timestamp in hex, a colon and the origin name.
				writer.printf("0x%06x:%s", irq.getTimestamp(), irq.getOriginName());
				writeComment(writer, irq);
				writer.println();
			}
			writer.println();
		}
		
		List<DataRange> dataBlocks = programData.getBlockList();
		if (!dataBlocks.isEmpty()) {
			writer.println("[dataRanges]");
			// Ranges are written in ascending order of start as "0x<start>-0x<limit>".
			Collections.sort(dataBlocks, Comparator.comparing(x -> x.getRange().getStart()));
			for (DataRange dataBlock : dataBlocks) {
				writer.printf("0x%06x-0x%06x", dataBlock.getRange().getStart(), dataBlock.getRange().getLimit());
				writeComment(writer, dataBlock);
				writer.println();
			}
			writer.println();
		}
		
		List<AddressRange> ranges = programData.getRangeFilters();
		if (!ranges.isEmpty()) {
			writer.println("[volatileRanges]");
			// Same line format as dataRanges, ordered by span start.
			Collections.sort(ranges, Comparator.comparing(x -> x.getSpan().getStart()));
			for (AddressRange range : ranges) {
				writer.printf("0x%06x-0x%06x", range.getSpan().getStart(), range.getSpan().getLimit());
				writeComment(writer, range);
				writer.println();
			}
			writer.println();
		}
		
		List<DataRangeKey> dataRanges = programData.getLongFilters();
		if (!dataRanges.isEmpty()) {
			writer.println("[readOnlyRanges]");
			// Same line format again, ordered by range start.
			Collections.sort(dataRanges, Comparator.comparing(x -> x.getRange().getStart()));
			for (DataRangeKey dataRange : dataRanges) {
				writer.printf("0x%06x-0x%06x", dataRange.getRange().getStart(), dataRange.getRange().getLimit());
				writeComment(writer, dataRange);
				writer.println();
			}
			writer.println();
		}

		// Copied into a new list before sorting; lines hold address, entry count and entry size,
		// plus the base when present, e.g. "0x001000,4,2,0x002000".
		List<JumpTableEntry> pointers = new ArrayList<>(programData.getFixups());
		if (!pointers.isEmpty()) {
			writer.println("[jumpTable]");
			Collections.sort(pointers, Comparator.comparing(JumpTableEntry::getAddress));
			for (JumpTableEntry pointer : pointers) {
				writer.printf("0x%06x,%d,%d", pointer.getAddress().address, pointer.getEntryCount(), pointer.getEntrySize());
				if (pointer.getBase() != null) {
					writer.printf(",0x%06x", pointer.getBase().address);
				}
				writeComment(writer, pointer);
				writer.println();
			}
			writer.println();
		}
		
		List<AddressEntry2> code = programData.getPointerList();
		if (!code.isEmpty()) {
			writer.println("[extraFunctions]");
			// Extra and called function lists both print one padded hex address per line in
			// ascending order.
			Collections.sort(code, Comparator.comparing(AddressEntry2::getAddress));
			for (AddressEntry2 x : code) {
				assert x.getAddress().isPlain();
				writer.printf("0x%06x", x.getAddress().address);
				writeComment(writer, x);
				writer.println();
			}
			writer.println();
		}

		List<AddressEntry> funcCandidates = programData.getTypeList();
		if (!funcCandidates.isEmpty()) {
			writer.println("[calledFunctions]");
			Collections.sort(funcCandidates, Comparator.comparing(AddressEntry::getAddress));
			for (AddressEntry x : funcCandidates) {
				assert x.getAddress().isPlain();
				writer.printf("0x%06x", x.getAddress().address);
				writeComment(writer, x);
				writer.println();
			}
			writer.println();
		}
		
		List<ExternalName> externals = programData.getExternalList();
		if (!externals.isEmpty()) {
			writer.println("[activeFunctions]");
			// Sorted by the raw string, so order is textual; strings that are hex addresses are
			// reparsed and printed in the padded 0x%06x form, anything else verbatim.
			Collections.sort(externals, Comparator.comparing(ExternalName::getValue));
			for (ExternalName external : externals) {
				if (AddressFactory.isHexAddress(external.getValue())) {
					CodeAddress address = AddressFactory.parse(external.getValue());
					assert address.isPlain();
					writer.printf("0x%06x", address.address);
				} else {
					writer.print(external.getValue());
				}
				writeComment(writer, external);
				writer.println();
			}
			writer.println();
		}

		List<ExtraAddress> extraBlocks = programData.getUnknownList();
		Collections.sort(extraBlocks, Comparator.comparing(ExtraAddress::getAddress));
		if (!extraBlocks.isEmpty()) {
			writer.println("[extraBlocks]");
			for (ExtraAddress extraBlock : extraBlocks) {
				assert extraBlock.getAddress().isPlain() : "extraBlock.start=" + extraBlock.getAddress();
				writer.printf("0x%06x", extraBlock.getAddress().address);
				writeComment(writer, extraBlock);
				writer.println();
			}
			writer.println();
		}
		
		if (!programData.getTransformations().isEmpty()) {
			writer.println("[transformations]");
			for (UserInputTransform exclusion : programData.getTransformations()) {
				assert exclusion.getAddress().isPlain() : exclusion;
				// Line holds the address and the transformation's enum constant name, separated by
				// a colon.
				writer.printf("0x%06x:%s", exclusion.getAddress().address, exclusion.getTransformation().name());
				writeComment(writer, exclusion);
				writer.println();
			}
			writer.println();
		}
		
		if (!programData.getLibraryList().isEmpty()) {
			writer.println("[libraryExpressions]");
			for (LibraryExpression x : programData.getLibraryList()) {
				// Library name and expression joined by a colon, in stored order without sorting.
				writer.printf("%s:%s", x.getLibraryName(), x.getExpression());
				writeComment(writer, x);
				writer.println();
			}
			writer.println();
		}
		
		if (!programData.getRangeList().isEmpty()) {
			writer.println("[libraryRanges]");
			for (LabeledRange region : programData.getRangeList()) {
				assert region.getStart().isPlain();
				assert region.getEnd().isPlain();
				// Start, end and label, e.g. "0x001000-0x001fff:label".
				writer.printf("0x%06x-0x%06x:%s", region.getStart().address, region.getEnd().address, region.getLabel());
				writeComment(writer, region);
				writer.println();
			}
			writer.println();
		}
		
		if (!programData.getFilters().isEmpty()) {
			writer.println("[commonRegisterValues]");
			List<AddressFilter> filters = new ArrayList<>(programData.getFilters());
			// Ordered by register name, then by index.
			Collections.sort(filters, (x, y) -> {
				int result = x.getRegisterName().compareTo(y.getRegisterName());
				if (result != 0) {
					return result;
				}
				return Ints.compare(x.getIndex(), y.getIndex());
			});
			
			for (AddressFilter filter : filters) {
				// Example: register r1, index 2, enabled, with included and excluded lists each
				// holding only UNKNOWN gives "r1=2(loc):*:*".
				writer.printf("%s=%d%s:%s:%s", filter.getRegisterName(), filter.getIndex(), filter.isEnabled() ? "(loc)" : "",
						formatAddresses(filter.getIncluded()),
						formatAddresses(filter.getExcluded()));
				writeComment(writer, filter);
				writer.println();
			}
			writer.println();
		}
	}
	
	private static String formatAddresses(List<CodeAddress> addresses) {
		// A list holding only CodeAddress.UNKNOWN is written as '*'; any other list becomes
		// '0x'-prefixed hex addresses joined by ", ".
		if (addresses.size() == 1 && addresses.get(0).equals(CodeAddress.UNKNOWN)) {
			return "*";
		}
		
		List<String> strings = new ArrayList<>();
		for (CodeAddress address : addresses) {
			assert address.isPlain();
			strings.add("0x" + address.addressHex());
		}
		return StringUtil2.join(strings, ", ");
	}

	private static void writeEntry(PrintWriter writer, @Nonnull ProgramEntry entry) {
		// DefaultLocatedItem must be tested before LocatedItem, since this branch casts it to
		// LocatedItem too; in the other order proposed signatures would be written as plain ones.
		if (entry instanceof DefaultLocatedItem) {
			LocatedItem istruct = (LocatedItem) entry;
			writer.print("proposed-signature: ");
			// Signatures go through a fresh DeclarationWriter at indent 0, straight into the
			// current line.
			new DeclarationWriter(new IndentedWriter(writer), new DeclarationContext()).emitSignature(istruct.getLocation(), 0);
			writeComment(writer, istruct);
			writer.println();
		} else if (entry instanceof LocatedItem) {
			LocatedItem istruct = (LocatedItem) entry;
			writer.print("signature: ");
			new DeclarationWriter(new IndentedWriter(writer), new DeclarationContext()).emitSignature(istruct.getLocation(), 0);
			writeComment(writer, istruct);
			writer.println();
		} else if (entry instanceof StringPair) {
			StringPair registerName = (StringPair) entry;
			writer.printf("name-register: %s, %s", registerName.getFirst(), registerName.getSecond());
			writeComment(writer, entry);
			writer.println();
		} else if (entry instanceof LocalVariableInput) {
			LocalVariableInput localVariable = (LocalVariableInput) entry;
			String floatModifier = "";
			if (localVariable.isFloat()) floatModifier = ",isFloat";
			// Example: offset 8, size 4, not default, name n, float gives "local-variable:
			// 8,4,,n,isFloat".
			writer.printf("local-variable: %d,%d,%s,%s%s", localVariable.getOffset(), localVariable.getSize(),
					localVariable.isDefaultVariable() ? "default":"", localVariable.getVariableName(), floatModifier);
			writeComment(writer, entry);
			writer.println();
		} else {
			// Any other entry type aborts the save; the existing listing is left in place since
			// the rename is never reached.
			throw new RuntimeException("Unknown case " + entry.getClass() + " " + entry);
		}
	}
	
	private static void writeComment(PrintWriter writer, ProgramEntry item) {
		// Blank or null names add nothing, so the line ends right after its data.
		if (isNotBlank(item.getName())) {
			writer.print(';' + StringUtil2.urlEncode(item.getName()));
		}
	}
	
	private static boolean isNotBlank(String str) {
		// Whitespace-only text counts as blank.
		return str != null && !str.trim().isEmpty();
	}
}
