/*
 * Shows a short toast from any thread by handing the work to the activity's UI thread. Called on
 * that thread, the work runs at once.
 */
package cn.galtalix.car.android.utils;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtils {

    public void show(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
