// Stand-in for Amazon device messaging's broadcast receiver: hands each received ADM intent on
// to the app's handler service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
	private final Class<?> handlerService;

	public ADMMessageReceiver(Class<?> handlerService) {
		this.handlerService = handlerService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, handlerService));
	}
}
