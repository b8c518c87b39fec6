/*
 * The three kinds a Location can take; their declaration order sets how locations sort.
 */
package obrilia;

public enum LocationKind {

    UNKNOW,

    REGISTER,

    STACK;

}
