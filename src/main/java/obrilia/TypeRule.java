package obrilia;

// A C type name and the text that replaces it
final class TypeRule {
  final String cName;
  final String replacement;

  TypeRule(String cName, String replacement) {
    this.cName = cName;
    this.replacement = replacement;
  }
}
