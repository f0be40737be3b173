/*
 * Computes a one-byte checksum over a range, shifting right bit by bit and folding in 0x8C
 * whenever the dropped bit was set.
 */
package com.welmelin.lib_temp.utils;

/**
 * CRC8校验 (CRC-8/MAXIM: 多项式0x31反转为0x8C, 初值0, 无结果异或)
 */
public class CRC8 {

    /**
     * 计算data中从offset开始的len个字节的CRC8
     */
    public static byte calcCrc8(byte[] data, int offset, int len) {
        int crc = 0;
        for (int i = offset; i < offset + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x01) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        // crc never exceeds 0xFF here, so the cast loses nothing.
        return (byte) crc;
    }
}
