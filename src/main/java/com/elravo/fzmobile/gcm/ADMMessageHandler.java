/*
 * Receives Amazon Device Messaging callbacks. Incoming messages go to
 * PushMessager.onMessageHandler, and a new registration sets the registered-on-server state in
 * PushRegistrar to false.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADMMessageHandler extends ADMMessageHandlerBase 
{
	private final Logger logger = Logger.getLogger("ADMMessageHandler");
	
	public ADMMessageHandler() 
	{
		super("");
	}
    public ADMMessageHandler(String senderId) 
    {
        super(senderId);
    }
    /**
     * Binds ADM broadcasts to this handler class.
     */
    public static class Receiver extends ADMMessageReceiver 
    {
        public Receiver() 
        {
            super(ADMMessageHandler.class);
        }
    }
    @Override
    protected void onMessage(final Intent intent) 
    {
    	final Context context = getBaseContext();
    	PushMessager.onMessageHandler(context, intent);
    }
	@Override
	protected void onRegistered(String registrationId) 
	{
		// Every new registration id marks the device as not registered on the server.
		PushRegistrar.setRegisteredOnServer(getBaseContext(), false);
		logger.log(Level.FINE, "Device registered in ADM");
	}
	@Override
	protected void onRegistrationError(String errorId) 
	{
		
	}
	/**
	 * Unregistration is only logged; nothing else is updated.
	 */
	@Override
	protected void onUnregistered(String registrationId) 
	{
		logger.log(Level.FINE, "Device unregistered in ADM");
	}
}
