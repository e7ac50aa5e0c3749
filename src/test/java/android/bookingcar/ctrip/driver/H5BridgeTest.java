/*
 * Robolectric tests that start MainActivity as the system would, take the CarDriverWebView out of
 * MainFragment, and call each registered JavaScript bridge the way the page does. Bridges answer
 * the page by loading a javascript: URL, so answers are read from the last loaded URL. Side
 * effects are checked through Robolectric shadows: services started and stopped, activities
 * started, toasts, dialogs, media players, the download manager and files on disk.
 */
package android.bookingcar.ctrip.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.bookingcar.ctrip.driver.h5.utils.CarH5Camera;
import android.bookingcar.ctrip.driver.h5.utils.CarH5DriverRecordUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5LocateUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5ScannerUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5SpecialUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5UpgradeUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5UserInfoUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5VersionUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5VoiceUtil;
import android.bookingcar.ctrip.driver.service.DriverRecordService;
import android.bookingcar.ctrip.driver.service.PushService;
import android.bookingcar.ctrip.driver.util.CarDriverConstant;
import android.bookingcar.ctrip.driver.util.EncryptUtil;
import android.bookingcar.ctrip.driver.util.StorageUtil;
import android.bookingcar.ctrip.driver.zxing.CaptureActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Console;
import standin.MediaScanner;

/** The launcher as the host starts it, and each page bridge called as the page's JavaScript would. */
@RunWith(RobolectricTestRunner.class)
public class H5BridgeTest {

    private Application app;
    private MainActivity activity;
    private CarDriverWebView webView;

    @Before
    public void start() {
        // Robolectric's shared Application; its shadow records the services and activities started
        // through it.
        app = RuntimeEnvironment.getApplication();
        // Registers MediaScanner as the provider for the MediaStore authority before the activity
        // starts.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // setup runs create, start and resume, so MainFragment's view and all its bridges exist
        // before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test expects the fragment's view to hold the web view as its first child.
        webView = (CarDriverWebView) ((ViewGroup) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getView()).getChildAt(0);
    }

