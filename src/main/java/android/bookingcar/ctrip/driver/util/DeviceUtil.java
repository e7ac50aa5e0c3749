/*
 * Reports whether system transition animations are enabled: the scale defaults to 1.0 when unset,
 * and only a scale of 0 or less yields false.
 */
package android.bookingcar.ctrip.driver.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {

    /**
     * 获取当前动画设置
     *
     * @param context
     * @return
     */
    public static boolean getAnimationSetting(Context context) {
        return Settings.System.getFloat(
                context.getContentResolver(), Settings.System.TRANSITION_ANIMATION_SCALE, 1.0F)
                > 0.0D;
    }
}
