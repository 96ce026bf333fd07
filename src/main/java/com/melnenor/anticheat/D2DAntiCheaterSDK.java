package com.melnenor.anticheat;

import android.content.Context;

/**
 * Static entry point that forwards every call to the enum singleton. Each method throws
 * NoMainSdkException when the MelneNorStat class cannot be loaded.
 */
public class D2DAntiCheaterSDK {

    public static D2DPaymentVerifyingStatus verifyPayment(String receipt, String signature, String price) throws NoMainSdkException{
        return D2DAntiCheaterSDKClient.INSTANCE.verifyPayment(receipt, signature, price);
    }

    public static void verifyPaymentAsync(String receipt, String signature, String price, D2DOnVerifyListener listener) throws NoMainSdkException {
        D2DAntiCheaterSDKClient.INSTANCE.verifyPaymentAsync(receipt, signature, price, listener);
    }

    public static D2DTimeVerifyingStatus verifyTime(Context context) throws NoMainSdkException {
        return D2DAntiCheaterSDKClient.INSTANCE.verifyTime(context);
    }
}
