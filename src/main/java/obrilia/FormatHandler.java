package obrilia;

import java.io.File;
import java.nio.channels.FileChannel;

public interface FormatHandler {

    boolean matches(FileChannel ch);

    BinaryFile createImage(File in);
}
