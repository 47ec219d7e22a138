/*
 * Treats both a null reference and a zero-length sequence as empty.
 */
package app.text;

public class StringUtils {
    public static boolean isEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }
}
