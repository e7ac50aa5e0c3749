/*
 * Bridges page script to the driver record service: journeyBegan starts recording for a journey,
 * and journeyEnd calls the same service with a zero service id and the city-name constant where
 * the journey id would go.
 */
package android.bookingcar.ctrip.driver.h5.utils;

import android.app.Activity;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.bookingcar.ctrip.driver.util.CarDriverConstant;
import android.bookingcar.ctrip.driver.util.ServiceUtil;
import android.webkit.JavascriptInterface;

public class CarH5DriverRecordUtil extends H5WebUtil {

    public CarH5DriverRecordUtil(CarDriverWebView webView, Activity currentActivity) {
        super(webView, currentActivity);
    }

    public CarH5DriverRecordUtil() {

    }

    public static final String TAG = "H5DriverRecord";

    @JavascriptInterface
    public void journeyBegan(long serviceid, String journeyid, String param) {
        // A zero id is skipped here because journeyEnd itself sends 0L to the same service call.
        if (serviceid != 0) {
            ServiceUtil.getInstance().startDriverRecordService(serviceid, journeyid, param);
        }
    }

    @JavascriptInterface
    public void journeyEnd(long serviceid, String param) {
        ServiceUtil.getInstance().startDriverRecordService(0L, CarDriverConstant.CITY_NAME, param);
    }

}
