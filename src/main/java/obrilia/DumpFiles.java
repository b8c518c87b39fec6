/*
 * Creates the dump directory at construction and opens buffered writers on files in it, whose
 * names fileFor builds from an id and a name.
 */
package obrilia;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class DumpFiles {
  private final File dir;

  public DumpFiles(File dir) {
    this.dir = dir;
    FileUtils.mkdirs(this.dir);
  }

  public PrintWriter openWriter(int id, String name) {
    File f = fileFor(id, name);
    try {
      SafeFileWriter os = new SafeFileWriter(f);
      BufferedWriter bw = new BufferedWriter(os);
      PrintWriter out = new PrintWriter(bw);
      return out;
    } catch (IOException e) {
      throw new RuntimeException("Failed to contruct writer.", e);
    }
  }

  public File fileFor(int id, String name) {
    // Pads to two digits: id 7 with name "cfg" gives "__07_cfg", while 123 keeps three digits.
    String idStr = String.format("%02d", id);
    name = "__" + idStr + '_' + name;
    return new File(dir, name);
  }
}
