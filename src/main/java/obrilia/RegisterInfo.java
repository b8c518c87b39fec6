/*
 * Holds one register's name and type, and whether it is a segment or a temporary register. Every
 * field except suffix is fixed at construction. The two-argument constructor marks the register as
 * neither segment nor temporary, and suffix stays null until initRegisters assigns it.
 */
package obrilia;

class RegisterInfo {
    final String name;
    final RegisterType type;
    final boolean segment;
    final boolean temp;
    String suffix;

    RegisterInfo(String name, RegisterType type) {
        this(name, type, false, false);
    }

    RegisterInfo(String name, RegisterType type, boolean segment, boolean temp) {
        this.name = name;
        this.type = type;
        this.segment = segment;
        this.temp = temp;
    }

    @Override
    public String toString() {
        return "RegisterInfo{" +
            "name='" + name + '\'' +
            ", regType=" + type +
            ", isSegment=" + segment +
            ", suffix='" + suffix + '\'' +
            '}';
    }
}
