/*
 * Possible results of a payment check, set from server replies or local failures.
 */
package com.melnenor.anticheat;

public enum D2DPaymentVerifyingStatus {
    VALID,
    INVALID,
    INTERNAL_ERROR,
    SERVER_ERROR
}
