/*
 * Process-wide singleton that holds the order MainActivity sets and turns a return into two
 * requests. returnCar shows a LoadingDialog over the calling activity, dismisses it on any reply,
 * and on acceptance calls the ReturnCarListener, which then calls submitBackground.
 * submitBackground's reply goes to whatever listener setListener last stored. setOrder must run
 * before either request, since both read the order's IDs.
 */
package cn.galtalix.car.android.service.returncar;

import android.app.Activity;
import android.content.Context;

import cn.chuangyou.car.chuxing.R;
import cn.galtalix.car.android.entity.OrderEntity;
import cn.galtalix.car.android.net.OnDataUpdateListener;
import cn.galtalix.car.android.net.OrderRequests;
import cn.galtalix.car.android.utils.CommonUtils;
import cn.galtalix.car.android.view.LoadingDialog;

/**
 * Holds the current order and returns its car: returnCar asks the server, and once the server
 * accepts, the ReturnCarListener ends the order with submitBackground.
 */
public class ReturnCarService {

    private static ReturnCarService instance;

    private final Context context;
    /**
     * Null until setOrder. returnCar and submitBackground dereference it and throw
     * NullPointerException without it.
     */
    private OrderEntity order;
    private OnDataUpdateListener listener;

    private ReturnCarService(Context context) {
        this.context = context;
    }

    public static synchronized ReturnCarService getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, because the instance lives in a static field and
            // would otherwise hold the first caller's activity for good.
            instance = new ReturnCarService(context.getApplicationContext());
        }
        return instance;
    }

    public OrderEntity getOrder() {
        return order;
    }

    public void setOrder(OrderEntity order) {
        this.order = order;
    }

    public void setListener(OnDataUpdateListener listener) {
        this.listener = listener;
    }

    public void returnCar(Activity activity, String code, String type, String remark, final ReturnCarRequests.ReturnCarListener returnCarListener) {
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.setMessage(activity.getString(R.string.loading));
        dialog.show();
        ReturnCarRequests.returnCar(activity, order.getEVCInfo().getRLID(), order.getEVCInfo().getEVCID(), code, type, remark, new OnDataUpdateListener() {
            @Override
            public boolean onDataUpdate(Object replyType, Object data) {
                CommonUtils.dismissDialog(dialog);
                // OrderRequests has already toasted the refusal, so the return listener is not
                // called and the order stays open.
                if (replyType.equals(OrderRequests.REFUSED)) {
                    return false;
                }
                returnCarListener.returnCarInBackground();
                return true;
            }
        });
    }

    /**
     * Ends the order; the reply goes to the listener that setListener took.
     */
    public void submitBackground(ReturnCarRequests.ReturnCarListener returnCarListener, String remark) {
        ReturnCarRequests.submitBackground(context, order.getEVCInfo().getRLID(), order.getEVCInfo().getEVCID(), remark, new OnDataUpdateListener() {
            @Override
            public boolean onDataUpdate(Object type, Object data) {
                // With no listener registered, the reply is dropped and false is returned.
                return listener != null && listener.onDataUpdate(type, data);
            }
        });
    }
}
