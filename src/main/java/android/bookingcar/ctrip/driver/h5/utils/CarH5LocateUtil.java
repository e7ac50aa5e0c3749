/*
 * Exposes location to page script: getGPS reads longitude and latitude from the shared LocateUtil
 * singleton and sends them back as JSON through the named callback, and openThirdPartyNavigation
 * passes start and end points to that singleton, which shows a list of map apps over the host
 * activity.
 */
package android.bookingcar.ctrip.driver.h5.utils;

import android.app.Activity;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.bookingcar.ctrip.driver.util.LocateUtil;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public class CarH5LocateUtil extends H5WebUtil {

    public CarH5LocateUtil(CarDriverWebView webView, Activity currentActivity) {
        super(webView, currentActivity);
    }

    public CarH5LocateUtil() {

    }

    public static final String TAG = "H5Locate";

    @JavascriptInterface
    public void getGPS(String callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            double longitude = LocateUtil.getInstance().getLongitude();
            double latitude = LocateUtil.getInstance().getLatitude();
            jsonObject.put("longitude", longitude);
            jsonObject.put("latitude", latitude);
        } catch (Exception e) {
            // On any failure the page still gets a callback, with an empty object instead of
            // partial coordinates.
            jsonObject = new JSONObject();
        }

        callBackToH5(callback, jsonObject);
    }

    @JavascriptInterface
    public void openThirdPartyNavigation(String startName, String startPoint, double endLat,
                                         double endLng, String endName) {
        LocateUtil.getInstance().showMapChooseList(currentActivity, startName, startPoint, endLat, endLng, endName);
    }

}
