package obrilia;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The 68000 rewrite patterns for one pass, over lines in the syntax of DefaultAnalyzer: movem,
 * pea and stack pointer idioms become push, pop, popd and rlvs; copy, length and compare loops
 * become macros.
 */
public class M68kOptimizer extends TransformationExtractor {
	static final Pattern POSTINC_PATTERN = Pattern.compile("^\\(a[0-7]\\)\\+$");
	static final Pattern PREDEC_PATTERN = Pattern.compile("^-\\(a[0-7]\\)$");
	static final Pattern REGISTER_PATTERN = Pattern.compile("^[ad][0-7]$");
	static final Pattern ADDR_REG_INDIRECT_PATTERN = Pattern.compile("^\\(a[0-7]\\)$");
	/** "$10(a6)", "(a0)" or "$-8(a6,d0.w)". */
	private static final Pattern SPEC_PATTERN = Pattern.compile("^(\\$(-?[0-9a-f]+))?\\((a[0-7])(,([ad][0-7](\\.[wl])?))?\\)$");

	final DefaultAnalyzer syntax;
	/** The syntax again, as MacroLengthRule asks it for known registers. */
	final DefaultAnalyzer symbols;
	/** The program state, whose transformation table JumpToCallRule reads and clears. */
	final ProgramData transforms;

	public M68kOptimizer(ProgramData pd, AbstractCallEmitter emitter, Image image, SectionTable sections) {
		super(pd, emitter, image, sections);
		this.syntax = (DefaultAnalyzer) architecture;
		this.symbols = syntax;
		this.transforms = state;
	}

	/**
	 * MAY_CHANGE_CONTROL_FLOW gets the patterns that remove or add jumps; any other mode gets the
	 * patterns that stay inside the lines they replace.
	 */
	@Override
	public List extract(TransformKind mode) {
		if (mode == TransformKind.MAY_CHANGE_CONTROL_FLOW) {
			Set knownAddresses = collectKnownAddresses();
			// With no table entries the jump rule becomes NeverMatchPattern, so the list keeps its
			// length and order.
			return filterEnabled(
					hasNoEntries() ? new NeverMatchPattern(this) : new JumpToCallRule(this, knownAddresses),
					new StackCheckMovePattern(), new StackCheckCmpaPattern(),
					new CmpiMemcpyPattern(this), new MoveDbfPattern(this), new StrlenPattern(this),
					new StrcpyPattern(this), new SubLoopPattern(this), new MacroLengthRule(this),
					new RoxLoopRule());
		}
		return filterEnabled(
				new PcRelativePattern(), new PeaPattern(), new MovemPattern(this),
				new StackOpPattern(this), new PopdJsrPattern(), new PopdRtsPattern(),
				new SwapWordsRule());
	}

	/** A memory operand relative to an address register, which movem spreads over its registers. */
	StackAddress parseSpec(String operand) {
		Matcher matcher = SPEC_PATTERN.matcher(operand);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Not a register relative operand: " + operand);
		}
		int offset = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2), 16);
		if (matcher.group(5) == null) {
			return new StackAddress(matcher.group(3), offset);
		}
		return new StackAddress(matcher.group(3), matcher.group(5), offset);
	}
}
