/*
 * Lets page script play a voice notice by passing an int code straight to the VoiceUtil singleton,
 * with no check and no reply.
 */
package android.bookingcar.ctrip.driver.h5.utils;

import android.app.Activity;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.bookingcar.ctrip.driver.util.VoiceUtil;
import android.webkit.JavascriptInterface;

public class CarH5VoiceUtil extends H5WebUtil {

    public CarH5VoiceUtil(CarDriverWebView webView, Activity currentActivity) {
        super(webView, currentActivity);
    }

    public CarH5VoiceUtil() {

    }

    public static final String TAG = "H5Voice";

    @JavascriptInterface
    public void playVoice(int op) {
        VoiceUtil.getInstance().playVoiceNotice(op);
    }

}
