/*
 * Derives a device identifier by reading the ANDROID_ID setting and hashing it with SHA-1 into a
 * 40-character lowercase hex string. getODIN1 does the lookup, SHA1 hashes the text's ISO-8859-1
 * bytes, and convertToHex formats the digest; a failure along the way yields null.
 */
package com.eltenix.core.extensions.udids;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;

public class ODIN {
	private final static String CHAR_SET = "iso-8859-1";
    private final static String SHA1_ALGORITHM = "SHA-1";
	private final static String TAG = "ODIN";
    
    private static String SHA1(String text) {
		String generatedString = null;
		
		try {
			MessageDigest md = MessageDigest.getInstance(SHA1_ALGORITHM);
			// ISO-8859-1 encodes one byte per character, so text.length() matches the byte count;
			// a null text throws here and is caught, so null is returned.
			md.update(text.getBytes(CHAR_SET), 0, text.length());
			byte sha1hash[] = md.digest();
			generatedString = convertToHex(sha1hash);
		} catch (Exception e) {
			Log.i(TAG, "Error generating generating " + SHA1_ALGORITHM +": ", e);
		}
		
		return generatedString;
	}
    
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0x0F removes sign extension, and the loop runs twice per byte, high
            // nibble first: byte 0xA3 gives 10 ('a') then 3, producing "a3".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }
    
    public static String getODIN1(Context context) {
        String androidId = null;
        
        try {
        	androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // On failure the same lookup is tried once more; a second failure is logged and null
            // is returned.
            try {
            	androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e2) {
            	Log.i(TAG, "Error generating ODIN-1: ", e2);
            	return null;
            }
        }

        return SHA1(androidId);
    }
}
