// Stand-in for the game's servers (portal /v2/init, /scripts, /static/... and /static/batch,
// the status-bar notif.php, support posts): one small HTTP server on 127.0.0.1 for tries and tests.
// Run: java standin.StandInServer [port, 0 = any free] [directory served under /]
package standin;

import com.elravo.fzmobile.fzsecurity.KeyValuePair;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StandInServer {

	/** One request as received. */
	public static final class Request {
		public final String method;
		/** Raw path and query, e.g. "/v2/init?os=android&sig=..." */
		public final String pathAndQuery;
		public final Map<String, List<String>> headers;
		public final byte[] body;

		Request(String method, String pathAndQuery, Map<String, List<String>> headers, byte[] body) {
			this.method = method;
			this.pathAndQuery = pathAndQuery;
			this.headers = headers;
			this.body = body;
		}

		/** First value of a header, any case, or null. */
		public String header(String name) {
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
					return entry.getValue().get(0);
				}
			}
			return null;
		}

		public String bodyText() {
			return new String(body, UTF8);
		}
	}

	private static final class Answer {
		final int status;
		final String contentType;
		final byte[] body;

		Answer(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		Answer(int status, String contentType, String text) {
			this(status, contentType, text.getBytes(UTF8));
		}
	}

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Logger logger = Logger.getLogger("StandInServer");

	/** First line of a batch answer; it separates the files. */
	private static final String BATCH_SEPARATOR = "--FZBATCHBOUNDARY--";

	private final HttpServer server;
	private final ExecutorService executor;
	private final File root;
	private final Map<String, Answer> content = new ConcurrentHashMap<String, Answer>();
	private final Map<String, String> fzudids = new ConcurrentHashMap<String, String>();
	private final List<Request> requests = new ArrayList<Request>();
	private volatile String consumerSecret = "YOUR_CONSUMER_SECRET";
	private volatile boolean failAll = false;
	private volatile String notificationLine = null;
	private volatile String supportJson = "{\"sid\":\"standin\",\"gold\":\"0\"}";

	private StandInServer(int port, File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "StandInServer");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					logger.log(Level.WARNING, "Request failed", e);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port, null);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File root = args.length > 1 ? new File(args[1]) : null;
		StandInServer server = new StandInServer(port, root);
		System.out.println(server.url());
		new CountDownLatch(1).await();
	}

	/** E.g. "http://127.0.0.1:8080", no trailing slash. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public void setConsumerSecret(String secret) {
		consumerSecret = secret;
	}

	/** While on, every request is answered 500. */
	public void setFailAll(boolean fail) {
		failAll = fail;
	}

	/** Content answered for any request to this path (query ignored); wins over the built-in routes. */
	public void put(String path, int status, String contentType, byte[] body) {
		content.put(path, new Answer(status, contentType, body));
	}

	/** The notif.php line, "x;<epoch seconds>;<text>"; null for one a minute ahead of each request. */
	public void setNotificationLine(String line) {
		notificationLine = line;
	}

	/** JSON answered to POSTs under /support/. */
	public void setSupportJson(String json) {
		supportJson = json;
	}

	/** The requests received so far, oldest first. */
	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	public void clearRequests() {
		synchronized (requests) {
			requests.clear();
		}
	}

	/** Waits for a request whose path and query start with the prefix; null on timeout. */
	public Request awaitRequest(String prefix, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (requests) {
			while (true) {
				for (Request request : requests) {
					if (request.pathAndQuery.startsWith(prefix)) {
						return request;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				requests.wait(left);
			}
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String method = exchange.getRequestMethod();
		String pathAndQuery = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
			headers.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<String>(entry.getValue())));
		}
		byte[] body = readAll(exchange.getRequestBody());
		synchronized (requests) {
			requests.add(new Request(method, pathAndQuery, Collections.unmodifiableMap(headers), body));
			requests.notifyAll();
		}

		Answer answer = failAll ? new Answer(500, "text/plain", "stand-in failure") : route(method, uri);
		exchange.getResponseHeaders().set("Content-Type", answer.contentType);
		if (answer.body.length == 0 || "HEAD".equals(method)) {
			exchange.sendResponseHeaders(answer.status, -1);
			return;
		}
		exchange.sendResponseHeaders(answer.status, answer.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer.body);
		out.flush();
	}

	private Answer route(String method, URI uri) throws IOException {
		String path = uri.getPath();
		Answer found = lookup(path);
		if (found != null) {
			return found;
		}
		if ("POST".equals(method) && path.startsWith("/support/")) {
			return new Answer(200, "application/json", supportJson);
		}
		if ("/v2/init".equals(path)) {
			return init(uri.getRawQuery());
		}
		if ("/scripts".equals(path)) {
			return new Answer(200, "text/html", "<!DOCTYPE html><html><head><title>scripts</title></head>"
					+ "<body><script>/* stand-in portal scripts page */</script></body></html>");
		}
		if ("/notif.php".equals(path)) {
			String line = notificationLine;
			if (line == null) {
				line = "x;" + (System.currentTimeMillis() / 1000 + 60) + ";The fish are biting!";
			}
			return new Answer(200, "text/plain", line);
		}
		if ("/static/batch".equals(path)) {
			return batch(uri.getRawQuery());
		}
		return new Answer(404, "text/plain", "not found: " + path);
	}

	/** Put content, else a file under the served directory, else null. */
	private Answer lookup(String path) throws IOException {
		Answer answer = content.get(path);
		if (answer != null || root == null) {
			return answer;
		}
		File file = new File(root, path);
		if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
			return null;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return new Answer(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
	}

	/**
	 * Checks sig (Signer.getHash of every other parameter with the consumer secret) and answers the
	 * FzUDID kept for the device: by advertId, else androidId; else the client's own fzudid.
	 */
	private Answer init(String rawQuery) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		String sig = params.remove("sig");
		List<KeyValuePair> pairs = new ArrayList<KeyValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new KeyValuePair(entry.getKey(), entry.getValue()));
		}
		if (sig == null || !sig.equals(new Signer().getHash(pairs, consumerSecret))) {
			return new Answer(403, "application/json", "{\"error\":\"wrong signature\"}");
		}
		String device = params.containsKey("advertId") ? "advertId:" + params.get("advertId")
				: params.containsKey("androidId") ? "androidId:" + params.get("androidId") : null;
		String fzudid;
		if (device != null) {
			fzudids.putIfAbsent(device, newId());
			fzudid = fzudids.get(device);
		} else if (params.containsKey("fzudid")) {
			fzudid = params.get("fzudid");
		} else {
			fzudid = newId();
		}
		return new Answer(200, "application/json", "{\"fzudid\":\"" + fzudid + "\"}");
	}

	/**
	 * /static/batch?1=NAME&2=NAME...: the named files in one body, in the layout that
	 * NativeHelper.runScriptResource reads (see encodeBatch). A name is resolved against the host
	 * root, as the client does; a relative name with nothing there is tried under /static/.
	 * Names with nothing at either place are left out.
	 */
	private Answer batch(String rawQuery) throws IOException {
		TreeMap<Integer, String> numbered = new TreeMap<Integer, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					try {
						numbered.put(Integer.valueOf(pair.substring(0, eq)), pair.substring(eq + 1));
					} catch (NumberFormatException e) {
						// not a file entry
					}
				}
			}
		}
		List<String> names = new ArrayList<String>();
		List<byte[]> files = new ArrayList<byte[]>();
		for (String name : numbered.values()) {
			Answer file = null;
			try {
				URI resolved = URI.create("/").resolve(name);
				file = lookup(resolved.getPath());
				if ((file == null || file.status != 200) && !name.startsWith("/") && !resolved.isAbsolute()) {
					file = lookup("/static/" + resolved.getPath().substring(1));
				}
			} catch (IllegalArgumentException e) {
				// not a usable name
			}
			if (file == null || file.status != 200) {
				logger.warning("Batch: nothing at " + name);
				continue;
			}
			names.add(name);
			files.add(file.body);
		}
		return new Answer(200, "application/octet-stream", encodeBatch(names, files));
	}

	/**
	 * The batch layout: a separator line SEP "\n"; then per file a header line NAME "\n", the
	 * file's bytes, and SEP "\n".
	 */
	static byte[] encodeBatch(List<String> names, List<byte[]> files) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] sep = (BATCH_SEPARATOR + "\n").getBytes(UTF8);
		out.write(sep, 0, sep.length);
		for (int j = 0; j < files.size(); j++) {
			byte[] name = (names.get(j) + "\n").getBytes(UTF8);
			out.write(name, 0, name.length);
			out.write(files.get(j), 0, files.get(j).length);
			out.write(sep, 0, sep.length);
		}
		return out.toByteArray();
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
