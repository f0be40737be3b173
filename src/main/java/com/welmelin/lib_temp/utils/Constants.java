/*
 * UUID strings for the GATT lookups. The notify and write pairs are identical strings, so commands
 * and replies use one characteristic.
 */
package com.welmelin.lib_temp.utils;

public interface Constants {

    //Notifty相关服务和特征值
    String NOTIFY_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    String NOTIFY_CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    String NOTIFY_ID = "00002902-0000-1000-8000-00805f9b34fb";

    // 写入数据的时候（write），往这个UUID的特征值写入数据
    String WRITE_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    String WRITE_CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
}
