/*
 * Carries one history temperature, fixed at construction and read through getTemp.
 */
package com.welmelin.lib_temp;

/**
 * 历史记录
 */
public class ReportBean {
    /**
     * 温度
     */
    private double temp;

    public ReportBean(double temp) {
        this.temp = temp;
    }

    public double getTemp() {
        return temp;
    }
}
