/*
 * Chooses which line rewrite rules apply for a transform kind. For MAY_CHANGE_CONTROL_FLOW it
 * builds nineteen rules, led by the two jump table rules. For every other kind it builds only the
 * three rules for ands, adds and subs. Each rule gets this object as its owner, and both lists
 * pass through filterEnabled before they are returned.
 */
package obrilia;

import java.util.List;
import java.util.Set;

// Rewrite rules for AArch64 instructions that need special handling.
public class ArmPeepholeRules extends TransformationExtractor {
  private static final Log LOG = Log.get(ArmPeepholeRules.class);
  private static final boolean ENABLED = true;
  // The program state and register syntax, under the names the rules read them by.
  final ProgramData analysis = state;
  /**
   * transformations and analysis refer to the same inherited state object, so a change made
   * through either one is seen through the other.
   */
  final ProgramData transformations = state;
  final OperandParser registers = architecture;

  public ArmPeepholeRules(ProgramData pd, AbstractCallEmitter ce, Image im,
      SectionTable st) {
    super(pd, ce, im, st);
  }

  public List<LinePreparer> extract(TransformKind kind) {
    if (kind == TransformKind.MAY_CHANGE_CONTROL_FLOW) {
      // The address set is collected once and shared by JumpLineTransform and GroupSkipRewriter.
      // It is still built when noEntries turns both of them into SkipRewriter instances.
      Set<CodeAddress> segAddrs = this.collectKnownAddresses();
      boolean noEntries = this.hasNoEntries();
      return filterEnabled(
        // With no entries both jump table rules are replaced by SkipRewriter
        (noEntries)? new SkipRewriter(this) : new JumpLineTransform(this, segAddrs),
        (noEntries)? new SkipRewriter(this) : new GroupSkipRewriter(this, segAddrs),
        new ReturnStubRewriter(this),
        new JumpTableAdrpRule(this),
        new JumpTableByteRule(this),
        new BranchRewriter(this),
        new CsetRewriter(this),
        new CcmpRewriter(this),
        new CincRewriter(this),
        new CsincRewriter(this),
        new CnegRewriter(this),
        new CsnegRewriter(this),
        new CinvRewriter(this),
        new CsinvRewriter(this),
        new CselRewriter(this),
        new CsetmRewriter(this),
        new CompareBranchRewrite(this),
        new TbzTbnzRewriter(this),
        new BreakpointRewrite(this)
      );
    } else {
      // Every kind other than MAY_CHANGE_CONTROL_FLOW, null included, gets only the ands, adds and
      // subs rules.
      return filterEnabled(
        new AndsTestRewrite(this),
        new AddsCompareRewrite(this),
        new SubsRewriter(this)
      );
    }
  }
}
