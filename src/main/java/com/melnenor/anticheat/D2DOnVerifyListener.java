/*
 * Receives the result of an asynchronous payment check from verifyPaymentAsync.
 */
package com.melnenor.anticheat;

public interface D2DOnVerifyListener {
    void onVerify(D2DPaymentVerifyingStatus status);
}
