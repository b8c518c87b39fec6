package obrilia;

import java.lang.reflect.Constructor;

public class Obrilia {
  
  /**
   * Enables assertions for classes loaded afterwards, then builds obrilia.CommandLineDriver by reflection with the
   * argument array.
   */
  public static void main(final String[] arguments) {
    try {
      Obrilia.class.getClassLoader().setDefaultAssertionStatus(true);
      final String[] none = new String[0];
      final Class clsMain = Class.forName("obrilia.CommandLineDriver");
      // Looks up the constructor taking a String[]; the empty array only supplies that class.
      final Constructor<?> conMain = clsMain.getConstructor(none.getClass());
      // The cast to Object passes the array as one argument instead of spreading it as varargs.
      conMain.newInstance((Object) arguments);
    } catch (final Throwable e) {
      throw rethrow(e);
    }
  }
  
  private Obrilia() { // prevent instantiation
  }
  
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T {
    throw (T)e;
  }
}
