/*
 * Hosts H5 pages in a WebView that exposes nine native helper objects to page JavaScript and
 * returns results to the page by loading javascript: URLs. initWebView is the entry point. It
 * captures the fragment's activity, registers the bridges, applies settings and a client, and then
 * loads the URL if one was given. That activity is shared by the bridges, the user-agent and
 * network checks, external-link launching and callBackToH5, so initWebView must run before any of
 * them are used.
 */
package android.bookingcar.ctrip.driver.base;

import android.app.Activity;
import android.bookingcar.ctrip.driver.h5.utils.CarH5Camera;
import android.bookingcar.ctrip.driver.h5.utils.CarH5DriverRecordUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5LocateUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5ScannerUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5SpecialUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5UpgradeUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5UserInfoUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5VersionUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5VoiceUtil;
import android.bookingcar.ctrip.driver.util.AppUtil;
import android.bookingcar.ctrip.driver.util.EncryptUtil;
import android.bookingcar.ctrip.driver.util.NetWorkUtil;
import android.bookingcar.ctrip.driver.util.StringUtil;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

public class CarDriverWebView extends WebView {

    /**
     * Stays null until initWebView runs with a non-null fragment; while it is null, callBackToH5
     * does nothing.
     */
    private Activity currentActivity;
    /**
     * URL opened at the end of initWebViewSetting; an empty or null value means no initial load.
     */
    private String loadUrl = "";
    /**
     * The only bridge object kept in a field; it is null before initWebView.
     */
    public CarH5UserInfoUtil userInfoUtil;

    public CarDriverWebView(Context context) {
        super(context);
    }

    @Override
    public void loadUrl(String s) {
        super.loadUrl(s);
    }

    @Override
    public void loadUrl(String s, Map<String, String> map) {
        super.loadUrl(s, map);
    }

    /**
     * Order matters: currentActivity must be set before the bridges are built with it, and loadUrl
     * must be stored before initWebViewSetting, which loads it only after settings and client are
     * in place.
     */
    public void initWebView(Fragment fragment, String loadUrl) {
        if (fragment != null) {
            currentActivity = fragment.getActivity();
        }
        this.loadUrl = loadUrl;
        Log.e("wl loadUrl ==== ",loadUrl);
        initWebBridge();
        initWebViewSetting();
    }

    private void initWebBridge() {
        // On API 11 through 18 the platform registers its own object under this name; it is
        // removed before the app's bridges are added.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            removeJavascriptInterface("searchBoxJavaBridge_");
        }

        // Each helper receives this view and the activity; the other eight are referenced only
        // through their registration below.
        userInfoUtil = new CarH5UserInfoUtil(this, currentActivity);
        CarH5LocateUtil locateUtil = new CarH5LocateUtil(this, currentActivity);
        CarH5DriverRecordUtil driverRecordUtil = new CarH5DriverRecordUtil(this, currentActivity);
        CarH5SpecialUtil specialUtil = new CarH5SpecialUtil(this, currentActivity);
        CarH5VoiceUtil voiceUtil = new CarH5VoiceUtil(this, currentActivity);
        CarH5Camera camera = new CarH5Camera(this, currentActivity);
        CarH5ScannerUtil scannerUtil = new CarH5ScannerUtil(this, currentActivity);
        CarH5UpgradeUtil upgradeUtil = new CarH5UpgradeUtil(this, currentActivity);
        CarH5VersionUtil versionUtil = new CarH5VersionUtil(this, currentActivity);


