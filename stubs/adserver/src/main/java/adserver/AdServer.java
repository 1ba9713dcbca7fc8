// Stand-in for the ad server that SOMABanner requests its ads from: a small HTTP server on
// 127.0.0.1. The banner reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=<port>), so the request line carries the whole ad server URL.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class AdServer {

	private final HttpServer server;
	private final String base;
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	/** Starts the server on 127.0.0.1 at the given port; 0 takes a free one. */
	public AdServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Each request that reached the server, as its URI. */
	public List<String> getRequests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String uri = exchange.getRequestURI().toString();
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

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(Integer.parseInt(args[0]));
		System.out.println("ad server stand-in on 127.0.0.1:" + server.getPort());
	}
}
