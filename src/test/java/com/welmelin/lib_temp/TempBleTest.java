/*
 * Runs TempBle under Robolectric. setUp gives every test a fresh enabled adapter and a Recorder
 * that logs each callback as one line of text in calls, so a test checks behaviour by comparing
 * the newest line. connect plays the device's side of the connection. feed wraps a body in 55 AA,
 * a length byte and a CRC8 and delivers it as a notification. assertWritten compares the bytes
 * last written to the GATT. Most command tests first feed 06 00, because commands are expected to
 * return CODE_DEVICE_OFFLINE until such a wake frame arrives.
 */
package com.welmelin.lib_temp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;

import com.welmelin.lib_temp.utils.Constants;
import com.welmelin.lib_temp.utils.CRC8;
import com.welmelin.lib_temp.utils.DataUtils;
import com.welmelin.lib_temp.utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntSupplier;

/**
 * Each job of TempBle, driven as an app drives it; Robolectric's shadows play the thermometer.
 */
@RunWith(RobolectricTestRunner.class)
public class TempBleTest {
    private static final String MAC = "00:11:22:33:AA:BB";

    /**
     * Callback log in arrival order, one formatted line per call; last() reads its tail.
     */
    private final List<String> calls = new ArrayList<>();
    private BluetoothAdapter adapter;
    private TempBle tempBle;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor descriptor;

    @Before
    public void setUp() {
        // Done before TempBle is built, as CommonModule's comment requires.
        CommonModule.init(RuntimeEnvironment.getApplication());
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        tempBle = new TempBle(adapter, new Recorder());
    }

