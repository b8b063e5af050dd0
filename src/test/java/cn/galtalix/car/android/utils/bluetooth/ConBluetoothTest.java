/*
 * JUnit builds a fresh instance for each test, so each test starts with a new activity,
 * LoadingDialog and ConBluetooth constructed with "0815". Tests call sendData, which must start a
 * scan, and then connect, which plays the box's scan answer and the GATT connection. The
 * assertions check what ConBluetooth writes, how it paces and repeats writes, how notifications
 * set its status, and how it closes connections and times out a search that finds nothing.
 */
package cn.galtalix.car.android.utils.bluetooth;

import static cn.galtalix.car.android.ServerReplacement.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import cn.galtalix.car.android.view.LoadingDialog;

/**
 * Send, status and disconnect, with Robolectric's Bluetooth shadows as the radio and the box "TLD0815".
 */
@RunWith(RobolectricTestRunner.class)
public class ConBluetoothTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LoadingDialog dialog = new LoadingDialog(activity);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice box = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    private final ConBluetooth bluetooth = new ConBluetooth(activity, "0815", adapter, dialog);

    @Test
    public void sendDataWritesTwentyCharacterChunksTwiceThenDismisses() throws Exception {
        // 45 characters, so the expected chunks are 20, 20 and 5 long: 0–9a–j, then A–T, then
        // uvwxy.
        String text = "0123456789abcdefghijABCDEFGHIJKLMNOPQRSTuvwxy";
        dialog.show();
        bluetooth.sendData(text);
        BluetoothGatt gatt = connect();
        for (int pass = 0; pass < 2; pass++) {
            for (String chunk : new String[]{text.substring(0, 20), text.substring(20, 40), text.substring(40)}) {
                assertTrue(dialog.isShowing());
                // Each chunk is expected after another 500 ms, with the dialog still up before it.
                // The whole message is written twice, six writes in all, and only then is the
                // dialog gone.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                assertEquals(chunk, new String(shadowOf(gatt).getLatestWrittenBytes()));
            }
        }
        assertFalse(dialog.isShowing());

        byte[] last = shadowOf(gatt).getLatestWrittenBytes();
        bluetooth.sendData("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // An empty message writes nothing within 2 s: the latest written array is still the same
        // object.
        assertSame(last, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void notificationsSetTheStatus() throws Exception {
        bluetooth.sendData("open");
        BluetoothGatt gatt = connect();
        // Connecting must first enable notifications by writing ENABLE_NOTIFICATION_VALUE, and the
        // status reads "2" until a notification arrives.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("2", bluetooth.getDeviceStatus());
        // Each pair is a notification text and its expected status; only "S 0 1 ab" gives "1". The
        // text doubles as the assertion message, so a failure names its case.
        String[][] cases = {{"S 0 1 ab", "1"}, {"S 1 0 ab", "0"}, {"S 001 ab", "0"}, {"0 1 a", "0"}};
        for (String[] notification : cases) {
            BluetoothGattCharacteristic characteristic = gatt.getServices().get(0).getCharacteristics().get(0);
            characteristic.setValue(notification[0]);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
            assertEquals(notification[0], notification[1], bluetooth.getDeviceStatus());
        }
    }

    @Test
    public void disconnectClosesTheGattAndTheNextSendConnectsAgain() throws Exception {
        bluetooth.sendData("open");
        BluetoothGatt first = connect();
        bluetooth.disconnect();
        // disconnect must close the GATT it used. The next sendData has to scan and connect again,
        // and "lock" is written 500 ms after that connection.
        assertTrue(shadowOf(first).isClosed());

        bluetooth.sendData("lock");
        BluetoothGatt second = connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("lock", new String(shadowOf(second).getLatestWrittenBytes()));
    }

    @Test
    public void repeatedScanResultsAndASecondSendLeaveOneOpenConnection() throws Exception {
        bluetooth.sendData("open");
        shadowOf(box).setName("TLD0815");
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        List<BluetoothGatt> gatts = shadowOf(box).getBluetoothGatts();
        // Two scan results for the same box before any connection must yield one connectGatt. The
        // box's list records every GATT opened for it.
        scan.onLeScan(box, -60, new byte[0]);
        scan.onLeScan(box, -60, new byte[0]);
        waitUntil(() -> gatts.size() == 1);
        bluetooth.sendData("lock");
        scan.onLeScan(box, -60, new byte[0]);
        // A second send followed by a fresh scan opens a second GATT, and by then the first must
        // be closed.
        waitUntil(() -> gatts.size() == 2);
        assertTrue(shadowOf(gatts.get(0)).isClosed());
    }

    @Test
    public void searchThatFindsNothingDismissesTheDialogAfterTenSeconds() {
        dialog.show();
        bluetooth.sendData("open");
        // The search gives up at exactly 10 000 ms: the dialog survives 9 999 ms and is dismissed
        // with a toast one millisecond later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(dialog.isShowing());
        assertEquals("没有搜索到蓝牙设备，请重试", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Lets the box answer the scan and connects it with ffe5 / ffe9, as the Bluetooth stack does.
     */
    private BluetoothGatt connect() throws Exception {
        // The box is named TLD0815 before its scan result is delivered.
        shadowOf(box).setName("TLD0815");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(box, -60, new byte[0]);
        Field field = ConBluetooth.class.getDeclaredField("gatt");
        field.setAccessible(true);
        // gatt is private in ConBluetooth, so the test polls it by reflection until the connection
        // has been opened.
        waitUntil(() -> field.get(bluetooth) != null);
        BluetoothGatt gatt = (BluetoothGatt) field.get(bluetooth);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // 00002902 is the standard client characteristic configuration descriptor, where the
        // notification switch is written.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // Registered as discoverable before the connected callback, so services found afterwards
        // include ffe5 with its ffe9 characteristic.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }
}
