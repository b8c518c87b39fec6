package obrilia;

public interface Stringifier {
  String toText(Expression2 expr);
}
