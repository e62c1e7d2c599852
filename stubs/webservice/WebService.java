// Stand-in for the game's web service (TawleActivity.httpdomain): a small HTTP server over the
// players in stubs/webservice/players.tsv (name, level, points, friends), one a line.
//   /service.aspx?command=friendleaders&username=U&page=N  U and U's friends, by points
//   /service.aspx?command=allleaders&page=N                 everyone, by points
//   /service.aspx?command=userdata&username=U               U's level and points
//   /getimage.ashx?targetuser=U                              a placeholder avatar PNG
// Leader pages hold 10 players. Answers are {"result":"ok","data":...}, or "error" with a message.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebService {
	static final String DATA = "stubs/webservice/players.tsv";
	static final String AVATAR = "stubs/webservice/avatar.png";
	static final int PAGE = 10;

	private final Map<String, String[]> players = new LinkedHashMap<String, String[]>();

	/** Starts the service on localhost; port 0 takes a free port (server.getAddress() tells it). */
	public static HttpServer start(int port) throws IOException {
		final WebService service = new WebService();
		for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t", -1);
			service.players.put(f[0], f);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/service.aspx", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String body;
				try {
					body = service.answer(query(exchange)).toString();
				} catch (Exception e) {
					body = "{\"result\":\"error\",\"message\":" + JSONObject.quote("" + e.getMessage()) + "}";
				}
				reply(exchange, "application/json", body.getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/getimage.ashx", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, "image/png", Files.readAllBytes(Paths.get(AVATAR)));
			}
		});
		server.start();
		return server;
	}

	JSONObject answer(Map<String, String> q) throws Exception {
		String command = q.get("command");
		JSONObject result = new JSONObject().put("result", "ok");
		if ("userdata".equals(command)) {
			String[] p = player(q.get("username"));
			return result.put("data", new JSONObject().put("username", p[0]).put("level", p[1]).put("points", Integer.parseInt(p[2])));
		}
		List<String[]> board = new ArrayList<String[]>();
		if ("friendleaders".equals(command)) {
			String[] me = player(q.get("username"));
			board.add(me);
			for (String friend : me[3].split(",")) {
				if (players.containsKey(friend)) board.add(players.get(friend));
			}
		} else if ("allleaders".equals(command)) {
			board.addAll(players.values());
		} else {
			throw new IllegalArgumentException("unknown command " + command);
		}
		Collections.sort(board, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return Integer.parseInt(b[2]) - Integer.parseInt(a[2]);
			}
		});
		int page = Integer.parseInt(q.get("page"));
		JSONArray data = new JSONArray();
		for (String[] p : board.subList(Math.min(board.size(), page * PAGE), Math.min(board.size(), (page + 1) * PAGE))) {
			data.put(new JSONObject().put("username", p[0]).put("points", Integer.parseInt(p[2])));
		}
		return result.put("data", data);
	}

	private String[] player(String name) {
		if (!players.containsKey(name)) throw new IllegalArgumentException("unknown user " + name);
		return players.get(name);
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = Arrays.copyOf(pair.split("=", 2), 2);
			q.put(URLDecoder.decode(kv[0], "UTF-8"), kv[1] == null ? "" : URLDecoder.decode(kv[1], "UTF-8"));
		}
		return q;
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
