/*
 * Base for the bridge classes; it holds the host activity and web view and relays replies to a
 * named script function.
 */
package android.bookingcar.ctrip.driver.h5.utils;

import android.app.Activity;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.bookingcar.ctrip.driver.util.StringUtil;

public class H5WebUtil {

    public H5WebUtil(CarDriverWebView webView, Activity currentActivity) {
        this.webView = webView;
        this.currentActivity = currentActivity;
    }

    public H5WebUtil() {

    }

    protected Activity currentActivity;
    protected CarDriverWebView webView;

    public void callBackToH5(String callback, Object object) {
        // The reply is skipped if the callback name is empty or null, or if no web view was set,
        // as with the no-argument constructor.
        if (!StringUtil.emptyOrNull(callback) && webView != null) {
            webView.callBackToH5(callback, object);
        }
    }

}
