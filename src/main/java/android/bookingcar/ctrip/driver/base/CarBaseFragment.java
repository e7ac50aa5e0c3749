/*
 * Empty Fragment subclass with only a public no-argument constructor.
 */
package android.bookingcar.ctrip.driver.base;

import android.support.v4.app.Fragment;

public class CarBaseFragment extends Fragment {

    public CarBaseFragment() {
    }

}
