/*
 * Lets page script start an app download or close the host activity.
 */
package android.bookingcar.ctrip.driver.h5.utils;

import android.app.Activity;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.bookingcar.ctrip.driver.util.CarDriverConstant;
import android.bookingcar.ctrip.driver.util.download.DownloadAppUtils;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

public class CarH5UpgradeUtil extends H5WebUtil {

    public CarH5UpgradeUtil(CarDriverWebView webView, Activity currentActivity) {
        super(webView, currentActivity);
    }

    public static final String TAG = "H5Upgrade";

    @JavascriptInterface
    public void downloadNewVersion(String url, String version) {
        // Downloads only with a non-empty version and a URL that begins with the configured domain
        // followed by a slash, such as DOMAIN_NAME + "/app.apk"; any other request is dropped
        // without a reply, since this method has no callback.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(version) && url.startsWith(CarDriverConstant.DOMAIN_NAME + "/")) {
            DownloadAppUtils.download(currentActivity, version, url);
        }
    }

    @JavascriptInterface
    public void quit() {
        currentActivity.finish();
    }

}
