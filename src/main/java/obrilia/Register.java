package obrilia;

/**
 * A named variable: a machine register, a flag, a temporary or one SSA version of any of them.
 * Registers with the same name are the same variable; they sort by name.
 */
public final class Register extends AtomicExpr implements Comparable {
	private final String name;
	private final String baseName;
	/**
	 * Less than zero for the base form, the register as it is before SSA versions are made.
	 */
	private final int version;

	public Register(String name) {
		this(name, name, -1);
	}

	public Register(String name, String suffix) {
		this(name + suffix);
	}

	/**
	 * Version number version of base, named base_version, with the base's size if it has one.
	 */
	public Register(Register base, int version) {
		this(base.baseName + "_" + version, base.baseName, version);
		if (base.size != null) {
			setSizeOf(base.size);
		}
	}

	private Register(String name, String baseName, int version) {
		this.name = name;
		this.baseName = baseName;
		this.version = version;
		checkComplexity();
	}

	public String getName() {
		return name;
	}

	/**
	 * The name without the SSA version.
	 */
	public String getBaseName() {
		return baseName;
	}

	/**
	 * The size of the value in bytes.
	 */
	public void setSize(int bytes) {
		setPrimitiveSize(bytes);
	}

	public boolean isBaseForm() {
		return version < 0;
	}

	@Override
	public String getAltDefaultSize() {
		return name;
	}

	@Override
	protected boolean matchesSame(AtomicExpr other) {
		return name.equals(((Register) other).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public int compareTo(Object o) {
		return name.compareTo(((Register) o).name);
	}

	@Override
	protected Expression2 copyShallow() {
		return new Register(name, baseName, version);
	}
}
