/*
 * Renders a control-flow graph's blocks into text rows once, in the constructor. While rendering,
 * it maps each instruction address to its row and each row back to its address. Each block's row
 * range then feeds the gutter lanes, and the issues list feeds both inline comment rows and a side
 * stripe of markers. After construction, buildView assembles the Swing components, and event-bus
 * subscription makes clicks on issue markers scroll the text. Clickable spans can post
 * address-selected events, change an address's transform, or scroll to a linked block.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DisassemblyView {
  private static final Log LOG = Log.get(DisassemblyView.class);
  /**
   * Data lines are split into rows of at most this many bytes, so a 20-byte data line becomes rows
   * of 8, 8 and 4 bytes.
   */
  public static final int BYTES_PER_ROW = 8;

  /**
   * Instruction text is padded to this width before the hex bytes start, and the hex part is
   * padded to HEX_WIDTH before the printable characters.
   */
  private static final int TEXT_WIDTH = 60;
  private static final int HEX_WIDTH = 82;
  private final EventBus eventBus;

  private final ControlFlowGraph program;
  /**
   * Filled by appendInstruction with every rendered line, including the rows split from data
   * lines.
   */
  private final Map<CodeAddress, AsmLine> blocksByAddress = new HashMap<>();
  /**
   * Sorted so that an address with no row of its own can fall back to a neighbouring row through
   * ceilingEntry or lowerEntry.
   */
  private final NavigableMap<CodeAddress, Integer> lineByAddress = new TreeMap<>();
  /**
   * Inverse of lineByAddress: it maps an instruction row index to the address shown on it.
   */
  private final Map<Integer, CodeAddress> addressByLine = new HashMap<>();
  private JScrollPane scrollPane;
  private final TextViewer textView;
  private final HighlightManager textModel; // model for textView
  private final ProgramData analysis;
  /**
   * Taken from the analysis's pointer references; these addresses get an "extra function" header,
   * which is checked before functionStarts.
   */
  private final SortedSet<CodeAddress> extraFunctionStarts;
  private final Set<Integer> functionStarts; // blockIds
  private final CodeAddress endAddress;
  protected final Set<CodeAddress> blockSet;
  /**
   * Raw addresses of the plain marked addresses, used to give their hex bytes the highlighted
   * style.
   */
  protected final Set<Long> highlightedAddresses;

  private final Image memory;
  private final SectionTable sectionLookup;
  private final IssueStripePanel overview;
  /**
   * One issue per address, so a later issue at the same address replaces an earlier one.
   */
  private final Map<CodeAddress, Issue> commentsByAddress;
  /**
   * Start row and row count of each block, including its header rows and trailing blank row.
   */
  private final Map<Integer, Range> rangeByBlockId;
  private final TimelinePanel gutter;
  private final Map<Integer, SortedSet<Integer>> predecessorsByBlock;
  @Nonnull
  private final SymbolTable symbolizer;

  public DisassemblyView(@Nonnull EventBus eventBus, @Nonnull ControlFlowGraph program, @Nonnull Set<Integer> functionStarts,
                         @Nonnull ProgramData analysis, @Nonnull Image memory, @Nonnull SectionTable sectionLookup, @Nonnull List<Issue> issues,
                         @Nonnull Map<Integer, SortedSet<Integer>> predecessorsByBlock, @Nonnull SymbolTable symbolizer) {
    this.predecessorsByBlock = Objects.requireNonNull(predecessorsByBlock);
    this.symbolizer = Objects.requireNonNull(symbolizer);
    this.eventBus = Objects.requireNonNull(eventBus);
    this.functionStarts = Objects.requireNonNull(functionStarts);
    this.analysis = Objects.requireNonNull(analysis);
    this.memory = Objects.requireNonNull(memory);
    this.sectionLookup = Objects.requireNonNull(sectionLookup);
    Objects.requireNonNull(issues);
    this.commentsByAddress = new HashMap<>();
    for (Issue issue : issues) {
      commentsByAddress.put(issue.getLocation().getAddress(), issue);
    }
    this.extraFunctionStarts = analysis.getPointerRefs();
    this.program = Objects.requireNonNull(program);
    blockSet = AsmDecompiler.INSTANCE.getConfig().getMarkedAddresses();
    highlightedAddresses = new HashSet<>();
    for (CodeAddress a : blockSet) {
      if (a.isPlain()) {
        highlightedAddresses.add(a.address);
      }
    }

    lineByAddress.clear();
    addressByLine.clear();
    blocksByAddress.clear();

    ListingState s = new ListingState();

    // Each instruction with sub 0 moves this to one past its last byte, so it ends as the end of
    // the last such instruction and becomes endAddress.
    s.endOfData = 0;
    rangeByBlockId = new HashMap<>();
    List<Block> blocks = this.program.getBlocks();
    // Progress is counted as one unit per block.
    Monitor m = MonitorProvider.getFactory().createMonitor("Preparing " + blocks.size() + " blocks for display", blocks.size());
    for (Block b : blocks) {
      // A block's range comes from the row counts before and after appending it; for example, 10
      // rows before and 25 after give Range(10, 15).
      int startLine = s.lines.size();
      appendBlock(b, s);
      int endLine = s.lines.size();
      m.addBytes(1);
      rangeByBlockId.put(b.getId(), new Range(startLine, (endLine - startLine)));
    }
    m.finish();

    textView = new TextViewer(new TextView(s.lines));
    textView.setRangeFinder(new ByteRangeFinder());
    textModel = textView.getHighlighter();
    // Rows recorded in functionLines are handed to the highlighter as extra lines.
    textModel.setExtraLines(s.functionLines);

    gutter = new TimelinePanel(textView.getLineHeight(), s.lines.size(), 10, createLinkGroups());

    this.endAddress = AddressFactory.of(s.endOfData);
    // Registered only after all listing state is built, so an IssueClickEvent never finds the
    // text view unset.
    eventBus.register(this);
    IssueModel overviewData = new IssueModel(eventBus);
    this.overview = new IssueStripePanel(overviewData, eventBus, 10, s.lines.size());
    // Each issue is placed on the row of its address or, failing that, the nearest mapped row, via
    // lineForAddress.
    Function<Issue, Issue2> issue2Metric = i -> {
      assert i != null;
      int startLine = lineForAddress(i.getLocation().getAddress());
      return new Issue2(toSeverity(i.getType()), startLine, i.getMessage());
    };
    overviewData.setIssues(issues.stream().map(issue2Metric).collect(Collectors.toList()));
  }

  /**
   * Prefers addr itself or else the next mapped address after it, and otherwise uses the one before
   * it. It fails with a NullPointerException only if the map is empty.
   */
  private int lineForAddress(CodeAddress addr) {
    Map.Entry<CodeAddress, Integer> o = lineByAddress.ceilingEntry(addr);
    if (o != null) {
      return o.getValue();
    } else {
      return lineByAddress.lowerEntry(addr).getValue();
    }
  }

  /**
   * For each function-start block, builds one lane from the row ranges of its predecessor blocks
   * in ascending id order. Only the last range is shortened by one row, which leaves out that
   * block's trailing blank row.
   */
  private List<ActivityLane> createLinkGroups() {
    List<ActivityLane> groups = new ArrayList<>();
    for (int blockId : functionStarts) {
      SortedSet<Integer> predecessorIds = predecessorsByBlock.get(blockId);
      List<Range> ranges = new ArrayList<>();
      for (Iterator<Integer> it = predecessorIds.iterator(); it.hasNext(); ) {
        int id = it.next();
        Range range = rangeByBlockId.get(id);
        boolean isLast = !it.hasNext();
        if (isLast) {
          range = new Range(range.getStart(), range.getCount() - 1);
        }
        ranges.add(range);
      }

      groups.add(new ActivityLane(ranges));
    }
    return groups;
  }

  @Subscribe
  public void onScrollRequest(IssueClickEvent e) {
    // The issue's line is the row computed by issue2Metric in the constructor.
    textView.scrollToLine(e.getIssue().getLine());
  }

  public Component buildView() {
    // buildView is meant to run once, since it creates scrollPane.
    assert scrollPane == null;
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(textView.getComponent(), BorderLayout.CENTER);
    panel.add(gutter, BorderLayout.WEST);

    scrollPane = new JScrollPane(panel);
    // One scroll unit moves exactly one text row.
    scrollPane.getVerticalScrollBar().setUnitIncrement(textView.getLineHeight());
    JPanel content = new JPanel(new BorderLayout());
    content.add(scrollPane, BorderLayout.CENTER);
    content.add(overview, BorderLayout.EAST);
    return textView.wrap(content, scrollPane);
  }

  /**
   * Does nothing when findLine reports the address as beyond the listing.
   */
  public void scrollToAddress(CodeAddress a) {
    int lineIndex = findLine(a);
    if (lineIndex != -1) {
      textView.scrollToLine(lineIndex);
    }
  }

  /**
   * An exact match wins. Addresses past endAddress give -1. Otherwise it steps back one byte at a
   * time, using sub-0 addresses, until a mapped row is found; for example, 0x105 with rows at
   * 0x100 and 0x108 tries 0x105 down to 0x100 and returns the row for 0x100.
   */
  private int findLine(CodeAddress a) {
    if (lineByAddress.containsKey(a)) {
      return lineByAddress.get(a);
    } else if (a.address > endAddress.address) {
      return -1; // not in range
    } else {
      long l = a.address;
      Integer i;
      do {
        CodeAddress fixedBlockAddr = AddressFactory.of(l);
        --l;
        i = lineByAddress.get(fixedBlockAddr);
      } while (i == null);
      return i;
    }
  }

  @Nullable
  public CodeAddress[] getVisibleRange() {
    TextSpan[] range = textView.getSelectedSpans();
    if (range != null) {
      TimestampedEntity start = (TimestampedEntity) range[0];
      TimestampedEntity end = (TimestampedEntity) range[1];
      return new CodeAddress[]{AddressFactory.of(start.getTimestamp()), AddressFactory.of(end.getTimestamp() + 1)};
    } else {
      return null;
    }
  }

  /**
   * Row order is: an optional function header, the called list, the calledAsFunction list, an
   * optional issue for the block's first address, the label, the instruction rows and one blank
   * row.
   */
  private void appendBlock(Block block, ListingState s) {
    CodeAddress blockAddr = block.getLines().get(0).getAddress();
    boolean isFunction = false;
    Symbol symbol;
    if (extraFunctionStarts.contains(blockAddr)) {
      symbol = symbolizer.findOrCreate(blockAddr, SymbolKind.FUNCTION);
      s.lines.add(new TextRow(new TextSpan("// is start of extra function " + symbol, TextStyles.COMMENT)));
      isFunction = true;
    } else if (functionStarts.contains(block.getId())) {
      symbol = symbolizer.findOrCreate(blockAddr, SymbolKind.FUNCTION);
      s.lines.add(new TextRow(new TextSpan("// is start of function " + symbol, TextStyles.COMMENT)));
      isFunction = true;
    }

    List<TextSpan> calledLine = blockLinks(block.getCalled());
    calledLine.add(0, new TextSpan("// called=", TextStyles.COMMENT));
    s.lines.add(new TextRow(calledLine));

    List<TextSpan> calledFromFn = blockLinks(block.calledAsFunction);
    calledFromFn.add(0, new TextSpan("// calledAsFunction=", TextStyles.COMMENT));
    s.lines.add(new TextRow(calledFromFn));

    if (commentsByAddress.containsKey(blockAddr)) {
      Issue issue = commentsByAddress.get(blockAddr);
      s.lines.add(new TextRow(new TextSpan("// " + issue.getMessage(), severityStyle(issue.getType()))));
    }

    s.lines.add(new TextRow(new TextSpan("L" + block.getId() + ':', TextStyles.LABEL)));
    if (isFunction) {
      // Records the index of the row that comes right after the label.
      s.functionLines.add(s.lines.size());
    }
    List<AsmLine> listLines = block.getLines();
    for (int i = 0, size = listLines.size(); i < size; i++) {
      // The function header already names the symbol, so the symbol row is suppressed on the
      // function's first line.
      boolean isFirst = isFunction && i == 0;
      AsmLine line = listLines.get(i);
      // The first line's issue is shown above the label, so only later lines get an inline issue
      // row.
      if (i > 0 && commentsByAddress.containsKey(line.getAddress())) {
        Issue issue = commentsByAddress.get(line.getAddress());
        // extra space
        s.lines.add(new TextRow(new TextSpan("  ", TextStyles.PLAIN), new TextSpan("// " + issue.getMessage(), severityStyle(issue.getType()))));
      }
      if (line.getKind().isData()) {
        // Every split row is passed isFirst, so for a function's first data line none of its rows
        // gets a symbol row.
        for (AsmLine split : splitDataRows(line)) {
          appendInstruction(s, split, isFirst);
        }
      } else {
        appendInstruction(s, line, isFirst);
      }
    }
    // This blank row separates blocks and is counted in the block's range.
    s.lines.add(new TextRow());
  }

  private SpanStyle severityStyle(IssueType issueType) {
    switch (toSeverity(issueType)) {
      case INFO:
        return TextStyles.INFO;
      case WARNING:
        return TextStyles.WARNING;
      case ERROR:
        return TextStyles.ERROR;
      default:
        // Unreachable while toSeverity only returns the three handled values.
        throw new RuntimeException();
    }
  }

  /**
   * Builds each chunk by parsing a formatted text line, then clears its info and marks it as data.
   * For example, 20 bytes at 0x1000 give rows at 0x1000 (8 bytes), 0x1008 (8 bytes) and 0x1010 (4
   * bytes); size 0 gives an empty list.
   */
  private List<AsmLine> splitDataRows(AsmLine line) {
    assert line.getAddress().isPlain();
    int size = line.getSize();
    long address = line.getAddress().address;
    List<AsmLine> splitLines = new ArrayList<>();
    while (size > 0) {
      int byteSize = Math.min(size, BYTES_PER_ROW);
      AsmLine splitLine = AsmLineParser.parse(String.format("0x%08x+%s data", address, byteSize));
      splitLine.clearInfo();
      splitLine.markAsData();
      splitLines.add(splitLine);
      size -= byteSize;
      address += byteSize;
    }
    return splitLines;
  }

  private void appendInstruction(ListingState s, AsmLine line, boolean isFunctionStart) {
    // An address with a non-NONE transform gets a row of change links above its instruction.
    TransformType transform = analysis.getTransformationKind(line.getAddress());
    if (transform != null && transform != TransformType.NONE) {
      List<TextSpan> changeSpans = changeOptions(line, transform);
      s.lines.add(new TextRow(changeSpans));
    }

    if (!isFunctionStart) {
      Set<Symbol> symbolMap = symbolizer.findAll(SymbolFilter.create().withAddress(line.getAddress()));
      if (!symbolMap.isEmpty()) {
        List<TextSpan> symbolSpans = symbolLinks(symbolMap);
        s.lines.add(new TextRow(symbolSpans));
      }
    }

    List<TextSpan> spans = new ArrayList<>();
    spans.add(new TextSpan("  ", TextStyles.PLAIN));
    // The instruction row is added last, so the current size is its index.
    lineByAddress.put(line.getAddress(), s.lines.size());
    blocksByAddress.put(line.getAddress(), line);
    addressByLine.put(s.lines.size(), line.getAddress());
    // Only sub-0 addresses advance endOfData, so sub-addressed lines sharing a start do not move
    // it.
    if (line.getAddress().getSub() == 0) {
      s.endOfData = line.getAddress().address + line.getSize();
    }
    appendAddressLabel(spans, line.getAddress());
    SpanStyle style = TextStyles.PLAIN;
    if (line.getKind().isUnknown()) {
      style = TextStyles.MARKED;
    }

    spans.add(new TextSpan(line.formatTextWith(true, true), style));
    SpanPadding.padTo(spans, TEXT_WIDTH);
    spans.add(new TextSpan(" ", TextStyles.PLAIN));
    // Hex bytes are shown only for a sub-0 line with at least one byte that is not in a non-code
    // section.
    boolean isFirstTime = line.getAddress().getSub() == 0;
    boolean hasData = line.getSize() > 0;
    boolean appendHex = isFirstTime && hasData;
    boolean isSimple = !line.getKind().isNonCodeSection();
    if (appendHex && isSimple) {
      Range byteRange = new Range(line.getAddress().address, line.getSize());
      assert byteRange.getCount() > 0;
      appendHexBytes(spans, byteRange);
    }
    s.lines.add(new TextRow(spans));
  }

  private List<TextSpan> symbolLinks(Set<Symbol> symbols) {
    List<TextSpan> spans = new ArrayList<>();
    // The label is singular for exactly one symbol and plural otherwise, and the names are
    // separated by commas.
    spans.add(new TextSpan("           // " + (symbols.size() == 1 ? "symbol" : "symbols") + ": ", TextStyles.COMMENT));
    for (Iterator<Symbol> it = symbols.iterator(); it.hasNext(); ) {
      Symbol symbol = it.next();
      String display = StringUtil2.quote(symbol.getName()) + "(" + symbol.getAddress() + ")";
      // Clicking a symbol posts its address on the event bus.
      Runnable r = () -> eventBus.post(new AddressSelectedEvent(symbol.getAddress()));
      spans.add(new TextSpan(display, TextStyles.COMMENT, null, r));
      if (it.hasNext()) {
        spans.add(new TextSpan(", ", TextStyles.COMMENT));
      }
    }
    return spans;
  }

  /**
   * Offers every other TransformType as a link. Clicking one stores the transform and flushes the
   * analysis; this method does not rebuild the listing.
   */
  private List<TextSpan> changeOptions(AsmLine line, TransformType current) {
    List<TextSpan> spans = new ArrayList<>();
    spans.add(new TextSpan("  // " + current + " change-to: ", TextStyles.COMMENT));
    for (TransformType option : TransformType.values()) {
      if (option != current) {
        spans.add(new TextSpan(option.name(), TextStyles.LINK, null, () -> {
          analysis.setTransformation(line.getAddress(), option);
          analysis.flushIfDirty();
        }));
        spans.add(new TextSpan(" ", TextStyles.COMMENT));
      }
    }

    return spans;
  }

  private List<TextSpan> blockLinks(Set<Integer> calledBlocks) {
    List<TextSpan> spans = new ArrayList<>();
    spans.add(new TextSpan("[", TextStyles.COMMENT));
    // Sorting through a TreeSet gives ascending ids, so {7, 3} renders as "[L3,L7]" and an empty
    // set renders as "[]".
    List<Integer> calls = new ArrayList<>(new TreeSet<>(calledBlocks));
    for (int i = 0; i < calls.size(); i++) {
      Integer linkTarget = calls.get(i);
      spans.add(new TextSpan("L" + linkTarget, TextStyles.LINK, null, () -> showBlock(linkTarget)));
      if (i != calls.size() - 1) {
        spans.add(new TextSpan(",", TextStyles.COMMENT));
      }
    }
    spans.add(new TextSpan("]", TextStyles.COMMENT));
    return spans;
  }

  private void showBlock(int blockId) {
    // Jumps to the row of the block's first line.
    scrollToAddress(((Block) program.getBlock(blockId)).getLines().get(0).getAddress());
  }

  private void appendAddressLabel(List<TextSpan> linespans, CodeAddress address) {
    String addrLabel;
    // locate yields a section index and an offset. For example, [2, 0x1a] gives "s2+001a| ", and
    // null gives seven spaces so the bar stays in the same column.
    int[] indexAndPos = sectionLookup.locate(address);
    if (indexAndPos == null) {
      addrLabel = String.format("%7s| ", "");
    } else {
      addrLabel = String.format("s%d+%04x| ", indexAndPos[0], indexAndPos[1]);
    }
    linespans.add(new TextSpan(addrLabel, TextStyles.ADDRESS));
  }

  /**
   * Each byte becomes a span carrying its own address, which getVisibleRange relies on. A space
   * follows every odd index, so bytes appear in pairs. The printable characters end the row in
   * ASCII style, which ByteRangeFinder locates.
   */
  private void appendHexBytes(List<TextSpan> linespans, Range addrRange) {
    long addrRangeCount = addrRange.getCount();
    long addrRangeStart = addrRange.getStart();

    for (int i = 0; i < addrRangeCount; i++) {
      long addr = addrRangeStart + i;
      String s = StringUtil2.toHex8(memory.readU8(addr));
      SpanStyle style = TextStyles.HEX;
      if (highlightedAddresses.contains(addr)) {
        style = TextStyles.HEX_HIGHLIGHTED;
      }
      linespans.add(new TimestampedEntity(s, style, addr));
      if (i > 0 && i % 2 != 0) {
        linespans.add(new TextSpan(" ", TextStyles.PLAIN));
      }
    }
    SpanPadding.padTo(linespans, HEX_WIDTH);
    StringBuilder sb = new StringBuilder((int) addrRangeCount);
    for (int i = 0; i < (int) addrRangeCount; i++) {
      sb.append(StringUtil2.toPrintableChar((byte) memory.readU8(addrRangeStart + i)));
    }
    linespans.add(new TextSpan(sb.toString(), TextStyles.ASCII));
  }

  /**
   * Any issue type not listed here throws a RuntimeException.
   */
  private Severity toSeverity(IssueType type) {
    switch (type) {
      case VARIABLE_TARGET:
      case SHARED_BLOCK:
      case UNUSED_BLOCK:
      case SYMBOL_INSIDE_ASMLINE:
        return Severity.WARNING;
      case UNUSED_NOP_BLOCK:
        return Severity.INFO;
      case UNKNOWN_OPCODE:
      case UNKNOWN_FIXED_TARGET:
      case CODE_RUNS_INTO_DATA:
        return Severity.ERROR;
      default:
        throw new RuntimeException();
    }
  }
}
