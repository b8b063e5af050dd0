/*
 * Screen for returning the car of the current order. It reads the order held by ReturnCarService
 * and issues two OrderRequests calls: one for the return points, one for the return type. The
 * points are shown in a ListView below three header views. onDataUpdate handles two update types:
 * type 5 sets the return type and the button label, and type 7 fills the list and the count.
 * Tapping the button runs scanReturnCar, which opens CaptureActivity when the type is "02" and
 * otherwise asks ReturnCarService to return the car directly; returnCarInBackground starts a
 * background submission and opens MainActivity two seconds later.
 */
package cn.galtalix.car.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.galtalix.car.android.service.returncar.ReturnCarService;
import cn.galtalix.car.android.service.returncar.ReturnCarRequests;
import cn.galtalix.car.android.adapter.ReturnPointAdapter;
import cn.galtalix.car.android.net.OrderRequests;
import cn.galtalix.car.android.entity.OrderEntity;
import cn.galtalix.car.android.utils.CommonUtils;
import cn.galtalix.car.android.utils.ToastUtils;
import cn.galtalix.car.android.utils.qrcode.CaptureActivity;
import cn.chuangyou.car.chuxing.R;

import java.util.List;

public class ReturnCarOperaActivity extends PhotoPermissionBaseActivity implements ReturnCarRequests.ReturnCarListener {

    /**
     * 订单的 RLID
     */
    private String rlId;
    /**
     * 订单的 EVCID
     */
    private String evcId;
    /**
     * 执行还车类型，"02" 为扫码还车
     */
    private String returnType;
    /**
     * 可还车点列表
     */
    private ListView returnPointList;
    /**
     * 滑动列表后自动浮在屏幕上方的操作提示
     */
    private LinearLayout promptLayout;
    /**
     * 可还车点数量
     */
    private TextView returnPointCountText;

    /**
     * Order matters: loadOrderInfo fills rlId and evcId, which both requests read, so it runs
     * first; initViews creates returnPointList, returnPointCountText and the header views that the
     * onDataUpdate branches write into.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_car_opera);

        // 获取订单信息
        loadOrderInfo();

        // 请求云端可还车点
        loadReturnPoints();
        // 请求服务器是否执行立即还车
        requestReturnCar();

        // 初始化界面
        initViews();
    }

    /**
     * 请求执行立即还车
     * 根据返回的数据判断执行告知还车还是执行扫描二维码
     */
    private void requestReturnCar() {
        //返回类型为“02”则执行扫码还车，否则执行告知还车
        OrderRequests.returnCarRequest(context, rlId, evcId, "", this);
    }

    /**
     * 获取订单信息
     */
    private void loadOrderInfo() {
        // Reads the order held by the ReturnCarService singleton; its EVC info supplies the two
        // ids sent with both requests of this screen.
        OrderEntity order = ReturnCarService.getInstance(context).getOrder();
        rlId = order.getEVCInfo().getRLID();
        evcId = order.getEVCInfo().getEVCID();
    }

    /**
     * 获取可还车点数据
     */
    private void loadReturnPoints() {
        // A list later passed to onDataUpdate under type 7 becomes the adapter and the point
        // count.
        OrderRequests.getReturnPoints(context, rlId, evcId, this);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        returnPointList = findViewById(R.id.listReturnPoint);
        promptLayout = findViewById(R.id.includePrompt);

        // The headers are inflated with a null parent and added to the ListView in order: top
        // prompt, car image, point count.
        View headerPrompt = getLayoutInflater().inflate(R.layout.view_return_car_prompt_top, null);
        View headerCarImage = getLayoutInflater().inflate(R.layout.view_return_car_prompt_center, null);
        View footerPrompt = getLayoutInflater().inflate(R.layout.view_return_car_prompt_bottom, null);

        returnPointCountText = footerPrompt.findViewById(R.id.txtReturnCarPoint);
        // Shows zero points until a list arrives; the format string takes the count as its
        // argument.
        returnPointCountText.setText(getString(R.string.appoint_return_car_point, 0));

        // 添加列表头
        returnPointList.addHeaderView(headerPrompt);
        returnPointList.addHeaderView(headerCarImage);
        // With three headers, positions 0 to 2 are the headers, and the first return point sits at
        // position 3.
        returnPointList.addHeaderView(footerPrompt);

        // 监听列表滑动事件
        returnPointList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // firstVisibleItem counts header views too, so it reaches 1 once the top prompt header
            // has scrolled fully off. From then on the fixed promptLayout stands in for it, and
            // scrolling back to the top hides it again.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 当操作提示不在屏幕内时，使用与listview同步移动的headerview给替换之显示在屏幕上方了。
                if (firstVisibleItem >= 1) {
                    promptLayout.setVisibility(View.VISIBLE);
                } else {
                    promptLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 扫描车辆二维码还车或告知还车
     *
     * @param view
     */
    public void scanReturnCar(View view) {

        // Without a network only a toast is shown and nothing else runs.
        if (!CommonUtils.isNetworkAvailable(this)) {
            new ToastUtils().show(activity, getString(R.string.network_ungelivable));
        } else {

            // Both branches wait for checkPhotoPermission to return true; if it returns false,
            // nothing is started from here.
            if (checkPhotoPermission()) {
                //returnType：02:扫码还车，其它为告知还车
                if ("02".equals(returnType)) {//扫码还车
                    Intent intent = new Intent(activity,CaptureActivity.class);
                    intent.putExtra("calling",2);
                    activity.startActivity(intent);
                } else {//告知还车,直接执行正常还车
                    // Reached for any value other than "02", including null before any type 5
                    // update has arrived; in that case returnCar gets null as the type.
                    ReturnCarService.getInstance(activity.getApplicationContext()).returnCar(activity,"",returnType,"",this);
                    ReturnCarService.getInstance(context).setListener(listener);
                }
            }
        }
    }

    /**
     * The type is cast to Integer, so any other type object throws here; the method returns true
     * for every handled type.
     */
    @Override
    public boolean onDataUpdate(Object type, Object data) {
        super.onDataUpdate(type, data);

        switch ((Integer) type) {
            case 5:
                // Keeps the type for scanReturnCar; for example, data "02" gives the button the
                // scan label, and any other string gives it the plain return label.
                returnType = (String) data;
                Button button = findViewById(R.id.btnScanReturnCar);

                if ("02".equals(data) ) {
                    button.setText(getString(R.string.scan_return_car));
                } else {
                    button.setText(getString(R.string.car_back));
                }
                break;
            case 7:
                // Each update replaces the adapter rather than appending to it, and the count
                // shows the list size; for example, a list of 4 items gives 4 points.
                List dataList = (List) data;
                returnPointList.setAdapter(new ReturnPointAdapter(dataList, this));
                returnPointCountText.setText(getString(R.string.appoint_return_car_point, dataList.size()));
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void returnCarInBackground() {
        Log.d("lzf", "returnCarInBackground: ");
        // Hands the return to the service for background submission, then leaves this screen after
        // a fixed 2000 ms delay.
        ReturnCarService.getInstance(context).submitBackground(this,"");
        // The Handler binds to the calling thread's Looper, so the Runnable runs on that thread 2
        // s later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("result","return");// 告诉MainActivity这是刚结束还车订单
                startActivity(intent);
            }
        }, 2000);
    }
}
