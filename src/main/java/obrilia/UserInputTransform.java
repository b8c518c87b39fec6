/*
 * Records one requested transformation, parsed from an 'address:TYPE' line: a plain code address
 * and a TransformType. Equality and hashing use only the address and the kind and ignore the
 * comment, so two lines naming the same pair compare equal.
 */
package obrilia;

public final class UserInputTransform extends ProgramEntry {
	public static final String AUTO = "auto";
	private final CodeAddress address;
	private final TransformType transformation;

	public UserInputTransform(String comment, CodeAddress address, TransformType transformation) {
		super(comment);
		this.address = address;
		this.transformation = transformation;
		// With assertions on, a non-plain address fails here, using toString as the message.
		assert getAddress().isPlain() : this;
	}

	public CodeAddress getAddress() {
		return address;
	}

	public TransformType getTransformation() {
		return transformation;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UserInputTransform that = (UserInputTransform) o;

		if (address != null ? !address.equals(that.address) : that.address != null) return false;
		if (transformation != that.transformation) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = address != null ? address.hashCode() : 0;
		result = 31 * result + (transformation != null ? transformation.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "UserInputTransform{" +
				"address=" + address +
				", transformation=" + transformation +
				", comment=" + getName() +
				'}';
	}
}
