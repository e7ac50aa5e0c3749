/*
 * Caches the latest position pushed by the Baidu location SDK, serves it through latitude and
 * longitude getters, and launches the Baidu or Gaode map app at a point. The listener callback
 * only stores the fix; the getters copy it into the public fields on each read, so those fields
 * lag until a getter runs. showMapChooseList checks which map apps are installed and builds a
 * dialog with one button per allowed app; each button calls openBaiduMap or openGaoDeMap.
 * Coordinates are taken in Baidu format, and the Gaode path converts them with bd2gd first.
 */
package android.bookingcar.ctrip.driver.util;

import android.app.Activity;
import android.bookingcar.ctrip.driver.base.Application;
import android.bookingcar.ctrip.driver.widget.CarCustomDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class LocateUtil implements BDLocationListener {

    /**
     * Getters only see fixes delivered to this same object, so the shared instance from
     * getInstance is the one whose callbacks the getters reflect.
     */
    public static LocateUtil instance;
    /**
     * Stays 0.0 until a getter runs after the first fix, then holds the last value that getter
     * read.
     */
    public double latitude = 0.0; //纬度
    public double longitude = 0.0; //经度
    /**
     * Holds the last non-null fix from onReceiveLocation; it is null until the first callback
     * arrives.
     */
    private BDLocation mBDLocation = null;

    public static LocateUtil getInstance() {
        if (instance == null) {
            instance = new LocateUtil();
        }
        return instance;
    }

    public double getLatitude() {
        if (mBDLocation != null) {
            latitude = mBDLocation.getLatitude();
            Log.e("wl Latitude111 ====== ", latitude + "");
        }
        Log.e("wl Latitude222 ====== ", latitude + "");
        // A stored value equal to Double.MIN_VALUE is reported as 0; otherwise the freshly copied
        // or last read latitude is returned.
        return latitude == Double.MIN_VALUE ? 0 : latitude;
    }

    public double getLongitude() {
        if (mBDLocation != null) {
            longitude = mBDLocation.getLongitude();
            Log.e("wl Longitude111 ====== ", longitude + "");
        }
        Log.e("wl Longitude222 ====== ", longitude + "");
        // Same rule as getLatitude: a value equal to Double.MIN_VALUE is reported as 0.
        return longitude == Double.MIN_VALUE ? 0 : longitude;
    }

    /**
     * 接收百度API返回的位置信息的回调
     *
     * @param location
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        Log.e("wl BDLocation ===== ",
                (location == null) ? "null" : (location.getLocType() + " : " + location.getLocTypeDescription()));
        // A null callback leaves the previous fix in place, so the getters keep returning the last
        // known position.
        if (location == null) {
            return;
        }
        Log.e("wl getLongitude ====== ", location.getLongitude() + "");
        Log.e("wl getLatitude ====== ", location.getLatitude() + "");
        mBDLocation = location;
    }

    /**
     * 某应用程序是否已安装。
     * 通过 PackageManager 查询包名
     *
     * @param packageName
     * @return
     */
    public static boolean isInstalled(String packageName) {
        try {
            // getPackageInfo with flags 0 throws NameNotFoundException when the package is absent,
            // and that exception is the not-installed signal.
            Application.getBaseApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 打开百度地图客户端，显示标注点
     *
     * @param context
     * @param title
     * @param content
     * @param latitude  纬度
     * @param longitude 经度
     */
    public void openBaiduMap(Context context, String title, String content, double latitude, double longitude) {
        try {
            if (isInstalled(CarDriverConstant.BAIDUMAP_PACKAGENAME)) {
                // Builds a bdapp-scheme intent URI aimed at the Baidu package, with latitude
                // before longitude; title and content are concatenated as given. Errors from
                // parsing the URI or starting the activity are caught below and only printed.
                context.startActivity(Intent.getIntent(
                        "intent://map/marker?location=" + latitude + "," + longitude + "&title=" + title + "&content=" + content
                                + "&src=yourCompanyName|yourAppName#Intent;" +
                                "scheme=bdapp;package=" + CarDriverConstant.BAIDUMAP_PACKAGENAME + ";end"));
                Log.e("GasStation", "百度地图客户端已经安装");
            } else {
                Log.e("GasStation", "没有安装百度地图客户端");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开高德地图客户端，显示地点
     *
     * @param context
     * @param sname     名称
     * @param latitude  纬度
     * @param longitude 经度
     */
    public void openGaoDeMap(Context context, String sname, double latitude, double longitude) {
        try {
            if (isInstalled(CarDriverConstant.GAODEMAP_PACKAGENAME)) {
                // The inputs are treated as Baidu coordinates and converted. The result is ordered
                // {lon, lat}, so index 1 feeds lat and index 0 feeds lon in the URI.
                double[] bd2gdParam = bd2gd(longitude, latitude);
                context.startActivity(Intent.getIntent(
                        "androidamap://viewMap?sourceApplication=" + "顺程网约车" + "&poiname=" + sname + "&lat=" + bd2gdParam[1] + "&lon=" + bd2gdParam[0] + "&dev=" + 0));
            } else {
                Log.e("GasStation", "没有安装高德地图客户端");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only as the multiplier inside the sine and cosine corrections of both conversions.
     */
    private static final double x_pi = 52.35987755982988; //百度地图与高德地图经纬度转换参数（π * 3000 / 180）

    /**
     * 高德地图格式坐标转百度地图坐标格式
     * （高德--->百度）
     *
     * @param gd_lon 高德经度
     * @param gd_lat 高德纬度
     * @return {百度经度, 百度纬度}
     */
    public double[] gd2bd(double gd_lon, double gd_lat) {
        // Puts the point into polar form, adds a small sine correction to the radius and a small
        // cosine correction to the angle, then adds the fixed offsets 0.0065 and 0.006. Example:
        // gd2bd(0, 0) gives z = 0 and theta = 0.000003, so the result is {0.0065, 0.006}.
        double[] bd_lon_lat = new double[2];
        double x = gd_lon, y = gd_lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
        bd_lon_lat[0] = z * Math.cos(theta) + 0.0065;
        bd_lon_lat[1] = z * Math.sin(theta) + 0.006;

        return bd_lon_lat;
    }

    /**
     * 百度地图格式坐标转高德地图坐标格式
     * （百度--->高德）
     *
     * @param bd_lon 百度经度
     * @param bd_lat 百度纬度
     * @return {高德经度, 高德纬度}
     */
    public double[] bd2gd(double bd_lon, double bd_lat) {
        double[] gd_lon_lat = new double[2];
        // Reverses gd2bd's steps in the opposite order: the offsets are removed first, then both
        // corrections are subtracted instead of added. Example: bd2gd(0.0065, 0.006) gives x = y =
        // 0 and z = 0, so the result is {0, 0}.
        double x = bd_lon - 0.0065, y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        gd_lon_lat[0] = z * Math.cos(theta);
        gd_lon_lat[1] = z * Math.sin(theta);

        return gd_lon_lat;
    }

    /**
     * 显示地图选择列表
     *
     * @param title     标题
     * @param content   内容
     * @param latitude  纬度
     * @param longitude 经度
     * @param mapType   地图类型
     */
    public void showMapChooseList(final Activity activity, final String title, final String content, final double latitude, final double longitude, String mapType) {
        CarCustomDialog.Builder builder = new CarCustomDialog.Builder(activity);
        builder.setMessage("选择导航");

        // Each flag records whether a button was added, so the dialog is shown only when at least
        // one app qualifies.
        boolean bdBoolean = false;
        //百度地图存在并且是用户选择的地图才展示
        if (isInstalled(CarDriverConstant.BAIDUMAP_PACKAGENAME) && (StringUtil.emptyOrNull(mapType) || mapType.contains("BAIDU"))) {
            // A null or empty mapType allows both apps; otherwise this button is offered only if
            // mapType contains "BAIDU". So "BAIDU,GAODE" offers both apps, while "GAODE" hides
            // this button.
            builder.setNegativeButton("百度", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openBaiduMap(activity, title, content, latitude, longitude);
                }
            });
            bdBoolean = true;
        }

        boolean gdBoolean = false;
        //高德地图存在并且是用户选择的地图才展示
        if (isInstalled(CarDriverConstant.GAODEMAP_PACKAGENAME) && (StringUtil.emptyOrNull(mapType) || mapType.contains("GAODE"))) {
            // Gaode takes the positive button and Baidu the negative one, so with both allowed the
            // dialog shows two buttons. The Gaode handler passes title as the place name and does
            // not pass content on.
            builder.setPositiveButton("高德", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openGaoDeMap(activity, title, latitude, longitude);
                }
            });
            gdBoolean = true;
        }

        // When neither app is offered, a short toast is shown instead of the dialog.
        if (!bdBoolean && !gdBoolean) {
            //没有安装百度地图或者高德地图客户端
            Toast.makeText(activity, "未安装相关导航软件（支持百度地图和高德地图）", Toast.LENGTH_SHORT).show();
        } else {
            builder.create().show();
        }
    }
}
