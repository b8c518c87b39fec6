package obrilia;

import java.util.Objects;

/**
 * A register name with a register type; OperandFormatter maps it to the name of that register's
 * alias of the type, e.g. (rax, Reg_4) to eax.
 */
final class RegisterKey {
    final String name;
    final RegisterType type;

    RegisterKey(String name, RegisterType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RegisterKey)) {
            return false;
        }
        RegisterKey other = (RegisterKey) o;
        return name.equals(other.name) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public String toString() {
        return name + "/" + type;
    }
}
