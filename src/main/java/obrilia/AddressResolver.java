/*
 * Declares one method that turns a CodeAddress into an int.
 */
package obrilia;

public interface AddressResolver {
    int resolve(CodeAddress addr);
}
