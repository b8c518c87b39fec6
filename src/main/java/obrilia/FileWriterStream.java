package obrilia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes characters to a file, replacing what it held.
 */
public class FileWriterStream extends FileWriter {
    public FileWriterStream(File file) throws IOException {
        super(file);
    }
}
