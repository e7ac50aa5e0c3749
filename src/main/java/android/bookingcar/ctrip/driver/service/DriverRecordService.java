/*
 * Periodically uploads the driver's current position to a recording endpoint and keeps failed
 * uploads on disk so they can be resent later. onStartCommand takes the order, driver and city
 * from the intent and starts one Timer. Each tick runs on the timer thread, builds a request and
 * posts it, and the HTTP callbacks report the result to mHandler as a message code. The handler
 * then saves a failed batch under its order ID, clears that entry after a success, or, when no
 * order is active, resends stored batches one at a time through makeUpDBRecord.
 * localFailRecordList is the in-memory copy of the local record file and is shared by all of these
 * paths.
 */
package android.bookingcar.ctrip.driver.service;

import android.app.ActivityManager;
import android.app.Service;
import android.bookingcar.ctrip.driver.base.Application;
import android.bookingcar.ctrip.driver.ohhttp.OkHttpUtils;
import android.bookingcar.ctrip.driver.ohhttp.callback.JsonCallBack;
import android.bookingcar.ctrip.driver.util.CarDriverConstant;
import android.bookingcar.ctrip.driver.util.ConfigUtil;
import android.bookingcar.ctrip.driver.util.DateUtil;
import android.bookingcar.ctrip.driver.util.LocateUtil;
import android.bookingcar.ctrip.driver.util.LogUtil;
import android.bookingcar.ctrip.driver.util.StorageUtil;
import android.bookingcar.ctrip.driver.util.StringUtil;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverRecordService extends Service {

    /**
     * Order being recorded. A value of 0 means no active order: failures are then not saved, and a
     * successful tick starts the resend path instead.
     */
    private long orderId = 0;

    private String cityName = "";

    private String driverId = "";

    /**
     * Created once by loopRecordDriverLocation and cancelled in onDestroy.
     */
    private Timer recordTimer = null;

    /**
     * Failed batches keyed by the order ID as a string, e.g. "123" -> {OrderID, DriverID,
     * CityName, DrivingRecords}. The map is written to CarDriverConstant.LOCAL_RECORD_FILE after
     * each change.
     */
    private JSONObject localFailRecordList = new JSONObject();
    /**
     * Points sent in the latest tick. serviceFail stores exactly this array, so the saved batch is
     * whatever the last request carried.
     */
    private JSONArray driverRecordParam = new JSONArray();

    private double longitude = 0.0;

    private double latitude = 0.0;

    private String url = "";

    /**
     * Bound to the looper of the thread that creates the service. Every code below is therefore
     * handled there one at a time, even though the timer task and the HTTP callbacks run on other
     * threads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            url = CarDriverConstant.DOMAIN_NAME + CarDriverConstant.DRIVER_LOOP_RECORD_URL;

            // Codes: 0 means the upload failed with an error, 1 means the upload was accepted and
            // 2 means it was rejected. 4 means a resend failed and 5 means a resend was accepted.
            switch (msg.what){
                case 0:
                    LogUtil.e("wl handleMessage ===== " + msg.what);
                    // service record param fail
                    serviceFail();
                    break;

                case 1:
                    LogUtil.e("wl handleMessage ===== " + msg.what);
                    // With an active order, a success means the request carried every saved point
                    // for that order. The stored entry is therefore dropped and the file is
                    // rewritten.
                    if (orderId != 0){
                        isMakeUp = false;

                        // isNull is also true for an absent key, so the file is only rewritten
                        // when this order actually had a saved entry.
                        if (localFailRecordList != null && !localFailRecordList.isNull(orderId + "")){
                            localFailRecordList.remove(orderId + "");
                            StorageUtil.getInstance().setFileString(Application.getBaseApplicationContext(),
                                    CarDriverConstant.LOCAL_RECORD_FILE, localFailRecordList.toString(), Context.MODE_PRIVATE);
                        }

                    }else if (!isMakeUp){
                        LogUtil.e("wlllx isMakeUp ===== false");
                        // Without an order, a successful tick is the cue to drain stored batches.
                        // isMakeUp keeps a second resend chain from starting while one is in
                        // flight.
                        makeUpDBRecord();
                    }else {
                        LogUtil.e("wlllx isMakeUp ===== true");
                    }
                    break;
                case 2:
                    LogUtil.e("wl handleMessage ===== " + msg.what);
                    // record param fail
                    serviceFail();
                    break;
                case 4:
                    // remake up fail
                    LogUtil.e("wlllx handleMessage ===== " + msg.what);
                    // Clearing the flag lets a later successful tick without an order retry. The
                    // unsent entry stays in the list and is written back to the file.
                    isMakeUp = false;

                    LogUtil.e("wlllx localFailRecordList 444 ===== " + String.valueOf(localFailRecordList) != null ? "null" : localFailRecordList.toString());
                    if (localFailRecordList != null){
                        StorageUtil.getInstance().setFileString(Application.getBaseApplicationContext(),
                                CarDriverConstant.LOCAL_RECORD_FILE, localFailRecordList.toString(), Context.MODE_PRIVATE);
                    }
                    break;
                case 5:
                    // remake up success
                    LogUtil.e("wlllx handleMessage ===== " + msg.what);
                    // The entry just sent is removed by its own OrderID, and then the next stored
                    // batch is sent. Batches therefore go out one after another until the list is
                    // empty, at which point the file is overwritten with an empty JSON array.
                    if (makeUpDBRecordJson != null && localFailRecordList != null){
                        // optString turns the numeric OrderID into the key's string form, e.g. 123
                        // -> "123".
                        String orderId = makeUpDBRecordJson.optString("OrderID");
                        localFailRecordList.remove(orderId);

                        if (localFailRecordList != null && localFailRecordList.length() > 0){
                            makeUpDBRecord();
                        }else {
                            StorageUtil.getInstance().setFileString(Application.getBaseApplicationContext(),
                                    CarDriverConstant.LOCAL_RECORD_FILE, new JSONArray().toString(), Context.MODE_PRIVATE);
                        }
                    }
                    LogUtil.e("wlllx localFailRecordList 555 ===== " + String.valueOf(localFailRecordList) != null ? "null" : localFailRecordList.toString());

                    break;
            }

            LogUtil.e("wl " + "DriverRecordService ");
        }
    };

    private JSONObject makeUpDBRecordJson = null;

    private boolean isMakeUp = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.e("wl onStartCommand");

        // A null intent leaves the previous order, city and driver values in place.
        if (intent != null){
            orderId = intent.getLongExtra("orderId", 0);
            cityName = intent.getStringExtra("cityName");
            driverId = intent.getStringExtra("driverId");

            // A missing or empty city falls back to CarDriverConstant.CITY_NAME.
            cityName = StringUtil.emptyOrNull(cityName) ? CarDriverConstant.CITY_NAME : cityName;
        }

        url = CarDriverConstant.DOMAIN_NAME + CarDriverConstant.DRIVER_LOOP_RECORD_URL;

        // Repeat starts only update the fields. The timer is created once, and its next tick reads
        // the new values.
        loopRecordDriverLocation();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A cancelled Timer cannot be rescheduled, which matches the end of this service instance.
        if (recordTimer != null){
            recordTimer.cancel();
        }

        LogUtil.e("wl onDestroy ======= ");
        super.onDestroy();
    }

    private void loopRecordDriverLocation(){
        if (recordTimer == null){
            recordTimer = new Timer();
            // The first tick runs at once, then one runs every LOOP_RECORD_LOCATION_TIME
            // milliseconds on the Timer's own thread.
            recordTimer.schedule(new RecordTimerTask(), 0, CarDriverConstant.LOOP_RECORD_LOCATION_TIME);
        }
    }

    /**
     * Reads the location, builds the request and starts the post. All bookkeeping of the result is
     * left to mHandler.
     */
    class RecordTimerTask extends TimerTask{

        @Override
        public void run() {
            latitude = LocateUtil.getInstance().getLatitude();
            longitude = LocateUtil.getInstance().getLongitude();

            // A zero coordinate is taken as no fix, so the tick sends nothing and saves nothing.
            if (latitude == 0 || longitude == 0){
                LogUtil.e("wl location fail ===== ");
                return;
            }

            // param driver record
            driverRecordParam = getDriverRecordParam();


            LogUtil.e("wl driverRecord ===== " + driverRecordParam.toString());
            // The request repeats any points saved for this order plus the new one, so a later
            // success also covers the earlier failures.
            JSONObject requestParams = new JSONObject();
            try {
                requestParams.put("OrderID", orderId);
                requestParams.put("DriverID", driverId);
                requestParams.put("CityName", cityName);
                requestParams.put("DrivingRecords", driverRecordParam);

            }catch (Exception e){

            }

            LogUtil.e("wl requestParams ===== " + requestParams.toString());
            LogUtil.e("wl isTest ===== " + (ConfigUtil.getInstance().getEnvironment() ? "true" : "false"));

            // The callbacks only translate the outcome into codes 0, 1 or 2. A null response posts
            // nothing, so that tick is neither saved nor cleared.
            OkHttpUtils.postString().url(url)
                    .content(requestParams.toString())
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .build()
                    .execute(new JsonCallBack() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Message msg = new Message();
                            msg.what = 0;
                            mHandler.sendMessage(msg);
                        }

                        @Override
                        public void onResponse(JSONObject response, int id) {
                            Message msg = new Message();
                            if (response != null){
                                // A missing "status" reads as 0, which counts as success.
                                int status = response.optInt("status");
                                final int orderState = response.optInt("orderState");

                                if (status == 0){
                                    msg.what = 1;
                                    msg.arg1 = orderState;
                                    mHandler.sendMessage(msg);
                                }else {
                                    msg.what = 2;
                                    mHandler.sendMessage(msg);
                                }
                            }
                        }
                    });

        }
    }

    /**
     * is in background
     * @param context
     * @return
     */
    public static boolean isBackground(Context context) {
        // Finds the entry whose process name equals the package name and returns true only when
        // its importance is IMPORTANCE_BACKGROUND. Any other importance, or no matching process,
        // returns false.
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    LogUtil.e("wl === " + "后台 " + appProcess.processName);
                    return true;
                } else {
                    LogUtil.e("wl === " + "前台 " + appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * driver record fail
     */
    private void serviceFail() {
        // Without an order nothing is saved. Otherwise the entry for this order is replaced, not
        // merged, with the last request's points, which already include the points saved earlier.
        if (orderId != 0){
            JSONObject localFailRecordItem = new JSONObject();

            try {
                localFailRecordItem.put("OrderID", orderId);
                localFailRecordItem.put("DriverID", driverId);
                localFailRecordItem.put("CityName", cityName);
                localFailRecordItem.put("DrivingRecords", driverRecordParam);

                if (localFailRecordList == null){
                    localFailRecordList = new JSONObject();
                }
                localFailRecordList.put(orderId + "", localFailRecordItem);

            }catch (Exception e){
                // If building the entry fails, the list is reset to empty and that empty list is
                // written, which drops every saved batch.
                localFailRecordList = new JSONObject();
            }

            StorageUtil.getInstance().setFileString(Application.getBaseApplicationContext(),
                    CarDriverConstant.LOCAL_RECORD_FILE, localFailRecordList.toString(), Context.MODE_PRIVATE);
        }
    }

    /**
     * param driver record
     * @return
     */
    private JSONArray getDriverRecordParam() {
        // Example: if order 123 is saved with DrivingRecords [p1, p2], a tick returns [p1, p2, p3]
        // with the new point last. With no order or no saved entry it returns [p3]. Any failure
        // while adding the point returns an empty array.
        JSONObject localFailRecord = new JSONObject();
        if (orderId != 0){
            localFailRecord = getLocalFailRecordParam();
        }

        JSONArray driverRecords = new JSONArray();
        JSONObject driverRecord = new JSONObject();

        try {
            if (localFailRecord != null){
                JSONArray localRecords = localFailRecord.optJSONArray("DrivingRecords");
                driverRecords =  null == localRecords ? new JSONArray() : localRecords;
            }

            driverRecord.put("CurrentLongitude", longitude);
            driverRecord.put("CurrentLatitude", latitude);

            String celTime = DateUtil.getCalendarStrBySimpleDateFormat(DateUtil.getCurrentCalendar(), 2);
            LogUtil.e("wl celTime ===== " + celTime);

            driverRecord.put("CelTime", celTime);

            driverRecords.put(driverRecord);

        }catch (Exception e){
            driverRecords = new JSONArray();
        }

        return driverRecords;
    }

    /**
     * get local driver record param
     * @return
     */
    private JSONObject getLocalFailRecordParam() {
        JSONObject localFailRecord = null;
        String localRecord = StorageUtil.getInstance().getFileString(Application.getBaseApplicationContext(), CarDriverConstant.LOCAL_RECORD_FILE);
        LogUtil.e("wl localRecord ===== " + localRecord);
        // Side effect: a readable file replaces localFailRecordList with its parsed content. An
        // empty file, or one that does not parse as a JSON object, leaves the field unchanged and
        // returns null.
        if (!StringUtil.emptyOrNull(localRecord)){
            try {
                localFailRecordList = new JSONObject(localRecord);
                if (localFailRecordList != null){
                    for (Iterator iterator = localFailRecordList.keys(); iterator.hasNext();){
                        String tempOrderId = iterator.next().toString();

                        // Keys are compared as strings, so only the entry saved for the current
                        // orderId is returned.
                        if (tempOrderId.equals(orderId + "")){
                            localFailRecord = localFailRecordList.optJSONObject(tempOrderId);
                        }
                    }
                }
            }catch (Exception e){
            }
        }

        return localFailRecord;
    }

    private void makeUpDBRecord() {
        // The flag stays set until a resend fails or nothing is found to send, which blocks
        // further resend starts from code 1.
        isMakeUp = true;

        makeUpDBRecordJson = null;

        // An empty in-memory list is refilled from the file. Only that reload is needed here, not
        // the returned entry.
        if (localFailRecordList == null || localFailRecordList.length() < 1){
            LogUtil.e("localFailRecordList1 " + "null");
            getLocalFailRecordParam();
        }

        if (localFailRecordList != null && localFailRecordList.length() > 0){
            // Each non-null entry overwrites the previous pick, so the batch sent is the last one
            // in key iteration order.
            for (Iterator iterator = localFailRecordList.keys(); iterator.hasNext();){
                String tempOrderId = iterator.next().toString();

                JSONObject localFailRecord = localFailRecordList.optJSONObject(tempOrderId);
                if (localFailRecord != null){
                    makeUpDBRecordJson = localFailRecord;
                }
            }
        }
        LogUtil.e("wlllx localFailRecordList2 ===== " + localFailRecordList == null && localFailRecordList.length() >= 1 ? ("data:" + localFailRecordList.toString()) : "null");
        if (makeUpDBRecordJson != null){
            LogUtil.e("wlllx makeUpDBRecordJson ===== " + makeUpDBRecordJson.toString());
            // The stored entry already has the full request shape, so it is posted unchanged. The
            // result comes back as code 5 on success, and as code 4 on an error or a non-zero
            // status.
            OkHttpUtils.postString().url(CarDriverConstant.DOMAIN_NAME + CarDriverConstant.DRIVER_LOOP_RECORD_URL)
                    .content(makeUpDBRecordJson.toString())
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .build()
                    .execute(new JsonCallBack() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Message msg = new Message();
                            msg.what = 4;
                            mHandler.sendMessage(msg);
                        }

                        @Override
                        public void onResponse(JSONObject response, int id) {
                            Message msg = new Message();
                            if (response != null){
                                int status = response.optInt("status");

                                if (status == 0){
                                    msg.what = 5;
                                    mHandler.sendMessage(msg);
                                }else {
                                    msg.what = 4;
                                    mHandler.sendMessage(msg);
                                }
                            }
                        }
                    });
        }else {
            LogUtil.e("wlllx makeUpDBRecordJson ===== null");
            // With nothing to send, the flag is cleared so a later tick can try again.
            isMakeUp = false;
        }
    }
}
