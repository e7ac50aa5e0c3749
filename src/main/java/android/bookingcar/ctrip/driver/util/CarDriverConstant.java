/*
 * Holds the driver app's shared constants: server base addresses, API paths, storage keys, map app
 * package names, a request code and the location report interval.
 */
package android.bookingcar.ctrip.driver.util;

public class CarDriverConstant {

    /**
     * This is evaluated once, when the class is first loaded. ConfigUtil.setEnvironment must
     * therefore run before any code touches this class; changing the flag later leaves the base
     * address as it was.
     */
    public static String DOMAIN_NAME = ConfigUtil.getInstance().getEnvironment() ? "https://test-api.example" : "https://api.example";
    public static String PUSH_SERVICE_URL = "https://push.example";
    public static String PUSH_SERVICE_FROM_ALI_URL = "http://api.example:8080/signalr/hubs";

    public static final String DRIVER_LOOP_RECORD_URL = "/api/Location/DrivingRecord"; //司机定位上报
    public static final String DRIVER_UPDATE_APP_URL = "/api/Account/DriverVersion"; //版本检测更新

    public static final String LOCAL_RECORD_FILE = "driver_record"; //司机定位数据记录到本地

    public static final String USER_INFO = "user_info"; //用户信息key

    public static final int BAIDU_CHECK_GPS = 10001; //启动GPS检测

    public static final String CITY_NAME = "芜湖"; //默认城市名称

    public static final String MAIN_LOAD_URL = "/1.0/driver.html"; //司机端网页地址

    public static final String GAODEMAP_PACKAGENAME = "com.autonavi.minimap"; //高德地图包名

    public static final String BAIDUMAP_PACKAGENAME = "com.baidu.BaiduMap"; //百度地图包名

    /**
     * 10 * 1000 = 10000 milliseconds, so the location is reported once every ten seconds.
     */
    public static final long LOOP_RECORD_LOCATION_TIME = 10 * 1000; //司机端定位时间间隔，单位毫秒
}
