package obrilia;

public interface Stringifier {
  String toText(Expression2 expr);

  /** The same text as toText, under the name the region printer uses. */
  default String expression(Expression2 expr) {
    return toText(expr);
  }
}
