/*
 * Drives MainActivity, ReturnCarOperaActivity and CaptureActivity under Robolectric against a
 * fresh stub server for each test. It checks the button states, the return-point list, the pinned
 * prompt, the network and camera-permission guards, and both return paths through to MainActivity
 * reopening. open sets the order and waits for the return-type reply, and scan goes on to feed
 * CaptureActivity a synthetic QR frame. Server state is read back through inUse rather than from
 * the app.
 */
package cn.galtalix.car.android.activity;

import static cn.galtalix.car.android.ServerReplacement.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import cn.chuangyou.car.chuxing.R;
import cn.galtalix.car.android.ServerReplacement;
import cn.galtalix.car.android.entity.OrderEntity;
import cn.galtalix.car.android.service.returncar.ReturnCarService;
import cn.galtalix.car.android.utils.qrcode.CaptureActivity;

/**
 * The return-car jobs against stubs/server.py: RL1001 rents EVC01 (scan return, "02"), RL1002 rents EVC02 ("01").
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnCarTest {

    @Rule
    public ServerReplacement server = new ServerReplacement();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void mainLoadsTheOrderAndLeadsToTheReturnScreen() throws Exception {
        // The type-1 reply comes from a background thread, so the button is checked through
        // waitUntil rather than right after setup().
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button returnCar = main.findViewById(R.id.btnReturnCar);
        waitUntil(returnCar::isEnabled);
        assertEquals("RL1001", ReturnCarService.getInstance(app).getOrder().getEVCInfo().getRLID());
        returnCar.performClick();
        assertEquals(ReturnCarOperaActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A second instance, built with result = return, has to show order_ended straight after
        // setup(), before any reply.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("result", "return")).setup().get();
        assertEquals(app.getString(R.string.order_ended), ((TextView) main.findViewById(R.id.txtOrderState)).getText().toString());
    }

    @Test
    public void screenListsTheReturnPointsAndTheirCount() throws Exception {
        // Only create() runs, so the count text can be read before the return-points reply and
        // shows the formatted 0.
        ReturnCarService.getInstance(app).setOrder(new OrderEntity("RL1001", "EVC01"));
        ReturnCarOperaActivity screen = Robolectric.buildActivity(ReturnCarOperaActivity.class).create().get();
        ListView list = screen.findViewById(R.id.listReturnPoint);
        // returnPointCountText is private and read by reflection, so renaming that field breaks
        // this test.
        Field countField = ReturnCarOperaActivity.class.getDeclaredField("returnPointCountText");
        countField.setAccessible(true);
        TextView count = (TextView) countField.get(screen);
        assertEquals(app.getString(R.string.appoint_return_car_point, 0), count.getText().toString());

        waitUntil(() -> list.getAdapter() != null);
        // After the reply the adapter holds six rows, written as 3 + 3, while the count text
        // reports 3.
        assertEquals(3 + 3, list.getAdapter().getCount());
        assertEquals("火车站东广场 P2", list.getAdapter().getItem(4));
        assertEquals(app.getString(R.string.appoint_return_car_point, 3), count.getText().toString());
    }

    @Test
    public void buttonFollowsTheReturnType() throws Exception {
        // RL1001's stub return type gives the scan_return_car label, and RL1002's gives car_back.
        assertEquals(app.getString(R.string.scan_return_car), button(open("RL1001", "EVC01")).getText().toString());
        assertEquals(app.getString(R.string.car_back), button(open("RL1002", "EVC02")).getText().toString());
    }

    @Test
    public void promptIsPinnedOnceTheFirstHeaderScrollsOff() throws Exception {
        ReturnCarOperaActivity screen = open("RL1001", "EVC01");
        ListView list = screen.findViewById(R.id.listReturnPoint);
        // The arguments are the first visible item, the visible count and the total. With item 1
        // first the prompt must show, and with item 0 first it must hide.
        shadowOf(list).getOnScrollListener().onScroll(list, 1, 3, 6);
        assertTrue(screen.findViewById(R.id.includePrompt).isShown());
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 3, 6);
        assertFalse(screen.findViewById(R.id.includePrompt).isShown());
    }

    @Test
    public void tapWithoutNetworkOrCameraOnlyToastsOrAsks() throws Exception {
        ReturnCarOperaActivity screen = open("RL1002", "EVC02");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the tap must only toast network_ungelivable and must not reach
        // the permission request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        button(screen).performClick();
        assertEquals(app.getString(R.string.network_ungelivable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getLastRequestedPermission());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        button(screen).performClick();
        // Robolectric records the request both as the last requested permission and as a started
        // activity with ACTION_REQUEST_PERMISSIONS. No further activity and no loading dialog may
        // follow, so CaptureActivity is not opened without the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void scanReturnIsRefusedForAnotherCarsCodeAndEndsTheOrderWithItsOwn() throws Exception {
        scan("CAR-EVC02-91C4");
        // Another car's code is refused: once the loading dialog closes, the toast holds the
        // server's message and RL1001 is still in use.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("二维码与车辆不符", ShadowToast.getTextOfLatestToast());
        assertTrue(server.inUse("RL1001", "EVC01"));

        CaptureActivity capture = scan("CAR-EVC01-7F3A");
        waitUntil(() -> !server.inUse("RL1001", "EVC01"));
        // Advances the main looper clock 2 s so CaptureActivity's delayed MainActivity intent
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertReturnedToMain(shadowOf(capture).getNextStartedActivity());
    }

    @Test
    public void tellReturnEndsTheOrderAndOpensMainTwoSecondsLater() throws Exception {
        ReturnCarOperaActivity screen = open("RL1002", "EVC02");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        button(screen).performClick();
        // The car_back tap ends RL1002 without any scan.
        waitUntil(() -> !server.inUse("RL1002", "EVC02"));
        // At 1900 ms nothing has started; the next 100 ms reaches the 2000 ms delay, and
        // MainActivity follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(screen).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertReturnedToMain(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Opens the return-car screen for the order, once the server has told its return type.
     */
    private ReturnCarOperaActivity open(String rlId, String evcId) throws Exception {
        ReturnCarService.getInstance(app).setOrder(new OrderEntity(rlId, evcId));
        ActivityController<ReturnCarOperaActivity> controller = Robolectric.buildActivity(ReturnCarOperaActivity.class).create();
        // The type-5 reply has not been delivered yet: create() leaves the main looper alone.
        button(controller.get()).setText("");
        controller.start().resume().visible();
        // Because the text was cleared first, a label from the layout cannot end this wait; only
        // the type-5 reply setting the label does.
        waitUntil(() -> button(controller.get()).length() > 0);
        return controller.get();
    }

    private Button button(ReturnCarOperaActivity screen) {
        return screen.findViewById(R.id.btnScanReturnCar);
    }

    /**
     * Taps the scan button for RL1001, then shows CaptureActivity a preview frame holding code.
     */
    private CaptureActivity scan(String code) throws Exception {
        // Scanning needs RL1001, whose return type leads to CaptureActivity, and the camera
        // permission must be granted before the tap.
        ReturnCarOperaActivity screen = open("RL1001", "EVC01");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        button(screen).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        // The screen must pass calling = 2 to CaptureActivity.
        assertEquals(2, intent.getIntExtra("calling", 0));

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder's callbacks are driven by hand, so surfaceCreated opens the camera and
        // installs the preview callback.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // A white 640 x 480 NV21 frame (the camera's preview size) with the code in its luminance.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
        for (int i = 0; i < frame.length; i++) {
            // Only the first 300 rows and 300 columns of the Y plane carry the code. Byte i is
            // pixel (i % 640, i / 640), so i = 641 is QR pixel (1, 1). Set QR pixels become 0 and
            // everything else 0xFF, including the chroma bytes after 307200.
            frame[i] = i < 300 * 640 && i % 640 < 300 && qr.get(i % 640, i / 640) ? 0 : (byte) 0xFF;
        }
        Field camera = CaptureActivity.class.getDeclaredField("camera");
        camera.setAccessible(true);
        // camera is private in CaptureActivity. The shadow hands the frame to onPreviewFrame as a
        // real preview would.
        shadowOf((Camera) camera.get(capture)).invokePreviewCallback(frame);
        return capture;
    }

    private void assertReturnedToMain(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("return", intent.getStringExtra("result"));
    }
}
