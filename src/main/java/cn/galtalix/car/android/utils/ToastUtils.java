package cn.galtalix.car.android.utils;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Shows text on the activity's main thread, so any thread may call it.
     */
    public void show(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
