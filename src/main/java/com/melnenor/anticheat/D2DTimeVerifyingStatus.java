/*
 * Clock check result: INVALID only when time went backward since the previous check.
 */
package com.melnenor.anticheat;

public enum D2DTimeVerifyingStatus {
    VALID,
    INVALID
}
