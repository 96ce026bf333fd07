/*
 * Creating the object starts the download, so construction is the whole call. The bytes, or null
 * on failure, reach StatusBarNotifications.ByteArrayLoaded on the download thread, not the UI
 * thread.
 */
package ru.teltevex.fishing2;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Downloads a URL into memory on its own thread and hands the bytes, or null on failure, to
 * StatusBarNotifications.ByteArrayLoaded together with param.
 */
public class FileDownloader {
	public FileDownloader(final String url, final String destination, final Object param) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] bytes = null;
				try {
					InputStream in = new URL(url).openStream();
					try {
						bytes = IOUtils.toByteArray(in);
					} finally {
						// Closed in finally, so a failed read still releases the stream.
						in.close();
					}
				} catch (Exception e) {
					Log.d("FileDownloader", "Can't load " + url + " into " + destination + ": " + e);
				}
				StatusBarNotifications.ByteArrayLoaded(bytes, param);
			}
		}).start();
	}
}
