/*
 * Stand-in for the app's servers: the hosts of the URL constants in jp.pelriza.ecnavixshufoo.constants.Constants
 * and the placeholder hosts written in other app files. One HTTPS server (okhttp mockwebserver) on the loopback
 * address, port 443, answers every one of them from the small data set under stubs/server/data (test class path
 * /server/). Runs reach it through settings only: the JVM runs with -Djdk.net.hosts.file=<file under target/>, which
 * start() fills with every host -> loopback (127.0.0.1, or the address in -Dlocalserver.address), and start() makes the JVM trust the server's certificate.
 */
package localserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class LocalServer {

	/**
	 * Placeholder hosts written as literals in app files other than Constants (RegistrationUtil, AgreementActivity,
	 * APIChirashiList, APIAccess, APIBase, APIServerTime, APIBottomBanner, MyAreaActivity, BaseFragmentActivity,
	 * MyPageFragment, WebControllerActivity, logic/*DeliveryLogic, FavoriteShopPushLogic; flyer.example is also the
	 * data set's contentURI host), and localhost.
	 */
	private static final String[] PLACEHOLDER_HOSTS = {
			"api.example", "app.example", "pointsite.example", "point-site.example", "api.flyerapp.example",
			"push.app.example", "act.flyerapp.example", "flyer.example", "www.flyerapp.example",
			"www.flyer-site.example", "www.flyer-portal.example", "www.points-portal.example", "localhost" };

	private static final String CONSTANTS = "jp.pelriza.ecnavixshufoo.constants.Constants";

	/** Key of the JVM-wide state in the system properties (shared if this class is loaded by several loaders). */
	private static final String STATE = "localserver.state";

	/** Kept so its level stays set. */
	private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

	private static MockWebServer sServer;

	private LocalServer() {
	}

	/**
	 * Starts the server once per JVM: hosts file, trust store, HTTPS on the loopback address port 443.
	 */
	public static void start() {
		Map<String, Object> state = state();
		synchronized (state) {
			if (state.containsKey("started")) {
				return;
			}
			try {
				Map<String, String> paths = new HashMap<String, String>();
				Set<String> hosts = new TreeSet<String>(Arrays.asList(PLACEHOLDER_HOSTS));
				for (Field f : Class.forName(CONSTANTS).getFields()) {
					if (f.getType() == String.class && ((String) f.get(null)).matches("https?://.+")) {
						URL url = new URL((String) f.get(null));
						hosts.add(url.getHost());
						paths.put(f.getName(), url.getPath());
					}
				}

				String hostsFile = System.getProperty("jdk.net.hosts.file");
				File dir = hostsFile != null ? new File(hostsFile).getAbsoluteFile().getParentFile() : new File("target");
				dir.mkdirs();
				String loopback = System.getProperty("localserver.address", "127.0.0.1");
				if (hostsFile != null) {
					try (PrintWriter w = new PrintWriter(hostsFile, "UTF-8")) {
						for (String host : hosts) {
							w.println(loopback + " " + host);
						}
					}
				}

				HeldCertificate.Builder certBuilder = new HeldCertificate.Builder().commonName("localserver");
				for (String host : hosts) {
					certBuilder.addSubjectAlternativeName(host);
				}
				HeldCertificate cert = certBuilder.build();

				KeyStore trustStore = KeyStore.getInstance("PKCS12");
				trustStore.load(null, null);
				trustStore.setCertificateEntry("localserver", cert.certificate());
				File trustFile = new File(dir, "localserver-truststore.p12");
				try (OutputStream out = new FileOutputStream(trustFile)) {
					trustStore.store(out, "localserver".toCharArray());
				}
				System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
				System.setProperty("javax.net.ssl.trustStorePassword", "localserver");
				System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
				HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
						.addTrustedCertificate(cert.certificate()).build().sslSocketFactory());

				final Endpoints endpoints = new Endpoints(paths);
				SERVER_LOG.setLevel(Level.WARNING);
				sServer = new MockWebServer();
				sServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
				sServer.setDispatcher(new Dispatcher() {
					@Override
					public MockResponse dispatch(RecordedRequest request) {
						return LocalServer.dispatch(endpoints, request);
					}
				});
				sServer.start(InetAddress.getByName(loopback), 443);
				state.put("started", Boolean.TRUE);
			} catch (Exception e) {
				throw new IllegalStateException("local server did not start", e);
			}
		}
	}

	private static MockResponse dispatch(Endpoints endpoints, RecordedRequest request) {
		HttpUrl url = HttpUrl.parse("https://localhost" + request.getPath());
		String path = url.encodedPath().replaceAll("/{2,}", "/");
		String body = request.getBody().readUtf8();

		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String name : url.queryParameterNames()) {
			fields.put(name, url.queryParameter(name));
		}
		String contentType = request.getHeader("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded") && body.length() > 0) {
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}

		Map<String, String> record = new LinkedHashMap<String, String>(fields);
		record.put("method", request.getMethod());
		record.put("path", path);
		record.put("query", url.encodedQuery());
		record.put("body", body);
		Map<String, Object> state = state();
		synchronized (state) {
			listOf(state, "requests " + path).add(record);
			return endpoints.answer(path, fields, request);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// ---- for tests ----

	/**
	 * Requests received for a path (e.g. "/log/s.gif"), oldest first. Each is a map of its query and form fields plus
	 * "method", "path", "query" (raw) and "body" (raw).
	 */
	public static List<Map<String, String>> requests(String path) {
		Map<String, Object> state = state();
		synchronized (state) {
			return new ArrayList<Map<String, String>>(listOf(state, "requests " + path));
		}
	}

	/** The last request received for a path, or null. */
	public static Map<String, String> lastRequest(String path) {
		List<Map<String, String>> list = requests(path);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** The latest push registration fields stored for a device token, or null. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> pushFields(String deviceToken) {
		Map<String, Object> state = state();
		synchronized (state) {
			Map<String, String> fields = (Map<String, String>) state.get("push " + deviceToken);
			return fields == null ? null : new LinkedHashMap<String, String>(fields);
		}
	}

	/** Serves content in place of a data file (e.g. "versions.json"); null puts the shipped file back. */
	public static void setData(String file, String content) {
		Map<String, Object> state = state();
		synchronized (state) {
			if (content == null) {
				state.remove("data " + file);
			} else {
				state.put("data " + file, content);
			}
		}
	}

	/** Forgets recorded requests, stored pushes, point and DM registrations and data overrides. */
	public static void reset() {
		Map<String, Object> state = state();
		synchronized (state) {
			state.keySet().retainAll(Arrays.asList("started"));
		}
	}

	// ---- state ----

	/** JVM-wide state, in java.util types only. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> state() {
		Properties properties = System.getProperties();
		synchronized (properties) {
			Object state = properties.get(STATE);
			if (state == null) {
				state = new HashMap<String, Object>();
				properties.put(STATE, state);
			}
			return (Map<String, Object>) state;
		}
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> listOf(Map<String, Object> state, String key) {
		List<T> list = (List<T>) state.get(key);
		if (list == null) {
			list = new ArrayList<T>();
			state.put(key, list);
		}
		return list;
	}

	/** A data file's text: the override set by setData, else /server/NAME from the class path. */
	static String data(String file) {
		Object override = state().get("data " + file);
		if (override != null) {
			return (String) override;
		}
		try (InputStream in = LocalServer.class.getResourceAsStream("/server/" + file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("data file " + file, e);
		}
	}
}
