/*
 * Two small helpers: a connectivity check, and a dialog dismissal that tolerates null and
 * already-closed dialogs.
 */
package cn.galtalix.car.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.galtalix.car.android.view.LoadingDialog;

public class CommonUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no network at all, and that counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    public static void dismissDialog(LoadingDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
