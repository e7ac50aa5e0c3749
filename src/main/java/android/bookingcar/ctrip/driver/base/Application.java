/*
 * Keeps a static handle to the application context for code that has no Context of its own. It
 * also starts location updates when the process starts, with LocateUtil's singleton receiving the
 * results.
 */
package android.bookingcar.ctrip.driver.base;

import android.bookingcar.ctrip.driver.util.LocateUtil;
import android.content.Context;

import com.baidu.location.LocationClient;

public class Application extends android.app.Application {

    private static Context baseApplicationContext;

    private LocationClient locationClient;

    public static Context getBaseApplicationContext() {
        return baseApplicationContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first in onCreate, so getBaseApplicationContext returns null only before the
        // application has been created.
        baseApplicationContext = getApplicationContext();

        // 启动定位，结果交给 LocateUtil
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(LocateUtil.getInstance());
        locationClient.start();
    }
}
