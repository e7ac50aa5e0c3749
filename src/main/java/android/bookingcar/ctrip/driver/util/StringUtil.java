/*
 * Treats null and the zero-length string alike as empty; whitespace counts as content.
 */
package android.bookingcar.ctrip.driver.util;

public class StringUtil {

    public static boolean emptyOrNull(String value) {
        return value == null || value.length() == 0;
    }
}
