/*
 * Console start: stands in for the driver's H5 page (server-side code the app only hosts) and for the
 * device around the app. It starts the app under Robolectric as Android would (Application from the
 * manifest, the launcher activity set up) and reads lines from standard input:
 *   Bridge.method(arg, ...)   calls that @JavascriptInterface method with JSON literal arguments
 *   gps LAT LNG | wait SECONDS | click TEXT | scan TEXT | downloaded | push ACCOUNT ORDER_JSON
 * After each line it prints what the app did, services run as Android would run them.
 * -Ddriver.server=http://HOST:PORT sets DOMAIN_NAME and PUSH_SERVICE_URL; without it the backend
 * stand-in starts in-process on a free loopback port.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.bookingcar.ctrip.driver.MainActivity;
import android.bookingcar.ctrip.driver.R;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.bookingcar.ctrip.driver.util.CarDriverConstant;
import android.bookingcar.ctrip.driver.util.EncryptUtil;
import android.bookingcar.ctrip.driver.util.LogUtil;
import android.bookingcar.ctrip.driver.zxing.CaptureActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Console {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs the session the way it runs a test: inside its Android sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Console console = new Console();
            String server = System.getProperty("driver.server");
            if (server == null) {
                server = "http://127.0.0.1:" + new Backend(0).port();
                System.out.println("backend: " + server);
            }
            console.start(server);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    console.handle(line.trim());
                }
            }
        }
    }

    private static final Pattern BRIDGE_CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");

    private Application app;
    private MainActivity activity;
    private CarDriverWebView webView;
    private final Map<DataSource, String> clips = new HashMap<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final Services services = new Services();
    private String server;
    private int logs;
    private int broadcasts;
    private ActivityController<CaptureActivity> scanner;
    private Intent scannerRequest;
    private int toasts;
    private int dialogs;
    private boolean finished;

    void start(String server) throws Exception {
        this.server = server;
        CarDriverConstant.DOMAIN_NAME = server;
        CarDriverConstant.PUSH_SERVICE_URL = server;
        app = RuntimeEnvironment.getApplication();
        registerClip("common_voice1", R.raw.common_voice1);
        registerClip("common_voice2", R.raw.common_voice2);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (CarDriverWebView) ((ViewGroup) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getView()).getChildAt(0);
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        ReflectionHelpers.setField(shadowOf(webView), "lastUrl", null);
        report();
    }

    private void registerClip(String name, int id) {
        DataSource source = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id));
        // Both voice clips get a fixed length of 400 ms and no preparation delay, whatever the
        // resource itself lasts, so a player started on them finishes after 400 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(400, 0));
        clips.put(source, name);
    }

    void handle(String line) throws Exception {
        System.out.println("> " + line);
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "gps":
                    String[] latLng = rest.split("\\s+");
                    Location location = new Location(LocationManager.GPS_PROVIDER);
                    location.setLatitude(Double.parseDouble(latLng[0]));
                    location.setLongitude(Double.parseDouble(latLng[1]));
                    // Each simulated fix carries only latitude, longitude, a fixed 5 m accuracy
                    // and the current time. It has no altitude, speed or bearing, unlike a fix
                    // from a device's GPS.
                    location.setAccuracy(5);
                    location.setTime(System.currentTimeMillis());
                    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                    break;
                case "wait":
                    // Main-looper tasks run only at these 100 ms steps and at reports, not
                    // continuously as on Android.
                    long until = System.currentTimeMillis() + (long) (Double.parseDouble(rest) * 1000);
                    while (System.currentTimeMillis() < until) {
                        Thread.sleep(100);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                        report();
                    }
                    break;
                case "click":
                    click(rest);
                    break;
                case "scan":
                    scan(rest);
                    break;
                case "downloaded":
                    DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor pending = manager.query(new DownloadManager.Query());
                    // Each time this line runs, every download the manager lists gets
                    // ACTION_DOWNLOAD_COMPLETE, whatever its status and even if it was announced
                    // before. Android sends that broadcast once, when the download ends.
                    while (pending.moveToNext()) {
                        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(
                                DownloadManager.EXTRA_DOWNLOAD_ID, pending.getLong(pending.getColumnIndex(DownloadManager.COLUMN_ID))));
                    }
                    break;
                case "push":
                    String[] accountOrder = rest.split("\\s+", 2);
                    HttpURLConnection post = (HttpURLConnection) new URL(server + "/push?account="
                            + URLEncoder.encode(accountOrder[0], "UTF-8")).openConnection();
                    post.setDoOutput(true);
                    post.getOutputStream().write(accountOrder[1].getBytes(StandardCharsets.UTF_8));
                    System.out.println("push: " + post.getResponseCode() + " "
                            + new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                    break;
                default:
                    callBridge(line);
            }
        } catch (Exception e) {
            System.out.println("error: " + (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
        }
        report();
    }

    private void callBridge(String line) throws Exception {
        Matcher m = BRIDGE_CALL.matcher(line);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a bridge call or host line");
        }
        Object bridge = shadowOf(webView).getJavascriptInterface(m.group(1));
        if (bridge == null) {
            throw new IllegalArgumentException("no bridge " + m.group(1));
        }
        JSONArray args = new JSONArray("[" + m.group(3) + "]");
        for (Method method : bridge.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(m.group(2)) && types.length == args.length()
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = types[i] == int.class ? args.getInt(i)
                            : types[i] == long.class ? args.getLong(i)
                            : types[i] == double.class ? args.getDouble(i)
                            : types[i] == boolean.class ? args.getBoolean(i)
                            : args.isNull(i) ? null : args.get(i).toString();
                }
                method.invoke(bridge, values);
                return;
            }
        }
        throw new IllegalArgumentException("no method " + m.group(2) + " with " + args.length() + " arguments");
    }

    private void click(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = dialog == null ? null : findButton(dialog.getWindow().getDecorView(), text);
        if (button == null) {
            throw new IllegalArgumentException("no button " + text + " on screen");
        }
        button.performClick();
    }

    private static Button findButton(View view, String text) {
        if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The scanner's camera sees a frame (NV21) holding a QR code of the text. */
    private void scan(String text) throws Exception {
        if (scanner == null) {
            throw new IllegalStateException("no scanner screen open");
        }
        Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = qrFrame(text, size.width, size.height);
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** A camera preview frame (NV21, width x height) that shows a QR code of the text. */
    public static byte[] qrFrame(String text, int width, int height) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    /** Prints what the app did since the last report. */
    private void report() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        services.update(app, intent -> System.out.println("service start: " + describe(intent)),
                intent -> System.out.println("service stop: " + describe(intent)));
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag(LogUtil.TAG);
        while (logs < logged.size()) {
            System.out.println("log: " + logged.get(logs++).msg);
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        while (broadcasts < sent.size()) {
            System.out.println("broadcast: " + describe(sent.get(broadcasts++)));
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url != null) {
            System.out.println("page callback: " + url);
            System.out.println("  decoded: " + EncryptUtil.decodeParam(url));
            ReflectionHelpers.setField(shadowOf(webView), "lastUrl", null);
        }
        while (toasts < ShadowToast.shownToastCount()) {
            toasts++;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        while (dialogs < shown.size()) {
            StringBuilder text = new StringBuilder("dialog:");
            describe(shown.get(dialogs++).getWindow().getDecorView(), text);
            System.out.println(text);
        }
        Intent intent;
        while ((intent = shadowOf(app).peekNextStartedActivity()) != null) {
            shadowOf(app).getNextStartedActivity();
            System.out.println("activity started: " + describe(intent));
            // Robolectric only records the activities the app starts. Here only the scanner is
            // then built and run, so any other started activity is printed but never created,
            // unlike on Android.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(CaptureActivity.class.getName())) {
                scannerRequest = intent;
                scanner = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
            }
        }
        for (ShadowMediaPlayer player : new ArrayList<>(players)) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                players.remove(player);
                System.out.println("sound started: " + clips.get(player.getDataSource()));
            }
        }
        if (scanner != null && scanner.get().isFinishing()) {
            int code = shadowOf(scanner.get()).getResultCode();
            Intent data = shadowOf(scanner.get()).getResultIntent();
            System.out.println("scanner finished: result " + code + (data == null ? "" : " " + describe(data)));
            scanner.pause().stop().destroy();
            scanner = null;
            shadowOf(activity).receiveResult(scannerRequest, code, data);
            report();
        }
        if (activity.isFinishing() && !finished) {
            finished = true;
            System.out.println("activity finishing");
        }
    }

    private static void describe(View view, StringBuilder text) {
        if (view instanceof TextView && view.isShown()) {
            CharSequence label = ((TextView) view).getText();
            text.append(view instanceof Button ? " [" + label + "]" : " " + label);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        if (intent.getAction() != null) {
            text.append("action=").append(intent.getAction()).append(' ');
        }
        if (intent.getComponent() != null) {
            text.append("component=").append(intent.getComponent().getShortClassName()).append(' ');
        }
        if (intent.getData() != null) {
            text.append("data=").append(intent.getData()).append(' ');
        }
        if (intent.getType() != null) {
            text.append("type=").append(intent.getType()).append(' ');
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(key).append('=').append(extras.get(key)).append(' ');
            }
        }
        return text.toString().trim();
    }
}
