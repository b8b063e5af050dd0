/*
 * Owns the camera for the life of its preview surface: surfaceCreated opens it and starts frames
 * flowing to onPreviewFrame, and surfaceDestroyed releases it. Each frame's luminance is tried as
 * a QR code. The first success stops frame delivery and asks ReturnCarService to return the car
 * with the decoded text. Once the server accepts, returnCarInBackground ends the order and reopens
 * MainActivity with result = return two seconds later.
 */
package cn.galtalix.car.android.utils.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import cn.galtalix.car.android.activity.MainActivity;
import cn.galtalix.car.android.service.returncar.ReturnCarRequests;
import cn.galtalix.car.android.service.returncar.ReturnCarService;

/**
 * Reads the car's QR code from the camera's preview frames with zxing and returns the car with it.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, ReturnCarRequests.ReturnCarListener {

    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open() takes the first back-facing camera. The preview callback is installed
        // before startPreview so frames reach onPreviewFrame from the start.
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The callback is cleared before release so no frame reaches onPreviewFrame with a
        // released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // In the default NV21 format the first width × height bytes are the luminance plane, which
        // is all zxing reads. For 640 × 480 that is 307200 of the 460800 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // 识别成功后不再读取预览帧
            camera.setPreviewCallback(null);
            // The decoded text goes out as the return code, with type "02" and an empty remark;
            // this activity receives the acceptance.
            ReturnCarService.getInstance(this).returnCar(this, text, "02", "", this);
        } catch (ReaderException e) {
            // 本帧没有可识别的二维码，等待下一帧
        }
    }

    @Override
    public void returnCarInBackground() {
        ReturnCarService.getInstance(this).submitBackground(this, "");
        // new Handler() binds to the main looper because this runs inside the reply posted there.
        // MainActivity opens 2000 ms later whether or not the submit reply has come back.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(CaptureActivity.this, MainActivity.class);
                intent.putExtra("result", "return");
                startActivity(intent);
                finish();
            }
        }, 2000);
    }
}
