/*
 * Shows the app's page in a CarDriverWebView and passes order pushes to it. onCreateView builds
 * and loads the view and registers a receiver for "ORDER_PUSH" broadcasts; onDestroyView
 * unregisters it, so the receiver lives exactly as long as the view. Each broadcast's
 * "server_push_order" text is handed to the web view's userInfoUtil listener.
 */
package android.bookingcar.ctrip.driver;

import android.bookingcar.ctrip.driver.base.CarBaseFragment;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.bookingcar.ctrip.driver.ohhttp.OrderPushListener;
import android.bookingcar.ctrip.driver.util.CarDriverConstant;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainFragment extends CarBaseFragment {

    private CarDriverWebView webView;

    // PushService 推送的订单交给页面
    private final BroadcastReceiver orderPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // webView is assigned in onCreateView before the receiver is registered, so it is
            // already set whenever a broadcast can arrive.
            OrderPushListener listener = webView.userInfoUtil;
            listener.backData(intent.getStringExtra("server_push_order"));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new CarDriverWebView(getActivity());
        webView.initWebView(this, CarDriverConstant.DOMAIN_NAME + CarDriverConstant.MAIN_LOAD_URL);
        getActivity().registerReceiver(orderPushReceiver, new IntentFilter("ORDER_PUSH"));
        return webView;
    }

    @Override
    public void onDestroyView() {
        // This call must pair with the registerReceiver in onCreateView; unregistering a receiver
        // that is not registered throws.
        getActivity().unregisterReceiver(orderPushReceiver);
        super.onDestroyView();
    }
}
