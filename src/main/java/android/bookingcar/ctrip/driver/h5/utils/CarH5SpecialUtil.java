/*
 * Flips the stored environment flag from page script, then shows a short toast naming the
 * environment now in effect, read back from ConfigUtil after the write.
 */
package android.bookingcar.ctrip.driver.h5.utils;

import android.app.Activity;
import android.bookingcar.ctrip.driver.base.Application;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.bookingcar.ctrip.driver.util.ConfigUtil;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class CarH5SpecialUtil extends H5WebUtil {

    public CarH5SpecialUtil(CarDriverWebView webView, Activity currentActivity) {
        super(webView, currentActivity);
    }

    public CarH5SpecialUtil() {

    }

    public static final String TAG = "H5Special";

    @JavascriptInterface
    public void checkSetting() {
        // Each call inverts the flag, so two calls in a row restore the starting environment.
        boolean environment = ConfigUtil.getInstance().getEnvironment();
        ConfigUtil.getInstance().setEnvironment(!environment);
        Toast.makeText(Application.getBaseApplicationContext(),
                ConfigUtil.getInstance().getEnvironment() ? "测试环境" : "生产环境", Toast.LENGTH_SHORT).show();
    }

}