    @Test
    public void scanRegistersAndRemovesCallback() {
        // An empty subclass is enough: only its identity is looked up in the scanner's callback
        // set.
        ScanCallback scanCallback = new ScanCallback() {
        };
        tempBle.startScan(scanCallback);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().contains(scanCallback));
        tempBle.stopScan(scanCallback);
        // Stopping must remove the callback, leaving the set empty.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // With a null adapter both calls must return without throwing; that is the whole check.
        TempBle noAdapter = new TempBle(null, new Recorder());
        noAdapter.startScan(scanCallback);
        noAdapter.stopScan(scanCallback);
    }

    @Test
    public void connectSwitchesOnNotifications() {
        connect(true);
        // Exactly one callback, success with the MAC, and nothing else.
        assertEquals(List.of("onConnectSuccess " + MAC), calls);
        // Both the local descriptor value and the bytes sent to the GATT must be the indication
        // value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, descriptor.getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void disconnectClosesGatt() {
        connect(true);
        tempBle.disconnect();
        // Close and onDisconnect are checked only after the stack reports the disconnect, the
        // point where the test expects them.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("onDisconnect", last());
    }

    @Test
    public void gattErrorClosesGattAndCommandsFindNone() {
        connect(true);
        // Wakes the device first, so the later CODE_GATT_NULL comes from the dropped GATT and not
        // from the asleep check.
        feed("06 00");
        // 133 is any non-success status and is expected to reach onGATTErr unchanged.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("onGATTErr 133", last());
        assertEquals(DataUtils.CODE_GATT_NULL, tempBle.getDeviceMessage());
    }

    @Test
    public void temperatureFrameGivesTempAndWakesDevice() {
        connect(true);
        // Mode 01, then 6C 0E read low byte first: 0x0E6C = 3692, and 3692 / 100 rounded to one
        // decimal gives 36.9.
        feed("02 01 6C 0E");
        assertEquals("onTempGet 1 36.9", last());
        // A temperature frame also counts as waking, so no 06 00 is needed before this request.
        assertEquals(DataUtils.CODE_SUCCESS, tempBle.getDeviceMessage());
    }

    @Test
    public void commandsAreRefusedWhileAsleep() {
        connect(true);
        // Straight after connect the device counts as asleep: the call is refused, onDeviceOffline
        // fires, and nothing is written, so the descriptor write is still the latest.
        assertEquals(DataUtils.CODE_DEVICE_OFFLINE, tempBle.getDeviceMessage());
        assertEquals("onDeviceOffline", last());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        feed("06 00");
        assertEquals("onWakeUp", last());
        assertEquals(DataUtils.CODE_SUCCESS, tempBle.getDeviceMessage());

        // 06 01 puts the device back to sleep; getSetting is then refused as well.
        feed("06 01");
        assertEquals("onOffline", last());
        assertEquals(DataUtils.CODE_DEVICE_OFFLINE, tempBle.getSetting());
        // Still the status request from the awake call, which shows getSetting wrote nothing.
        assertWritten("55 AA 02 01 00 7E");
    }

    @Test
    public void deviceStatusRequestAndReply() {
        connect(true);
        feed("06 00");
        assertEquals(DataUtils.CODE_SUCCESS, tempBle.getDeviceMessage());
        // Length 02 covers command 01 and parameter 00; 7E is the CRC8 of the five bytes before
        // it.
        assertWritten("55 AA 02 01 00 7E");
        // 05 is binary 00000101; the expected callback carries 1, 0 and 1 for unit, pre-warn and
        // buzzer.
        feed("01 05");
        assertEquals("onDeviceMessageGet 1 0 1", last());
    }

    @Test
    public void settingsReadInTheDevicesUnit() {
        connect(true);
        feed("06 00");
        assertEquals(DataUtils.CODE_SUCCESS, tempBle.getSetting());
        assertWritten("55 AA 02 05 00 45");
        // The frame holds values in both units, and unit 00 selects the Celsius pair: FB is -5,
        // giving offset -0.5, and 72 01 is 0x0172 = 370, giving 37.0; 01 is the buzzer and 0F = 15
        // the sleep value.
        feed("05 00 FB 0A 72 01 DA 03 01 0F");
        assertEquals("onSettingGet 00 -0.5 37.0 01 15", last());
        // The same frame with unit 01 selects the Fahrenheit pair: 0A = 10 gives 1.0 and DA 03 =
        // 0x03DA = 986 gives 98.6.
        feed("05 01 FB 0A 72 01 DA 03 01 0F");
        assertEquals("onSettingGet 01 1.0 98.6 01 15", last());
    }

    @Test
    public void settingChangesWriteTheirFrames() {
        connect(true);
        feed("06 00");
        // Every setter writes length 03, command 09, an item byte, a value byte and a CRC8. The
        // "00"/"01" argument of the temp and offset setters moves the item byte by one, 03 to 04
        // and 01 to 02.
        Map<String, IntSupplier> cases = Map.ofEntries(
                Map.entry("55 AA 03 09 00 00 4D", tempBle::setTempC),
                Map.entry("55 AA 03 09 00 01 13", tempBle::setTempF),
                Map.entry("55 AA 03 09 05 01 EC", tempBle::openBuzzer),
                Map.entry("55 AA 03 09 05 00 B2", tempBle::closeBuzzer),
                Map.entry("55 AA 03 09 06 00 E7", tempBle::onOffDown),
                Map.entry("55 AA 03 09 06 01 B9", tempBle::onOffUp),
                Map.entry("55 AA 03 09 03 00 18", () -> tempBle.tempDown("00")),
                Map.entry("55 AA 03 09 04 00 76", () -> tempBle.tempDown("01")),
                Map.entry("55 AA 03 09 03 01 46", () -> tempBle.tempUp("00")),
                Map.entry("55 AA 03 09 04 01 28", () -> tempBle.tempUp("01")),
                Map.entry("55 AA 03 09 01 00 89", () -> tempBle.offsetDown("00")),
                Map.entry("55 AA 03 09 02 00 DC", () -> tempBle.offsetDown("01")),
                Map.entry("55 AA 03 09 01 01 D7", () -> tempBle.offsetUp("00")),
                Map.entry("55 AA 03 09 02 01 82", () -> tempBle.offsetUp("01")));
        // Map.ofEntries has no fixed order, so each command is checked against the latest write
        // right after it runs.
        cases.forEach((frame, command) -> {
            assertEquals(DataUtils.CODE_SUCCESS, command.getAsInt());
            assertWritten(frame);
        });
    }

    @Test
    public void missingCharacteristicOrServiceGivesCharacteristicNull() {
        // The service is offered without its characteristic.
        connect(false);
        feed("06 00");
        assertEquals(DataUtils.CODE_CHARACTERISTIC_NULL, tempBle.setTempC());
        // Removing the whole service and rediscovering must give the same code as a missing
        // characteristic.
        shadowOf(gatt).removeDiscoverableService(gatt.getService(UUID.fromString(Constants.WRITE_SERVICE_UUID)));
        gatt.discoverServices();
        assertEquals(DataUtils.CODE_CHARACTERISTIC_NULL, tempBle.setTempC());
    }

    @Test
    public void nfcFrameGivesCard() {
        connect(true);
        // Command 12, card type 01, length 4, the four card bytes joined as A1B2C3D4, alarm 01,
        // temperature 6C 0E = 36.9, unit 00.
        feed("12 01 04 A1 B2 C3 D4 01 6C 0E 00");
        assertEquals("onNFCGet 01 4 A1B2C3D4 01 36.9 00", last());
    }

    @Test
    public void historyFramesGiveOneList() throws InterruptedException {
        connect(true);
        feed("06 00");
        assertEquals(DataUtils.CODE_SUCCESS, tempBle.getDeviceListsMessage((byte) 1));
        // The byte argument lands right after command 03, followed by four zero bytes.
        assertWritten("55 AA 06 03 01 00 00 00 00 EA");
        feed("03 00 01 6C 0E");
        awaitHistory(1);
        assertEquals("onHistoryGet [36.9]", last());
        feed("03 00 01 6C 0E");
        // 0x0E72 = 3698, which rounds to 37.0.
        feed("03 00 02 72 0E");
        awaitHistory(2);
        // Only the second batch is delivered; records from the earlier list are not carried over.
        assertEquals("onHistoryGet [36.9, 37.0]", last());
        feed("02 01 6C 0E");
        // After a history run, temperature frames are still reported as live readings.
        assertEquals("onTempGet 1 36.9", last());
    }

    /**
     * The list is parsed 100 ms after the last frame, then handed to the main looper.
     */
    private void awaitHistory(long count) throws InterruptedException {
        // Tries at most 50 times, 100 ms apart, about five seconds in all, and idles the main
        // looper each time so the posted callback can run; stops early once count history
        // callbacks are logged.
        for (int i = 0; i < 50 && calls.stream().filter(c -> c.startsWith("onHistoryGet")).count() < count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * connectBle, then the device offers FFE0 (with FFE1 and its 2902 descriptor when asked) and
     * reports the connection.
     */
    private void connect(boolean withCharacteristic) {
        tempBle.connectBle(MAC);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // The first GATT recorded on this device, the one connectBle opened.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(Constants.NOTIFY_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(Constants.NOTIFY_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        descriptor = new BluetoothGattDescriptor(UUID.fromString(Constants.NOTIFY_ID), BluetoothGattDescriptor.PERMISSION_WRITE);
        // The descriptor is attached even when the characteristic is left out, so descriptor is
        // always set.
        characteristic.addDescriptor(descriptor);
        if (withCharacteristic) {
            service.addCharacteristic(characteristic);
        }
        shadowOf(gatt).addDiscoverableService(service);
        // Reported last, once the service can be discovered, so the connect handling finds it.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * The device notifies 55 AA, length, the given command and parameters, CRC8.
     */
    private void feed(String body) {
        byte[] payload = StringUtils.hexStr2Bytes(body.replace(" ", ""));
        // Four extra bytes for 55, AA, length and CRC; the length counts only the body, so "06 00"
        // gives 55 AA 02 06 00 and then the CRC.
        byte[] frame = new byte[payload.length + 4];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        // The CRC covers the header and length too, every byte before it.
        frame[frame.length - 1] = CRC8.calcCrc8(frame, 0, frame.length - 1);
        characteristic.setValue(frame);
        // Calls the captured GATT callback directly, so parsing runs on the test thread before
        // feed returns.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    private void assertWritten(String frame) {
        // Compares only as many written bytes as the expected frame holds.
        assertEquals(frame, StringUtils.byte2HexStr(shadowOf(gatt).getLatestWrittenBytes(), frame.split(" ").length));
    }

    private String last() {
        return calls.get(calls.size() - 1);
    }

    /**
     * Turns each callback into space-separated text so tests compare plain strings; doubles print
     * in Java's default form, such as 36.9.
     */
    private class Recorder implements TempBleCallback {
        @Override
        public void onConnectSuccess(String address) {
            calls.add("onConnectSuccess " + address);
        }

        @Override
        public void onGATTErr(int status) {
            calls.add("onGATTErr " + status);
        }

        @Override
        public void onDisconnect() {
            calls.add("onDisconnect");
        }

        @Override
        public void onTempGet(int mode, double temp) {
            calls.add("onTempGet " + mode + " " + temp);
        }

        @Override
        public void onDeviceMessageGet(Integer tempUnit, Integer preWarn, Integer buzzer) {
            calls.add("onDeviceMessageGet " + tempUnit + " " + preWarn + " " + buzzer);
        }

        @Override
        public void onOffline() {
            calls.add("onOffline");
        }

        @Override
        public void onWakeUp() {
            calls.add("onWakeUp");
        }

        @Override
        public void onSettingGet(String tempUnit, double offset, double alarmTemp, String buzzer, int sleep) {
            calls.add("onSettingGet " + tempUnit + " " + offset + " " + alarmTemp + " " + buzzer + " " + sleep);
        }

        @Override
        public void onDeviceOffline() {
            calls.add("onDeviceOffline");
        }

        @Override
        public void onNFCGet(String cardType, int byteArrayLen, String cardNumber, String alarm, double alarmTemp, String tempUnit) {
            calls.add("onNFCGet " + cardType + " " + byteArrayLen + " " + cardNumber + " " + alarm + " " + alarmTemp + " " + tempUnit);
        }

        @Override
        public void onHistoryGet(List<ReportBean> list) {
            // Only the temperatures are logged, in list order, for example [36.9, 37.0].
            double[] temps = list.stream().mapToDouble(ReportBean::getTemp).toArray();
            calls.add("onHistoryGet " + Arrays.toString(temps));
        }
    }
}
