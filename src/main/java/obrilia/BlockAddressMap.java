/*
 * Numbers a set of code addresses in the order BlockOrdering returns and keeps two maps:
 * indexByBlock is keyed by index, blockByIndex by address. Lookups by address first pass the
 * address through the resolver, so any address that resolves to a numbered block finds that
 * block's index. indexOf returns -1 when no block matches.
 */
package obrilia;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class BlockAddressMap implements BlockIndex {
  
  private final Map indexByBlock;
  private final Map blockByIndex;
  private final LineAddressResolver blockResolver;



  public BlockAddressMap(final SortedSet blocks, final LineAddressResolver blockResolver) {
    this.indexByBlock = new HashMap();
    this.blockByIndex = new HashMap();
    this.blockResolver = blockResolver;
    int index = 0;
    // Indices start at 0 and rise by one per block in the ordering, so three ordered blocks get 0,
    // 1 and 2.
    for (Iterator blocksIt = BlockOrdering.order(blockResolver, blocks).iterator(); blocksIt.hasNext(); ++index) {
      final CodeAddress block = (CodeAddress)blocksIt.next();
      indexByBlock.put(index, block);
      blockByIndex.put(block, index);
    }
  }

  public CodeAddress getBlock(final int id) {
    assert id >= 0 : "Invalid block id " + id;
    final CodeAddress block = (CodeAddress)indexByBlock.get(id);
    assert block != null : "Can not find the block " + id;
    return block;
  }

  public int getIndex(CodeAddress block) {
    assert block != null;
    block = blockResolver.resolve(block);
    assert blockByIndex.containsKey(block) : "Trying to get block for " + block + ".";
    return (Integer)blockByIndex.get(block);
  }

  public boolean hasBlock(CodeAddress block) {
    block = blockResolver.resolve(block);
    return blockByIndex.containsKey(block);
  }

  @Override
  public String toString() {
    return "BlockAddresses" + indexByBlock;
  }

  @Override
  public int indexOf(CodeAddress target) {
    if (hasBlock(target)) {
      return getIndex(target);
    } else {
      return -1;
    }
  }

  public Set getIndices() {
    return indexByBlock.keySet();
  }
}
