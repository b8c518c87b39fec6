/*
 * Maps a type variable's index to its type; TypeVariable.resolve calls it.
 */
package obrilia;

public interface TypeLookup {

    OriginType lookup(int index);

}
