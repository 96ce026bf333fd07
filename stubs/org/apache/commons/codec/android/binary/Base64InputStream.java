// Stand-in for the repackaged Base64 decoding stream: hands on to commons-codec's own class.
package org.apache.commons.codec.android.binary;

import java.io.InputStream;

public class Base64InputStream extends org.apache.commons.codec.binary.Base64InputStream {
	public Base64InputStream(InputStream in) {
		super(in);
	}
}
