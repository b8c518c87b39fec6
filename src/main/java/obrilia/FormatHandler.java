/*
 * Contract for one binary format: probe an open channel, then build its image.
 */
package obrilia;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

public interface FormatHandler {

    boolean matches(FileChannel ch) throws IOException;

    BinaryFile createImage(File in);
}
