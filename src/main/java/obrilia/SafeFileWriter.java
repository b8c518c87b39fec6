package obrilia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Writes characters to a file and forces them to disk when closed, so a dump is complete even if
 * the process dies afterwards.
 */
public class SafeFileWriter extends OutputStreamWriter {
    private final FileOutputStream stream;

    public SafeFileWriter(File file) throws IOException {
        this(new FileOutputStream(file));
    }

    private SafeFileWriter(FileOutputStream stream) {
        super(stream);
        this.stream = stream;
    }

    @Override
    public void close() throws IOException {
        flush();
        stream.getFD().sync();
        super.close();
    }
}
