/*
 * Sends a text command to a BLE device and reads a status back. sendData stores the text in
 * pendingData; unless a connection with a known write characteristic is open, it scans for the
 * device named "TLD" plus deviceId. The scan callback connects, and gattCallback then discovers
 * services, enables notifications, finds the write characteristic and calls sendData again.
 * sendHandler writes the text in 20-character chunks every 500 ms, and notifications are parsed by
 * handleReceivedData into deviceStatus. The shared LoadingDialog's message doubles as progress
 * state: the timers in startConnecting dismiss it only while it still shows their text.
 */
package cn.galtalix.car.android.utils.bluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.galtalix.car.android.utils.CommonUtils;
import cn.galtalix.car.android.utils.ToastUtils;
import cn.galtalix.car.android.view.LoadingDialog;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ConBluetooth {

    private Activity activity;

    private BluetoothDevice device;
    private BluetoothGatt gatt;
    /**
     * Found in onServicesDiscovered and kept across reconnections; sendData writes straight away
     * only while this is non-null.
     */
    public BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * Mirrors newState from the last onConnectionStateChange; sendData needs STATE_CONNECTED here
     * to skip reconnecting.
     */
    public int connectionState = BluetoothGatt.STATE_DISCONNECTED;

    // 需要发送的数据
    private String pendingData = "";

    /**
     * True means the next STATE_CONNECTED calls discoverServices. It is cleared after that call
     * and set again by disconnect and on STATE_DISCONNECTED, so services are discovered once per
     * connection.
     */
    boolean shouldDiscoverServices = true;
    /**
     * Set by startConnecting. After the first full transmission it causes one complete resend of
     * pendingData and is then cleared, so the next finish closes the dialog.
     */
    private boolean pendingSend = false;

    public LoadingDialog progressDialog;

    // 设备返回的状态："1" 或 "0"，未收到数据时为默认值 "2"
    private String deviceStatus = "2";

    private ConnectState connectState = ConnectState.NOTCONNECT;

    private enum ConnectState {
        CONNECTED, // 如果已经连接
        NOTCONNECT, // 未连接
        CONNECTING // 正在连接中
    }

    /**
     * 蓝牙搜索
     */
    BluetoothAdapter bluetoothAdapter;
    private String deviceId;
    /**
     * Guards leScanCallback and the 10 s stop timer: once it is cleared, later scan results are
     * ignored and the timer does nothing.
     */
    private boolean scanning = false;

    /**
     * sendHandler and the other Handlers created here bind to the Looper of the current thread, so
     * construction must run on a thread with a Looper, such as the UI thread.
     */
    public ConBluetooth(Activity activity, String deviceId, BluetoothAdapter bluetoothAdapter, LoadingDialog progressDialog) {
        this.activity = activity;
        this.deviceId = deviceId;
        this.progressDialog = progressDialog;
        this.bluetoothAdapter = bluetoothAdapter;
    }

    /**
     * 供外部访问
     * @return 设备返回的状态
     */
    public String getDeviceStatus() {
        return deviceStatus;
    }

    /**
     * 发送数据到硬件对应的callback
     *
     * @param sendData 待发送的数据
     */
    public void sendData(String sendData) {

        // Null or empty input is dropped, and any earlier pendingData is left in place.
        if (TextUtils.isEmpty(sendData)) {
            return;
        }

        pendingData = sendData;
        // With no device found yet, the class scans and connects first; the stored data is sent
        // later from onServicesDiscovered.
        if (device == null) {
            startConnecting();
        } else if (gatt != null && writeCharacteristic != null && connectionState == BluetoothGatt.STATE_CONNECTED) { // 是否保持已经连接好的
            // Message -1 works out the chunk count and starts the timed writes.
            sendHandler.sendEmptyMessage(-1);
        } else {
            startConnecting();
        }
    }

    /**
     * 连接蓝牙
     *
     * @param device 扫描到的设备
     */
    private void connectDevice(BluetoothDevice device) {
        // Stops the scan first; onLeScan has already cleared scanning before calling this.
        scanDevices(false);

        this.device = device;
        // An earlier connection that is still being set up is closed first.
        disconnect();
        // autoConnect is false, so a direct connection is attempted; its results arrive on
        // gattCallback.
        gatt = device.connectGatt(activity, false, gattCallback);// 设备gatt
    }

    /**
     * 扫描蓝牙
     *
     * @param enable true 开始扫描，false 停止扫描
     */
    public void scanDevices(boolean enable) {
        if (enable) {
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
            // Stops the scan after 10 s, unless a match or scanDevices(false) has already cleared
            // scanning.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanning) {
                        scanning = false;
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                }
            }, 10000);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * 扫描BLE设备回调。扫描的时候找名字为"TLD"加id值的设备，找到就对其连接
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Matches on the advertised name, e.g. deviceId 123 matches a device named TLD123;
            // clearing scanning makes further results, even for the same device, be ignored.
            if (scanning && ("TLD" + deviceId).equals(device.getName())) {
                scanning = false;
                // connectDevice runs on a new thread, not inside the scan callback.
                new Thread(new Runnable() {
                    public void run() {
                        connectDevice(device);
                    }
                }).start();
                // Changing the message from searching to connecting stops the 10 s timer in
                // startConnecting from firing and leaves the 25 s timer to act.
                if (progressDialog.isShowing()) {
                    progressDialog.setMessage("正在连接蓝牙设备");
                }
            }
        }
    };

    /**
     * 开始连接，并计时
     */
    public void startConnecting() {
        pendingSend = true;
        // 开始扫描
        scanDevices(true);

        // The timers are only posted while the dialog is shown. Each checks the current message,
        // so the 10 s one fires only if no device was matched, and the 25 s one only if the
        // message still reads connecting.
        if (progressDialog.isShowing()) {
            progressDialog.setMessage("正在搜索蓝牙设备");

            // 10秒后仍在搜索则关闭弹框
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing() && progressDialog.getMessage().contains("搜索蓝牙")) {
                        progressDialog.dismiss();
                        new ToastUtils().show(activity, "没有搜索到蓝牙设备，请重试");
                    }
                }
            }, 10000);

            // 25秒后仍在连接则关闭弹框
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing() && progressDialog.getMessage().contains("连接蓝牙")) {
                        progressDialog.dismiss();
                        new ToastUtils().show(activity, "蓝牙设备连接超时");
                    }
                }
            }, 25000);
        }
    }

    public void disconnect() {
        // Does nothing without a gatt; otherwise it closes the gatt, drops the reference and
        // rearms service discovery, and any exception is only printed.
        if (gatt != null) {
            try {
                shouldDiscoverServices = true;
                gatt.disconnect();
                gatt.close();
                gatt = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posting -1 restarts a transmission; message 0 writes one chunk every delayTime (500 ms) and
     * posts itself again until the last chunk is written.
     */
    Handler sendHandler = new Handler() {// 发送处理,本为异步

        int delayTime = 500;
        int sendIndex = 0;
        int fullIndex = 0;

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    // 遵循20字节原则
                    fullIndex = (pendingData.length() - 1) / 20 + 1;
                    sendIndex = 0;
                    sendHandler.sendEmptyMessageDelayed(0, delayTime);
                    break;
                case 0:
                    if (!TextUtils.isEmpty(pendingData)) {
                        // The last chunk takes whatever remains, so it may be shorter than 20
                        // characters.
                        if (sendIndex == fullIndex - 1) {
                            String lastChunk = pendingData.substring(sendIndex * 20, pendingData.length());

                            try {
                                writeCharacteristic.setValue(lastChunk);
                                gatt.writeCharacteristic(writeCharacteristic);
                            } catch (NullPointerException e) {
                                new ToastUtils().show(activity, "蓝牙已断开连接，请重试");
                                e.printStackTrace();
                                // break leaves the switch, so no resend happens and pendingData is
                                // kept.
                                break;
                            }

                            // First finish after startConnecting: sendData queues -1 and the whole
                            // string goes out once more. The flag is cleared before that message
                            // is handled, because sendEmptyMessage only queues it.
                            if (pendingSend) {
                                sendData(pendingData);
                                // 只重发一次，调用之后马上置为false
                                pendingSend = false;
                            } else {
                                // Reached on the second finish, or after a send that began on an
                                // open connection.
                                CommonUtils.dismissDialog(progressDialog);
                                pendingData = "";
                            }
                            break;
                        }
                        // Non-final chunks are exactly 20 characters. If the characteristic or
                        // gatt is null, a toast is shown, but the index still advances and the
                        // next chunk is still scheduled.
                        String sendString = pendingData.substring(sendIndex * 20, sendIndex * 20 + 20);
                        try {
                            writeCharacteristic.setValue(sendString);
                            gatt.writeCharacteristic(writeCharacteristic);
                        } catch (NullPointerException e) {
                            new ToastUtils().show(activity, "蓝牙已断开连接，请重试");
                            e.printStackTrace();
                        }
                        sendIndex++;
                        sendHandler.sendEmptyMessageDelayed(0, delayTime);
                    }
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * 连接回调
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // connectionState takes every new state; connectState is only ever moved to CONNECTED,
            // and only here.
            connectionState = newState;
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                connectState = ConnectState.CONNECTED;
                if (shouldDiscoverServices) {
                    ConBluetooth.this.gatt.discoverServices();
                    shouldDiscoverServices = false;
                }
            }
            // A drop closes the gatt through disconnect; if the dialog is still open, the user
            // gets a timeout toast.
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                shouldDiscoverServices = true;
                disconnect();

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    new ToastUtils().show(activity, "蓝牙设备连接超时");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Each connection turns on the notifications that carry the status.
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
            // A characteristic found on an earlier connection is reused without searching.
            // Otherwise, and only on GATT_SUCCESS, it is looked up by the fixed service and
            // characteristic UUIDs. If nothing matches, writeCharacteristic stays null and
            // sendData starts a new scan.
            if (writeCharacteristic != null) {
                sendData(pendingData);// 发送连接前未发出的数据
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService service : ConBluetooth.this.gatt.getServices()) {
                    if (service.getUuid().toString().equals("0000ffe5-0000-1000-8000-00805f9b34fb")) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            if (characteristic.getUuid().toString().equals("0000ffe9-0000-1000-8000-00805f9b34fb")) {
                                writeCharacteristic = characteristic;
                                // break exits only the inner loop, so the remaining services are
                                // still checked.
                                break;
                            }
                        }
                    }
                }
                sendData(pendingData);// 发送连接前未发出的数据
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Called for notifications from any characteristic enabled above.
            handleReceivedData(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Only logs the outcome; a failed write is not retried and does not stop the chunk
            // sequence.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    // 成功
                    Log.d("TAG", "write data success");
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    // 失败
                    Log.d("TAG", "write data failed");
                    break;
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    // 没有权限
                    Log.d("TAG", "write not permitted");
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * 解析并处理设备返回的数据
     *
     * @param characteristic
     */
    private void handleReceivedData(BluetoothGattCharacteristic characteristic) {

        byte[] receivedData = characteristic.getValue();
        if (receivedData == null) {
            return;
        }

        // 获取字符串
        String dataStr = new String(receivedData);
        // Text shorter than 6 characters cannot hold the two 2-character fields read from its
        // tail.
        if (dataStr.length() < 6) {
            return;
        }

        // Both fields are read from the end, skipping the last two characters. For example, "AB 1
        // CD" gives value "B " and counter "1 ", so the status becomes "1".
        String dataCounter = dataStr.substring(dataStr.length() - 4, dataStr.length() - 2);
        String dataValue = dataStr.substring(dataStr.length() - 6, dataStr.length() - 4);

        // Both fields must contain a space; otherwise the reply is ignored, deviceStatus keeps its
        // value ("2" before any valid reply) and the dialog stays open.
        if (dataCounter.contains(" ") && dataValue.contains(" ")) {
            if ("1".equals(dataCounter.replace(" ", ""))) {// 倒数第二段为1时状态为"1"
                deviceStatus = "1";
            } else {// 其它情况均为"0"
                deviceStatus = "0";
            }

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