        // Each name becomes a global object that page scripts call, such as window.H5User, so
        // pages must use these exact names.
        addJavascriptInterface(userInfoUtil, "H5User");
        addJavascriptInterface(locateUtil, "H5Locate");
        addJavascriptInterface(driverRecordUtil, "H5DriverRecord");
        addJavascriptInterface(specialUtil, "H5Special");
        addJavascriptInterface(voiceUtil, "H5Voice");
        addJavascriptInterface(camera, "H5Camera");
        addJavascriptInterface(scannerUtil, "H5Scanner");
        addJavascriptInterface(upgradeUtil, "H5Upgrade");
        addJavascriptInterface(versionUtil, "H5Version");

    }

    private void initWebViewSetting() {
        WebSettings webSetting = getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSetting.setAllowFileAccessFromFileURLs(true);
            webSetting.setAllowUniversalAccessFromFileURLs(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSetting.setMediaPlaybackRequiresUserGesture(false);
        }

        // 低版本先不加载图片，页面加载完成后再开启
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSetting.setLoadsImagesAutomatically(true);
        } else {
            webSetting.setLoadsImagesAutomatically(false);
        }

        // 滚动条样式
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // 设置允许访问文件数据
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSetting.setAllowContentAccess(true);
        }

        // 开启js
        webSetting.setJavaScriptEnabled(true);
        //设置开启DOM Storage功能
        webSetting.setDomStorageEnabled(true);
        // The database path and the app cache share this private directory, which getDir creates
        // if it is absent.
        String dir = getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        //设置数据库路径
        webSetting.setDatabasePath(dir);

        webSetting.setUseWideViewPort(true);
        //将图片调整到适合WebView的大小
        webSetting.setLoadWithOverviewMode(true);

        //开启缓存机制
        webSetting.setAppCacheEnabled(true);
        webSetting.setAppCacheMaxSize(10506250L);
        //设置缓存路径
        webSetting.setAppCachePath(dir);
        // set user agent

        String userAgent = webSetting.getUserAgentString() + "/ctrip_zucheguoji_" + AppUtil.getVersionCode(currentActivity);
        // Appends the version code to the stock agent, so version 42 yields "<default
        // agent>/ctrip_zucheguoji_42".
        webSetting.setUserAgentString(userAgent);


        // 在缩放字体之上缩放
        webSetting.setTextZoom(100);


        //判断网络情况作出判断
        if (NetWorkUtil.isNetworkConnected(currentActivity)) {
            //根据cache-control获取数据。
            webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);

        } else {
            //没网，则优先从本地缓存获取
            webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webSetting.setGeolocationEnabled(true);
        // This is set on the process-wide CookieManager, so it affects every WebView in the app.
        CookieManager.getInstance().setAcceptCookie(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //证书错误时中止加载
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load http and https links itself; ctrip: links
                // are consumed with no action.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
                if (url.startsWith("ctrip:")) {
                    return true;
                } else {
                    //其他协议交给系统处理
                    try {
                        // Other schemes such as tel: go to whatever app handles ACTION_VIEW. If
                        // none does, or currentActivity is null, the exception is caught and true
                        // is still returned, so the WebView never tries to load the link.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        currentActivity.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return true;
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only pre-KitKat devices start with images off, so on later versions this check
                // finds them already on.
                if (!webSetting.getLoadsImagesAutomatically()) {
                    webSetting.setLoadsImagesAutomatically(true);
                }
                super.onPageFinished(view, url);
            }

        });

        if (!StringUtil.emptyOrNull(loadUrl)) {
            loadUrl(loadUrl);
        }
    }

    /**
     * Builds "javascript:tagName(arg)" and loads it on the UI thread, as WebView calls require, so
     * bridge methods running on other threads can call this.
     */
    public void callBackToH5(final String tagName, final Object param) {
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Null becomes an empty argument. With tagName "onLocate" and the String "ok",
                    // this produces javascript:onLocate("<encoded ok>").
                    String temp = param == null ? "" : param.toString();
                    temp = EncryptUtil.encodeParam(temp);
                    // Only String params are quoted; an Integer 5 passes its encoded text
                    // unquoted, so non-String values must encode to valid JavaScript.
                    if(param instanceof String){
                        temp = "\"" +  temp + "\"";
                    }
                    String str = "javascript:" + tagName + "(" + temp + ")";
                    loadUrl(str);
                }
            });
        }
    }

}
