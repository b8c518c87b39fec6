/*
 * Unchecked exception the type parser throws when trailing tokens do not have the expected shape.
 */
package obrilia;

public class TypeSyntaxException extends RuntimeException {
  public TypeSyntaxException() {
    super();
  }

  public TypeSyntaxException(String message) {
    super(message);
  }
}
