// Stand-in for the ad server that SOMABanner requests its ads from: a small HTTP and HTTPS
// server on 127.0.0.1. The banner reaches it as its HTTPS proxy (-Dhttps.proxyHost=127.0.0.1
// -Dhttps.proxyPort=<port>): a CONNECT is tunnelled to the HTTPS server, which holds a
// certificate for soma.smaato.com made by keytool at start; other requests go to the HTTP server.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdServer {

	private static final char[] PASSWORD = "adserver".toCharArray();

	private final ServerSocket front;
	private final HttpServer server;
	private final HttpsServer secureServer;
	private final SSLContext ssl;
	private final String base;
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	/** Starts the server on 127.0.0.1 at the given port; 0 takes a free one. */
	public AdServer(int port) throws Exception {
		ssl = sslContext();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secureServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		base = "http://127.0.0.1:" + front.getLocalPort();
		server.createContext("/", this::handle);
		secureServer.createContext("/", this::handle);
		server.start();
		secureServer.start();
		new Thread(this::accept, "ad server").start();
	}

	public int getPort() {
		return front.getLocalPort();
	}

	/** Trusts the certificate that the HTTPS server shows. */
	public SSLContext getSSLContext() {
		return ssl;
	}

	/** Each request that reached the server, as its URI. */
	public List<String> getRequests() {
		return requests;
	}

	public void stop() throws IOException {
		front.close();
		server.stop(0);
		secureServer.stop(0);
	}

	private void accept() {
		while (!front.isClosed()) {
			try {
				Socket client = front.accept();
				new Thread(() -> pass(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Passes a connection on: a CONNECT to the HTTPS server, any other request to the HTTP server. */
	private void pass(Socket client) {
		try (Socket from = client) {
			InputStream in = from.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.write(b);
			}
			boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
			try (Socket to = new Socket("127.0.0.1", (connect ? secureServer : server).getAddress().getPort())) {
				if (connect) {
					from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				} else {
					to.getOutputStream().write(head.toByteArray());
				}
				Thread back = new Thread(() -> copy(to, from));
				back.start();
				copy(from, to);
				back.join();
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	/** A key and certificate for soma.smaato.com, made by the JDK's keytool. */
	private static SSLContext sslContext() throws Exception {
		File store = File.createTempFile("adserver", ".p12");
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storepass", new String(PASSWORD), "-alias", "adserver", "-keyalg", "EC",
				"-dname", "CN=soma.smaato.com", "-ext", "san=dns:soma.smaato.com", "-validity", "2").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool could not make the server's certificate");
		}
		KeyStore keys = KeyStore.getInstance(store, PASSWORD);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String uri = exchange.getRequestURI().toString();
		if (exchange instanceof HttpsExchange) {
			uri = "https://" + exchange.getRequestHeaders().getFirst("Host") + uri;
		}
		requests.add(uri);
		System.out.println(exchange.getRequestMethod() + " " + uri);
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/oapi/reqAd.jsp")) {
			reply(exchange, 200, "text/xml", adResponse(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/ad.png")) {
			reply(exchange, 200, "image/png", picture());
		} else if (path.startsWith("/beacon") || path.equals("/target")) {
			reply(exchange, 200, "text/plain", path.getBytes(StandardCharsets.UTF_8));
		} else {
			reply(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private String adResponse(Map<String, String> params) {
		String pub = params.get("pub");
		String adspace = params.get("adspace");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soma><response>");
		if (!isNumber(pub) || !isNumber(adspace)) {
			xml.append("<status>error</status><code>106</code><desc>pub and adspace must be numbers</desc>");
		} else {
			boolean text = "TXT".equalsIgnoreCase(params.get("format"));
			xml.append("<status>success</status><ads><ad type=\"").append(text ? "TXT" : "IMG").append("\">");
			if (text) {
				xml.append("<adtext>Ad for adspace ").append(adspace).append("</adtext>");
			} else {
				xml.append("<link>").append(base).append("/ad.png</link>");
			}
			xml.append("<action target=\"").append(base).append("/target\"/>");
			xml.append("<beacons><beacon>").append(base).append("/beacon/").append(adspace).append("</beacon></beacons>");
			xml.append("</ad></ads>");
		}
		return xml.append("</response></soma>").toString();
	}

	private static boolean isNumber(String value) {
		return value != null && value.matches("[0-9]+");
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	/** A plain placeholder banner: one solid orange rectangle, 320x50. */
	private static byte[] picture() throws IOException {
		BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, 320, 50);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		AdServer server = new AdServer(Integer.parseInt(args[0]));
		System.out.println("ad server stand-in on 127.0.0.1:" + server.getPort());
	}
}
