/*
 * Reads this package's versionCode from the package manager; any failure, such as the package not
 * being found, yields 0.
 */
package android.bookingcar.ctrip.driver.util;

import android.content.Context;

public class AppUtil {

    /**
     * 获取 manifest 中的 versionCode，取不到时为 0
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
