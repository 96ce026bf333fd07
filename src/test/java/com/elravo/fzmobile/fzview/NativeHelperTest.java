/*
 * Runs NativeHelper's static entry points against a shadow that records what would reach the
 * native engine: loaded resources, bitmaps, scripts run, environment values and HTTP callbacks.
 * The real app is started against a local server. setUp resets the shadow and binds FzUDID_service
 * and a started FzService, so startApp must run before any call that needs the view. Results
 * arrive from background threads, so tests poll with await, and requests() counts server hits to
 * prove that caching works.
 */
package com.elravo.fzmobile.fzview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzudid.FzUDID_service;
import com.elravo.fzmobile.fzview.ShadowNativeHelper.ResourceLoaded;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.service.FzService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

import ru.teltevex.fishing2.GIObserver;
import ru.teltevex.fishing2.GoneFishingMobile;
import standin.StandInServer;
import standin.StandInServer.Request;

/** Plays the native engine against NativeHelper, with the app started and the stand-in server as host. */
@RunWith(RobolectricTestRunner.class)
public class NativeHelperTest {
	private StandInServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The shadow's records and the renderer version are static and outlive a test, so both are
		// reset first.
		ShadowNativeHelper.reset();
		NativeHelper.setRendererVersion(0);
		// Port 0 lets the system pick a free port, which server.url() then carries into the
		// Settings.
		server = StandInServer.start(0);
		app = RuntimeEnvironment.getApplication();
		Intent udid = new Intent(FzUDID_service.FZUDID_GET_ACTION).setComponent(new ComponentName(app, FzUDID_service.class));
		// The binder of a created service is registered so that binding with this intent connects
		// to it.
		bind(udid, Robolectric.buildService(FzUDID_service.class).create().get().onBind(udid));
		Intent start = new Intent(app, FzService.class).putExtra(Constants.KEY_SETTINGS,
				new Settings("key", "YOUR_CONSUMER_SECRET", server.url(), "1.0", "1", false));
		// FzService is created and started with the settings intent, and its binder is registered
		// for the plain intent used to bind to it.
		bind(new Intent(app, FzService.class), Robolectric.buildService(FzService.class, start).create().startCommand(0, 1).get().onBind(start));
	}

	@After
	public void tearDown() {
		server.stop();
		// HttpManager is reset so the next test starts without state left from this one.
		HttpManager.reset();
	}

	private void bind(Intent intent, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	private FzView startApp() {
		// setup runs the activity through to resumed. The check confirms the view took its host
		// from the settings given in setUp.
		Robolectric.buildActivity(GoneFishingMobile.class).setup();
		idle();
		assertEquals(server.url(), NativeHelper.getFzView().getHost().toString());
		return NativeHelper.getFzView();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls for up to 10 seconds, running the main looper between checks so posted callbacks can
	 * deliver their results. Fails with "timed out" once the deadline passes.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	/**
	 * Records are matched on their public url field through reflection, so one helper serves every
	 * record type. The list is locked while it is read because background threads add to it. Only
	 * the first match is returned.
	 */
	private static <T> T awaitRecord(List<T> records, Class<T> type, String url) throws Exception {
		List<T> found = new ArrayList<T>();
		await(() -> {
			synchronized (records) {
				for (T record : records) {
					if (url.equals(type.getField("url").get(record))) {
						found.add(record);
					}
				}
			}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	private static ResourceLoaded loaded(String url) throws Exception {
		return awaitRecord(ShadowNativeHelper.resourcesLoaded, ResourceLoaded.class, url);
	}

	private static Bitmap bitmap(String url) throws Exception {
		return awaitRecord(ShadowNativeHelper.bitmaps, ShadowNativeHelper.BitmapData.class, url).bitmap;
	}

	private int requests(String prefix) {
		int count = 0;
		for (Request request : server.requests()) {
			count += request.pathAndQuery.startsWith(prefix) ? 1 : 0;
		}
		return count;
	}

	private void serve(String path, String text) {
		server.put(path, 200, "text/plain", text.getBytes());
	}

	/**
	 * Cache files are named by the hex hash of the full URL, for example server.url() +
	 * "/main.lua", under fzcache in the internal cache dir. This builds the same name to find what
	 * a download wrote.
	 */
	private File cached(String name) {
		return new File(new File(app.getCacheDir(), "fzcache"), Integer.toHexString((server.url() + "/" + name).hashCode()));
	}

	private static String text(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/**
	 * Writes a blank ARGB image of the given size as PNG, so a decoded bitmap can be checked by
	 * its dimensions.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void loadResourceCopiesAssetsAndFetchesFromTheHostOnce() throws Exception {
		startApp();
		String asset = "file:///images/android-logo-mask.png";
		NativeHelper.loadResource(asset);
		ResourceLoaded copied = loaded(asset);
		assertEquals(1, copied.success);
		assertTrue(copied.localFile, copied.localFile.contains("/fzcache/"));
		assertArrayEquals(IOUtils.toByteArray(app.getAssets().open("images/android-logo-mask.png")),
				Files.readAllBytes(new File(copied.localFile).toPath()));
		NativeHelper.loadResource("file:///missing.png");
		assertEquals(0, loaded("file:///missing.png").success);

		serve("/static/a.txt", "first");
		NativeHelper.loadResource("/static/a.txt");
		ResourceLoaded fetched = loaded("/static/a.txt");
		assertEquals(1, fetched.success);
		assertEquals("first", text(new File(fetched.localFile)));
		// Clearing the records makes the next loaded() wait for a new record. The same local file
		// and a single server request show that the cached copy was reused.
		ShadowNativeHelper.resourcesLoaded.clear();
		NativeHelper.loadResource("/static/a.txt");
		assertEquals(fetched.localFile, loaded("/static/a.txt").localFile);
		assertEquals(1, requests("/static/a.txt"));

		for (int i = 0; i < 3; i++) {
			NativeHelper.loadResource("/static/none" + i);
			assertEquals(0, loaded("/static/none" + i).success);
		}
	}

	@Test
	public void loadBitmapDecodesDataUrisAndPngUrls() throws Exception {
		startApp();
		// Invalid image data must decode to null, so both the bad data URI and the missing file
		// must yield null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		server.put("/img/a.png", 200, "image/png", png(3, 2));
		// Data URIs are passed with a leading slash, like host paths; the bitmap comes from the
		// base64 part.
		String data = "/data:image/png;base64," + Base64.getEncoder().encodeToString(png(4, 5));
		String[] urls = { data, "/img/a.png", "/data:image/png;base64,AAAA", "/img/none.png" };
		for (String url : urls) {
			NativeHelper.loadBitmap(url);
		}
		Bitmap fromData = bitmap(data);
		assertEquals("4x5", fromData.getWidth() + "x" + fromData.getHeight());
		Bitmap fromUrl = bitmap(urls[1]);
		assertEquals("3x2", fromUrl.getWidth() + "x" + fromUrl.getHeight());
		assertNull(bitmap(urls[2]));
		assertNull(bitmap(urls[3]));
	}

	@Test
	public void runScriptResourceRunsCachedScriptsAndDownloadsMissingOrOutdatedOnes() throws Exception {
		startApp();
		serve("/main.lua", "print(1)");
		String script = "{\"url\":\"main.lua\",\"modified\":1000}";
		// At renderer version 0 the script is neither run nor fetched, so both counts stay at
		// zero.
		NativeHelper.runScriptResource(script, "");
		assertEquals(0, ShadowNativeHelper.scriptsRun.size() + requests("/main.lua"));

		NativeHelper.setRendererVersion(1);
		NativeHelper.runScriptResource(script, "");
		await(() -> ShadowNativeHelper.scriptsRun.size() == 1);
		assertEquals("print(1)", text(cached("main.lua")));
		// The cached copy is newer than the modified time 1000, so the second run uses it without
		// another request.
		NativeHelper.runScriptResource(script, "");
		assertEquals(2, ShadowNativeHelper.scriptsRun.size());
		assertEquals(1, requests("/main.lua"));

		serve("/main.lua", "print(2)");
		// A modified time one minute in the future is newer than the cached file. The script is
		// fetched again, and the new text replaces the cached copy.
		NativeHelper.runScriptResource("{\"url\":\"main.lua\",\"modified\":" + (System.currentTimeMillis() + 60000) + "}", "");
		await(() -> ShadowNativeHelper.scriptsRun.size() == 3);
		assertEquals("main.lua", ShadowNativeHelper.scriptsRun.get(2));
		assertEquals("print(2)", text(cached("main.lua")));

		// A name the server does not have still adds an entry to scriptsRun, but nothing is
		// written to the cache.
		NativeHelper.runScriptResource("none.lua", "");
		await(() -> ShadowNativeHelper.scriptsRun.size() == 4);
		assertFalse(cached("none.lua").exists());
	}

	@Test
	public void requiredFilesComeInOneBatchSplitIntoCacheFiles() throws Exception {
		startApp();
		// The second file is about 3.3 kB, and each text ends in a dash. Each cached file must
		// still equal exactly what the server holds once the batch is split.
		String big = ("x = 1 " + "-".repeat(60) + "\n").repeat(50);
		String[] names = { "main.lua", "lib/a.lua", "b.lua" };
		String[] texts = { "require 'a' -", big + "-", "return {}" };
		for (int i = 0; i < names.length; i++) {
			serve("/" + names[i], texts[i]);
		}
		NativeHelper.setRendererVersion(2);
		// Version 2 fetches the script and its require list in one batch request, numbering the
		// URLs 1 to 3 with the main script first.
		NativeHelper.runScriptResource("main.lua", "{\"require\":[{\"url\":\"lib/a.lua\"},{\"url\":\"b.lua\"}]}");
		await(() -> ShadowNativeHelper.scriptsRun.size() == 1);
		assertEquals(1, requests("/static/batch?1=main.lua&2=lib/a.lua&3=b.lua"));
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], texts[i], text(cached(names[i])));
		}
	}

	@Test
	public void scriptVariablesReachTheEnvironmentByTypeAndFillPlaceholders() throws Exception {
		startApp();
		serve("/main.lua", "");
		NativeHelper.setRendererVersion(1);
		// Each variable goes to the environment setter for its JSON type, under VAR_ plus the
		// upper-cased key. null goes to the null list.
		NativeHelper.runScriptResource("main.lua", "{\"lang\":\"en\",\"scale\":1.5,\"on\":true,\"count\":3,\"none\":null}");
		NativeHelper.setScriptEnvironment();
		assertEquals("en", ShadowNativeHelper.stringEnv.get("VAR_LANG"));
		assertEquals(1.5f, ShadowNativeHelper.floatEnv.get("VAR_SCALE"), 0);
		assertEquals(true, ShadowNativeHelper.boolEnv.get("VAR_ON"));
		assertEquals(3, (int) ShadowNativeHelper.intEnv.get("VAR_COUNT"));
		assertTrue(ShadowNativeHelper.nullEnv.contains("VAR_NONE"));

		serve("/static/en/a.txt", "en");
		// {lang} in a resource path is replaced by the lang variable, so the request goes to
		// /static/en/a.txt.
		NativeHelper.loadResource("/static/{lang}/a.txt");
		assertEquals(1, loaded("/static/{lang}/a.txt").success);

		// Running with new variables replaces the old set: lang becomes "de", and three earlier
		// keys, count among them, are set to null.
		NativeHelper.runScriptResource("main.lua", "{\"lang\":\"de\"}");
		ShadowNativeHelper.nullEnv.clear();
		NativeHelper.setScriptEnvironment();
		assertEquals("de", ShadowNativeHelper.stringEnv.get("VAR_LANG"));
		assertEquals(3, ShadowNativeHelper.nullEnv.size());
		assertTrue(ShadowNativeHelper.nullEnv.contains("VAR_COUNT"));
		await(() -> ShadowNativeHelper.scriptsRun.size() == 2);
	}

	@Test
	public void sendHttpRequestHandsTheEngineStatusAndBody() throws Exception {
		startApp();
		serve("/api", "{\"ok\":1}");
		// Method 1 sends GET and 2 sends POST, as the server-side checks below show. Headers come
		// as a JSON object, and the last argument is the id reported back.
		NativeHelper.sendHttpRequest("/api", 1, "{\"X-Game\":\"get\"}", "", 1);
		NativeHelper.sendHttpRequest("/api", 2, "{\"X-Game\":\"post\"}", "a=1", 2);
		NativeHelper.sendHttpRequest("/none", 1, "", "", 3);
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// A port closed just now refuses the connection, which comes back as code 1001 with empty
		// data. The 404 comes back with its status and an empty body.
		NativeHelper.sendHttpRequest("http://127.0.0.1:" + closed.getLocalPort() + "/api", 1, "", "", 4);
		await(() -> ShadowNativeHelper.httpCallbacks.size() == 4);
		List<String> results = new ArrayList<String>();
		for (ShadowNativeHelper.HttpCallback callback : ShadowNativeHelper.httpCallbacks) {
			results.add(callback.id + ":" + callback.code + ":" + callback.data);
		}
		// Callbacks arrive in any order, so they are sorted by id before comparing.
		Collections.sort(results);
		assertEquals("[1:200:{\"ok\":1}, 2:200:{\"ok\":1}, 3:404:, 4:1001:]", results.toString());
		for (Request request : server.requests()) {
			if (request.pathAndQuery.startsWith("/api")) {
				assertEquals(request.method.toLowerCase(), request.header("X-Game"));
				assertEquals("POST".equals(request.method) ? "a=1" : "", request.bodyText());
			}
		}
		// The refused request never reached the server, and /none does not start with /api, so
		// there are two /api hits.
		assertEquals(2, requests("/api"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void hiddenViewCommandsAndGameStateReachTheEngine() throws Exception {
		FzView fzView = startApp();
		List<String> calls = new ArrayList<String>();
		fzView.getObservable().addObserver(new GIObserver() {
			@Override
			public void onOfferShow() {
				calls.add("onOfferShow");
			}

			@Override
			public void onOfferHide() {
				calls.add("onOfferHide");
			}
		});
		NativeHelper.notifyOfferDidShow();
		NativeHelper.notifyOfferDidHide();
		assertEquals("[onOfferShow, onOfferHide]", calls.toString());
		assertEquals(2.0f, NativeHelper.getDisplayDensity(), 0);

		// Each flag is reported as 0 or 1, so the sum counts how many are on.
		assertEquals(0, NativeHelper.getIsPushesAllowed() + NativeHelper.getIsNotificationsAllowed());
		fzView.getController().setPushesAllowed(true);
		fzView.getController().setNotificationsAllowed(true);
		assertEquals(2, NativeHelper.getIsPushesAllowed() + NativeHelper.getIsNotificationsAllowed());

		String lastUrl = shadowOf(fzView.getWebViewHidden()).getLastLoadedUrl();
		// This command leaves the hidden view's last URL unchanged, while runJsInInvisibleWebView
		// does load its script.
		NativeHelper.sendCommandToInvisibleWebView("{\"method\":\"executeJSInInvisibleWebView\",\"params\":[\"setResource('gold',9);\"]}");
		idle();
		assertEquals(lastUrl, shadowOf(fzView.getWebViewHidden()).getLastLoadedUrl());
		NativeHelper.runJsInInvisibleWebView("a();");
		idle();
		assertEquals("javascript:a();", shadowOf(fzView.getWebViewHidden()).getLastLoadedUrl());
		// runNativeScript keeps its callback name, and sendErrorCodeToInvisibleWebView answers it
		// with the code.
		NativeHelper.sendCommandToInvisibleWebView("{\"method\":\"runNativeScript\",\"params\":[\"e.lua\",\"\",\"game.done\"]}");
		NativeHelper.sendErrorCodeToInvisibleWebView(123);
		idle();
		assertEquals("javascript:;game.done(123);", shadowOf(fzView.getWebViewHidden()).getLastLoadedUrl());
	}

	@Test
	public void settingTheViewTheFirstTimeKeepsTheNewestCacheFiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<File> files = new ArrayList<File>();
		for (File dir : new File[] { app.getCacheDir(), app.getExternalCacheDir() }) {
			new File(dir, "fzcache").mkdirs();
			for (int i = 0; i < 18; i++) {
				File file = new File(new File(dir, "fzcache"), "f" + i);
				file.createNewFile();
				// f0 gets the oldest time and f17 the newest, with 18 files in each directory.
				file.setLastModified(1000000L * (i + 1));
				files.add(file);
			}
		}
		// cleanCacheDirectory is a private static flag. Set to true, it makes startApp prune each
		// fzcache to its 15 newest files, so only f0, f1 and f2 are deleted.
		Field clean = NativeHelper.class.getDeclaredField("cleanCacheDirectory");
		clean.setAccessible(true);
		clean.set(null, true);
		startApp();
		await(() -> new File(app.getExternalCacheDir(), "fzcache").list().length == 15
				&& new File(app.getCacheDir(), "fzcache").list().length == 15);
		for (File file : files) {
			assertEquals(file.getPath(), !file.getName().matches("f[012]"), file.exists());
		}
	}
}
