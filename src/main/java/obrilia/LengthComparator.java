package obrilia;

// Compares two type rules by length of C type name
final class LengthComparator implements java.util.Comparator {
  public int compareLength(TypeRule tr1, TypeRule tr2) {
    int len1 = tr1.cName.length();
    int len2 = tr2.cName.length();
    // Bigger first
    if (len1 < len2) return 1;
    if (len1 > len2) return -1;
    return 0;
  }

  @Override
  public int compare(Object o1, Object o2) {
    return this.compareLength((TypeRule) o1, (TypeRule) o2);
  }

}
