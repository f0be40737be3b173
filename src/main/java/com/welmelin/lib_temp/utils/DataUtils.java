/*
 * Builds outgoing command frames for the temperature device and parses the hex tokens of incoming
 * ones. Each request is 55 AA, a length byte counting the command byte plus its parameters, the
 * command byte, the parameters, and a CRC8 computed over all earlier bytes. Each public sender
 * builds one frame and passes it to check, which writes it to the write characteristic and returns
 * a status code. The parse methods take TempBle's space-split token array, check a minimum length,
 * read fields at fixed token indexes and report through TempBleCallback. setReportList instead
 * works on one unspaced hex string holding a whole history transfer.
 */
package com.welmelin.lib_temp.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;
import android.util.Log;

import com.welmelin.lib_temp.ReportBean;
import com.welmelin.lib_temp.TempBleCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DataUtils {

    private static String TAG = "DataUtils";

    /**
     * Status codes returned by the senders and passed on unchanged by TempBle's command methods.
     */
    public static int CODE_SUCCESS = 0; // 正常
    public static int CODE_GATT_NULL = 1; // BluetoothGatt为空
    public static int CODE_CHARACTERISTIC_NULL = 2; // BluetoothGattCharacteristic为空
    public static int CODE_DEVICE_OFFLINE = 3; // 设备离线

    /**
     * Mode values reported through onTempGet.
     */
    public static final byte MODE_SURFACE = 0x00; // 表面模式
    public static final byte MODE_ADULT = 0x01; // 成人看额模式
    public static final byte MODE_CHILD = 0x02; // 儿童看额模式

    /**
     * Function codes for setConfig's funIndex. The Celsius and Fahrenheit offset and alarm values
     * are separate settings.
     */
    public static final byte SETTING_TEMP_UNIT = 0x00; // 测温单位
    public static final byte SETTING_C_OFFSET = 0x01; // ℃温度矫正
    public static final byte SETTING_F_OFFSET = 0x02; // ℉温度矫正
    public static final byte SETTING_C_ALARM = 0x03; // ℃报警温度
    public static final byte SETTING_F_ALARM = 0x04; // ℉报警温度
    public static final byte SETTING_BUZZER = 0x05; // 蜂鸣器
    public static final byte SETTING_SHUTDOWN = 0x06; // 自动关机

    public static final byte SETTING_BUZZER_OFF = 0x00; // 蜂鸣器关
    public static final byte SETTING_BUZZER_ON = 0x01; // 蜂鸣器开

    /**
     * Step direction for the offset, alarm and shutdown settings, which are changed one step per
     * command rather than set to a value.
     */
    public static final byte SETTING_DOWN = 0x00; // 减少
    public static final byte SETTING_UP = 0x01; // 增加

    public static final byte SETTING_C = 0x00; // ℃单位
    public static final byte SETTING_F = 0x01; // ℉单位

    /**
     * 请求设备状态
     * byte[0]
     * byte[1]
     * byte[2] 数据包长度
     * byte[3] 命令类型
     * byte[4] 参数
     * byte[5] 校验位CRC8 hex对应的十进制
     */
    private byte[] getDeviceMessage() {
        // Little-endian order only affects putShort, so single bytes go in as written. The CRC is
        // computed over the five bytes already placed and then stored in the last slot.
        ByteBuffer paramsBuffer = ByteBuffer.allocate(5 + 1).order(ByteOrder.LITTLE_ENDIAN);
        paramsBuffer.put((byte) 0x55);
        paramsBuffer.put((byte) 0xAA);
        paramsBuffer.put((byte) 0x02); // 2 表示后面还有两个字节
        paramsBuffer.put((byte) 0x01); // 0x01 表示获取设备状态
        paramsBuffer.put((byte) 0x00);

        byte crc8 = CRC8.calcCrc8(paramsBuffer.array(), 0, 5);
        Log.e(TAG, "crc8: " + crc8);

        paramsBuffer.put(crc8);
        return paramsBuffer.array();
    }

    /**
     * 获取分发历史数据
     */
    private byte[] getDeviceListsMessage(byte dataIndex, short start, short end) {
        // Ten bytes: header 2, length 1, command 1, index 1, start 2, end 2, CRC 1. The length
        // value 6 counts the command, the index and both shorts.
        ByteBuffer paramsBuffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        paramsBuffer.put((byte) 0x55);
        paramsBuffer.put((byte) 0xAA);
        paramsBuffer.put((byte) 6);
        paramsBuffer.put((byte) 3); // 数据分发
        paramsBuffer.put(dataIndex);
        // Little-endian, so a start of 0x0102 is sent as 02 then 01.
        paramsBuffer.putShort(start);
        paramsBuffer.putShort(end);

        byte crc8 = CRC8.calcCrc8(paramsBuffer.array(), 0, 9);
        Log.e(TAG, "crc8: " + crc8);
        paramsBuffer.put(crc8);

        return paramsBuffer.array();
    }

    /**
     * 获取配置参数
     * byte[0]
     * byte[1]
     * byte[2] 数据包长度
     * byte[3] 命令类型
     * byte[4] 参数
     * byte[5] 校验位CRC8 hex对应的十进制
     */
    private byte[] getDeviceConfig() {
        ByteBuffer paramsBuffer = ByteBuffer.allocate(5 + 1).order(ByteOrder.LITTLE_ENDIAN);
        paramsBuffer.put((byte) 0x55);
        paramsBuffer.put((byte) 0xAA);
        paramsBuffer.put((byte) 0x02);
        paramsBuffer.put((byte) 0x05); // 05设备配置
        paramsBuffer.put((byte) 0x00);

        byte crc8 = CRC8.calcCrc8(paramsBuffer.array(), 0, 5);
        Log.e(TAG, "crc8: " + crc8);
        paramsBuffer.put(crc8);
        return paramsBuffer.array();
    }

    /**
     * 设置配置参数
     * byte[0]
     * byte[1]
     * byte[2] 数据包长度 固定为3
     * byte[3] 命令类型 固定为09
     * byte[4] 功能码
     * byte[5] 功能码对应的参数值
     * byte[6] 校验位CRC8 hex对应的十进制
     */
    private byte[] setConfig(byte funIndex, byte value) {
        // Seven bytes: header, length 3 covering command, function and value, command 09, function
        // code, value, and a CRC over the first six.
        ByteBuffer paramsBuffer = ByteBuffer.allocate(6 + 1).order(ByteOrder.LITTLE_ENDIAN);
        paramsBuffer.put((byte) 0x55);
        paramsBuffer.put((byte) 0xAA);
        paramsBuffer.put((byte) 0x03);
        paramsBuffer.put((byte) 0x09); // 09设置设备配置
        paramsBuffer.put(funIndex);
        paramsBuffer.put(value);

        byte crc8 = CRC8.calcCrc8(paramsBuffer.array(), 0, 6);
        Log.e(TAG, "crc8: " + crc8);
        paramsBuffer.put(crc8);
        return paramsBuffer.array();
    }

    /**
     * @return 0 正常 1 BluetoothGatt为空 2 BluetoothGattCharacteristic为空
     */
    public int getDeviceMessage(BluetoothGatt connectGatt) {
        byte[] deviceMessage = getDeviceMessage();
        return check(connectGatt, deviceMessage);
    }

    /**
     * @return 0 正常 1 BluetoothGatt为空 2 BluetoothGattCharacteristic为空
     */
    public int getDeviceListsMessage(BluetoothGatt connectGatt, byte dataIndex) {
        // Start and end are always sent as 0.
        byte[] bytes = getDeviceListsMessage(dataIndex, (short) 0, (short) 0);
        return check(connectGatt, bytes);
    }

    /**
     * @return 0 正常 1 BluetoothGatt为空 2 BluetoothGattCharacteristic为空
     */
    public int getDeviceConfig(BluetoothGatt connectGatt) {
        byte[] bytes = getDeviceConfig();
        return check(connectGatt, bytes);
    }

    /**
     * @return 0 正常 1 BluetoothGatt为空 2 BluetoothGattCharacteristic为空
     */
    public int setTempC(BluetoothGatt connectGatt) {
        byte[] bytes = setConfig(SETTING_TEMP_UNIT, SETTING_C);
        return check(connectGatt, bytes);
    }

    /**
     * @return 0 正常 1 BluetoothGatt为空 2 BluetoothGattCharacteristic为空
     */
    public int setTempF(BluetoothGatt connectGatt) {
        byte[] bytes = setConfig(SETTING_TEMP_UNIT, SETTING_F);
        return check(connectGatt, bytes);
    }

    /**
     * @return 0 正常 1 BluetoothGatt为空 2 BluetoothGattCharacteristic为空
     */
    public int openBuzzer(BluetoothGatt connectGatt) {
        byte[] bytes = setConfig(SETTING_BUZZER, SETTING_BUZZER_ON);
        return check(connectGatt, bytes);
    }

    /**
     * @return 0 正常 1 BluetoothGatt为空 2 BluetoothGattCharacteristic为空
     */
    public int closeBuzzer(BluetoothGatt connectGatt) {
        byte[] bytes = setConfig(SETTING_BUZZER, SETTING_BUZZER_OFF);
        return check(connectGatt, bytes);
    }

    /**
     * @return 0 正常 1 BluetoothGatt为空 2 BluetoothGattCharacteristic为空
     */
    public int tempDown(BluetoothGatt connectGatt, String type) {
        byte[] bytes;
        // Only "00" selects the Celsius code; any other string, null included, selects Fahrenheit.
        // tempUp, offsetDown and offsetUp make the same choice.
        if ("00".equals(type)) {
            bytes = setConfig(SETTING_C_ALARM, SETTING_DOWN);
        } else {
            bytes = setConfig(SETTING_F_ALARM, SETTING_DOWN);
        }
        return check(connectGatt, bytes);
    }

    /**
     * @return 0 正常 1 BluetoothGatt为空 2 BluetoothGattCharacteristic为空
     */
    public int tempUp(BluetoothGatt connectGatt, String type) {
        byte[] bytes;
        if ("00".equals(type)) {
            bytes = setConfig(SETTING_C_ALARM, SETTING_UP);
        } else {
            bytes = setConfig(SETTING_F_ALARM, SETTING_UP);
        }
        return check(connectGatt, bytes);
    }

    /**
     * @return 0 正常 1 BluetoothGatt为空 2 BluetoothGattCharacteristic为空
     */
    public int offsetDown(BluetoothGatt connectGatt, String type) {
        byte[] bytes;
        if ("00".equals(type)) {
            bytes = setConfig(SETTING_C_OFFSET, SETTING_DOWN);
        } else {
            bytes = setConfig(SETTING_F_OFFSET, SETTING_DOWN);
        }
        return check(connectGatt, bytes);
    }

    /**
     * @return 0 正常 1 BluetoothGatt为空 2 BluetoothGattCharacteristic为空
     */
    public int offsetUp(BluetoothGatt connectGatt, String type) {
        byte[] bytes;
        if ("00".equals(type)) {
            bytes = setConfig(SETTING_C_OFFSET, SETTING_UP);
        } else {
            bytes = setConfig(SETTING_F_OFFSET, SETTING_UP);
        }
        return check(connectGatt, bytes);
    }

    /**
     * @return 0 正常 1 BluetoothGatt为空 2 BluetoothGattCharacteristic为空
     */
    public int onOffDown(BluetoothGatt connectGatt) {
        byte[] bytes = setConfig(SETTING_SHUTDOWN, SETTING_DOWN);
        return check(connectGatt, bytes);
    }

    /**
     * @return 0 正常 1 BluetoothGatt为空 2 BluetoothGattCharacteristic为空
     */
    public int onOffUp(BluetoothGatt connectGatt) {
        byte[] bytes = setConfig(SETTING_SHUTDOWN, SETTING_UP);
        return check(connectGatt, bytes);
    }

    /**
     * Returns CODE_GATT_NULL for a null GATT and CODE_CHARACTERISTIC_NULL when either the service
     * or the characteristic lookup fails. Otherwise it sets the value, calls writeCharacteristic
     * and returns CODE_SUCCESS; the boolean writeCharacteristic returns does not affect the code.
     */
    private int check(BluetoothGatt connectGatt, byte[] bytes) {
        if (connectGatt == null) return CODE_GATT_NULL;
        BluetoothGattService service = connectGatt.getService(UUID.fromString(Constants.WRITE_SERVICE_UUID));
        BluetoothGattCharacteristic characteristic = service == null ? null
                : service.getCharacteristic(UUID.fromString(Constants.WRITE_CHARACTERISTIC_UUID));
        if (characteristic != null) {
            characteristic.setValue(bytes);
            connectGatt.writeCharacteristic(characteristic);
            return CODE_SUCCESS;
        } else {
            return CODE_CHARACTERISTIC_NULL;
        }
    }

    /**
     * 温度解析
     */
    public void parseTemp(String[] myByteData, TempBleCallback listener) {
        // Needs tokens up to index 6: token 4 is the mode, and tokens 5 and 6 are the reading, low
        // byte first.
        if (myByteData.length < 7) {
            return;
        }
        // An unrecognised mode byte falls back to MODE_SURFACE.
        int mode = MODE_SURFACE;
        if ("00".equals(myByteData[4])) {//表面
            mode = MODE_SURFACE;
        } else if ("01".equals(myByteData[4])) {//成人看额
            mode = MODE_ADULT;
        } else if ("02".equals(myByteData[4])) {//儿童看额
            mode = MODE_CHILD;
        }
        // Tokens are joined high byte first. Tokens 5 and 6 of 6E and 0E give 0E6E, which is 3694,
        // and FunctionUtils.div then scales that by 100.0 with scale 1.
        String indexTemp = myByteData[6] + myByteData[5];
        int intTemp = Integer.parseInt(indexTemp, 16);
        double v = FunctionUtils.div(intTemp, 100.0, 1);
        listener.onTempGet(
                mode, //测温模式
                v
        );
    }

    /**
     * 设备状态解析
     */
    public void parseDeviceMessage(String[] myByteData, TempBleCallback listener) {
        if (myByteData.length < 2) {
            return;
        }
        // The status byte is taken as the second-to-last token, so its position follows the frame
        // length rather than a fixed index.
        String parseData = myByteData[myByteData.length - 2];
        String binaryString = StringUtils.hexStr2binary(parseData);
        if (binaryString != null && binaryString.length() >= 8) {
            // For a binary string of exactly eight characters these are its last three: 00000101
            // gives unit 1, pre-warning 0, buzzer 1.
            String tempUnit = binaryString.substring(5, 6);
            String preWarn = binaryString.substring(6, 7);
            String buzzer = binaryString.substring(7, 8);
            listener.onDeviceMessageGet(Integer.valueOf(tempUnit), Integer.valueOf(preWarn), Integer.valueOf(buzzer));
        }
    }

    /**
     * NFC
     */
    public void parseNFC(String[] myByteData, TempBleCallback listener) {
        if (myByteData.length < 6) {
            return;
        }
        String cardType = myByteData[4];
        int byteArrayLength = StringUtils.hex2Int(myByteData[5]);
        // Token 5 holds the card-number length n. The number spans tokens 6 to 5+n, followed by
        // the alarm flag, the alarm temperature low byte first, and the unit. With n = 4: number
        // in 6 to 9, alarm 10, temperature 11 and 12, unit 13.
        int cardNameMaxIndex = 4 + 1 + byteArrayLength;
        // The frame must hold more than 9+n tokens, so at least one token must follow the unit: 15
        // tokens when n is 4.
        if (byteArrayLength < 0 || cardNameMaxIndex + 4 >= myByteData.length) {
            return;
        }

        StringBuilder cardNumber = new StringBuilder();
        for (int i = 6; i <= cardNameMaxIndex; i++) {
            cardNumber.append(myByteData[i]);
        }
        String alarm = myByteData[cardNameMaxIndex + 1];

        String indexTemp = myByteData[(cardNameMaxIndex + 3)] + myByteData[(cardNameMaxIndex + 2)];
        String tempU = myByteData[(cardNameMaxIndex + 4)];

        int intTemp = Integer.parseInt(indexTemp, 16);
        double v = FunctionUtils.div(intTemp, 100.0, 1);

        listener.onNFCGet(
                cardType,
                byteArrayLength,
                cardNumber.toString(),
                alarm,
                v,
                tempU
        );
    }

    /**
     * 配置参数
     * 按当前温度单位取对应的矫正值和报警温度
     */
    public void parseSetting(String[] myByteData, TempBleCallback listener) {
        // Needs tokens 4 to 12: unit, Celsius offset, Fahrenheit offset, Celsius alarm (7, 8),
        // Fahrenheit alarm (9, 10), buzzer, sleep.
        if (myByteData.length < 13) {
            return;
        }
        String tempUnit = myByteData[4];
        double offset;
        double alarmTemp;

        if ("00".equals(tempUnit)) {
            byte[] cOffset = StringUtils.hexStr2Bytes(myByteData[5]);
            // The offset is the token's first byte as a signed Java byte, so 0xFB is -5 before the
            // 10.0 scaling, which allows a negative correction.
            offset = FunctionUtils.div(cOffset[0], 10.0, 1);

            // Alarm temperature, low byte first: tokens 7 and 8 of 72 and 01 give 0172, which is
            // 370, then scaled by 10.0.
            String indexTemp = myByteData[8] + myByteData[7];
            int intTemp = StringUtils.hex2Int(indexTemp);
            alarmTemp = FunctionUtils.div(intTemp, 10.0, 1);

        } else {
            byte[] fOffset = StringUtils.hexStr2Bytes(myByteData[6]);
            offset = FunctionUtils.div(fOffset[0], 10.0, 1);

            String indexTemp = myByteData[10] + myByteData[9];
            int intTemp = StringUtils.hex2Int(indexTemp);
            alarmTemp = FunctionUtils.div(intTemp, 10.0, 1);

        }

        // The buzzer is passed on as its raw token text, and sleep as the integer from hex2Int.
        String buzzer = myByteData[11];
        int sleep = StringUtils.hex2Int(myByteData[12]);

        listener.onSettingGet(tempUnit, offset, alarmTemp, buzzer, sleep);
    }

    public List<ReportBean> setReportList(String historyHex) {
        List<ReportBean> list = new ArrayList<>();
        // Each history frame begins with 55AA0503, so splitting leaves one record per frame with
        // the header removed. Any text before the first header becomes an empty first element,
        // which is skipped below.
        String[] records = historyHex.split("55AA0503");
        for (int i = 0; i < records.length; i++) {
            if (!TextUtils.isEmpty(records[i])) {
                String record = records[i];
                if (record.length() < 8) {
                    continue;
                }

                // Characters 4 to 7 are the record's third and fourth bytes, low byte first. A
                // record starting 00016E0E gives 0E6E, which is 3694, scaled by 100.0. Records
                // shorter than eight characters are skipped above.
                String indexTemp = record.substring(6, 8) + record.substring(4, 6);
                int intTemp = StringUtils.hex2Int(indexTemp);
                double v = FunctionUtils.div(intTemp, 100.0, 1);

                list.add(new ReportBean(v));
            }
        }

        return list;
    }

}
