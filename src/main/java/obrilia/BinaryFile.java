/*
 * Base class for executable-file readers. The constructor opens the file and passes the stream to
 * the subclass's parse, which must return a non-null Image. While it runs, parse fills the shared
 * symbol map, section and segment lists, dependency set and entry point declared here. The stream
 * is closed in a finally block whether parse returns or throws. Loaders, decoders, data model and
 * symbol filtering are left to each format.
 */
package obrilia;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.SneakyThrows;

public abstract class BinaryFile {
    protected final File file;
    private final Image image;
    protected final SortedMap sortedSymbols = new TreeMap();
    protected final List sections = new ArrayList();
    protected final List segments = new ArrayList();
    protected final Set dependencies = new HashSet();
    protected long entryPoint;

    protected BinaryFile(File file) {
        this.file = file;
        // parse runs here, inside the superclass constructor, before any subclass field
        // initializer; a value a subclass stores during parse survives only in a field declared
        // without an initializer.
        this.image = loadImage();
    }

    /**
     * SneakyThrows lets a missing or unreadable file leave the constructor as an unchecked
     * exception.
     */
    @SneakyThrows
    private Image loadImage() {
        FileInputStream stream = new FileInputStream(this.file);
        try {
            return Objects.requireNonNull(this.parse(stream));
        } finally {
            FileUtils.close((Closeable) stream);
        }
    }

    public Image getImage() {
        return image;
    }

    protected abstract Image parse(FileInputStream stream);

    public abstract AbstractCallEmitter createLoader(ProgramData programData, SectionTable sectionTable, BuiltinRegistry registry);

    public abstract List getSections();

    public abstract List getSegments();

    public abstract CodeAddress getEntryPoint();

    public abstract OperandSize getAddressType();

    public abstract OperandSize getLongType();

    public abstract Set getDependencies();

    public abstract CrossReferenceIndex createProgramInfo();

    public abstract String getFormatName();

    public abstract boolean isCrtSymbol(String mangled);

    public abstract List getResources();

    public abstract OperandParser createUnwinder();

    public abstract OperandSizes getDataModel();

    /**
     * The relocated places of the image, read or not.
     */
    public Set<Relocation> getRelocations() {
        return sortedSymbols.keySet();
    }

    /**
     * The places of the relocations that decoding has read, which the hex view highlights.
     */
    public Set<CodeAddress> getMarkedAddresses() {
        Set<CodeAddress> marked = new HashSet<>();
        // Only entries whose value is Boolean.TRUE are marked, so a null or FALSE value leaves
        // that relocation's place out.
        for (Object entry : sortedSymbols.entrySet()) {
            if (Boolean.TRUE.equals(((Map.Entry) entry).getValue())) {
                marked.add(AddressFactory.of(((Relocation) ((Map.Entry) entry).getKey()).offset));
            }
        }
        return marked;
    }

    public Collection findReferences(OperandParser unwinder) {
        return Collections.emptyList();
    }
}