    @SuppressWarnings("unchecked")
    private <T> T bridge(String name) {
        // Looks a bridge up by the name the page uses. The cast is unchecked, so a wrong type only
        // fails at the call site, as a ClassCastException.
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    /** The last page callback, URL-decoded. */
    private String callback() {
        // Idles the main looper first so that answers posted there have been loaded before the URL
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // decodeParam undoes the URL encoding the bridge applies to its argument, so assertions
        // compare readable text.
        return EncryptUtil.decodeParam(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void launcherLoadsThePageWithEveryBridgeAndKeepsNavigationRules() {
        ShadowWebView shadow = shadowOf(webView);
        // The launcher must have loaded MAIN_LOAD_URL under the domain configured for tests.
        assertEquals("https://api.example" + CarDriverConstant.MAIN_LOAD_URL, shadow.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Every one of the nine bridge names must be registered on the web view.
        for (String bridge : new String[]{"H5User", "H5Locate", "H5DriverRecord", "H5Special", "H5Voice",
                "H5Camera", "H5Scanner", "H5Upgrade", "H5Version"}) {
            assertNotNull(bridge, shadow.getJavascriptInterface(bridge));
        }

        WebViewClient client = shadow.getWebViewClient();
        // http and https links stay inside the web view (false). Other schemes are taken over by
        // the client: the custom scheme starts nothing, while tel: is handed out as an ACTION_VIEW
        // intent carrying the same URI.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://page.example/a"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://page.example/a"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "ctrip://x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:10086", started.getDataString());
    }

    @Test
    public void callbacksAreUrlEncodedAndStringsQuoted() {
        // Worked example: the argument a b,"c" is form-encoded to a+b%2C%22c%22 and wrapped in
        // double quotes. A null argument produces an empty call, cb().
        webView.callBackToH5("cb", "a b,\"c\"");
        assertEquals("javascript:cb(\"a+b%2C%22c%22\")", shadowOf(webView).getLastLoadedUrl());
        webView.callBackToH5("cb", null);
        assertEquals("javascript:cb()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void userInfoIsStoredStartsBothServicesAndClearStopsThem() {
        CarH5UserInfoUtil user = bridge("H5User");
        // An unrelated key is written first to prove that setUserInfo leaves the rest of the
        // preference file intact.
        StorageUtil.getInstance().setSharePreferenceString(CarDriverConstant.USER_INFO, Context.MODE_PRIVATE, "other", "kept");
        // The expected layout is "|"-separated parts followed by a comma part. From "d1|r1|tok,x",
        // the push service gets account d1 and password tok, and the record service gets driverId
        // r1.
        user.setUserInfo("d1|r1|tok,x");
        assertEquals("kept", StorageUtil.getInstance().getSharePreferenceString(CarDriverConstant.USER_INFO, Context.MODE_PRIVATE, "other"));

        // Services are popped in start order: PushService first, then DriverRecordService with
        // orderId 0 because no journey is running.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), push.getComponent().getClassName());
        assertEquals("d1", push.getStringExtra("account"));
        assertEquals("tok", push.getStringExtra("password"));
        Intent record = shadowOf(app).getNextStartedService();
        assertEquals(DriverRecordService.class.getName(), record.getComponent().getClassName());
        assertEquals("r1", record.getStringExtra("driverId"));
        assertEquals(0L, record.getLongExtra("orderId", -1));

        // getUserInfo returns the stored string unchanged. With no order pushed yet, the push
        // callback receives an empty string.
        user.getUserInfo("onUser");
        assertEquals("javascript:onUser(\"d1|r1|tok,x\")", callback());
        user.orderPushInfo("onPush", "t1");
        assertEquals("javascript:onPush(\"\")", callback());

        // clearUserInfo must stop two services, and afterwards the page reads an empty user
        // string.
        user.clearUserInfo();
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNotNull(shadowOf(app).getNextStoppedService());
        user.getUserInfo("onUser");
        assertEquals("javascript:onUser(\"\")", callback());
    }

    @Test
    public void malformedUserInfoStartsNothing() {
        CarH5UserInfoUtil user = bridge("H5User");
        // Three malformed inputs — a missing middle part, a missing comma part, and an empty
        // string — and none of them may start a service.
        user.setUserInfo("d1|tok,x");
        user.setUserInfo("d1|r1|tok");
        user.setUserInfo("");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void gpsAnswersTheLatestFixAndZerosBeforeAny() {
        CarH5LocateUtil locate = bridge("H5Locate");
        locate.getGPS("onGps");
        // Before any location arrives, both coordinates are reported as 0.
        assertEquals("javascript:onGps({\"longitude\":0,\"latitude\":0})", callback());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.3);
        fix.setLongitude(118.4);
        // A GPS location is fed through the shadow LocationManager, and the looper is idled so
        // listeners receive it. The next answer must carry 118.4 and 31.3 in longitude, latitude
        // order.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        locate.getGPS("onGps");
        assertEquals("javascript:onGps({\"longitude\":118.4,\"latitude\":31.3})", callback());
    }

    @Test
    public void navigationOffersOnlyAnInstalledMapApp() {
        CarH5LocateUtil locate = bridge("H5Locate");
        // With neither supported navigation app installed, the bridge only shows a toast.
        locate.openThirdPartyNavigation("a", "b", 31.3, 118.4, "c");
        assertEquals("未安装相关导航软件（支持百度地图和高德地图）", ShadowToast.getTextOfLatestToast());

        PackageInfo baidu = new PackageInfo();
        baidu.packageName = CarDriverConstant.BAIDUMAP_PACKAGENAME;
        // With just the one map package installed, the dialog offers a single choice: its label on
        // the negative button and the positive button hidden, which is CarCustomDialog's handling
        // of a button without a label.
        shadowOf(app.getPackageManager()).installPackage(baidu);
        locate.openThirdPartyNavigation("a", "b", 31.3, 118.4, "");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("百度", ((Button) dialog.findViewById(R.id.dialog_negative)).getText());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_positive).getVisibility());
    }

    @Test
    public void journeyStartsTheRecordServiceWithItsOrderAndEndWithout() {
        CarH5DriverRecordUtil record = bridge("H5DriverRecord");
        // orderId 0 starts nothing. A real id starts the record service with that id, and
        // journeyEnd starts it again with orderId 0 and the same driverId.
        record.journeyBegan(0, "芜湖", "d1");
        assertNull(shadowOf(app).getNextStartedService());
        record.journeyBegan(12, "芜湖", "d1");
        assertEquals(12L, shadowOf(app).getNextStartedService().getLongExtra("orderId", -1));
        record.journeyEnd(12, "d1");
        Intent end = shadowOf(app).getNextStartedService();
        assertEquals(0L, end.getLongExtra("orderId", -1));
        assertEquals("d1", end.getStringExtra("driverId"));
    }

    @Test
    public void checkSettingSwitchesBothWays() {
        CarH5SpecialUtil special = bridge("H5Special");
        // Each call switches the environment and toasts the new one, so two calls land back where
        // they began, with the two toasts differing.
        special.checkSetting();
        assertEquals("测试环境", ShadowToast.getTextOfLatestToast());
        special.checkSetting();
        assertEquals("生产环境", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playVoicePlaysTheChosenClip() {
        List<ShadowMediaPlayer> created = new ArrayList<>();
        // Both clips are registered with a 400 ms duration so the shadow player can prepare, play
        // and complete them.
        for (int id : new int[]{R.raw.common_voice1, R.raw.common_voice2}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                    Uri.parse("android.resource://" + app.getPackageName() + "/" + id)), new ShadowMediaPlayer.MediaInfo(400, 0));
        }
        // Collects each player's shadow in creation order so the test can inspect every clip's
        // player separately.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
        CarH5VoiceUtil voice = bridge("H5Voice");
        // playVoice(2) must pick common_voice2 and start it. After 500 ms the 400 ms clip has
        // completed, and the player must have reached END, meaning it was released.
        voice.playVoice(2);
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/"
                + R.raw.common_voice2)), created.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, created.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowMediaPlayer.State.END, created.get(0).getState());

        // A second call creates a new player, and index 0 maps to common_voice1.
        voice.playVoice(0);
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/"
                + R.raw.common_voice1)), created.get(1).getDataSource());
    }

    @Test
    public void cameraGetsAnOutputFileUnderPictures() {
        CarH5Camera camera = bridge("H5Camera");
        // Expects an image-capture intent started for result with request code 1001 and an output
        // URI. Exactly one file must be created in the app's Pictures subfolder, named IMG_ plus
        // 14 digits plus .jpg.
        camera.callNativeCamera();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(1001, started.requestCode);
        assertNotNull(started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "i租车宝").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().matches("IMG_\\d{14}\\.jpg"));
    }

    @Test
    public void scannerDecodesACameraFrameForThePage() throws Exception {
        CarH5ScannerUtil scanner = bridge("H5Scanner");
        // openScanner must start CaptureActivity; that same intent then launches the capture
        // screen for real.
        scanner.openScanner("onScan");
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());

        ActivityController<CaptureActivity> screen = Robolectric.buildActivity(CaptureActivity.class, request).setup();
        // The camera opened in onResume is read from the private field so frames can be pushed
        // through its preview callback.
        Camera camera = ReflectionHelpers.getField(screen.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A blank frame sized width × height × 3 / 2 bytes (a full luminance plane plus half-size
        // chroma) holds no code, so decoding fails and the screen keeps running.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse(screen.get().isFinishing());
        // A frame carrying a code for "order 42" decodes, which finishes the screen with
        // RESULT_OK.
        shadowOf(camera).invokePreviewCallback(Console.qrFrame("order 42", size.width, size.height));
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());

        // Handing that result to the main activity routes it to ScanHelper's fragment, and the
        // page receives {"content":"order 42"}.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(screen.get()).getResultIntent());
        assertEquals("javascript:onScan({\"content\":\"order 42\"})", callback());
    }

    @Test
    public void upgradeDownloadsThenOpensTheInstallerAndQuitFinishes() {
        CarH5UpgradeUtil upgrade = bridge("H5Upgrade");
        // A download URL outside DOMAIN_NAME is refused, so nothing is enqueued.
        upgrade.downloadNewVersion("https://elsewhere.example/driver.apk", "2.0");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertFalse(manager.query(new DownloadManager.Query()).moveToNext());
        upgrade.downloadNewVersion(CarDriverConstant.DOMAIN_NAME + "/driver.apk", "2.0");
        Cursor pending = manager.query(new DownloadManager.Query());
        assertTrue(pending.moveToNext());
        long id = pending.getLong(pending.getColumnIndex(DownloadManager.COLUMN_ID));
        assertEquals(Uri.parse(CarDriverConstant.DOMAIN_NAME + "/driver.apk"), shadowOf(shadowOf(manager).getRequest(id)).getUri());

        // A completion broadcast for a different id must not start the installer. Only the
        // matching id does, with the APK MIME type and a file named package_version.apk in
        // Download.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/Download/" + app.getPackageName() + "_2.0.apk"));

        // quit must finish the hosting activity.
        upgrade.quit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionInfoComesFromTheManifest() {
        CarH5VersionUtil version = bridge("H5Version");
        // versionName 1.0 and versionCode 1 are the values in the test manifest.
        version.getVersionInfo("onVersion");
        assertEquals("javascript:onVersion({\"versionName\":\"1.0\",\"versionCode\":1})", callback());
    }
}
