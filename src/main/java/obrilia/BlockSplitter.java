/*
 * Splits a list of decoded assembly lines into basic blocks and builds a control flow graph from
 * them. split is the only entry point and must run before getBlocks or getAddressMap, which return
 * null until then. split first gathers the block start addresses: the entry, the explicit jump
 * targets, the fall-through addresses after certain branches and calls, and the extra addresses
 * from the caller. Every address is run through the address filter. The addresses are then mapped
 * to block indices, the lines are grouped into blocks at those addresses, and finally analyze runs
 * on each block.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;

public class BlockSplitter {
   private static final CodeAddress traceTarget = null;

   private static final boolean verbose = false;

   /**
    * A filter that admits every address, for callers that want no address excluded.
    */
   public static final Predicate ACCEPT_ALL = (Predicate<CodeAddress>) address -> true;

   private static final Log log = Log.get(BlockSplitter.class);

   private final List lines;
   private final SortedSet extraAddresses;
   private final CodeAddress entryAddress;
   private final Predicate addressFilter;
   private final boolean keepAll;
   /**
    * Both stay null until split has run.
    */
   private BlockAddressMap addressMap;
   private ControlFlowGraph blocks;

   private final MethodContext profiler;

   public BlockSplitter(List lines, SortedSet extraAddresses, boolean keepAll, CodeAddress entryAddress, Predicate addressFilter) {
      this.lines = lines;
      this.extraAddresses = extraAddresses;
      this.entryAddress = entryAddress;
      this.addressFilter = addressFilter;
      this.keepAll = keepAll;
      // Progress monitors for block creation and initialization come from this factory.
      this.profiler = MonitorProvider.getFactory();
   }

   /**
    * runs blocks splitter.
    */
   public void split() {
      Monitor monitor_createBlocks = MonitorProvider.getFactory().start("Split asm lines into blocks", 1);

      SortedSet jumpTargetAddr = collectBlockAddresses();
      traceAddresses(jumpTargetAddr, "collected addresses");

      traceAddresses(extraAddresses, "extra addresses");
      // The extra addresses are merged in before filtering, so they go through the filter as well.
      jumpTargetAddr.addAll(extraAddresses);

      //apply filter
      jumpTargetAddr = filterAddresses(jumpTargetAddr);

      // Index i of this list holds the address of line i, and the resolver maps lines to addresses
      // through it.
      List addrToLine = extractAddresses(lines);

      LineAddressResolver lineResolver = new LineAddressResolver(addrToLine);

      addressMap = new BlockAddressMap(jumpTargetAddr, lineResolver);

      // create a cfg from block addresses
      blocks = createBlocks(addressMap);

      initBlocks(blocks);

      monitor_createBlocks.markClosed(true);
   }

   private List extractAddresses(List lines) {
      List addrToLine = new ArrayList();

      for (Object line1 : lines) {
         AsmLine line = (AsmLine) line1;
         addrToLine.add(line.getAddress());
      }
      return addrToLine;
   }

   /**
    * Collects the sorted block start addresses. The first is the first line's address, or the
    * entry address if that comes later. Direct jump targets are added too, and indirect ones only
    * when keepAll is set. Fall-through starts are added after some instructions. For example, a
    * conditional jump at 100 to 130 whose next line at 102 is not a jump yields 100, 130 and 102.
    */
   private SortedSet collectBlockAddresses() {
      SortedSet labels = new TreeSet();
      SortedSet implicitTargetAddrs = new TreeSet();

      // Needs at least one line. An empty list fails here with an index error.
      CodeAddress firstAddr = ((AsmLine) lines.get(0)).getAddress();
      if (firstAddr.isBefore(entryAddress)) {
         firstAddr = entryAddress;
      }
      labels.add(firstAddr);
      traceAddresses(labels, "labels ???");

      // find the block entry addresses
      for (int i = 0; i < lines.size(); i++) {
         AsmLine line = (AsmLine) lines.get(i);
         // Indirect jump targets are taken only in keepAll mode.
         if (line.getKind().hasTargets() && (keepAll || !line.getKind().isIndirect())) {
            // add the jump targets to the set
            for (CodeAddress target : line.getTargets()) {
               labels.add(target);
            }
         }
         // The next line starts a block if the current line is unconditional, or if it is
         // conditional and the next line is not a jump, or if it is a call and the next line is
         // not a call. A run of consecutive calls therefore stays in one block.
         if (i < lines.size() - 1) {
            final AsmLine nextLine = (AsmLine) lines.get(i + 1);
            // add the block start addresses to the set
            if (line.getKind().isUnconditional()
               || (line.getKind().isConditional() && !nextLine.getKind().isJump())
               || (line.getKind().isCall() && (!nextLine.getKind().isCall()))
               ) {
               final CodeAddress target = nextLine.getAddress();
               implicitTargetAddrs.add(target);
               traceAddress(target, "implicit of " + line);
            }
         }
      }

      // The explicit and implicit starts are merged into one sorted set, so duplicates collapse.
      SortedSet result = new TreeSet();
      result.addAll(labels);
      result.addAll(implicitTargetAddrs);
      return result;
   }

   private void traceAddress(CodeAddress addrToLookFor, String where) {
      if (traceTarget != null && addrToLookFor.equals(traceTarget))
         log.error("found trace address " + traceTarget + " in " + where + ".");
   }

   private void traceAddresses(Collection labels, String where) {
      if (traceTarget != null && labels.contains(traceTarget))
         log.error("found trace address " + traceTarget + " in " + where + ".");
   }

   /**
    * Analysis runs only after createBlocks has added every block to the graph. Each block counts
    * as one unit of progress.
    */
   private void initBlocks(ControlFlowGraph blocks) {
      Monitor monitor_initBlocks = profiler.start("init blocks", blocks.getBlocks().size());

      for (Object o1 : blocks.getBlocks()) {
         Block block = (Block) o1;
         block.analyze();
         monitor_initBlocks.addBytes(1);
      }

      monitor_initBlocks.finish();
   }

   /**
    * Creates blocks out of the decoded asm lines.
    */
   private ControlFlowGraph createBlocks(BlockAddressMap addressMap) {
      // Walks the lines in list order. A new block opens whenever a line's address is a start
      // address in the map, and each line goes into the block opened last. The graph refers back
      // to this splitter.
      ControlFlowGraph blocks = new BlockGraph(this);

      Monitor monitor_createBlocks = profiler.start("create blocks", lines.size());


      Block currentBlock = null;

      for (Object line1 : lines) {
         AsmLine line = (AsmLine) line1;

         monitor_createBlocks.addBytes(1);

         // Lines the filter rejects are left out of every block.
         if (!addressFilter.test(line.getAddress())) {
            continue;
         }

         CodeAddress address = line.getAddress();

         // check whether we have a new block here
         if (addressMap.hasBlock(address)) {
            int blockIndex = addressMap.getIndex(address);
            currentBlock = new Block(blockIndex);
            // On a duplicate index the error is logged and the new block is not added. Lines up to
            // the next start still go into that new, unregistered block.
            if (blocks.containsBlock(blockIndex))
               log.error("Container already contains L" + blockIndex + " from " + address + " for " + line);
            else
               blocks.addBlock(currentBlock);
         }

         // resolve addresses into ids
         line.resolveTargets(addressMap);

         // A line that passes the filter but comes before the first start address has no block.
         // This can happen when the entry address clamps the first label, and it fails this
         // assertion when assertions are enabled.
         assert currentBlock != null : "There is no block for adding " + line;

         currentBlock.addStatement(line);
      }

      monitor_createBlocks.finish();

      // check the all the block names to be generated during this run
      // occur as entry labels
      for (int id : (Set<Integer> ) addressMap.getIndices()) {
         // Every index in the address map must have produced a block. A missing one only fails
         // through the assertion below, and it is silent when assertions are disabled.
         if (!blocks.containsBlock(id)) {
            SortedSet blockIds = new TreeSet();
            for (Object o1 : blocks.getBlocks()) {
               Block block = (Block) o1;
               blockIds.add(block.id);
            }
            CodeAddress addr = addressMap.getBlock(id);
            assert false : "The address " + addr + " with id " + id
               + " is a jump target but no block starting with this address was found during the splitting. Ids of block container = " + blockIds + " ids in address map " + addressMap.getIndices();
         }
      }

      // return block container
      return blocks;
   }

   /**
    * Returns a new sorted set that keeps only the addresses the filter accepts. Each rejected
    * address is logged as a warning.
    */
   private SortedSet filterAddresses(SortedSet addresses) {
      SortedSet filteredAddresses = new TreeSet();
      for (Object address1 : addresses) {
         CodeAddress address = (CodeAddress) address1;
         if (addressFilter.test(address)) {
            filteredAddresses.add(address);
         } else {
            log.warn("Address " + address + " is excluded by the address filter. Maybe outside text section?");
         }
      }
      return filteredAddresses;
   }

   public ControlFlowGraph getBlocks() {
      return blocks;
   }

   public BlockAddressMap getAddressMap() {
      return addressMap;
   }
}
