/* Stand-in for the host platform: string helpers of the finance extensions. */
package kd.bos.ext.fi.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
