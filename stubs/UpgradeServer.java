/*
 * Stand-in for the upgrade server that UpgradeManager asks, which can't be had here.
 * It answers only what UpgradeManager asks, computed from the releases that it is given,
 * each as appKey,channelCode,versionCode,packageFile[,hardwareCode...] (the hardware codes that it targets):
 *   java stubs/UpgradeServer.java <port> <release>...
 * It binds to loopback only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class UpgradeServer {
	private static final String PACKAGES = "/packages/";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("upgrade server stand-in on http://localhost:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, String... releases) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, releases));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, String[] releases) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		String path = exchange.getRequestURI().getPath();
		int index = newest(releases, query);
		byte[] body = null;
		if (path.equals("/api/apps/isOriented")) {
			boolean oriented = query.containsKey("hardwareCode") && index >= 0;
			body = ("{\"oriented\":\"" + (oriented ? "enable" : "disable") + "\"}").getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/api/apps") && index >= 0) {
			String[] release = releases[index].split(",");
			body = ("{\"versionCode\":\"" + release[2] + "\",\"packageAddr\":\"http://" + exchange.getRequestHeaders().getFirst("Host")
					+ PACKAGES + index + "\",\"packageMD5\":\"" + md5(Files.readAllBytes(Paths.get(release[3]))) + "\"}")
					.getBytes(StandardCharsets.UTF_8);
		} else if (path.matches(PACKAGES + "\\d+") && Integer.parseInt(path.substring(PACKAGES.length())) < releases.length) {
			String file = releases[Integer.parseInt(path.substring(PACKAGES.length()))].split(",")[3];
			body = Files.exists(Paths.get(file)) ? Files.readAllBytes(Paths.get(file)) : null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** The newest release of the query's appKey and channelCode: among those that target its hardwareCode when it has one, else among untargeted ones; -1 when none. */
	private static int newest(String[] releases, Map<String, String> query) {
		int found = -1;
		for (int i = 0; i < releases.length; i++) {
			List<String> release = Arrays.asList(releases[i].split(","));
			boolean fits = release.get(0).equals(query.get("appKey")) && release.get(1).equals(query.get("channelCode"))
					&& (query.containsKey("hardwareCode") ? release.subList(4, release.size()).contains(query.get("hardwareCode")) : release.size() == 4);
			if (fits && (found < 0 || Integer.parseInt(release.get(2)) > Integer.parseInt(releases[found].split(",")[2]))) {
				found = i;
			}
		}
		return found;
	}

	private static String md5(byte[] bytes) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
