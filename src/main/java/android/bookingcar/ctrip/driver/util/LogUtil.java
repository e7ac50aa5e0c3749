/*
 * Writes error-level messages to logcat under the one shared tag.
 */
package android.bookingcar.ctrip.driver.util;

import android.util.Log;

public class LogUtil {

    public static final String TAG = "CarDriver";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
