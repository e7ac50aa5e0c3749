/*
 * Opens a code scanner from page script and reports the scanned text: ScanHelper runs the scan on
 * the host activity and passes the resulting intent to the callback, which sends the codedContent
 * extra to the named script function as a JSON object under the key content.
 */
package android.bookingcar.ctrip.driver.h5.utils;

import android.app.Activity;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.bookingcar.ctrip.driver.zxing.ScanCallback;
import android.bookingcar.ctrip.driver.zxing.ScanHelper;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public class CarH5ScannerUtil extends H5WebUtil {

    public CarH5ScannerUtil(CarDriverWebView webView, Activity currentActivity) {
        super(webView, currentActivity);
    }

    public static final String TAG = "H5Scanner";

    @JavascriptInterface
    public void openScanner(final String callback) {
        new ScanHelper(currentActivity).openScanner(new ScanCallback() {
            @Override
            public void callback(Intent data) {
                // A null intent produces no callback, so in that case the page receives no reply
                // at all.
                if (null != data) {
                    String result = data.getStringExtra("codedContent");
                    Log.d("Dev: ", result);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("content", result);
                    } catch (Exception e) {
                        // If the put fails, an empty object is sent instead so the page still
                        // hears back.
                        jsonObject = new JSONObject();
                    }
                    callBackToH5(callback, jsonObject);
                }
            }
        });
    }

}
