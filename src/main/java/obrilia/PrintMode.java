/*
 * Selects whether formatParameters prints types only, types with names, or also locations.
 */
package obrilia;

enum PrintMode {
  TYPE_NAME,
  TYPE,
  TYPE_NAME_TRANSFERPLACE,
}
