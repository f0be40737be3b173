/*
 * Runs one pass of an app using TempBle with no assertions. It sets up the context and an enabled
 * adapter, builds TempBle with a printing callback, scans and connects, then acts as the
 * thermometer by offering its service and reporting the connection. Three complete frames, CRC
 * included, go through the captured GATT callback. Between them the app's requests are printed
 * along with the bytes last written to the GATT, so the outcome is read from standard output
 * rather than from a pass or fail.
 */
package com.welmelin.lib_temp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;

import com.welmelin.lib_temp.CommonModule;
import com.welmelin.lib_temp.ReportBean;
import com.welmelin.lib_temp.TempBle;
import com.welmelin.lib_temp.TempBleCallback;
import com.welmelin.lib_temp.utils.Constants;
import com.welmelin.lib_temp.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

/**
 * 示例: an app's use of lib_temp. Robolectric stands in for the phone and its Bluetooth stack, and
 * its GATT shadow plays the thermometer. Run: mvn -q test -Dtest=TempBleExample
 */
@RunWith(RobolectricTestRunner.class)
public class TempBleExample {
    private static final String MAC = "00:11:22:33:AA:BB";

    @Test
    public void run() {
        // The app's part: context, adapter, callback, scan, connect.
        Application app = RuntimeEnvironment.getApplication();
        // Must come before TempBle is built.
        CommonModule.init(app);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        TempBle tempBle = new TempBle(adapter, new PrintingCallback());
        ScanCallback scanCallback = new ScanCallback() {
        };
        tempBle.startScan(scanCallback);
        // Stopped at once; the pair only shows how scanning is started and ended.
        tempBle.stopScan(scanCallback);
        tempBle.connectBle(MAC);

        // The thermometer's part: FFE0 with FFE1 and its 2902 descriptor, then the connection.
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // The GATT that connectBle opened, taken as the first one recorded on the device.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(Constants.NOTIFY_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(Constants.NOTIFY_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(Constants.NOTIFY_ID), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // The connection is reported after the service can be discovered, so the connect handling
        // finds the characteristic and enables indications on it.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // Sent as is, unlike the test's feed, so the length and CRC bytes must already be correct;
        // length 04 covers 02 01 6C 0E, and per the tests this prints onTempGet(1, 36.9).
        notify(gatt, characteristic, "55 AA 04 02 01 6C 0E DD"); // temperature 36.92, adult mode
        // That temperature frame already woke the device, so the status request is sent; the tests
        // expect 55 AA 02 01 00 7E.
        System.out.println("getDeviceMessage() = " + tempBle.getDeviceMessage() + ", wrote " + written(gatt));
        // The status reply 01 05; per the tests this prints onDeviceMessageGet(1, 0, 1).
        notify(gatt, characteristic, "55 AA 02 01 05 41");
        // The tests expect the settings request 55 AA 02 05 00 45.
        System.out.println("getSetting() = " + tempBle.getSetting() + ", wrote " + written(gatt));
        // Settings with unit 00, which per the tests prints onSettingGet(00, -0.5, 37.0, 01, 15).
        notify(gatt, characteristic, "55 AA 0A 05 00 FB 0A 72 01 DA 03 01 0F E2");
    }

    private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String frame) {
        characteristic.setValue(StringUtils.hexStr2Bytes(frame.replace(" ", "")));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    private static String written(BluetoothGatt gatt) {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // Prints the whole buffer last written, not just a frame's length of it.
        return StringUtils.byte2HexStr(bytes, bytes.length);
    }

    /**
     * Prints each callback with its arguments; history prints only the record count.
     */
    private static class PrintingCallback implements TempBleCallback {
        @Override
        public void onConnectSuccess(String address) {
            System.out.println("onConnectSuccess(" + address + ")");
        }

        @Override
        public void onGATTErr(int status) {
            System.out.println("onGATTErr(" + status + ")");
        }

        @Override
        public void onDisconnect() {
            System.out.println("onDisconnect()");
        }

        @Override
        public void onTempGet(int mode, double temp) {
            System.out.println("onTempGet(" + mode + ", " + temp + ")");
        }

        @Override
        public void onDeviceMessageGet(Integer tempUnit, Integer preWarn, Integer buzzer) {
            System.out.println("onDeviceMessageGet(" + tempUnit + ", " + preWarn + ", " + buzzer + ")");
        }

        @Override
        public void onOffline() {
            System.out.println("onOffline()");
        }

        @Override
        public void onWakeUp() {
            System.out.println("onWakeUp()");
        }

        @Override
        public void onSettingGet(String tempUnit, double offset, double alarmTemp, String buzzer, int sleep) {
            System.out.println("onSettingGet(" + tempUnit + ", " + offset + ", " + alarmTemp + ", " + buzzer + ", " + sleep + ")");
        }

        @Override
        public void onDeviceOffline() {
            System.out.println("onDeviceOffline()");
        }

        @Override
        public void onNFCGet(String cardType, int byteArrayLen, String cardNumber, String alarm, double alarmTemp, String tempUnit) {
            System.out.println("onNFCGet(" + cardType + ", " + byteArrayLen + ", " + cardNumber + ", " + alarm + ", " + alarmTemp + ", " + tempUnit + ")");
        }

        @Override
        public void onHistoryGet(List<ReportBean> list) {
            System.out.println("onHistoryGet(" + list.size() + " records)");
        }
    }
}
