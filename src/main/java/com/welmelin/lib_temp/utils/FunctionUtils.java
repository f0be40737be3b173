/*
 * Divides through BigDecimal with half-up rounding to scale decimals; a zero divisor throws
 * ArithmeticException.
 */
package com.welmelin.lib_temp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 计算工具
 */
public class FunctionUtils {

    /**
     * 除法, 结果保留scale位小数, 四舍五入
     */
    public static double div(double v1, double v2, int scale) {
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP).doubleValue();
    }
}
