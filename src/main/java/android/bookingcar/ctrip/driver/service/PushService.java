/*
 * Keeps a SignalR hub connection open to receive pushed orders and rebroadcasts each one inside
 * the app. onStartCommand stores the login credentials and connects: the connection is started,
 * then a Login call is made with the credentials and the current position, and both are waited on.
 * Connection and hub callbacks arrive on library threads and are turned into message codes for
 * handler. The handler logs state changes, reconnects after a close and broadcasts PushOrder
 * payloads. The connection and proxy are static, so all instances of the service share them.
 */
package android.bookingcar.ctrip.driver.service;

import android.app.Service;
import android.bookingcar.ctrip.driver.util.CarDriverConstant;
import android.bookingcar.ctrip.driver.util.LocateUtil;
import android.bookingcar.ctrip.driver.util.LogUtil;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.concurrent.ExecutionException;

import com.github.signalr4j.client.ConnectionState;
import com.github.signalr4j.client.MessageReceivedHandler;
import com.github.signalr4j.client.StateChangedCallback;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.hubs.SubscriptionHandler1;
import com.github.signalr4j.client.transport.ServerSentEventsTransport;

public class PushService extends Service {

    /**
     * Replaced on each connect and set to null by stopConnect.
     */
    private static HubConnection mHubConnection;
    private static HubProxy mHubProxy;

    private String account = "";
    private String password = "";

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Codes 0 to 3 mirror connection states and 4 marks any raw message. 5 marks a closed
            // connection, 11 a LoginResponse and 12 a PushOrder payload carried in obj.
            switch (msg.what){
                case 0:
                    LogUtil.e("wl pushState ======= " + "Connected");
                    break;
                case 1:
                    LogUtil.e("wl pushState ======= " + "disConnected");
                    break;
                case 2:
                    LogUtil.e("wl pushState ======= " + "Connecting");
                    break;
                case 3:
                    LogUtil.e("wl pushState ======= " + "Reconnecting");
                    break;
                case 4:
                    LogUtil.e("wl pushState ======= " + "received");
                    break;
                case 5:
                    // Reconnects five seconds after any close, tearing the old connection down
                    // first.
                    reconnectServer(5000);
                    LogUtil.e("wl pushState ======= " + "closed");
                    break;
                case 11:
                    LogUtil.e("wl pushState ======= " + "login : " + msg.obj.toString());
                    break;
                case 12:
                    sendData2MainProcess(msg.obj);
                    break;
                default:
            }
        }
    };

    /**
     * Reused for every broadcast with action ORDER_PUSH. Each send overwrites the same extra.
     */
    private Intent intent = new Intent("ORDER_PUSH");

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.e("wl onStartCommand");
        LogUtil.e("wl pushState ======= " + "onStartCommand");
        // A null intent keeps the previously stored credentials.
        if (intent != null){
            account = intent.getStringExtra("account");
            password = intent.getStringExtra("password");
        }

        // Runs on every start command, so a repeat start opens a new connection and overwrites the
        // static fields.
        startPushOrder();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.e("wl onDestroy =======");
        super.onDestroy();

        stopConnect();
        // Stopping the connection fires the closed callback (message 5); a destroyed service does
        // not reconnect.
        handler.removeMessages(5);
    }

    private void stopConnect() {
        // Both disconnect and stop are called before the reference is dropped. The proxy is
        // cleared even when there was no connection.
        if (mHubConnection != null){
            mHubConnection.disconnect();
            mHubConnection.stop();

            mHubConnection = null;
        }
        mHubProxy = null;
    }

    private void startPushOrder() {
        connectServer();
    }

    private void connectServer(){
        LogUtil.e("wl pushState ======= " + "begin");
        try {
            // All callbacks and hub subscriptions are registered on this connection before it is
            // started below.
            mHubConnection = new HubConnection(CarDriverConstant.PUSH_SERVICE_URL);
            mHubProxy = mHubConnection.createHubProxy("CarHailingHub");
            ServerSentEventsTransport transport = new ServerSentEventsTransport(mHubConnection.getLogger());

            // Only the new state is forwarded, as codes 0 to 3. Other states post nothing.
            mHubConnection.stateChanged(new StateChangedCallback() {
                @Override
                public void stateChanged(ConnectionState oldState, ConnectionState newState) {
                    Message msg = new Message();
                    switch (newState){
                        case Connected:
                            msg.what = 0;
                            handler.sendMessage(msg);
                            break;
                        case Disconnected:
                            msg.what = 1;
                            handler.sendMessage(msg);
                            break;
                        case Connecting:
                            msg.what = 2;
                            handler.sendMessage(msg);
                            break;
                        case Reconnecting:
                            msg.what = 3;
                            handler.sendMessage(msg);
                            break;
                        default:
                    }
                }
            });

            // Only the fact that a message arrived reaches the handler. The JSON is logged here
            // and not passed on.
            mHubConnection.received(new MessageReceivedHandler() {
                @Override
                public void onMessageReceived(JsonElement json) {
                    LogUtil.e("received JsonElement: "+ json.toString());
                    Message msg = new Message();
                    msg.what = 4;
                    handler.sendMessage(msg);
                }
            });

            // A closed connection becomes code 5, which is what drives the delayed reconnect.
            mHubConnection.closed(new Runnable() {
                @Override
                public void run(){
                    Message msg = new Message();
                    msg.what = 5;
                    handler.sendMessage(msg);
                }
            });

            mHubProxy.on("LoginResponse", new SubscriptionHandler1<Object>() {
                @Override
                public void run(Object msg) {
                    try {
                        Message message = new Message();
                        message.what = 11;
                        message.obj = msg;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, Object.class);

            // The raw payload object is passed on in obj and serialized later by
            // sendData2MainProcess.
            mHubProxy.on("PushOrder", new SubscriptionHandler1<Object>() {
                @Override
                public void run(Object msg) {
                    try {
                        Message message = new Message();
                        message.what = 12;
                        message.obj = msg;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, Object.class);

            // get() waits for the start to finish before logging in. A failure lands in the outer
            // catch and skips Login.
            mHubConnection.start(transport).get();

            try {
                double lat = LocateUtil.getInstance().getLatitude();
                double lng = LocateUtil.getInstance().getLongitude();

                // Arguments are sent in the order account, password, longitude, latitude, then the
                // fixed 1. The inner catch separates a login failure from a failed start in the
                // logs.
                mHubProxy.invoke("Login", account, password, lng, lat, 1).get();
            } catch (InterruptedException e) {
                LogUtil.e("wl pushState ======= " + "Connected Exception1");
                e.printStackTrace();
            } catch (ExecutionException e) {
                LogUtil.e("wl pushState ======= " + "Connected Exception2");
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * reconnect server
     * @param delayMillis
     */
    private void reconnectServer(long delayMillis) {
        // The old connection is closed before the delay begins.
        stopConnect();

        // Created on the handler's thread, so connectServer later runs on that same looper after
        // delayMillis.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectServer();
            }
        }, delayMillis);
    }

    /**
     * send pushed order as broadcast
     * @param object
     */
    private void sendData2MainProcess(Object object) {
        // Gson turns the pushed object into a JSON string, and setPackage limits delivery to
        // receivers in this app.
        if (object != null){
            Gson gson = new Gson();
            String pushOrder = gson.toJson(object);

            intent.putExtra("server_push_order", pushOrder);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

}
