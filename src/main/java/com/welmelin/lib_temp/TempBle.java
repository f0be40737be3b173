/*
 * Drives one Bluetooth LE temperature device: scanning, connecting, receiving notification frames
 * and sending command frames. connectBle starts a GATT connection. Its callback stores the
 * BluetoothGatt in connectGATT, discovers services and then enables indications on the notify
 * characteristic. Each incoming packet becomes a space-separated hex string. That string is routed
 * by its command token to a DataUtils parser, or for history is buffered until 100 ms pass with no
 * new packet. The command methods refuse to send while isOffline is set, and otherwise hand
 * connectGATT to DataUtils, which builds and writes the frame. All results reach the app through
 * the TempBleCallback given to the constructor.
 */
package com.welmelin.lib_temp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.os.SystemClock;
import android.util.Log;

import com.welmelin.lib_temp.utils.Constants;
import com.welmelin.lib_temp.utils.DataUtils;
import com.welmelin.lib_temp.utils.StringUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * 测温设备蓝牙
 */
public class TempBle {
    /**
     * Null on a device without Bluetooth; the scan methods and connectBle then do nothing.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Log tag shared by every Log.e call in this class, including those inside the GATT callback.
     */
    private String TAG = "Ble";

    /**
     * 测温设备回调
     */
    private TempBleCallback tempBleCallback;

    /**
     * Set only in onConnectionStateChange when a connection succeeds, and cleared on disconnect or
     * GATT error. Every command method and enableNotify read it, so while it is null
     * DataUtils.check returns CODE_GATT_NULL.
     */
    private BluetoothGatt connectGATT;

    /**
     * 数据操作工具
     */
    private DataUtils dataUtils = new DataUtils();

    /**
     * Both arguments are stored as given. A null adapter makes the scan and connect methods return
     * at once, while the callback is invoked without any null check.
     */
    public TempBle(BluetoothAdapter bluetoothAdapter, TempBleCallback tempBleCallback) {
        this.bluetoothAdapter = bluetoothAdapter;
        this.tempBleCallback = tempBleCallback;
    }

    /**
     * 开始扫描
     *
     * @param mScanCallback 扫描回调
     */
    public void startScan(ScanCallback mScanCallback) {
        if (bluetoothAdapter == null) {
            return;
        }
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        scanner.startScan(mScanCallback);
    }

    /**
     * 停止扫描
     *
     * @param mScanCallback 扫描回调
     */
    public void stopScan(ScanCallback mScanCallback) {
        if (bluetoothAdapter == null) {
            return;
        }
        // A scanner is fetched afresh on each call. The scan is identified by the ScanCallback, so
        // this must receive the same instance that was passed to startScan.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        scanner.stopScan(mScanCallback);

    }

    /**
     * 连接设备
     *
     * @param address mac地址
     */
    public void connectBle(String address) {
        if (bluetoothAdapter == null) {
            return;
        }
        BluetoothDevice mDevice = bluetoothAdapter.getRemoteDevice(address);
        // The BluetoothGatt returned here is not kept, and connectGATT is filled in only when
        // STATE_CONNECTED is reported, so disconnect() called before that does nothing. With
        // autoConnect false this is a single direct connection attempt.
        mDevice.connectGatt(CommonModule.getAppContext(), false, mBluetoothGattCallback);
    }

    /**
     * 主动取消连接
     */
    public void disconnect() {
        // Only asks the stack to disconnect. Closing the GATT, clearing connectGATT and calling
        // onDisconnect happen later in onConnectionStateChange.
        if (connectGATT != null) {
            connectGATT.disconnect();
        }
    }

    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.e(TAG, "status: " + status);
            // Any non-success status takes the else branch whatever newState says. A success
            // status with a state other than connected or disconnected does nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (BluetoothProfile.STATE_CONNECTED == newState) {
                    // connectGATT is set before discovery starts: a stack may call
                    // onServicesDiscovered inside discoverServices, and it reads connectGATT.
                    connectGATT = gatt;
                    gatt.discoverServices();

