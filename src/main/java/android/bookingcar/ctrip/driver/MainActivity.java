/*
 * Hosts MainFragment as the whole content view. The fragment is added only on a fresh start,
 * because after recreation the fragment manager restores the one it already had, and adding
 * another would stack two.
 */
package android.bookingcar.ctrip.driver;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainFragment()).commit();
        }
    }
}
