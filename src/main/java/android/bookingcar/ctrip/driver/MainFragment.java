package android.bookingcar.ctrip.driver;

import android.bookingcar.ctrip.driver.base.CarBaseFragment;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.bookingcar.ctrip.driver.util.CarDriverConstant;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainFragment extends CarBaseFragment {

    private CarDriverWebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new CarDriverWebView(getActivity());
        webView.initWebView(this, CarDriverConstant.DOMAIN_NAME + CarDriverConstant.MAIN_LOAD_URL);
        return webView;
    }
}
