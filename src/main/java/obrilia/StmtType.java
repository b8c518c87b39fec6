/*
 * The two statement kinds. NORMAL is the default for every Stmt.
 */
package obrilia;

public enum StmtType {
   NORMAL,
   FLAG
}
