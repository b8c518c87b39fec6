/*
 * Builds a map from Register to Register out of the StringPair entries of the supplied list,
 * ignoring other entries. It then substitutes that map across the method with a
 * SubstitutingReplacer.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Explicitly renames some registers. */
public class RegisterRenamer extends DecompilerPass
{
	private final List renameSources;

	public RegisterRenamer(List renameSources)
	{
		super("rename_register", "rename registers upon user", DumpLevel.STATEMENTS);
		this.renameSources = renameSources;
	}

	@Override public void run(MethodContext methodContext, Decompiler decompiler)
	{
		Map map = new HashMap();

		for (ProgramEntry entry : (List<ProgramEntry>)renameSources) {
			if (entry instanceof StringPair) {
				StringPair renaming = (StringPair) entry;
				map.put(new Register(renaming.getFirst(), ""), new Register(renaming.getSecond(), ""));
			}
		}
		List target = new ArrayList(map.values());
		Set targetSet = new HashSet(target);
		// With assertions enabled, a target that appears for two sources, such as a->c and b->c,
		// fails here; with assertions disabled, the pass continues.
		assert targetSet.size() == target.size() : "target name used more than once";
		decompiler.applyReplacer(new ContextualReplacer(true, true, true,
				new SubstitutingReplacer(map)));
	}
}
