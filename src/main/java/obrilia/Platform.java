/*
 * Lists three target platforms: MS-DOS, 32-bit Linux and 64-bit Linux.
 */
package obrilia;

public enum Platform {
    MSDOS,
    LINUX_32,
    LINUX_64
}
