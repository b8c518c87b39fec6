/*
 * Identifies a binary's format by asking a fixed list of format handlers in turn, and builds the
 * image object from the first handler that recognises the file. loadImage and canLoad each open
 * the file, let the handlers probe it through one shared FileChannel, and close the stream in a
 * finally block. loadImage can fall back to a DOS COM image when nothing matches. Read failures
 * surface as a RuntimeException that carries the file name.
 */
package obrilia;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import javax.annotation.Nullable;

public class BinaryLoader {

    private final static Log log;

    /**
     * This is the probe order for findHandler and canLoad; both stop at the first handler whose
     * matches returns true, so reordering entries changes which handler wins when more than one
     * would accept a file.
     */
    private final List<FormatHandler> formats;

    static {
        log = Log.get(obrilia.BinaryLoader.class);
    }

    public BinaryLoader() {
        this.formats = FileUtils.listOf(new FormatHandler[]{
                new obrilia.LinearExecutableHandler(),
                new obrilia.PeHandler(),
                new obrilia.NeHandler(),
                new obrilia.MzHandler(),
                new obrilia.ElfDetector(),
                new obrilia.AmigaHunkHandler(),
                new obrilia.MachOFormatDetector(),
                new obrilia.ComHandler()
        });
    }

    public BinaryFile loadImage(final File in, final boolean forceComFormat) {
        try {
            final FileInputStream fileInputStream = new FileInputStream(in);
            try {
                final FileChannel channel = fileInputStream.getChannel();
                final BinaryFile component = this.findHandler(in, channel);
                // The COM fallback applies only when no handler matched and the caller asked for
                // it; a matching handler always takes precedence over forceComFormat.
                if (component == null && forceComFormat) {
                    BinaryLoader.log.info("Treat unknown file as MS-DOS COM file");
                    return new DosComFile(in);
                }
                if (component == null) {
                    throw new UnknownFormatException();
                }
                return component;
            } finally {
                FileUtils.close((Closeable) fileInputStream);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to read binary " + in, e);
        }
    }

    public boolean canLoad(final File in) {
        try {
            final FileInputStream fileInputStream = new FileInputStream(in);
            try {
                final FileChannel channel = fileInputStream.getChannel();
                for (final FormatHandler bf : this.formats) {
                    if (bf.matches(channel)) {
                        return true;
                    }
                }
                return false;
            } finally {
                FileUtils.close((Closeable) fileInputStream);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to read binary " + in, e);
        }
    }

    @Nullable
    private BinaryFile findHandler(final File in, final FileChannel channel) throws IOException {
        for (final FormatHandler bf : this.formats) {
            if (bf.matches(channel)) {
                return bf.createImage(in);
            }
        }
        return null;
    }
}
