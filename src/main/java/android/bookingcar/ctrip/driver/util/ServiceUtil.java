/*
 * Starts and stops two Android services, one for driver location recording and one for order push,
 * through a lazily created singleton. Each service's Intent is built once and reused, so later
 * start calls overwrite its extras, and stop calls only act after a start in the same process.
 * Before sending, the recording start fills in a missing driver ID from stored user info.
 */
package android.bookingcar.ctrip.driver.util;

import android.bookingcar.ctrip.driver.base.Application;
import android.bookingcar.ctrip.driver.service.DriverRecordService;
import android.bookingcar.ctrip.driver.service.PushService;
import android.content.Context;
import android.content.Intent;

public class ServiceUtil {

    private static ServiceUtil instance;
    /**
     * Reused for every start and stop. Calling startService again with new extras delivers them to
     * the running service instead of creating a second one.
     */
    private Intent mDriverRecordService;
    private Intent mOrderPushService;

    public static ServiceUtil getInstance() {
        if (instance == null) {
            instance = new ServiceUtil();
        }
        return instance;
    }

    /**
     * 启动司机端定位服务
     *
     * @param orderId
     * @param cityName
     */
    public void startDriverRecordService(long orderId, String cityName, String driverId) {

        LogUtil.e("wl isTest111 ===== " + (ConfigUtil.getInstance().getEnvironment() ? "true" : "false"));
        if (mDriverRecordService == null) {
            mDriverRecordService = new Intent(Application.getBaseApplicationContext(), DriverRecordService.class);
        }

        // The stored value is read from preference file USER_INFO under key "user_h5"; if nothing
        // is stored, the service is not started at all.
        if (StringUtil.emptyOrNull(driverId)) {
            String userInfo = StorageUtil.getInstance().getSharePreferenceString(CarDriverConstant.USER_INFO, Context.MODE_PRIVATE, "user_h5");
            if (StringUtil.emptyOrNull(userInfo)) {
                return;
            }

            // The driver ID is the second comma-separated field, so "x,42,y" gives "42". With
            // fewer than two fields, driverId keeps its passed empty or null value and the service
            // still starts.
            String[] userInfoArray = userInfo.split(",");
            if (userInfoArray != null && userInfoArray.length > 1) {
                driverId = userInfoArray[1];
            }
        }

        mDriverRecordService.putExtra("orderId", orderId);
        mDriverRecordService.putExtra("cityName", cityName);
        mDriverRecordService.putExtra("driverId", driverId);
        Application.getBaseApplicationContext().startService(mDriverRecordService);
    }

    /**
     * 停止司机端定位服务
     *
     * @param orderId
     * @param cityName
     */
    public void stopDriverRecordService(long orderId, String cityName) {
        // Does nothing if no start call has built the Intent in this process.
        if (mDriverRecordService != null) {
            Application.getBaseApplicationContext().stopService(mDriverRecordService);
        }
    }

    /**
     * 启动订单推送服务
     */
    public void startOrderPushService(String userName, final String password) {

        if (mOrderPushService == null) {
            mOrderPushService = new Intent(Application.getBaseApplicationContext(), PushService.class);
        }
        // Account and password travel as Intent extras to PushService, and each call replaces the
        // previous values.
        mOrderPushService.putExtra("account", userName);
        mOrderPushService.putExtra("password", password);
        Application.getBaseApplicationContext().startService(mOrderPushService);
    }

    public void stopOrderPushService() {
        if (mOrderPushService != null) {
            Application.getBaseApplicationContext().stopService(mOrderPushService);
        }
    }
}
