/*
 * Parses a sectioned info file into ProgramData. read strips comments and groups lines into named
 * sections, then walks the sections twice. The first pass handles only 'structs', so struct
 * annotations are added before anything else, whatever order the map gives. The second pass
 * handles every other section, sending each line to a parse method that builds one entry for the
 * matching ProgramData add call. Most lines may carry a ';' comment, which splitComment decodes
 * and hands to the entry. Many format checks are asserts, which take effect only when assertions
 * are enabled.
 */
package obrilia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InfoFileReader {
	private static final Log log = Log.get(InfoFileReader.class);

	private final File infoFile;
	private final SymbolTable program;
	private final OperandParser options;
	/**
	 * Parses struct bodies, global declarations and function signatures; sized by the OperandSizes
	 * passed to the constructor.
	 */
	private final SignatureParser typeResolver;

	public InfoFileReader(File infoFile, SymbolTable program, OperandParser options, OperandSizes operandSizes) {
		this.infoFile = infoFile;
		this.program = program;
		this.options = options;
		typeResolver = new SignatureParser(operandSizes);
	}

	public ProgramData read() {
		// Built here from options rather than received from the caller.
		AnalysisState analysisState = new AnalysisState(options);
		log.info("reading info from " + infoFile);
		List<String> lines = FileUtils.readLinesWithoutComments(infoFile);
		Map<String, List<String>> sections = FileUtils.parseSections(lines);
		ProgramData programData = new ProgramData(infoFile, program, analysisState);
		// This pass adds only struct annotations, so they come before every other section
		// regardless of the section map's iteration order.
		for (Map.Entry<String, List<String>> entry : sections.entrySet()) {
			if ("structs".equals(entry.getKey())) {
				addStructs(programData, entry.getValue());
			}
		}

		for (Map.Entry<String, List<String>> entry : sections.entrySet()) {
			String type = entry.getKey();
			if ("libraryRanges".equals(type)) {
				for (String input : entry.getValue()) {
					programData.addRange(parseLibraryRange(input));
				}
			} else if ("libraryExpressions".equals(type)) {
				for (String input : entry.getValue()) {
					programData.addLibrary(parseLibraryExpression(input));
				}
			} else if (type.startsWith("0x") || type.startsWith("func:")) {
				List<ProgramEntry> items = new ArrayList<>();
				for (String input : entry.getValue()) {
					try {
						items.add(parseUserInput(input));
					} catch (Exception e) {
						throw new RuntimeException("Failed to parse user input line " + input, e);
					}
				}
				CodeAddress address;
				if (type.startsWith("0x")) {
					address = AddressFactory.parse(type);
				} else {
					// For 'func:main' the name is 'main'; if findUnique returns null, reading
					// stops with an exception.
					String funcName = type.substring("func:".length());

					Symbol sym = program.findUnique(SymbolFilter.create()
							.withName(funcName));
					if (sym != null) {
						address = sym.getAddress();
					} else {
						throw new RuntimeException("Failed to find a function named '" + funcName + "'.");
					}
				}
				programData.setEntries(address, items);
			} else if ("commonRegisterValues".equals(type)) {
				for (String line : entry.getValue()) {
					programData.addFilter(parseCommonRegisterValues(line));
				}
			} else if ("globals".equals(type)) {
				for (String line : entry.getValue()) {
					programData.addSymbol(parseGlobal(line));
				}
			} else if ("extraFunctions".equals(type)) {
				for (String line : entry.getValue()) {
					programData.addPointerRef(parseExtraFunction(line));
				}
			} else if ("calledFunctions".equals(type)) {
				for (String line : entry.getValue()) {
					programData.addTypeRef(parseCalledFunction(line));
				}
			} else if ("activeFunctions".equals(type)) {
				for (String line : entry.getValue()) {
					programData.addExternalRef(parseActiveFunction(line));
				}
			} else if ("extraBlocks".equals(type)) {
				for (String line : entry.getValue()) {
					programData.addUnknownRef(parseExtraBlock(line));
				}
			} else if ("dataRanges".equals(type)) {
				for (String line : entry.getValue()) {
					programData.addBlockInternal(parseDataRange(line), false);
				}
				// Each range is added with false, and the block index is rebuilt once after the
				// last one so that it covers the whole section.
				programData.rebuildBlockIndex();
			} else if ("transformations".equals(type)) {
				for (String line : entry.getValue()) {
					programData.putTransformation(parseTransformation(line), true);
				}
			} else if ("volatileRanges".equals(type)) {
				for (String line : entry.getValue()) {
					programData.addRangeFilter(parseVolatileRange(line));
				}
			} else if ("readOnlyRanges".equals(type)) {
				for (String line : entry.getValue()) {
					programData.addLongFilter(parseReadOnlyRange(line));
				}
			} else if ("jumpTable".equals(type)) {
				for (String line : entry.getValue()) {
					programData.addFixup(parseJumpTable(line));
				}
			} else {
				// Structs were handled in the first pass; any other unrecognised section name
				// fails this assertion, or is ignored when assertions are off.
				assert "structs".equals(type) : type;
			}
		}
		return programData;
	}

	/**
	 * Parses 'location,count,size[,tableStart]': '0x400,8,2' gives 8 entries with value size 2 at
	 * 0x400 and a null table start; count and size parse as decimal.
	 */
	private JumpTableEntry parseJumpTable(String line) {
		String[] lineComment = splitComment(line);
		String[] tokens = StringUtil2.split(lineComment[0], ',');
		assert tokens.length == 3 || tokens.length == 4;
		CodeAddress location = AddressFactory.parse(tokens[0]);
		int entryCount = Integer.parseInt(tokens[1]);
		int valueSize = Integer.parseInt(tokens[2]);
		CodeAddress tableStart = tokens.length == 4 ? AddressFactory.parse(tokens[3]) : null;
		return new JumpTableEntry(lineComment[1], location, entryCount, valueSize, tableStart);
	}

	/**
	 * Joins the section's lines with spaces so that one declaration may span several lines, then
	 * asserts that each split declaration is a struct before parsing it into an annotation.
	 */
	private void addStructs(ProgramData programData, List<String> lines) {
		String data = StringUtil2.join(lines, " ");
		for (ParsedDecl decl : splitDeclarations(data)) {
			assert decl.kind == DeclKind.STRUCT;
			programData.addAnnotation(typeResolver.parseStruct(decl.text));
		}
	}

	/**
	 * Splits C-like declaration text into struct, typedef and other declarations using a state
	 * machine over space-separated tokens; each result's text is its tokens rejoined with single
	 * spaces, including the closing ';'.
	 */
	public static List<ParsedDecl> splitDeclarations(final String input) {
		String s = input;
		s = s.replaceAll("\\s+", " ");
		s = s.replaceAll("/\\*.*?\\*/", "");
		// Padding punctuation and keywords with spaces makes each one a separate token; the second
		// collapse below removes the doubled spaces this creates.
		s = s.replaceAll(";", " ; ");
		s = s.replaceAll("\\{", " { ");
		s = s.replaceAll("\\}", " } ");
		s = s.replaceAll("struct", " struct ");
		s = s.replaceAll("typedef", " typedef ");
		s = s.replaceAll("\\s+", " "); // and again
		List<ParsedDecl> result = new ArrayList<>();
		StringBuilder temp = new StringBuilder(60);

		// States: 0 expects a new declaration, 1 copies a struct body until '}', 2 copies a
		// non-struct until ';', 3 needs ';' after the body, 4 skips the struct tag, 5 chooses
		// between body, forward declaration or other use, and 6 copies a typedef while counting
		// braces in typedefDepth.
		int state = 0;
		int typedefDepth = 0;
		for (String token : StringUtil2.split(s, ' ')) {
			// Padding can leave empty tokens, such as the one before a leading space; they are
			// skipped.
			if (token.isEmpty()) continue;
			// Each token is appended before the state check, so the token that ends a declaration
			// becomes part of its text.
			temp.append(token).append(" ");

			if (state == 0) { // scan for struct/else
				// Trace of 'struct A { int x ; } ;': struct goes to 4, A to 5, '{' to 1, the body
				// is copied, '}' goes to 3, and ';' emits STRUCT with the full text.
				if ("struct".equals(token)) {
					state = 4;
				} else if ("typedef".equals(token)) {
					state = 6;
				} else {
					state = 2;
				}
			} else if (state == 1) { // scan for }, copy anything else
				if ("}".equals(token)) {
					state = 3;
				}
			} else if (state == 2) { // non-struct, ; ends
				if (";".equals(token)) {
					state = 0;
					result.add(new ParsedDecl(DeclKind.OTHER, temp.toString().trim()));
					temp = new StringBuilder();
				}
			} else if (state == 3) { // } found
				// Only ';' may follow the closing brace, so a variable declared right after a
				// struct body is rejected.
				if (";".equals(token)) {
					state = 0;
					result.add(new ParsedDecl(DeclKind.STRUCT, temp.toString().trim()));
					temp = new StringBuilder();
				} else {
					throw new RuntimeException("Excepted a semicolon");
				}
			} else if (state == 4) { // struct found
				// The token right after 'struct' is consumed as its tag name.
				state = 5;
			} else if (state == 5) { // skip any word, detect {
				if ("{".equals(token)) {
					state = 1;
				} else if (";".equals(token)) {
					state = 0;
					result.add(new ParsedDecl(DeclKind.OTHER, temp.toString().trim()));
					temp = new StringBuilder();
				} else {
					state = 2;
				}
			} else if (state == 6) { // typedef found
				// Braces are counted so that semicolons inside 'typedef struct { int a ; } T ;' do
				// not end it; only a ';' at depth zero emits TYPEDEF.
				if ("{".equals(token)) {
					typedefDepth++;
				} else if ("}".equals(token)) {
					typedefDepth--;
				} else if (";".equals(token) && typedefDepth == 0) {
					state = 0;
					result.add(new ParsedDecl(DeclKind.TYPEDEF, temp.toString().trim()));
					temp = new StringBuilder();
				}
			} else {
				throw new RuntimeException("Unknown state");
			}
		}
		// Leftover text means the last declaration never reached its terminating ';'; empty input
		// returns an empty list.
		if (!temp.toString().trim().isEmpty()) {
			throw new RuntimeException("Found unconverted input " + StringUtil2.quoteLiteral(temp.toString()));
		}
		return result;
	}

	/**
	 * Reads 'known:' and 'unknown:' lines, whose format is documented in the text given to
	 * readOrCreate. For 'known:f,result,2,para1' the collector targets f with index -1, then
	 * receives addLong(2) and addInt(1).
	 */
	private void addArrayTypes(ProgramData programData, File infoFile) {
		List<String> lines = FileUtils.readOrCreate(infoFile,
				"#arraytype = result|para0|para1|...\n" +
						"#factor= 1|2|3|...|para0|para1|...\n" +
						"#\n" +
						"#\n" +
						"#known:func_name,arraytype,factor,factor,...\n" +
						"#unknown:func_name,arraytype\n");
		FileUtils.removeComments(lines);

		for (String line : lines) {
			// Splits at the first ':' only, giving the command and a comma-separated remainder.
			String[] lineParts = StringUtil2.split(line, ':', 1);
			String command = lineParts[0];
			String[] parts = StringUtil2.split(lineParts[1].trim(), ',');
			if ("known".equals(command)) {
				int index = parseResultIndex(parts[1]);
				ValueCollector collector = new ValueCollector(null, parts[0], index);
				for (int i = 2; i < parts.length; i++) {
					String field = parts[i];
					if (field.startsWith("para")) {
						collector.addInt(StringUtil2.parseIntOrThrow(field.substring("para".length())));
					} else {
						collector.addLong(StringUtil2.parseIntOrThrow(field));
					}
				}
				programData.addValueCollector(collector);
			} else if ("unknown".equals(command)) {
				int index = parseResultIndex(parts[1]);
				programData.addLabeledInt(new LabeledInt(null, parts[0], index));
			} else {
				assert false : line;
			}
		}
	}

	/**
	 * Maps 'result' to -1 and 'paraN' to N, so 'para3' gives 3; any other string fails an
	 * assertion, or gives -2 when assertions are off.
	 */
	private int parseResultIndex(String resultString) {
		if ("result".equals(resultString)) {
			return -1;
		} else if (resultString.startsWith("para")) {
			return StringUtil2.parseIntOrThrow(resultString.substring("para".length()));
		} else {
			assert false : resultString;
			return -1 - 1;
		}
	}

	/**
	 * Returns {data, comment}: 'a-b' gives a null comment, and 'a-b;note' gives 'a-b' with the
	 * decoded, trimmed comment; more than one ';' fails an assertion. The data part is not
	 * trimmed.
	 */
	private String[] splitComment(String line) {
		String[] linePart = StringUtil2.split(line, ';');
		String[] lineComment;
		if (linePart.length == 1) {
			lineComment = new String[]{line, null};
		} else {
			assert linePart.length == 2 : line;
			lineComment = new String[]{
					linePart[0],
					StringUtil2.urlDecode(linePart[1]).trim()};
		}
		return lineComment;
	}

	/**
	 * Splits at the first ':' only, so the expression after the library name may itself contain
	 * colons.
	 */
	private LibraryExpression parseLibraryExpression(String line) {
		String[] lineComment = splitComment(line);
		String[] split = StringUtil2.split(lineComment[0], ':', 1);
		String libraryName = split[0];
		String expression = split[1];
		return new LibraryExpression(lineComment[1], libraryName, expression);
	}

	/**
	 * The text after ':' must be an exact TransformType constant name such as JMP_TO_JSR;
	 * otherwise valueOf throws IllegalArgumentException.
	 */
	private UserInputTransform parseTransformation(String line) {
		String[] lineComment = splitComment(line);
		String[] split = StringUtil2.split(lineComment[0], ':', 1);
		CodeAddress address = AddressFactory.parse(split[0]);
		TransformType type = TransformType.valueOf(split[1]);
		return new UserInputTransform(lineComment[1], address, type);
	}

	/**
	 * Accepts 'start-end:library' or 'address:library'; a single address becomes both start and
	 * end.
	 */
	private LabeledRange parseLibraryRange(String line) {
		String[] lineComment = splitComment(line);
		String[] split = StringUtil2.split(lineComment[0], ':', 1);
		CodeAddress start, end;
		String[] addresses = StringUtil2.split(split[0], '-');
		if (addresses.length == 1) {
			start = AddressFactory.parse(addresses[0]);
			end = AddressFactory.parse(addresses[0]);
		} else {
			assert addresses.length == 2;
			start = AddressFactory.parse(addresses[0]);
			end = AddressFactory.parse(addresses[1]);
		}
		String library = split[1];
		return new LabeledRange(lineComment[1], start, end, library);
	}

	/**
	 * Splits on '-', so exactly two addresses are expected, as in '0x100-0x1ff'.
	 */
	private DataRange parseDataRange(String line) {
		String[] lineComment = splitComment(line);
		String[] addresses = StringUtil2.split(lineComment[0], '-');
		assert addresses.length == 2;

		CodeAddress start = AddressFactory.parse(addresses[0]);
		CodeAddress end = AddressFactory.parse(addresses[1]);
		return new DataRange(lineComment[1], start, end);
	}

	/**
	 * Uses the same 'start-end' format as data ranges; AddressRange asserts that both addresses
	 * are plain.
	 */
	private AddressRange parseVolatileRange(String line) {
		String[] lineComment = splitComment(line);
		String[] split = StringUtil2.split(lineComment[0], '-');
		assert split.length == 2;
		CodeAddress start = AddressFactory.parse(split[0]);
		CodeAddress end = AddressFactory.parse(split[1]);
		return new AddressRange(lineComment[1], start, end);
	}

	private DataRangeKey parseReadOnlyRange(String line) {
		String[] lineComment = splitComment(line);
		String[] split = StringUtil2.split(lineComment[0], '-');
		assert split.length == 2;
		CodeAddress start = AddressFactory.parse(split[0]);
		CodeAddress end = AddressFactory.parse(split[1]);
		return new DataRangeKey(lineComment[1], start, end);
	}

	/**
	 * The whole text before any ';' comment is parsed as the address, without trimming.
	 */
	private AddressEntry2 parseExtraFunction(String line) {
		String[] lineComment = splitComment(line);
		String addr = lineComment[0];
		CodeAddress address = AddressFactory.parse(addr);
		return new AddressEntry2(lineComment[1], address);
	}

	private AddressEntry parseCalledFunction(String line) {
		String[] lineComment = splitComment(line);
		String name = lineComment[0];
		CodeAddress address = AddressFactory.parse(name);
		return new AddressEntry(lineComment[1], address);
	}

	/**
	 * The text is kept as a name instead of being parsed as an address.
	 */
	private ExternalName parseActiveFunction(String line) {
		String[] lineComment = splitComment(line);
		String name = lineComment[0];
		return new ExternalName(lineComment[1], name);
	}

	private ExtraAddress parseExtraBlock(String line) {
		String[] lineComment = splitComment(line);
		String name = lineComment[0];
		return new ExtraAddress(lineComment[1], AddressFactory.parse(name));
	}

	/**
	 * The address part goes through parseNumber rather than AddressFactory: '0x2000:int count'
	 * gives 8192 plus the declaration 'int count' parsed by the signature parser.
	 */
	private TimedOrigin parseGlobal(String line) {
		String[] lineComment = splitComment(line);
		String input = lineComment[0];
		// format: <address>:<declaration>
		String[] parts = StringUtil2.split(input, ':', 1);
		assert parts.length == 2 : "Bad format for global in '" + input + "'";
		TypedName typeName = typeResolver.parseNamedDeclaration(parts[1].trim());
		return new TimedOrigin(lineComment[1], parseNumber(parts[0]), typeName);
	}

	/**
	 * Parses 'key=value:included:ignored'. For 'r1=0x10(loc):0x100,0x200:*' the key is r1, the
	 * value is 16 with incompleteValues true, there are two included addresses, and ignored holds
	 * only CodeAddress.UNKNOWN.
	 */
	private AddressFilter parseCommonRegisterValues(String line) {
		String[] lineComment = splitComment(line);
		String[] parts = StringUtil2.split(lineComment[0], ':', 2);
		String[] kv = StringUtil2.split(parts[0], '=');
		String key = kv[0].trim();
		String value = kv[1].trim();
		boolean incompleteValues = value.endsWith("(loc)");
		if (incompleteValues) {
			value = value.replace("(loc)", "");
		}
		// toIntExact throws ArithmeticException if the value does not fit in an int.
		int val = Math.toIntExact(parseNumber(value.trim()));
		List<CodeAddress> included = parseAddressList(parts[1]);
		List<CodeAddress> ignored = parseAddressList(parts[2]);
		return new AddressFilter(lineComment[1], key, val, incompleteValues, included, ignored);
	}

	/**
	 * '*' yields a single UNKNOWN marker; otherwise blank items are dropped, so an empty field
	 * gives an empty list.
	 */
	private List<CodeAddress> parseAddressList(String input) {
		List<CodeAddress> list = new ArrayList<>();
		if ("*".equals(input.trim())) {
			list.add(CodeAddress.UNKNOWN);
		} else {
			String[] blocks = StringUtil2.split(input, ',');
			for (String block : blocks) {
				block = block.trim();
				if (block.length() > 0) {
					list.add(AddressFactory.parse(block));
				}
			}
		}
		return list;
	}

	/**
	 * Only a lowercase '0x' prefix selects hex, so '0x1f' and '31' both give 31; text
	 * Long.parseLong rejects throws NumberFormatException.
	 */
	private long parseNumber(String input) {
		long ret;
		if (input.startsWith("0x")) {
			ret = Long.parseLong(input.substring(2), 16);
		} else {
			ret = Long.parseLong(input, 10);
		}
		return ret;
	}

	/**
	 * Parses '<kind>: v1, v2, ...' into the entry type for that kind. Values are split on commas
	 * and trimmed, but the signature kinds parse the raw text after ':' because a signature
	 * contains its own commas.
	 */
	private ProgramEntry parseUserInput(String line) {
		String[] lineComment = splitComment(line);
		String[] lineParts = StringUtil2.split(lineComment[0], ':', 1);
		String section = lineParts[0];
		String[] values = StringUtil2.split(lineParts[1].trim(), ',');
		for (int i = 0; i < values.length; i++) values[i] = values[i].trim();

		if ("proposed-signature".equals(section)) {
			return new DefaultLocatedItem(lineComment[1],
					typeResolver.parseFunction(lineParts[1], FunctionOrigin.FROM_INFO_FILE));

		} else if ("signature".equals(section)) {
			return new LocatedItem(lineComment[1],
					typeResolver.parseFunction(lineParts[1], FunctionOrigin.FROM_INFO_FILE));

		} else if ("local-variable".equals(section)) {
			// Expects two ints, a flag that is true when the third value is 'default', the fourth
			// value as text, and an optional fifth value that only 'isFloat' turns true.
			assert values.length == 4 || values.length == 5;
			boolean isFloat;
			if (values.length == 4) {
				isFloat = false;
			} else {
				isFloat = "isFloat".equals(values[4]);
			}

			return new LocalVariableInput(lineComment[1],
					StringUtil2.parseIntOrThrow(values[0]),
					StringUtil2.parseIntOrThrow(values[1]),
					"default".equals(values[2]),
					values[3],
					isFloat
			);

		} else if ("name-register".equals(section)) {
			assert values.length == 2;
			return new StringPair(lineComment[1],
					values[0], values[1]);

		} else if ("name-element".equals(section)) {
			assert values.length == 3;
			return new OffsetLabel(lineComment[1],
					StringUtil2.parseIntOrThrow(values[0]),
					StringUtil2.parseIntOrThrow(values[1]),
					values[2]);

		} else if ("name-type".equals(section)) {
			assert values.length == 2;
			return new OffsetName(lineComment[1],
					StringUtil2.parseIntOrThrow(values[0]), values[1]);

		} else if ("array2mem".equals(section)) {
			assert values.length == 1;
			return new ValueEntry(lineComment[1],
					StringUtil2.parseIntOrThrow(values[0]));

		} else if ("mem2array".equals(section)) {
			assert values.length == 4;
			return new MemoryToArray(lineComment[1],
					StringUtil2.parseIntOrThrow(values[0]),
					StringUtil2.parseIntOrThrow(values[1]),
					StringUtil2.parseIntOrThrow(values[2]),
					StringUtil2.parseIntOrThrow(values[3]));

		} else if ("mem2mem".equals(section)) {
			assert values.length == 3;
			return new IntTriple(lineComment[1],
					StringUtil2.parseIntOrThrow(values[0]),
					StringUtil2.parseIntOrThrow(values[1]),
					StringUtil2.parseIntOrThrow(values[2]));

		} else {
			assert false : "Unknown config section '" + section + '\'';
		}
		// Reached only for an unknown kind when assertions are disabled.
		return null;
	}
}
