/*
 * Converts between doubles and Q14 fixed point, where 1.0 is 16384; doubleToQ14 truncates toward
 * zero, e.g. 0.2 gives 3276.
 */
package com.teldavik.rw.webrtc;

public class Util {
    private static final double Q14_CONVERSION = Math.pow(2, -14);

    public static double q14ToDouble(int q14) {
        return q14 == 0 ? 0 : q14 * Q14_CONVERSION;
    }

    public static int doubleToQ14(double d) {
        return d == 0 ? 0 : (int) (d / Q14_CONVERSION);
    }

}
