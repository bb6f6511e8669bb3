// Stand-in for the internet provider's servers and the phone's modem, which can't be had here: one
// small HTTP server on loopback, reached through the JVM's proxy setting (http.proxyHost=127.0.0.1,
// http.proxyPort=PORT), that answers for each host the app calls by the request's Host header:
// - the portal's address (203.0.113.60), /bsp/login.do: takes the login form as a POST only (405
//   otherwise) and checks its username and password against the accounts; a wrong pair gets a page
//   with the reason in ".error td", a right one a page without it, and the line is logged in;
// - the modem's address (192.168.100.1): 401 asking for a login, as a modem does, unless started
//   with --no-modem (then 504, as a proxy answers for a host that is not there);
// - the usage report host (mqr.hathway.com): the usage report and usage details pages, built from
//   the accounts' daily usage;
// - any other host is the internet: "Server: Webserver" while the line is not logged in (the
//   portal holds it), a web site's own Server header once it is.
// Accounts and usage come from accounts.txt beside this file (usage as days before today).
// Run: java stubs/provider/standin/ProviderStandIn.java [port] [--no-modem] [--portal-down] [--data FILE]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProviderStandIn {

	public static final String PORTAL = "203.0.113.60";
	public static final String MODEM = "192.168.100.1";
	public static final String USAGE = "mqr.hathway.com";

	/** One account of the data file; days holds {days before today, upload, download}. */
	public static final class Account {
		public String user, password, number, rp, fu, pp, dateFormat;
		public final List<long[]> days = new ArrayList<>();
	}

	public final Map<String, Account> accounts = new LinkedHashMap<>();
	private final boolean modem;
	private final boolean portalUp;
	private volatile boolean online;
	private HttpServer server;

	public ProviderStandIn(Path data, boolean modem, boolean portalUp) throws IOException {
		this.modem = modem;
		this.portalUp = portalUp;
		for (String line : Files.readAllLines(data)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("account")) {
				Account a = new Account();
				a.user = f[1]; a.password = f[2]; a.number = f[3];
				a.rp = f[4]; a.fu = f[5]; a.pp = f[6]; a.dateFormat = f[7];
				accounts.put(a.user, a);
			} else if (f[0].equals("usage")) {
				accounts.get(f[1]).days.add(new long[] { Long.parseLong(f[2]), Long.parseLong(f[3]), Long.parseLong(f[4]) });
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 47321;
		Path data = Path.of("stubs/provider/accounts.txt");
		boolean modem = true, portalUp = true;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--no-modem")) modem = false;
			else if (args[i].equals("--portal-down")) portalUp = false;
			else if (args[i].equals("--data")) data = Path.of(args[++i]);
			else port = Integer.parseInt(args[i]);
		}
		new ProviderStandIn(data, modem, portalUp).start(port);
		System.out.println("Provider stand-in listening on 127.0.0.1:" + port);
	}

	public ProviderStandIn start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = String.valueOf(ex.getRequestURI().getHost());
		host = host.replaceFirst(":\\d+$", "").toLowerCase();
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = params(ex.getRequestURI().getRawQuery());
		params.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
		int status = 200;
		String page = null;
		if (host.equals(PORTAL) && path.equals("/bsp/login.do")) {
			if (!portalUp)
				status = 503;
			else if (!ex.getRequestMethod().equals("POST"))
				status = 405;
			else
				page = login(params.get("username"), params.get("password"));
		} else if (host.equals(MODEM)) {
			status = modem ? 401 : 504;
			if (modem)
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Modem\"");
		} else if (host.equals(USAGE) && path.endsWith("/ServiceUsageReport.asp")) {
			page = usageReport(accounts.get(String.valueOf(params.get("USERNAME")).toLowerCase()));
		} else if (host.equals(USAGE) && path.endsWith("/UsageDetails.asp")) {
			page = usageDetails(params);
		} else if (host.equals(USAGE)) {
			status = 404;
		} else {
			ex.getResponseHeaders().set("Server", online ? "gws" : "Webserver");
			page = online ? "<html><body>Welcome to the internet</body></html>" : "<html><body>Please log in</body></html>";
		}
		System.out.println(ex.getRequestMethod() + " " + host + path + " -> " + status);
		byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
		boolean empty = body.length == 0 || ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, empty ? -1 : body.length);
		if (!empty)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		ex.close();
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null && !query.isEmpty())
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	private String login(String user, String password) {
		String reason;
		Account a = user == null ? null : accounts.get(user.toLowerCase().replace("@hathway.com", ""));
		if (a == null)
			reason = "null: Invalid user id.";
		else if (!a.password.equals(password))
			reason = "null: Invalid password.";
		else {
			online = true;
			return "<html><body><p>You are logged in as " + a.user + ".</p></body></html>";
		}
		return "<html><body><table class=\"error\"><tr><td>" + reason + "</td></tr></table>"
				+ "<form action=\"login.do\"><input name=\"username\"><input name=\"password\"></form></body></html>";
	}

	private static String usageReport(Account a) {
		if (a == null)
			return "<html><body><p>No records found.</p></body></html>";
		return "<html><body><a href=\"javascript:showUsageDetailsScreen('" + a.rp + "','" + a.number + "','"
				+ a.fu + "','" + a.pp + "')\">Usage details</a></body></html>";
	}

	private String usageDetails(Map<String, String> p) {
		StringBuilder html = new StringBuilder("<html><body><table>");
		for (Account a : accounts.values()) {
			if (!a.number.equals(p.get("AN")) || !a.rp.equals(p.get("RP")) || !a.fu.equals(p.get("FU"))
					|| !a.pp.equals(p.get("PP")))
				continue;
			DateTimeFormatter format = DateTimeFormatter.ofPattern(a.dateFormat);
			List<long[]> days = new ArrayList<>(a.days);
			days.sort((x, y) -> Long.compare(x[0], y[0]));
			int n = 0;
			for (long[] d : days) {
				String[] cells = { String.valueOf(++n), a.user, LocalDate.now().minusDays(d[0]).format(format),
						String.valueOf(d[1]), String.valueOf(d[2]), String.valueOf(d[1] + d[2]), a.rp, "Closed" };
				html.append("<tr>");
				for (String c : cells)
					html.append("<td class=\"labeltext\">").append(c).append("</td>");
				html.append("</tr>");
			}
		}
		return html.append("</table></body></html>").toString();
	}
}
