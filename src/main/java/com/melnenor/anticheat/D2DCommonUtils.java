/*
 * Gives the current time in whole seconds since the epoch, with fractions dropped.
 */
package com.melnenor.anticheat;

class D2DCommonUtils {

    public static long getUnixTime() {
        return System.currentTimeMillis() / 1000L;
    }
}
