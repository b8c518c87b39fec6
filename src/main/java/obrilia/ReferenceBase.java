/*
 * Empty common supertype of Reference and TargetReference.
 */
package obrilia;

public class ReferenceBase {


}
