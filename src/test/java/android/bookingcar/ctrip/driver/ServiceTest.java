/*
 * Robolectric tests that run PushService and the driver record service end to end against a local
 * HTTP Backend on a real port. start points DOMAIN_NAME and PUSH_SERVICE_URL at that backend,
 * launches MainActivity and feeds in one GPS location. Bridges then start services, and
 * runServices has Services process the pending starts and stops. Uploads and pushes travel over
 * real sockets, so tests wait with await. Outcomes are checked through exact log messages, the
 * local backlog file, and what the backend recorded.
 */
package android.bookingcar.ctrip.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.bookingcar.ctrip.driver.h5.utils.CarH5DriverRecordUtil;
import android.bookingcar.ctrip.driver.h5.utils.CarH5UserInfoUtil;
import android.bookingcar.ctrip.driver.service.PushService;
import android.bookingcar.ctrip.driver.util.CarDriverConstant;
import android.bookingcar.ctrip.driver.util.EncryptUtil;
import android.bookingcar.ctrip.driver.util.LogUtil;
import android.bookingcar.ctrip.driver.util.ServiceUtil;
import android.bookingcar.ctrip.driver.util.StorageUtil;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Backend;
import standin.Services;

/** Both services run from the app's own start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * One stored track point in the shape the backlog file holds, with longitude 118.4 and
     * latitude 31.3.
     */
    private static final String POINT = "{\"CurrentLongitude\":118.4,\"CurrentLatitude\":31.3,\"CelTime\":\"2026-01-01 08:00:00\"}";

    private Backend backend;
    private Application app;
    private CarDriverWebView webView;
    private final Services services = new Services();

    @Before
    public void start() throws Exception {
        backend = new Backend(0);
        // The static constants are reassigned before MainActivity is built, so everything started
        // afterwards talks to the local backend.
        CarDriverConstant.DOMAIN_NAME = "http://127.0.0.1:" + backend.port();
        CarDriverConstant.PUSH_SERVICE_URL = CarDriverConstant.DOMAIN_NAME;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        webView = (CarDriverWebView) ((ViewGroup) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getView()).getChildAt(0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.3);
        fix.setLongitude(118.4);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() throws Exception {
        // Both services are stopped and the stops processed before the backend closes, so no test
        // leaves a service running into the next one.
        ServiceUtil.getInstance().stopDriverRecordService(0L, "");
        ServiceUtil.getInstance().stopOrderPushService();
        runServices();
        backend.stop();
    }

    private void runServices() throws Exception {
        // Both handlers do nothing here; the clear test passes a second handler that counts stops.
        services.update(app, intent -> { }, intent -> { });
    }

    /** Lets real time pass, the main looper running, until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        // The deadline is 10 seconds, polled every 50 ms. The main looper is idled each round so
        // results posted from network threads get delivered.
        long until = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String backlog() {
        return StorageUtil.getInstance().getFileString(app, CarDriverConstant.LOCAL_RECORD_FILE);
    }

    private long logged(String message) {
        // Counts exact-match messages under the app's log tag; tests use these counts to observe
        // the services' steps.
        return ShadowLog.getLogsForTag(LogUtil.TAG).stream().filter(item -> item.msg.equals(message)).count();
    }

    private CarH5DriverRecordUtil record() {
        return (CarH5DriverRecordUtil) shadowOf(webView).getJavascriptInterface("H5DriverRecord");
    }

    private CarH5UserInfoUtil user() {
        return (CarH5UserInfoUtil) shadowOf(webView).getJavascriptInterface("H5User");
    }

    @Test
    public void uploadCarriesTheFixAndIsAccepted() throws Exception {
        // A journey for order 42 must upload exactly one point carrying the simulated location.
        record().journeyBegan(42, "芜湖", "d1");
        runServices();
        await(() -> logged("wl handleMessage ===== 1") == 1);
        List<Object> points = backend.records("42");
        assertEquals(1, points.size());
        assertEquals(31.3, ((Map<?, ?>) points.get(0)).get("CurrentLatitude"));
        assertEquals(118.4, ((Map<?, ?>) points.get(0)).get("CurrentLongitude"));
    }

    @Test
    public void failedUploadUnderAnOrderIsKeptUntilTheNextOneCarriesIt() throws Exception {
        int port = backend.port();
        // With the backend down the upload fails, and the point must be kept in the backlog under
        // order "42" together with driver d1.
        backend.stop();
        record().journeyBegan(42, "芜湖", "d1");
        runServices();
        await(() -> backlog().contains("\"42\""));
        assertTrue(backlog().contains("\"DriverID\":\"d1\""));
        ServiceUtil.getInstance().stopDriverRecordService(0L, "");
        runServices();

        // A new Backend on the same port, so the constants set in start still reach it. The next
        // upload for order 42 must send the kept point along with the new one, 2 in all, and drop
        // the backlog entry.
        backend = new Backend(port);
        record().journeyBegan(42, "芜湖", "d1");
        runServices();
        await(() -> !backlog().contains("\"42\""));
        assertEquals(2, backend.records("42").size());
    }

    @Test
    public void withoutAnOrderTheBacklogIsResentOneEntryAtATime() throws Exception {
        // Seeds a backlog of two orders: 12 with one point and 13 with two.
        StorageUtil.getInstance().setFileString(app, CarDriverConstant.LOCAL_RECORD_FILE,
                "{\"12\":{\"OrderID\":12,\"CityName\":\"芜湖\",\"DrivingRecords\":[" + POINT + "]},"
                        + "\"13\":{\"OrderID\":13,\"CityName\":\"芜湖\",\"DrivingRecords\":[" + POINT + "," + POINT + "]}}",
                Context.MODE_PRIVATE);
        // journeyEnd with order 0 starts the record service without an order. It must resend the
        // backlog one order per message, giving two resend logs, and leave an empty array.
        record().journeyEnd(0, "d1");
        runServices();
        await(() -> backlog().equals("[]"));
        assertEquals(2, logged("wlllx handleMessage ===== 5"));
        assertEquals(1, backend.records("12").size());
        assertEquals(2, backend.records("13").size());
    }

    @Test
    public void aRejectedResendKeepsTheBacklog() throws Exception {
        // An entry with no points is expected to be rejected, and the stored backlog must remain
        // exactly as written.
        String rejected = "{\"14\":{\"OrderID\":14,\"CityName\":\"芜湖\",\"DrivingRecords\":[]}}";
        StorageUtil.getInstance().setFileString(app, CarDriverConstant.LOCAL_RECORD_FILE, rejected, Context.MODE_PRIVATE);
        record().journeyEnd(0, "d1");
        runServices();
        await(() -> logged("wlllx handleMessage ===== 4") == 1);
        assertEquals(rejected, backlog());
    }

    private void logIn() throws Exception {
        user().setUserInfo("d1|r1|tok,x");
        runServices();
        // Login counts as done once the push service logs the backend's accepted reply for account
        // d1.
        await(() -> logged("wl pushState ======= login : {Account=d1, Accepted=true}") == 1);
    }

    @Test
    public void aDispatchedOrderReachesThePageCallback() throws Exception {
        logIn();
        user().orderPushInfo("onPush", "t1");
        // backend.push must report 1. The page then receives the order re-serialized, with the
        // number 42 arriving as 42.0.
        assertEquals(1, backend.push("d1", "{\"OrderID\":42}"));
        await(() -> EncryptUtil.decodeParam(shadowOf(webView).getLastLoadedUrl()).equals("javascript:onPush(\"{\"OrderID\":42.0}\")"));
    }

    @Test
    public void aRestartWithoutItsIntentStillConnects() throws Exception {
        ServiceController<PushService> push = Robolectric.buildService(PushService.class).create();
        // A null intent is what the system passes on a sticky restart. The service must still
        // connect, and it logs an empty account with a rejected login.
        push.get().onStartCommand(null, 0, 1);
        await(() -> logged("wl pushState ======= login : {Account=, Accepted=false}") == 1);
        push.destroy();
    }

    @Test
    public void clearUserInfoStopsBothServicesAndNoReconnectFollows() throws Exception {
        logIn();
        user().clearUserInfo();
        int[] stopped = {0};
        // Both services must be stopped, as counted by the stop handler.
        services.update(app, intent -> { }, intent -> stopped[0]++);
        assertEquals(2, stopped[0]);
        // After six seconds on the looper, only the one "begin" log from the earlier login may
        // exist, so no reconnect was scheduled after the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, logged("wl pushState ======= begin"));
    }
}
