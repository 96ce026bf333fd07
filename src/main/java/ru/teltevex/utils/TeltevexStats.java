/*
 * Collects device and network identifiers and sends install, daily-active, session and purchase
 * events to a stats server as GET requests. init fills the static fields, loads the persisted
 * request queue and session list, and starts a background thread running run, which sends the
 * oldest queued URL each second until the server answers 200. eventInstall, eventBuy and sendDau
 * append a sig from getTeltevexSig. suspend stores its sig inside the session JSON, and
 * sendSessions sends none. addCommand queues a URL and saveQueue writes both lists to private
 * files. A successful install request sets isSentInstall, which enables the daily upload in
 * checkForSendDAU. Every other method depends on init having run first.
 */
package ru.teltevex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class TeltevexStats implements Runnable {
    /**
     * init creates this Runnable only once, but each init call starts another thread on it.
     */
    private static TeltevexStats _instance = null;

    private static Activity _context = null;
    private static String _url = "";
    /**
     * Appended to the joined parameter values before hashing in getTeltevexSig. It is not itself
     * put into any request.
     */
    private static String _secret_key = "";
    private static String _udid = "";
    private static String _imei = "";
    private static String _android_id = "";
    private static String _wifi_mac = "";
    /**
     * _sci is sent under the key mci, and _nci under nci.
     */
    private static String _nci = "";
    private static String _sci = "";
    /**
     * Holds versionName and versionCode joined by '_', for example 1.2_5.
     */
    private static String _version = "";

    /**
     * Loaded from ds.dat in init and set by run once an install request returns 200.
     * checkForSendDAU does nothing while it is false.
     */
    private static boolean isSentInstall = false;
    /**
     * Epoch milliseconds of the current session start, set by init and resume.
     */
    private static long timeStartSession = 0;

    /**
     * queue holds pending request URLs, oldest first, persisted to ds_queue.dat. arrSessions holds
     * session JSON strings waiting for the daily upload, persisted to ds_sessions.dat.
     */
    private static Vector<String> queue;
    private static Vector<String> arrSessions;

    private static final String PHP_PAGE = "/teltevexStat.php";

    private static Thread serviceThread;
    /**
     * Guards queue between addCommand and the sending thread. run holds it for the whole HTTP
     * request, so addCommand waits while a request is in flight.
     */
    private static Object semaphore = new Object();

    public static void init(Activity context, String url, String secret_key) {
        _context = context;
        _url = url;
        _secret_key = secret_key;

        if (_instance == null) {
            _instance = new TeltevexStats();
        }

        // The lists are loaded before anything can enqueue, because addCommand and suspend use
        // them directly.
        _instance.loadQueue();

        //Country ISO of current network
        TelephonyManager tm = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountryIso = tm.getNetworkCountryIso();
        _nci = networkCountryIso;
        //Country ISO of sim card
        String simCountryIso = tm.getSimCountryIso();
        _sci = simCountryIso;

        _imei = tm.getDeviceId();

        SharedPreferences settings = _context.getSharedPreferences("ds.dat", Context.MODE_PRIVATE);
        isSentInstall = settings.getBoolean("isSentInstall", false);

        //Wifi MAC
        WifiManager wifi = (WifiManager)(_context.getSystemService(Context.WIFI_SERVICE));
        WifiInfo info = wifi.getConnectionInfo();
        _wifi_mac = info.getMacAddress();

        //Secure Settings, ANDROID_ID
        _android_id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);

        //UDID
        _udid = md5(_android_id + _imei + _wifi_mac);

        //Application version
        try {
            // On NameNotFoundException, _version keeps its earlier value, which is empty on the
            // first init.
            _version = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
            _version += "_" + _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("tag", e.getMessage());
        }

        // The thread loops forever and is never stopped in this class.
        serviceThread = new Thread(_instance);
        serviceThread.start();

        timeStartSession = System.currentTimeMillis();

        // DAU and the stored sessions are sent only after the install request has succeeded
        // (isSentInstall), and at most once per UTC day.
        checkForSendDAU();
    }

    /**
     * currentDay counts whole UTC days since the epoch; for example, 172,800,000 ms is day 2. The
     * day is recorded after queuing, so a second call on the same day sends nothing. run also
     * calls this while holding the semaphore. Java monitors are reentrant, so the nested
     * addCommand calls do not block.
     */
    private static void checkForSendDAU() {
        if (isSentInstall) {
            long currentDay = System.currentTimeMillis() / 1000 / 3600 / 24;

            SharedPreferences settings = _context.getSharedPreferences("ds.dat", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            long lastPostDay = settings.getLong("last_post_day", 0);

            if (lastPostDay != currentDay) {
                sendDau();
                sendSessions();
                editor.putLong("last_post_day", currentDay);
            }

            editor.commit();
        }
    }

    /**
     * Records the session since the last init or resume. Both timestamps are epoch milliseconds.
     * Sessions pile up in arrSessions and leave only through sendSessions, once a day.
     */
    public static void suspend() {
        long timeEndSession = System.currentTimeMillis();
        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put("nci", _nci);
        params.put("mci", _sci);
        params.put("sessStartUnixTimestamp", timeStartSession + "");
        params.put("sessEndUnixTimestamp",  timeEndSession + "");
        // In TreeMap order, sig covers the values of mci, nci, sessEndUnixTimestamp and
        // sessStartUnixTimestamp. It is computed before it is added, and then stored inside the
        // JSON.
        params.put("sig", getTeltevexSig(params));

        JSONObject obj = new JSONObject(params);
        arrSessions.add(obj.toString());

        _instance.saveQueue();
    }

    private static void sendSessions() {
        String request = "";
        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put("udid", _udid);

        // Builds a JSON array. With entries A and B the loop gives "[A, B, ", the trim removes the
        // last ", ", and " ]" closes it as "[A, B ]". With no entries the result is "[ ]".
        String sessionPacket = "[";
        int i=0;
        for (i=0;i<arrSessions.size();i++) {
            sessionPacket = sessionPacket + arrSessions.elementAt(i) + ", ";
        }
        if (i > 0) {
            sessionPacket = sessionPacket.substring(0, sessionPacket.length() - 2);
        }
        // The array is Base64-encoded from its default-charset bytes, then percent-encoded in the
        // URL loop below.
        params.put("sessionPacket", com.urbanairship.util.Base64.encodeBytes((sessionPacket + " ]")
                .getBytes()));

        // The first parameter gets '?' and the rest '&'. TreeMap orders keys alphabetically, so
        // the URL order matches the order getTeltevexSig hashes.
        int z = 0;
        for (SortedMap.Entry<String, String> entry : params.entrySet()) {
            char paramPrefics = '&';
            if (z == 0) {
                paramPrefics = '?';
            }

            request += paramPrefics + entry.getKey() + '=' + Uri.encode(entry.getValue());
            z++;
        }

        request = _url + PHP_PAGE + request;
        _instance.addCommand(request);

        // Sessions are cleared as soon as the request is queued, not when it succeeds. From then
        // on the queue file carries them until they are sent.
        arrSessions.clear();

        _instance.saveQueue();
    }

    private static void sendDau() {
        String request = "";
        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put("a", "dau");
        params.put("udid", _udid);
        params.put("nci", _nci);
        params.put("mci", _sci);
        params.put("unixTimestamp", System.currentTimeMillis() / 1000 + "");

        SharedPreferences settings = _context.getSharedPreferences("ds.dat", Context.MODE_PRIVATE);
        // installInvType falls back to Integer.MAX_VALUE when eventInstall has never stored one.
        params.put("installInvType", settings.getInt("installInvType", Integer.MAX_VALUE) + "");

        int z = 0;
        for (SortedMap.Entry<String, String> entry : params.entrySet()) {
            char paramPrefics = '&';
            if (z == 0) {
                paramPrefics = '?';
            }

            request += paramPrefics + entry.getKey() + '=' + entry.getValue();
            z++;
        }

        // sig is added after the loop, so it is not among the hashed values. It covers a,
        // installInvType, mci, nci, udid and unixTimestamp, in that key order.
        request += "&sig=" + getTeltevexSig(params);
        request = _url + PHP_PAGE + request;

        _instance.addCommand(request);
    }

    public static void resume() {
        // Starts a new session window; the next suspend records from this time.
        timeStartSession = System.currentTimeMillis();
    }

    public static void eventInstall(boolean first) {
        String request = "";

        DisplayMetrics outMetrics = new DisplayMetrics();
        _context.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        float xDPI = outMetrics.xdpi;
        float yDPI = outMetrics.ydpi;

        // first selects 1, otherwise 2.
        int installInvType = 1;
        if (!first) {
            installInvType = 2;
        }

        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put("a", "install");
        params.put("imei", _imei);
        params.put("androidId", _android_id);
        params.put("mac", _wifi_mac);
        params.put("screenWidth", _context.getWindowManager().getDefaultDisplay().getWidth() + "");
        params.put("screenHeight", _context.getWindowManager().getDefaultDisplay().getHeight() + "");
        params.put("screenXdpi", xDPI + "");
        params.put("screenYdpi", yDPI + "");
        params.put("board", android.os.Build.BOARD);
        params.put("brand", android.os.Build.BRAND);
        params.put("cpuAbi", android.os.Build.CPU_ABI);
        params.put("cpuAbi2", Build.CPU_ABI2);
        params.put("device", android.os.Build.DEVICE);
        params.put("display", android.os.Build.DISPLAY);
        params.put("fingerprint", android.os.Build.FINGERPRINT);
        params.put("hardware", android.os.Build.HARDWARE);
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("model", Build.MODEL);
        params.put("product", Build.PRODUCT);
        params.put("tags", Build.TAGS);
        params.put("type", Build.TYPE);
        params.put("udid", _udid);
        params.put("nci", _nci);
        params.put("mci", _sci);
        params.put("unixTimestamp", (System.currentTimeMillis() / 1000) + "");
        params.put("installInvType", "" + installInvType);
        params.put("version", _version);


        int z = 0;
        for (SortedMap.Entry<String, String> entry : params.entrySet()) {
            char paramPrefics = '&';
            if (z == 0) {
                paramPrefics = '?';
            }

            // Values are percent-encoded in the URL only, and the server decodes them back.
            // getTeltevexSig hashes the values exactly as they are in params; a null one as "null".
            String value = Uri.encode(entry.getValue());
            request += paramPrefics + entry.getKey() + '=' + value;
            z++;
        }

        request += "&sig=" + getTeltevexSig(params);
        request = _url + PHP_PAGE + request;

        // installInvType is saved before queuing, so sendDau can report it even while the install
        // request is still waiting.
        SharedPreferences settings = _context.getSharedPreferences("ds.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("installInvType", installInvType);
        editor.commit();

        // When this request later returns 200, run sets isSentInstall and triggers the first DAU.
        _instance.addCommand(request);
    }

    public static void eventBuy(String itemId) {
        String request = "";
        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put("a", "buy");
        params.put("udid", _udid);
        params.put("nci", _nci);
        params.put("mci", _sci);
        params.put("unixTimestamp", System.currentTimeMillis() / 1000 + "");
        params.put("itemId", itemId);
        params.put("version", _version);

        int z = 0;
        for (SortedMap.Entry<String, String> entry : params.entrySet()) {
            char paramPrefics = '&';
            if (z == 0) {
                paramPrefics = '?';
            }

            request += paramPrefics + entry.getKey() + '=' + Uri.encode(entry.getValue());
            z++;
        }

        // The hashed values are, in key order, a, itemId, mci, nci, udid, unixTimestamp and
        // version.
        request += "&sig=" + getTeltevexSig(params);
        request = _url + PHP_PAGE + request;

        _instance.addCommand(request);
    }

    /**
     * Joins only the values, in sorted key order with no separators, appends the secret and
     * returns the MD5 hex. With values "a" and "bc" and secret "k" the input is "abck". Keys are
     * not hashed, so values "ab" and "c" give the same sig.
     */
    private static String getTeltevexSig(SortedMap<String, String> params) {
        String returnValue = "";
        for (SortedMap.Entry<String, String> entry : params.entrySet()) {
            returnValue += entry.getValue();
        }

        return md5(returnValue + _secret_key);
    }

    /**
     * Returns 32 lowercase hex characters for the 16-byte digest. Each byte is masked with 0xFF so
     * negative bytes do not sign-extend, and is padded to two digits, so 0x0A becomes "0a". The
     * input bytes use the default charset. If MD5 is unavailable, the result is empty.
     */
    private static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    private void addCommand(String request) {
        // The request is added under the semaphore so the sending thread never sees a half-updated
        // queue, and saved at once so it survives a restart.
        synchronized (semaphore) {
            queue.add(request);
            _instance.saveQueue();
        }
    }

    /**
     * Each file is read on its own. A missing or unreadable file starts that list empty without
     * clearing the other.
     */
    void loadQueue() {
        FileInputStream fis = null;
        try {
            fis = _context.openFileInput("ds_queue.dat");
            ObjectInputStream is = new ObjectInputStream(fis);

            queue = (Vector<String>)is.readObject();
            is.close();
        } catch (Exception e) {
            Log.e("Queue load", e.toString());
            try { fis.close(); } catch (Exception ignored) { }
            queue = new Vector<String>();
        }

        try {
            fis = _context.openFileInput("ds_sessions.dat");
            ObjectInputStream is = new ObjectInputStream(fis);

            arrSessions = (Vector<String>)is.readObject();
            is.close();
        } catch (Exception e) {
            Log.e("arrSessions load", e.toString());
            try { fis.close(); } catch (Exception ignored) { }
            arrSessions = new Vector<String>();
        }
    }

    @Override
    public void run() {
        // Each pass sends the head URL once. Any status other than 200, or an exception, leaves it
        // at the head to be retried a second later, and every later request waits behind it.
        while (true) {
            synchronized (semaphore) {
                if (queue.size() > 0) {
                    HttpClient httpclient = new DefaultHttpClient();
                    String url = queue.elementAt(0);
                    try {
                        HttpGet curGet = new HttpGet(url);
                        HttpResponse response = httpclient.execute(curGet);
                        if (response.getStatusLine().getStatusCode() == 200) {
                            // Recognises the install event by its a=install parameter. Marking it
                            // sent here and calling checkForSendDAU queues the day's DAU and
                            // sessions right after.
                            if (url.contains("a=install")) {
                                SharedPreferences settings = _context.getSharedPreferences("ds.dat", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("isSentInstall", true);
                                editor.commit();
                                isSentInstall = true;

                                checkForSendDAU();
                            }
                            queue.remove(url);
                            saveQueue();
                        }
                    } catch (Exception e) {
                        Log.w("TeltevexStat", e.toString());
                        e.printStackTrace();
                    } finally {
                        // A new client is made for each attempt, and its connections are shut down
                        // whatever the outcome.
                        httpclient.getConnectionManager().shutdown();
                    }
                }
            }
            // Sleeping outside the lock lets addCommand run between attempts.
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
    }
    /**
     * Synchronized on the instance, not on the semaphore. Both lists are written whole, replacing
     * the files, and a failure is only logged.
     */
    private synchronized void saveQueue() {
        FileOutputStream fos;

        try {
            fos = _context.openFileOutput("ds_queue.dat", _context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(queue);
            os.close();
        } catch (Exception e) {
            Log.e("Queue save", e.toString());
        }

        try {
            fos = _context.openFileOutput("ds_sessions.dat", _context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(arrSessions);
            os.close();
        } catch (Exception e) {
            Log.e("arrSessions save", e.toString());
        }
    }
}
