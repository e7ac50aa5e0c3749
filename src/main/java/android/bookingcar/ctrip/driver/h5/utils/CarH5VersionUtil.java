/*
 * Replies to page script with the app's versionName and versionCode as JSON, read from the package
 * manager for the host activity's own package.
 */
package android.bookingcar.ctrip.driver.h5.utils;

import android.app.Activity;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class CarH5VersionUtil extends H5WebUtil {

    public CarH5VersionUtil(CarDriverWebView webView, Activity currentActivity) {
        super(webView, currentActivity);
    }

    public static final String TAG = "H5Version";

    @JavascriptInterface
    public void getVersionInfo(String callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            PackageInfo pi = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
            String versionName = pi.versionName;
            int versionCode = pi.versionCode;
            jsonObject.put("versionName", versionName);
            jsonObject.put("versionCode", versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup fails before anything is put, so the page still gets a callback, with an
            // empty object.
            e.printStackTrace();
        } catch (JSONException e) {
            // On a JSON error the partial object is replaced by an empty one.
            jsonObject = new JSONObject();
        }

        callBackToH5(callback, jsonObject);
    }

}
