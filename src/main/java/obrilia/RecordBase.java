/*
 * Empty common supertype of the CrossRefEdge and ReferencePair records.
 */
package obrilia;

public class RecordBase {


}
