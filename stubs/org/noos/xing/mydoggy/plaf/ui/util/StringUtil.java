// Stand-in for MyDoggy's StringUtil (MyDoggy is not served by the Maven registry), only the member
// obrilia calls.
package org.noos.xing.mydoggy.plaf.ui.util;

public class StringUtil
{
    private StringUtil()
    {
    }

    /** True for null, the empty string and a string of only whitespace. */
    public static boolean isBlank(String s)
    {
        return s == null || s.trim().isEmpty();
    }
}