                    // Reported as soon as discovery is requested, before onServicesDiscovered has
                    // enabled indications, so a command sent straight from this callback can go
                    // out before replies can be received.
                    tempBleCallback.onConnectSuccess(gatt.getDevice().getAddress());
                } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                    gatt.close();
                    connectGATT = null;
                    tempBleCallback.onDisconnect();
                }
            } else {
                // The GATT is closed here, so recovering means calling connectBle again, which
                // creates a new BluetoothGatt.
                gatt.close();
                tempBleCallback.onGATTErr(status);
                connectGATT = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // The status argument is not checked. The loops only log the discovered tree of
            // services, characteristics and descriptors.
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService service : services) {
                UUID uuid = service.getUuid();
                Log.e(TAG, "serviceUUID: " + uuid.toString());
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    Log.e(TAG, "characteristicUUID: " + characteristic.getUuid().toString());
                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        Log.e(TAG, "descriptorUUID: " + descriptor.getUuid().toString());
                    }
                }
            }

            // Uses the connectGATT field rather than the gatt argument. They are the same object
            // set on connection unless a disconnect or error cleared the field first, in which
            // case enableNotify does nothing.
            enableNotify(connectGATT, true);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            byte[] value = characteristic.getValue();
            // After splitting on spaces each token stands for one byte. The branches below read
            // token 3 as the command type and token 4 as its first parameter, the same layout
            // DataUtils uses for outgoing frames.
            String myHexStr = StringUtils.byte2HexStr(value, value.length);
            Log.e(TAG, "蓝牙返回数据: " + myHexStr);
            String[] split = myHexStr.split(" ");

            // After a 03 frame, every notification is buffered whatever its content. Each packet
            // restarts the 100 ms timer, so the history is parsed once, after 100 ms with no new
            // packet. The parse runs on the main thread and then clears the buffer and isList, holding
            // this callback's lock, so packets from the GATT thread wait for it.
            if (isList) {//获取历史记录列表时单独做处理
                if (timeOut != null) {
                    timeOut.dispose();
                }

                timeOut = Observable.timer(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aLong -> {
                            // Inside the lambda, this is the enclosing anonymous callback. This
                            // block and the synchronized onCharacteristicChanged therefore share
                            // one lock, so a packet cannot be appended halfway through a parse.
                            synchronized (this) {
                                // Spaces are removed so setReportList can split the whole stream
                                // on the unspaced header text.
                                String historyHex = stringBuilder.toString().replaceAll(" ", "");
                                List<ReportBean> reportBeansList = dataUtils.setReportList(historyHex);
                                tempBleCallback.onHistoryGet(reportBeansList);

                                stringBuilder.setLength(0);
                                isList = false;
                            }
                        });

                stringBuilder.append(myHexStr);
                return;
            }

            // Frames of fewer than five tokens are dropped because token 4 is read below. Each
            // parser then checks its own minimum length.
            if (split.length < 5) {
                return;
            }

            if ("02".equals(split[3])) {//温度数据获取
                // A temperature frame marks the device awake, so command methods send again from
                // here on.
                isOffline = false;
                dataUtils.parseTemp(split, tempBleCallback);
            } else if ("01".equals(split[3])) {//设备状态获取
                dataUtils.parseDeviceMessage(split, tempBleCallback);
            } else if ("06".equals(split[3])) {//设备待机或唤醒
                // Only a parameter of 00 counts as wake. Any other value marks the device offline
                // and blocks the command methods.
                if ("00".equals(split[4])) {
                    isOffline = false;
                    tempBleCallback.onWakeUp();
                } else {
                    isOffline = true;
                    tempBleCallback.onOffline();
                }
            } else if ("05".equals(split[3])) {//设备参数返回
                dataUtils.parseSetting(split, tempBleCallback);
            } else if ("12".equals(split[3])) {//NFC返回解析
                dataUtils.parseNFC(split, tempBleCallback);
            } else if ("03".equals(split[3])) {//数据分发获取标记
                // The 03 frame goes through the branch above too: it is buffered, because setReportList
                // splits the stream on its header, 55AA0503, and it starts the timer, so a history of
                // one frame is parsed as well.
                isList = true;
                onCharacteristicChanged(gatt, characteristic);
            }
        }
    };

    /**
     * Starts true, so every command method refuses to send until a 02 temperature frame or a 06
     * wake frame arrives. Connecting and disconnecting do not change it.
     */
    private boolean isOffline = true;

    /**
     * Holds the spaced hex text of every packet received while isList is set. It is emptied only
     * by the history timer.
     */
    private StringBuilder stringBuilder = new StringBuilder();
    /**
     * Set by a 03 frame and cleared by the history timer. While true, every notification is
     * buffered instead of routed.
     */
    private boolean isList = false;

    /**
     * Handle of the pending 100 ms history timer. It is disposed and replaced on each buffered
     * packet, so only the timer for the last packet fires.
     */
    private Disposable timeOut;

    /**
     * 开启通知
     */
    private void enableNotify(BluetoothGatt mGATT, boolean enable) {
        // If the GATT, the service or the characteristic is missing, the method returns without
        // writing anything.
        UUID serviceUuid = UUID.fromString(Constants.NOTIFY_SERVICE_UUID);
        UUID characteristicUuid = UUID.fromString(Constants.NOTIFY_CHARACTERISTIC_UUID);

        if (null != mGATT) {
            BluetoothGattService mService = mGATT.getService(serviceUuid);
            if (mService != null) {
                BluetoothGattCharacteristic mCharacter = mService.getCharacteristic(characteristicUuid);
                if (mCharacter != null) {
                    // setCharacteristicNotification only changes local delivery in the Android
                    // stack. The device starts sending only after the descriptor write below.
                    boolean success = mGATT.setCharacteristicNotification(mCharacter, enable);
                    Log.e(TAG, "打开通知: " + success);
                    BluetoothGattDescriptor mDescriptor = mCharacter.getDescriptor(UUID
                            .fromString(Constants.NOTIFY_ID));
                    //写入描述符以启用设备端的指示
                    if (mDescriptor != null) {
                        if (enable) {
                            // The enable path writes the indication value, not the notification
                            // value. Both kinds of update arrive through onCharacteristicChanged.
                            mDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        } else {
                            mDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        }
                        // Blocks the calling thread, here the one that delivered
                        // onServicesDiscovered, for 200 ms before the descriptor write is issued.
                        SystemClock.sleep(200);
                        mGATT.writeDescriptor(mDescriptor);
                    }
                }
            }
        }


    }

    /**
     * 获取设备状态
     */
    public int getDeviceMessage() {
        // Every command method below follows this pattern. While offline it calls onDeviceOffline
        // and returns CODE_DEVICE_OFFLINE (3) without writing; otherwise it returns the DataUtils
        // code: 0 written, 1 no GATT, 2 no write characteristic. The status request itself is
        // refused while offline too.
        if (isOffline) {
            tempBleCallback.onDeviceOffline();
            return DataUtils.CODE_DEVICE_OFFLINE;
        }
        return dataUtils.getDeviceMessage(connectGATT);
    }

    /**
     * 获取设备配置
     */
    public int getSetting() {
        if (isOffline) {
            tempBleCallback.onDeviceOffline();
            return DataUtils.CODE_DEVICE_OFFLINE;
        }
        return dataUtils.getDeviceConfig(connectGATT);
    }

    /**
     * 设置温度单位为C
     */
    public int setTempC() {
        if (isOffline) {
            tempBleCallback.onDeviceOffline();
            return DataUtils.CODE_DEVICE_OFFLINE;
        }
        return dataUtils.setTempC(connectGATT);
    }

    /**
     * 设置温度单位为F
     */
    public int setTempF() {
        if (isOffline) {
            tempBleCallback.onDeviceOffline();
            return DataUtils.CODE_DEVICE_OFFLINE;
        }
        // The return code says only whether the frame was written. The unit in effect is learned
        // from the next status or settings reply.
        return dataUtils.setTempF(connectGATT);
    }

    /**
     * 打开蜂鸣器
     */
    public int openBuzzer() {
        if (isOffline) {
            tempBleCallback.onDeviceOffline();
            return DataUtils.CODE_DEVICE_OFFLINE;
        }
        return dataUtils.openBuzzer(connectGATT);
    }

    /**
     * 关闭蜂鸣器
     */
    public int closeBuzzer() {
        if (isOffline) {
            tempBleCallback.onDeviceOffline();
            return DataUtils.CODE_DEVICE_OFFLINE;
        }
        return dataUtils.closeBuzzer(connectGATT);
    }

    /**
     * 设置自动关机 向下
     */
    public int onOffDown() {
        if (isOffline) {
            tempBleCallback.onDeviceOffline();
            return DataUtils.CODE_DEVICE_OFFLINE;
        }
        // Moves the auto-shutdown setting one step down. The resulting value comes back only
        // through getSetting and onSettingGet.
        return dataUtils.onOffDown(connectGATT);
    }

    /**
     * 设置自动关机 向上
     */
    public int onOffUp() {
        if (isOffline) {
            tempBleCallback.onDeviceOffline();
            return DataUtils.CODE_DEVICE_OFFLINE;
        }
        return dataUtils.onOffUp(connectGATT);
    }

    /**
     * 设置预警
     */
    public int tempDown(String type) {
        if (isOffline) {
            tempBleCallback.onDeviceOffline();
            return DataUtils.CODE_DEVICE_OFFLINE;
        }
        // type is passed through unchanged; DataUtils picks the Celsius or Fahrenheit setting from
        // it.
        return dataUtils.tempDown(connectGATT, type);
    }

    /**
     * 设置预警
     */
    public int tempUp(String type) {
        if (isOffline) {
            tempBleCallback.onDeviceOffline();
            return DataUtils.CODE_DEVICE_OFFLINE;
        }
        return dataUtils.tempUp(connectGATT, type);
    }

    /**
     * 修正 向下
     */
    public int offsetDown(String type) {
        if (isOffline) {
            tempBleCallback.onDeviceOffline();
            return DataUtils.CODE_DEVICE_OFFLINE;
        }
        return dataUtils.offsetDown(connectGATT, type);
    }

    /**
     * 修正 向上
     */
    public int offsetUp(String type) {
        if (isOffline) {
            tempBleCallback.onDeviceOffline();
            return DataUtils.CODE_DEVICE_OFFLINE;
        }
        return dataUtils.offsetUp(connectGATT, type);
    }

    /**
     * 获取历史数据
     */
    public int getDeviceListsMessage(byte dataIndex) {
        if (isOffline) {
            tempBleCallback.onDeviceOffline();
            return DataUtils.CODE_DEVICE_OFFLINE;
        }
        // The reply is a 03 frame. onCharacteristicChanged buffers it and whatever follows until
        // 100 ms of silence, then delivers the parsed list through onHistoryGet.
        return dataUtils.getDeviceListsMessage(connectGATT, dataIndex);
    }
}
