/*
 * Stores the signed-in driver's info in private shared preferences for page script and ties the
 * background services to it: setUserInfo saves the string and, if it parses, starts the order push
 * and driver record services, while clearUserInfo blanks it and stops both. As an
 * OrderPushListener, backData forwards pushed data to the callback name saved by orderPushInfo.
 */
package android.bookingcar.ctrip.driver.h5.utils;

import android.app.Activity;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.bookingcar.ctrip.driver.ohhttp.OrderPushListener;
import android.bookingcar.ctrip.driver.util.CarDriverConstant;
import android.bookingcar.ctrip.driver.util.ServiceUtil;
import android.bookingcar.ctrip.driver.util.StorageUtil;
import android.bookingcar.ctrip.driver.util.StringUtil;
import android.content.Context;
import android.webkit.JavascriptInterface;

public class CarH5UserInfoUtil extends H5WebUtil implements OrderPushListener {

    public CarH5UserInfoUtil(CarDriverWebView webView, Activity currentActivity) {
        super(webView, currentActivity);
    }

    public CarH5UserInfoUtil() {

    }

    public static final String TAG = "H5User";

    /**
     * Set by orderPushInfo; until then it is null, so backData's replies are dropped by
     * callBackToH5.
     */
    private String orderPushCallback;

    @JavascriptInterface
    public void getUserInfo(String callback) {
        // Replies with the stored string as is; after clearUserInfo this is an empty string.
        String userInfo = StorageUtil.getInstance().getSharePreferenceString
                (CarDriverConstant.USER_INFO, Context.MODE_PRIVATE, "user_h5");
        callBackToH5(callback, userInfo);
    }

    @JavascriptInterface
    public void setUserInfo(String userInfo) {
        if (!StringUtil.emptyOrNull(userInfo)) {
            StorageUtil.getInstance().setSharePreferenceString(CarDriverConstant.USER_INFO, Context.MODE_PRIVATE,
                    "user_h5", userInfo);

            // 开启推送服务
            if (!StringUtil.emptyOrNull(userInfo)) {
                try {
                    // The expected form is driverId|recordId|token,rest, so for example d1|r9|t7,x
                    // gives driverId d1, recordId r9 and token t7; any other number of commas or
                    // bars starts nothing, but the string stays stored.
                    String[] parts = userInfo.split(",");
                    if (parts != null && parts.length == 2) {
                        String[] login = parts[0].split("\\|");
                        if (login != null && login.length == 3) {
                            String driverId = login[0];
                            String token = login[2];
                            String recordId = login[1];
                            ServiceUtil.getInstance().startOrderPushService(driverId, token);
                            if (!StringUtil.emptyOrNull(recordId)) {
                                // The record id goes in the third argument, with 0L and the city
                                // constant, the same pattern journeyEnd uses.
                                ServiceUtil.getInstance().startDriverRecordService(0L, CarDriverConstant.CITY_NAME, recordId);
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    @JavascriptInterface
    public void clearUserInfo() {
        StorageUtil.getInstance().setSharePreferenceString(CarDriverConstant.USER_INFO, Context.MODE_PRIVATE, "user_h5", "");
        ServiceUtil.getInstance().stopDriverRecordService(0L, "");
        ServiceUtil.getInstance().stopOrderPushService();
    }

    @JavascriptInterface
    public void orderPushInfo(String callback, String taskId) {
        orderPushCallback = callback;
        // Replies at once with an empty payload; later pushes reach the same callback through
        // backData.
        callBackToH5(callback, "");
    }

    @Override
    public void backData(Object obj) {
        callBackToH5(orderPushCallback, obj);
    }

}
