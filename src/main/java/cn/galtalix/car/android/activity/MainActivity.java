/*
 * Fetches the current order when the screen is created and stores its RLID and EVCID in the shared
 * ReturnCarService. Only after that does it enable btnReturnCar, so the return screen the button
 * opens can rely on an order already being set.
 */
package cn.galtalix.car.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import cn.chuangyou.car.chuxing.R;
import cn.galtalix.car.android.entity.OrderEntity;
import cn.galtalix.car.android.net.OnDataUpdateListener;
import cn.galtalix.car.android.net.OrderRequests;
import cn.galtalix.car.android.service.returncar.ReturnCarService;

/**
 * Launcher: loads the current order and leads to the return-car screen. Opened with result =
 * "return", it shows that the order has just ended.
 */
public class MainActivity extends Activity implements OnDataUpdateListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The extra is compared through the literal, so an intent without it, where getStringExtra
        // gives null, leaves the state text as the layout sets it.
        if ("return".equals(getIntent().getStringExtra("result"))) {
            ((TextView) findViewById(R.id.txtOrderState)).setText(R.string.order_ended);
        }
        OrderRequests.getCurrentOrder(this, this);
    }

    public void openReturnCar(View view) {
        startActivity(new Intent(this, ReturnCarOperaActivity.class));
    }

    @Override
    public boolean onDataUpdate(Object type, Object data) {
        // Boxed values are compared here, so REFUSED (-1) and any other request's reply return
        // false and leave the button disabled.
        if (!type.equals(1)) {
            return false;
        }
        JSONObject order = (JSONObject) data;
        // optString gives an empty string for a missing key, so a reply without RLID or EVCID
        // still stores an order.
        ReturnCarService.getInstance(this).setOrder(new OrderEntity(order.optString("RLID"), order.optString("EVCID")));
        findViewById(R.id.btnReturnCar).setEnabled(true);
        return true;
    }
}
