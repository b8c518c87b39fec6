package obrilia;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A common register value: the register has this value at the start of the functions the filter
 * includes. An address list holding only CodeAddress.UNKNOWN stands for all addresses ("*").
 */
public final class AddressFilter extends ProgramEntry {

    private final String register;
    private final int value;
    private final boolean enabled;
    private final List<CodeAddress> included;
    private final List<CodeAddress> excluded;

    /**
     * @param enabled the value is a code address ("(loc)" in the info file)
     */
    public AddressFilter(@Nullable String comment, String register, int value, boolean enabled,
            List<CodeAddress> included, List<CodeAddress> excluded) {
        super(comment);
        this.register = register;
        this.value = value;
        this.enabled = enabled;
        this.included = included;
        this.excluded = excluded;
    }

    /**
     * The register's name.
     */
    public String getRegisterName() {
        return register;
    }

    /**
     * The register's value.
     */
    public int getIndex() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<CodeAddress> getIncluded() {
        return included;
    }

    public List<CodeAddress> getExcluded() {
        return excluded;
    }

    /**
     * An address listed as excluded is out, one listed as included is in; any other address is in
     * when all are included and not all are excluded.
     */
    public boolean includes(CodeAddress address) {
        if (excluded.contains(address)) {
            return false;
        }
        if (included.contains(address)) {
            return true;
        }
        return isAll(included) && !isAll(excluded);
    }

    private static boolean isAll(List<CodeAddress> addresses) {
        return addresses.size() == 1 && addresses.get(0).equals(CodeAddress.UNKNOWN);
    }

    /**
     * The same register value for the same addresses is one filter, whatever its comment, so the
     * program's set of filters holds it once however often it is added or read.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AddressFilter)) {
            return false;
        }
        AddressFilter other = (AddressFilter) o;
        return register.equals(other.register) && value == other.value && enabled == other.enabled
                && included.equals(other.included) && excluded.equals(other.excluded);
    }

    @Override
    public int hashCode() {
        return Objects.hash(register, value, enabled, included, excluded);
    }
}
