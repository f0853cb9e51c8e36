// Stand-in of the business platform: text checks.
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
