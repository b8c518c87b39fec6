/*
 * Supplies integer debug levels read from a properties file, each key defined both as a constant
 * and in the default table. Until load succeeds, lookups answer from the built-in defaults, all 0.
 * load writes the defaults to a missing settings file, reads the file on top of the defaults so
 * absent keys fall back to them, and swaps in a new instance. getInt accepts only keys in the
 * default table.
 */
package obrilia;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.Properties;

public class Settings {
   private static final Log log = Log.get(Settings.class);
   // the logical place for key definitions is here
   // for each keys there must be an entry in defaultProperties
   // the declaration here should be ordered according to its declaration in defaultProperties

   private static final Properties defaultProperties = createDefaultProperties();
   /**
    * Must follow defaultProperties, because static fields initialize in textual order and an
    * earlier position would pass null.
    */
   private static Settings instance = new Settings(defaultProperties);
   /**
    * Compile-time constants, so createDefaultProperties can use them during static initialization
    * though they are declared below it.
    */
   public static final String DEBUGLEVEL_IMAGE_LOADER_KEY = "debuglevel_imageLoader";
   public static final String DEBUGLEVEL_PARSER_KEY = "debuglevel_parser";
   public static final String DEBUGLEVEL_TYPE_SOLVER_KEY = "debuglevel_typeSolver";
   public static final String DEBUGLEVEL_SIMPLIFY_KEY = "debuglevel_simplify";
   public static final String DEBUGLEVEL_ALIAS_KEY = "debuglevel_alias";
   public static final String DEBUGLEVEL_LOCAL_PARA_CREATION_KEY = "debuglevel_localParaCreation";
   private final Properties properties;
   
   private Settings(Properties properties) {
      this.properties = properties;
   }
   public static void load(File settingsFile) {
      try {
         // The defaults sit underneath the loaded values, so a key missing from the file still
         // resolves.
         Properties p = new Properties(defaultProperties);
         // A missing file is first created holding the defaults with a timestamp comment, then
         // read back like any other.
         if (!settingsFile.isFile()) {
            FileWriterStream writer = new FileWriterStream(settingsFile);
            try {
               defaultProperties.store(writer, "Auto generated at " + new Date().toString());
            } finally {
               FileUtils.close(writer);
            }
         }
         FileReader fr;
         {
            fr = new FileReader(settingsFile);
         }
         try {
         	p.load(fr);
         } finally {
         	FileUtils.close((Closeable) fr);
         }
         // instance is replaced only after a complete read; any failure leaves the previous one in
         // place and is rethrown unchecked.
         instance = new Settings(p);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }
   
   private static Properties createDefaultProperties() {
      Properties result = new Properties();
      result.setProperty(DEBUGLEVEL_IMAGE_LOADER_KEY, "0");
      result.setProperty(DEBUGLEVEL_PARSER_KEY, "0");
      result.setProperty(DEBUGLEVEL_TYPE_SOLVER_KEY, "0");
      result.setProperty(DEBUGLEVEL_SIMPLIFY_KEY, "0");
      result.setProperty(DEBUGLEVEL_ALIAS_KEY, "0");
      result.setProperty(DEBUGLEVEL_LOCAL_PARA_CREATION_KEY, "0");
      return result;
   }

   public static int getInt(String name) {
      checkKey(name);
      // Integer.parseInt throws NumberFormatException when the file holds a non-numeric value.
      return Integer.parseInt(instance.properties.getProperty(name));
   }

   private static void checkKey(String name) {
      if (instance.properties == null) {
         throw new RuntimeException("No read yet");
      }
      // Only keys from the default table are accepted, even if the settings file defines others.
      if (!defaultProperties.containsKey(name)) {
         throw new RuntimeException("The requested key '" + name + "' is not valid.");
      }
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the throw rethrow(t) call site, so checked exceptions
      // pass without a throws clause; the method never returns.
      throw (T) thrown;
   }

}
