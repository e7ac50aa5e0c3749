/*
 * Wraps URLEncoder and URLDecoder for query parameters, defaulting to UTF-8. Null or empty input,
 * and any coding failure such as an unknown charset name, yield an empty string instead of
 * throwing.
 */
package android.bookingcar.ctrip.driver.util;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class EncryptUtil {

    public static String encodeParam(String value) {

        return encodeParam(value, "UTF-8");
    }

    /**
     * Form encoding turns spaces into plus signs and reserved characters into percent escapes, so
     * "a b&c" becomes "a+b%26c".
     */
    public static String encodeParam(String value, String charset) {

        String str = "";
        if (!StringUtil.emptyOrNull(value))
            try {
                str = URLEncoder.encode(value, charset);
                return str;
            } catch (Exception e) {
                e.printStackTrace();
                return str;
            }
        return str;
    }

    /**
     * 解码
     *
     * @param value
     * @return
     */
    public static String decodeParam(String value) {

        return decodeParam(value, "UTF-8");
    }

    /**
     * 解码
     *
     * @param value
     * @param charset
     * @return
     */
    public static String decodeParam(String value, String charset) {

        String str = "";
        if (!StringUtil.emptyOrNull(value))
            try {
                // This is the reverse mapping, so "a+b%26c" decodes back to "a b&c". A malformed
                // percent escape throws and is turned into an empty result by the catch.
                str = URLDecoder.decode(value, charset);
                return str;
            } catch (Exception e) {
                e.printStackTrace();
                return str;
            }
        return str;
    }
}
