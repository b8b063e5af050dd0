/*
 * Adds the two return-car requests on top of OrderRequests.request, with reply types 8 and 9. It
 * also holds the callback interface ReturnCarService uses to report that the server accepted a
 * return.
 */
package cn.galtalix.car.android.service.returncar;

import android.content.Context;

import cn.galtalix.car.android.net.OnDataUpdateListener;
import cn.galtalix.car.android.net.OrderRequests;

public class ReturnCarRequests {

    public interface ReturnCarListener {

        /**
         * Called on the main thread once returnCar's reply is anything but REFUSED;
         * CaptureActivity answers by ending the order.
         */
        void returnCarInBackground();
    }

    /**
     * 还车：类型 8
     */
    public static void returnCar(Context context, String rlId, String evcId, String code, String type, String remark, OnDataUpdateListener listener) {
        OrderRequests.request(context, "order/returnCar", 8, listener, "rlid", rlId, "evcid", evcId, "code", code, "type", type, "remark", remark);
    }

    /**
     * 后台提交，结束订单：类型 9
     */
    public static void submitBackground(Context context, String rlId, String evcId, String remark, OnDataUpdateListener listener) {
        OrderRequests.request(context, "order/submit", 9, listener, "rlid", rlId, "evcid", evcId, "remark", remark);
    }
}
