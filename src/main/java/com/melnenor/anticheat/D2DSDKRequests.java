/*
 * Builds the payment-check POST in two stages. First a builder adds f, id and uid to the server
 * URL and signs them with the secret key under the parameter name "s". A second builder then takes
 * that signed URL and attaches the JSON body. Every value comes from the client singleton, so
 * baseCheck must succeed before this runs.
 */
package com.melnenor.anticheat;

import com.melnenor.network.D2DHttpMethod;
import com.melnenor.network.D2DRequest;
import com.melnenor.network.D2DRequestBuilder;

import org.json.JSONObject;

class D2DSDKRequests {

    public static D2DRequest makeVerifyPaymentRequest(String receipt, String signature, String price) {
        String serverUrl = D2DAntiCheaterSDKClient.INSTANCE.getCurrentServerUrl();
        D2DRequestBuilder reqBuilder = new D2DRequestBuilder(serverUrl);
        reqBuilder.addParam("f", "check_receipt");
        reqBuilder.addParam("id", D2DAntiCheaterSDKClient.INSTANCE.getAppKey());
        reqBuilder.addParam("uid", D2DAntiCheaterSDKClient.INSTANCE.getUdid());
        String newUrl = reqBuilder.build(D2DHttpMethod.GET, "s", D2DAntiCheaterSDKClient.INSTANCE.getAppSecretKey()).getUrl();
        JSONObject jsonValue = new JSONObject();
        try {
            jsonValue.put("platform", "android");
            jsonValue.put("receipt", receipt);
            jsonValue.put("sig", signature);
            jsonValue.put("key", price);
        } catch (Exception ex) { }
        reqBuilder = new D2DRequestBuilder(newUrl);
        reqBuilder.addParam("", jsonValue.toString());
        return reqBuilder.build(D2DHttpMethod.POST);
    }
}
