// Stand-in for the game's login and payment center (JD_LOGIN_CENTER, JD_PAYMENT_CENTER), on the JDK alone.
// Start: java stubs/sdkcenter/SdkCenter.java PORT, then point JDCENTER at it with -Djdcenter.server=http://127.0.0.1:PORT
package sdkcenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SdkCenter {
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("sdk center on http://127.0.0.1:" + server.getAddress().getPort());
	}

	// port 0 takes a free one
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// a login is good with an account id and token; data is the account id
		server.createContext("/checklogin.html", exchange -> {
			Map<String, String> form = readForm(exchange);
			answer(exchange, accepts(form, "loginUin", "loginToken"), form.get("loginUin"));
		});
		// an order is taken for a known uid and an order id
		server.createContext("/payment.html", exchange -> {
			Map<String, String> form = readForm(exchange);
			answer(exchange, accepts(form, "uid", "orderid"), form.get("orderid"));
		});
		server.start();
		return server;
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static boolean accepts(Map<String, String> form, String... keys) {
		for (String key : keys) {
			String value = form.get(key);
			if (value == null || value.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	private static void answer(HttpExchange exchange, boolean accepted, String data) throws IOException {
		String quoted = data == null ? "" : data.replace("\\", "\\\\").replace("\"", "\\\"");
		byte[] json = ("{\"error\": " + (accepted ? 0 : 1) + ", \"data\": \"" + quoted + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, json.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(json);
		}
	}
}
