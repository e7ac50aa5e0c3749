/*
 * Lets page script open the system camera: callNativeCamera builds an image-capture intent that
 * asks for the photo to be written to a new timestamped JPEG in a folder under the shared Pictures
 * directory, then starts it from the host activity.
 */
package android.bookingcar.ctrip.driver.h5.utils;

import android.app.Activity;
import android.bookingcar.ctrip.driver.base.CarDriverWebView;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CarH5Camera extends H5WebUtil {

    public CarH5Camera(CarDriverWebView webView, Activity currentActivity) {
        super(webView, currentActivity);
    }

    public CarH5Camera() {

    }

    public static final String TAG = "H5Camera";

    @JavascriptInterface
    public void callNativeCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri fileUri = getMediaFileUri();
        intent.putExtra("orientation", 0);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        intent.putExtra("return-data", true);
        // The outcome comes back to the host activity's result handler, tagged with request code
        // 1001.
        currentActivity.startActivityForResult(intent, 1001);
    }

    /**
     * Returns null when the folder is missing and cannot be created.
     */
    private static Uri getMediaFileUri() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "i租车宝");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // The timestamp only goes down to the second, so two captures in the same second get the
        // same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return Uri.fromFile(new File(mediaStorageDir.getPath() + File.separator +
                "IMG_" + timeStamp + ".jpg"));
    }

}
