/*
 * Keeps string properties and serialized objects in a private SharedPreferences file named
 * "default", with a second store reached through Signer and keyed by the FzUDID. getProperty reads
 * preferences first; on a miss it takes the value from the Signer store, copies it into
 * preferences and clears the Signer copy. getProperty2 migrates values the other way. saveObject
 * and loadObject turn a Serializable into a string of letters stored as a property prefixed
 * "object_", so objects follow the same lookup and migration as plain properties.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUDID_manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class IoHelper {

    private static final Logger logger = Logger.getLogger("IOHelper");

    private static String SHARED_PREFERENCES_NAME = "default";
    private static String OBJECT_PREFERENCES_PREFIX = "object_";


    public static String getProperty(Context context, String name, String defaultValue) {
        String result;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        result = sharedPrefs.getString(name, null);
        // A preferences miss falls through to the Signer store. FzUDID_manager.getFzUDID throws
        // FzNotReadyException rather than waiting, so before the id is ready the default comes
        // back at once.
        if (result == null) {
            try {
                Signer sgn = new Signer();
                String stored_val = sgn.getStoredValue(FzUDID_manager.getFzUDID()	, name, null, context);
                if(stored_val != null)
                {
                    // Migrates the value: it is written to preferences and the Signer copy is
                    // cleared by storing null, so later reads are served from preferences.
                    setProperty(context, name, stored_val);
                    setProperty2(context, name, null);
                    return stored_val;
                }
                result = defaultValue;
            }
            catch(FzNotReadyException e)
            {
                result = defaultValue;
            }

        }

        return result;
    }
    public static String getProperty2(Context context, String name, String defaultValue) {
        String result;

        Signer sgn = new Signer();
        // SystemHelper.getFzUDID waits on FzUDID_manager.waitForData, so this read can stall the
        // calling thread.
        result = sgn.getStoredValue(SystemHelper.getFzUDID(), name, null, context);
        if (result == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            result = sharedPrefs.getString(name, null);

            if (result != null) {
                // Reverse migration: the value moves into the Signer store, and putString with
                // null removes the preferences key.
                setProperty2(context, name, result);
                setProperty(context, name, null);
            }
            else
                result = defaultValue;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T loadObject(Context context, String objectName) throws FileNotFoundException, IOException, ClassNotFoundException {
        String objectAsString = getProperty(context, OBJECT_PREFERENCES_PREFIX + objectName, null);
        // A missing string and an empty string both count as no stored object.
        if ((objectAsString == null)||(objectAsString.equals(""))) {
            throw new FileNotFoundException("Object " + objectName + " not found");
        }

        try {
            // Each byte was written as two letters, so the byte count is half the length. For
            // example, "dm" gives ('d'-'a')<<4 = 48 plus 'm'-'a' = 12, which is 60. The += on a
            // byte narrows back to eight bits, so "pp" gives (byte)240, i.e. -16, plus 15 = -1.
            byte[] bytes = new byte[objectAsString.length() / 2];

            for (int i = 0; i < objectAsString.length(); i+=2) {
                char c = objectAsString.charAt(i);
                bytes[i/2] = (byte)((c - 'a')<<4);
                c = objectAsString.charAt(i+1);
                bytes[i/2] += (c - 'a');
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            T object =(T)ois.readObject();
            ois.close();

            return object;
        } catch (IOException e) {
            // Both failure kinds are logged and then rethrown, so callers still receive the
            // original exception.
            logger.log(Level.SEVERE, "Unable to load object", e);

            throw e;
        } catch (ClassNotFoundException e) {
            logger.log(Level.SEVERE, "Unable to load object", e);

            throw e;
        }
    }

    public static void removeObject(Context context, String objectName) {
        removeProperty(context, OBJECT_PREFERENCES_PREFIX + objectName);
    }


    public synchronized static void removeProperty(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // commit writes synchronously; the class-level lock serializes this with setProperty and
        // setProperty2.
        prefs.edit().remove(name).commit();
    }


    public static void saveObject(Context context, String objectName, Serializable object) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            oos.close();

            byte[] bytes = baos.toByteArray();

            /*
			 * each byte of the object is stored as two letters from 'a' to 'p'
			 */
            StringBuffer objectAsStringBuffer = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Masking first keeps the high nibble in 0..15 even for negative bytes: -1 masks
                // to 0xF0, shifts to 15 and becomes 'p'.
                objectAsStringBuffer.append((char)(((0xF0 & bytes[i])>>4) + 'a'));
                objectAsStringBuffer.append((char)((0x0F & bytes[i]) + 'a'));
            }

            setProperty(context, OBJECT_PREFERENCES_PREFIX + objectName, objectAsStringBuffer.toString());
        } catch (IOException e) {
            // Serialization failures are only logged; the caller is not told, and any earlier
            // stored value is left in place.
            logger.log(Level.SEVERE, "Unable to save object", e);
        }
    }


    public synchronized static void setProperty(Context context, String name, String value) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        prefs.edit().putString(name, value).commit();
    }
    /**
     * If the FzUDID is not ready yet, the write is retried on a new thread that waits through
     * SystemHelper.getFzUDID, so in that case the method returns before the value is stored.
     */
    public synchronized static void setProperty2(final Context context, final String name, final String value) {
        try {
            Signer sgn = new Signer();
            sgn.setStoredValue(FzUDID_manager.getFzUDID(), name, value, context);
        } catch (FzNotReadyException e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Signer sgn = new Signer();
                    sgn.setStoredValue(SystemHelper.getFzUDID(), name, value, context);
                }
            }).start();
        }
    }
}
