package com.welmelin.lib_temp;

import java.util.List;

/**
 * onHistoryGet is delivered on the main thread, and onDeviceOffline is called synchronously from
 * the command methods. The rest come from the GATT callback thread.
 */
public interface TempBleCallback {
    /**
     * 连接成功
     * @param address mac地址
     */
    void onConnectSuccess(String address);

    /**
     * Gatt错误 需重连
     * @param status 状态码
     */
    void onGATTErr(int status);

    /**
     * 设备断开连接
     */
    void onDisconnect();

    /**
     * 温度获取
     * @param mode 测温模式
     * @param temp 温度
     */
    void onTempGet(int mode, double temp);

    /**
     * 设备状态获取
     * @param tempUnit 温度单位
     * @param preWarn 声光预警 温度报警
     * @param buzzer 是否开启蜂鸣器
     */
    void onDeviceMessageGet(Integer tempUnit, Integer preWarn, Integer buzzer);

    /**
     * 设备休眠
     */
    void onOffline();

    /**
     * 设备唤醒
     */
    void onWakeUp();

    /**
     * 设备配置参数
     * @param tempUnit 温度单位 00℃ 01℉
     * @param offset 当前单位的温度矫正
     * @param alarmTemp 当前单位的报警温度
     * @param buzzer 蜂鸣器
     * @param sleep 休眠时间
     */
    void onSettingGet(String tempUnit, double offset, double alarmTemp, String buzzer, int sleep);

    /**
     * 设备离线 指令未发送
     */
    void onDeviceOffline();

    /**
     * NFC获取数据回调
     * @param cardType 卡类型
     * @param byteArrayLen 数组长度
     * @param cardNumber 卡号
     * @param alarm 声光预警 00代表不开启 01代表开启
     * @param alarmTemp 预警温度值
     * @param tempUnit 预警温度的单位 00 ℃ 01 ℉
     */
    void onNFCGet(String cardType, int byteArrayLen, String cardNumber, String alarm, double alarmTemp, String tempUnit);

    /**
     * 历史记录获取
     * @param list 历史记录
     */
    void onHistoryGet(List<ReportBean> list);

}
