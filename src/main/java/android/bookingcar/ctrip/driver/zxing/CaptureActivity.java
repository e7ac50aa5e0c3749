/*
 * Scans a code from the camera preview. onResume opens the camera and starts an off-screen preview
 * with this activity as the frame callback. Each frame is decoded with zxing, and the first one
 * that decodes ends the activity with RESULT_OK and its text in "codedContent". onPause releases
 * the camera whenever the screen leaves the foreground.
 */
package android.bookingcar.ctrip.driver.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫描页：用 zxing 解码相机预览帧，解出的文字以 "codedContent" 返回
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback {

    private Camera camera;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            // An unattached SurfaceTexture gives the preview a target without any view, so frames
            // reach the callback even though nothing is drawn.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // If the camera cannot be opened or started, the screen closes without setting a
            // result, so the caller receives RESULT_CANCELED.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before stopping so that no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            // 本帧没有可识别的码，继续等下一帧
            return;
        } finally {
            // Runs after every attempt, whether a code was found or not, so no state carries over
            // into the next frame.
            reader.reset();
        }
        setResult(RESULT_OK, new Intent().putExtra("codedContent", result.getText()));
        finish();
    }
}
