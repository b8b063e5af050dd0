/*
 * Base for camera screens. In onCreate it points context, activity and listener at the screen
 * itself, so subclasses can hand them to requests. It answers server replies with false unless a
 * subclass overrides onDataUpdate.
 */
package cn.galtalix.car.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.galtalix.car.android.net.OnDataUpdateListener;

/**
 * Base of screens that use the camera and take the server's replies.
 */
public class PhotoPermissionBaseActivity extends Activity implements OnDataUpdateListener {

    protected Context context;
    protected Activity activity;
    protected OnDataUpdateListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        listener = this;
    }

    protected boolean checkPhotoPermission() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Asks with request code 1 and reports false at once, because the user's answer arrives
        // later; callers must stop here rather than open the camera.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        return false;
    }

    @Override
    public boolean onDataUpdate(Object type, Object data) {
        return false;
    }
}
