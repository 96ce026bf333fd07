/*
 * Turns a server reply into a payment status by reading the integer "status" field of a JSON
 * object.
 */
package com.melnenor.anticheat;

import org.json.JSONException;
import org.json.JSONObject;

class D2DSDKResponses {

    public static D2DPaymentVerifyingStatus parseVerifyResponse(String response) {
        JSONObject jsonResObj;
        try {
            // Text that cannot be parsed as JSON returns INTERNAL_ERROR right away.
            jsonResObj = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return D2DPaymentVerifyingStatus.INTERNAL_ERROR;
        }
        // A missing or non-numeric status falls back to 3 and so reaches the default case. For
        // example, {"status":1} gives INVALID and {} gives INTERNAL_ERROR.
        int status = jsonResObj.optInt("status", 3);
        D2DPaymentVerifyingStatus res;
        switch (status) {
            case 0:
                res = D2DPaymentVerifyingStatus.VALID;
                break;
            case 1:
                res = D2DPaymentVerifyingStatus.INVALID;
                break;
            case 2:
                res = D2DPaymentVerifyingStatus.SERVER_ERROR;
                break;
            default:
                res = D2DPaymentVerifyingStatus.INTERNAL_ERROR;
                break;
        }
        return res;
    }
}
