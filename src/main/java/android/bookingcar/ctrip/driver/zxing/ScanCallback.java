package android.bookingcar.ctrip.driver.zxing;

import android.content.Intent;

/**
 * Called on the main thread from the fragment's onActivityResult.
 */
public interface ScanCallback {

    /**
     * @param data 扫描结果（extra "codedContent"），取消时为 null
     */
    void callback(Intent data);
}
