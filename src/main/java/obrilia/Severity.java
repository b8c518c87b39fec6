/*
 * Three issue severity levels, from least to most serious.
 */
package obrilia;

public enum Severity {
  INFO,
  WARNING,
  ERROR
}
