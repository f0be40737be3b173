/*
 * Converts between byte arrays, hex text and bit strings. The tests build frames from hex with
 * hexStr2Bytes and compare written bytes with byte2HexStr.
 */
package com.welmelin.lib_temp.utils;

/**
 * 十六进制字符串工具
 */
public class StringUtils {

    /**
     * 前len个字节转为大写十六进制, 字节之间以空格分隔, 如 "55 AA 02"
     */
    public static String byte2HexStr(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // & 0xFF stops negative bytes such as (byte) 0xAA from printing as FFFFFFAA.
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 十六进制转二进制, 每位四个bit, 高位在前, 如 "05" 转为 "00000101"
     */
    public static String hexStr2binary(String hex) {
        StringBuilder sb = new StringBuilder();
        for (char c : hex.toCharArray()) {
            String bits = Integer.toBinaryString(Character.digit(c, 16));
            // Pads each digit to four bits: '5' gives "101", so one zero is prepended, giving
            // "0101".
            sb.append("0000".substring(bits.length())).append(bits);
        }
        return sb.toString();
    }

    /**
     * 十六进制转整数, 如 "0172" 转为 370
     */
    public static int hex2Int(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /**
     * 十六进制转字节数组, 每两位一个字节
     */
    public static byte[] hexStr2Bytes(String hex) {
        // An odd trailing digit is dropped, since the length is halved and rounded down.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt gives 0..255 and the cast keeps the low byte, so "AA" is stored as -86.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
