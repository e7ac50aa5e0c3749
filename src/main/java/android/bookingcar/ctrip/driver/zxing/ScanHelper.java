/*
 * Starts CaptureActivity from a headless fragment so the result returns to that fragment's
 * onActivityResult and from there to the caller's ScanCallback. The fragment is found by tag or
 * added once. executePendingTransactions attaches it before startActivityForResult is called on
 * it.
 */
package android.bookingcar.ctrip.driver.zxing;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;

/**
 * 打开扫描页并把结果交给回调：一个不带界面的 Fragment 代为接收 onActivityResult
 */
public class ScanHelper {

    private static final String TAG = "ScanHelper";
    private static final int REQUEST_SCAN = 1002;

    private Activity activity;

    public ScanHelper(Activity activity) {
        this.activity = activity;
    }

    public void openScanner(ScanCallback callback) {
        FragmentManager manager = activity.getFragmentManager();
        ResultFragment fragment = (ResultFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ResultFragment();
            manager.beginTransaction().add(fragment, TAG).commit();
            manager.executePendingTransactions();
        }
        // Each call replaces the stored callback, so only the most recent openScanner caller
        // receives the result.
        fragment.callback = callback;
        fragment.startActivityForResult(new Intent(activity, CaptureActivity.class), REQUEST_SCAN);
    }

    public static class ResultFragment extends Fragment {

        private ScanCallback callback;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_SCAN && callback != null) {
                // Any result other than RESULT_OK, including backing out of the scanner, reaches
                // the callback as null.
                callback.callback(resultCode == Activity.RESULT_OK ? data : null);
            }
        }
    }
}
