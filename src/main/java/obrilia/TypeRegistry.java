/*
 * Holds typedef and struct maps keyed by name; SignatureParser shares one static instance.
 */
package obrilia;

import java.util.HashMap;
import java.util.Map;

public class TypeRegistry {

  final Map typedefs = new HashMap<>();
  final Map structs = new HashMap<>();

}
