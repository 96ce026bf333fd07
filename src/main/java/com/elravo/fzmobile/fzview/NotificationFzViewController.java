/*
 * Shows notifications one at a time in the notification web view. Callers queue URIs or raw HTML
 * strings. A dedicated thread takes each item, waits for a permit from the allowed semaphore, then
 * loads and shows it. It then blocks until showNextNotification and hides the view if the queue is
 * empty. setNotificationsAllowed opens or closes the permit gate, and detachedFromWindow stops the
 * thread.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;

import com.elravo.fzmobile.webview.JSWebOnLoadCallback;
import com.elravo.fzmobile.webview.JSWebOnLoadCallbackSuccess;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

class NotificationFzViewController extends BaseFzViewController implements JSWebViewListener {
	public static final String DATA_PREFIX = "data://";
	public static final String WELCOME_PATH = "/notifications/welcome";

	/**
	 * While true, an interrupt only aborts the current item; once false, the interrupt ends the
	 * thread.
	 */
	private volatile boolean alive = true;
	/**
	 * Gate for showing: each notification consumes one permit, and allowing releases
	 * Integer.MAX_VALUE permits.
	 */
	private final Semaphore allowedSemaphore = new Semaphore(0);
	private final Object latch = new Object();
	/**
	 * Set by showNextNotification under the latch, so a call made before the thread waits is kept.
	 */
	private boolean nextRequested = false;

	private Runnable animator = new Runnable() {
		@Override
		public void run() {
			while (true) {
				try {
					// Blocks for an item first, then for permission.
					final Object message = notifications.take();
					allowedSemaphore.acquire();
					synchronized (latch) {
						// Clears any request left from the previous notification. A request made
						// while this one is loading stays set.
						nextRequested = false;
					}
					if (message instanceof URI) {
						loadUrlToWebView((URI) message, new JSWebOnLoadCallbackSuccess() {
							@Override
							public void onLoadFailure() {
								showNextNotification();
							}

							@Override
							public void onLoadSuccess() {
								try {
									showNotificationView();
								} catch (InterruptedException e) {
								}
							}
						});
					} else if (message instanceof String) {
						getFzView().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A queued string is loaded as HTML, with the host as base URL.
								getWebView().loadDataWithBaseURL(getFzView().getHost().toString(), message.toString(), "text/html", null, null);
								try {
									showNotificationView();
								} catch (InterruptedException e) {
								}
							}
						});
					}
					// Waits for showNextNotification. An interrupt also ends the wait, and the
					// current notification is then hidden; the interrupt is kept for take().
					synchronized (latch) {
						try {
							while (!nextRequested) {
								latch.wait();
							}
						} catch (InterruptedException ignore) {
							Thread.currentThread().interrupt();
						}
					}
					hideNotificationView();
				} catch (InterruptedException e) {
					// An interrupt while alive skips to the next item.
					if (alive) {
						continue;
					} else {
						return;
					}
				}
			}
		}
	};

	private LinkedBlockingQueue<Object> notifications = new LinkedBlockingQueue<Object>();

	private final Thread animatorThread;

	public NotificationFzViewController(FzView fzView) {
		super(fzView);
		animatorThread = new Thread(animator);
		animatorThread.start();
	}

	private void hideNotificationView() throws InterruptedException {
		// The view is blanked only when nothing else is queued; otherwise the next item replaces
		// the content.
		if (notifications.size() == 0) {
			getFzView().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final JSWebView webView = getWebView();
					webView.loadUrl("about:blank");
					webView.setVisibility(View.INVISIBLE);
					webView.requestLayout();
					pauseWebView();
				}
			});
		}
	}

	private void loadUrlToWebView(final URI uri, final JSWebOnLoadCallback callback) {
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWebView().loadUrlWithAjax(uri, callback);
			}
		});
	}

	private void showNotificationView() throws InterruptedException {
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSWebView webView = getWebView();
				// The web view is resumed only when it turns visible.
				if (webView.getVisibility() != View.VISIBLE) {
					webView.setVisibility(View.VISIBLE);
					resumeWebView();
				}
				webView.requestLayout();
			}
		});

	}

	public void addNotificationDataToQueue(String data) {
		notifications.offer(data);
	}

	public void addNotificationToQueue(final URI uri) {
		notifications.offer(uri);
	}

	void detachedFromWindow() {
		alive = false;
		animatorThread.interrupt();
	}

	public boolean getNotificationsAllowed() {
		// A true result consumes a permit, so each call can use up one show.
		return allowedSemaphore.tryAcquire();
	}

	@Override
	protected JSWebView getWebView() {
		return getFzView().getWebViewNotification();
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onErrorOccured(JSWebView view, String url, int errorCode) {
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On an error, the view is replaced with an empty page.
				getWebView().loadData("<html><body></body></html>", "text/html", "utf-8");
			}
		});
	}

	@Override
	public void onPageFinished(JSWebView view, String url) {
	}

	@Override
	public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
	}

	public void setNotificationsAllowed(boolean allowed) {
		if (allowed) {
			// Draining first keeps the release from pushing the permit count past
			// Integer.MAX_VALUE, where Semaphore throws. With no permits, the thread blocks before
			// its next item.
			allowedSemaphore.drainPermits();
			allowedSemaphore.release(Integer.MAX_VALUE);
		} else {
			allowedSemaphore.drainPermits();
		}
	}

	void showNextNotification() {
		synchronized (latch) {
			// The flag records the request, so a call made before the thread waits is not lost.
			nextRequested = true;
			latch.notifyAll();
		}
	}

}
