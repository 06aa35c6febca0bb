/*
 * Stand-in for the game's ad and stats server (puzzle-host.example and stats.example) on
 * 127.0.0.1. The app reaches it as its HTTP proxy (http.proxyHost=127.0.0.1,
 * http.proxyPort=<port>), so the host names in the code stay. It serves the files that it is
 * given by path (the ad picture test.jpg and the ad link adds.php) and records the forms posted to
 * insert.php (the search term and the screen size).
 *
 * Run: java -cp target/classes com.selvivo.server.StandInServer <port> <ad picture> <ad link>
 */
package com.selvivo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer implements HttpHandler {

	public static final String AD_PATH = "/apps/kiddo_puzzle/kiddo_puzzle_web/";
	public static final String STATS_PATH = "/apps/puzzle/insert.php";

	public final List<String> posts = new CopyOnWriteArrayList<String>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;

	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void put(String path, byte[] body) {
		files.put(path, body);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = files.get(path);
		if (path.equals(STATS_PATH) && exchange.getRequestMethod().equals("POST")) {
			posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
			body = "ok".getBytes("UTF-8");
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]));
		server.put(AD_PATH + "test.jpg", Files.readAllBytes(new File(args[1]).toPath()));
		server.put(AD_PATH + "adds.php", args[2].getBytes("UTF-8"));
		System.out.println("Stand-in server on 127.0.0.1:" + server.getPort());
	}
}
