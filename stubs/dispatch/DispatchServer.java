/*
 * Stand-in for the dispatch server, the taxi companies' server that the app talks to over TCP. It
 * is not that server: it serves the app's frames on 127.0.0.1 from the small data file beside it
 * (dispatch-data.json) and its own state, and it is told what the taxis and the phone network do
 * through control lines on standard input, or the same calls when a test runs it in-process.
 */
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class DispatchServer {

	private static final String HELP = String.join("\n",
			"control lines (an order left out or 0 is the latest active one; 'orders' lists them):",
			"  arrived [order]          the car is at the pickup",
			"  start [order]            the trip has started",
			"  finish [order] [price]   the trip has ended; without a price it comes from the tariff",
			"  withdraw [order]         the car has withdrawn from the order",
			"  down <company> / up <company>   the company's dispatch went down / came back",
			"  client <imei> <frame>    another client (no connection here) sends this frame, e.g. a ride-share",
			"  call <phone> <digits>    a registration call with these DTMF digits came in",
			"  sms <phone> <text>       a registration SMS came in",
			"  orders                   lists the orders",
			"  quit");

	/** Order states; the ones the app sees travel as OS (CMD 5). */
	private static final int DROPPED = -1, WAIT = 1, COMING = 3, ARRIVED = 4, TRIP = 6, FINISHED = 7, CANCELLED = 8, PAID = 10;
	/** Road metres per straight metre, and the cars' speed in metres per minute (30 km/h). */
	private static final double ROAD = 1.3, SPEED = 500;
	private static final String[] PROFILE = {"Name", "Surname", "Email", "Avatar", "Language", "FacebookToken"};
	private static final Map<String, Integer> ICON_SIZES = Map.of("ldpi", 18, "mdpi", 24, "hdpi", 36, "xhdpi", 48, "xxhdpi", 72, "xxxhdpi", 96);

	private static class Conn {
		Socket socket;
		OutputStream out;
		int session;
		Device dev;
	}

	private static class Device {
		String imei, phone, dtmf, codeTel, code;
		long codeTime;
		int blocked;
		boolean mustRegister;
		JsonObject profile = new JsonObject();
		JsonArray bankCards = new JsonArray();
		List<Long> codeTimes = new ArrayList<>();
		Conn conn;

		Device(String imei) {
			this.imei = imei;
		}
	}

	private static class Car {
		JsonObject d;
		int cmp;
		double[] pos, target;
		boolean busy;
	}

	private static class Order {
		long id, shared, due, created = System.currentTimeMillis();
		int cmp, payType, paidType, seats = 1, state = WAIT, ttw, rating;
		String notes, card, dt;
		JsonObject from, to;
		double[] pos, dest, client;
		double price;
		Device dev;
		Car car;
		Set<Car> refused = new HashSet<>();
	}

	private static class RideShare {
		long id, time;
		int cmp;
		JsonObject from, to;
	}

	private final JsonObject data;
	private final ServerSocket server;
	private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	private final Map<String, Device> devices = new HashMap<>();
	private final List<Car> cars = new ArrayList<>();
	private final List<Order> orders = new ArrayList<>();
	private final Map<Long, RideShare> shares = new LinkedHashMap<>();
	private final Random random = new Random();
	private int lastSession = 10000 + random.nextInt(80000);
	private long lastOrder, lastShare;

	public static void main(String[] args) throws IOException {
		DispatchServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 11140);
		System.out.println(HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Without standard input (end of stream) it keeps serving until it is stopped.
		for (String line; (line = in.readLine()) != null; ) {
			String answer = s.control(line);
			if (answer == null) {
				return;
			}
			System.out.println(answer);
		}
	}

	/** Starts serving on 127.0.0.1; port 0 takes any free port. */
	public static DispatchServer start(int port) throws IOException {
		return new DispatchServer(port);
	}

	private DispatchServer(int port) throws IOException {
		String path = System.getProperty("dispatch.data", "stubs/dispatch/dispatch-data.json");
		data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement e : data.getAsJsonArray("DEVICES")) {
			JsonObject o = e.getAsJsonObject();
			Device d = device(str(o, "IMEI"));
			d.phone = str(o, "PHONE");
			d.blocked = (int) num(o, "BLOCKED");
			d.mustRegister = o.has("REGISTER");
			if (o.has("BANK_CARDS")) d.bankCards = o.getAsJsonArray("BANK_CARDS");
			for (String k : PROFILE) {
				if (o.has(k)) d.profile.add(k, o.get(k));
			}
		}
		for (JsonElement e : data.getAsJsonArray("CARS")) {
			Car car = new Car();
			car.d = e.getAsJsonObject();
			car.cmp = (int) num(car.d, "CMP");
			car.pos = pos(car.d);
			car.busy = car.d.has("BUSY") && car.d.get("BUSY").getAsBoolean();
			cars.add(car);
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept, "dispatch-accept").start();
		ticker.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
		log("listening on 127.0.0.1:" + getPort() + ", data " + path);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		ticker.shutdownNow();
		try {
			server.close();
		} catch (IOException ignored) {
		}
		for (Conn c : conns) {
			close(c);
		}
		log("stopped");
	}

	// ------------------------------------------------------------------ frames

	private void accept() {
		while (!server.isClosed()) {
			try {
				Conn c = new Conn();
				c.socket = server.accept();
				c.out = c.socket.getOutputStream();
				conns.add(c);
				new Thread(() -> serve(c), "dispatch-conn").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Frames are DD FF, a length counting the 10 header bytes and a session id, both low byte first, then JSON. */
	private void serve(Conn c) {
		log("connected " + c.socket.getRemoteSocketAddress());
		synchronized (this) {
			send(c, msg(0));
		}
		try {
			DataInputStream in = new DataInputStream(c.socket.getInputStream());
			byte[] head = new byte[10];
			while (true) {
				in.readFully(head);
				ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				int length = b.position(2).getInt(), session = b.getInt();
				if (head[0] != (byte) 0xDD || head[1] != (byte) 0xFF || length < 10 || length > 1 << 24) {
					log("not a dispatch frame, closing");
					break;
				}
				byte[] payload = new byte[length - 10];
				in.readFully(payload);
				receive(c, session, new String(payload, StandardCharsets.UTF_8).trim());
			}
		} catch (IOException ignored) {
		}
		close(c);
	}

	private void close(Conn c) {
		if (conns.remove(c)) {
			try {
				c.socket.close();
			} catch (IOException ignored) {
			}
			log("disconnected " + c.socket.getRemoteSocketAddress());
		}
	}

	/** A null message is a bare header, the answer to a PING. */
	private void send(Conn c, JsonObject m) {
		byte[] p = m == null ? new byte[0] : m.toString().getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocate(10 + p.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0xDD).put((byte) 0xFF).putInt(10 + p.length).putInt(c.session).put(p);
		try {
			c.out.write(b.array());
			c.out.flush();
		} catch (IOException e) {
			close(c);
		}
	}

	/** Events reach a device only through a signed-in connection. */
	private void sendTo(Device d, JsonObject m) {
		if (d != null && d.conn != null && d.conn.session != 0 && conns.contains(d.conn)) {
			send(d.conn, m);
		}
	}

	private synchronized void receive(Conn c, int session, String text) {
		if (text.isEmpty()) {
			send(c, null);
			return;
		}
		if (session != 0 && session != c.session) {
			log("dropped a frame of another session (" + session + ")");
			return;
		}
		JsonObject m;
		try {
			m = JsonParser.parseString(text).getAsJsonObject();
		} catch (RuntimeException e) {
			log("dropped a frame that is no JSON object: " + text);
			return;
		}
		int cmd = (int) num(m, "CMD");
		Device d = c.dev;
		if (cmd == 1) {
			auth(c, m);
		} else if (d == null || c.session == 0 && cmd != 9 && cmd != 14 && cmd != 15) {
			log("dropped CMD " + cmd + ": not signed in");
		} else {
			JsonObject r = command(c, d, cmd, m);
			if (r != null) send(c, r);
		}
	}

	// ------------------------------------------------------------------ commands

	/** Answers one command; returns the answer, or null when none goes back. */
	private JsonObject command(Conn c, Device d, int cmd, JsonObject m) {
		JsonObject r = msg(cmd);
		switch (cmd) {
			case 2:
				return track(m);
			case 3:
			case 4:
				makeOrder(c, d, m, cmd == 4);
				return null;
			case 6: {
				Order o = active(d);
				return o == null || o.car == null ? null : carTracking(o);
			}
			case 7: {
				Order o = active(d);
				if (o != null) o.client = pos(obj(m, "POS"));
				return null;
			}
			case 9:
				r.addProperty("IS_TEL", d.phone != null);
				if (d.phone == null) r.addProperty("DTMF", dtmf(d));
				return r;
			case 10: {
				Order o = active(d);
				if (o != null && o.state != TRIP) cancel(o);
				return null;
			}
			case 11:
				return guiElements(m);
			case 13: {
				double[] p = pos(obj(m, "POS"));
				r.add("ADDR", p == null ? null : nearest(p));
				return r;
			}
			case 14:
				r.addProperty("ERROR", codeRequest(d, str(m, "TEL")));
				return r;
			case 15:
				r.addProperty("ERROR", codeAccept(d, str(m, "DTMF")));
				return r;
			case 17:
				r.add("FINDED_ADDRESSES", search(str(m, "SEARCH_STRING"), num(m, "MAX_COUNT") > 0 ? (int) num(m, "MAX_COUNT") : 5));
				return r;
			case 20:
				return ridePrice(m);
			case 21:
				return profile(d);
			case 22:
				if (d.phone != null) {
					for (String k : PROFILE) {
						if (m.has(k) && !m.get(k).isJsonNull()) d.profile.add(k, m.get(k));
					}
				}
				r.addProperty("ErrorCode", d.phone == null ? 1 : 0);
				return r;
			case 23: {
				JsonArray list = new JsonArray();
				orders.stream().filter(o -> o.dev == d && o.state >= FINISHED).sorted(Comparator.comparingLong(o -> -o.id))
						.forEach(o -> list.add(history(o, false)));
				r.addProperty("ErrorCode", 0);
				r.add("Orders", list);
				return r;
			}
			case 24: {
				Order o = byId((long) num(m, "OrderId"));
				int error = o == null || o.state < FINISHED ? 1 : o.dev != d ? 2 : 0;
				r.addProperty("ErrorCode", error);
				if (error == 0) r.add("Order", history(o, true));
				return r;
			}
			case 25:
				r.addProperty("ErrorCode", rate(d, m));
				return r;
			case 27:
				payment(c, d, m);
				return null;
			case 28: {
				JsonObject card = obj(m, "Card");
				String token = str(card, "Token"), number = str(card, "Number");
				int error = d.phone == null || token == null || token.isEmpty() || number == null ? 1 : 0;
				if (error == 0) {
					JsonObject k = card.deepCopy();
					k.remove("CSC");
					k.addProperty("Number", number.replaceAll("\\d(?=\\d{4})", "*"));
					d.bankCards.asList().removeIf(e -> token.equals(str(e.getAsJsonObject(), "Token")));
					d.bankCards.add(k);
				}
				r.addProperty("ErrorCode", error);
				return r;
			}
			case 29:
				r.addProperty("ErrorCode", d.phone == null ? 1 : 0);
				r.add("Cards", d.bankCards);
				return r;
			case 30:
				return clientCards(d, m);
			case 31:
				return validateCard(d, m);
			case 52: {
				JsonArray list = new JsonArray();
				openShares(0, new double[] {num(m, "LAT"), num(m, "LON")}, d).forEach(s -> list.add(share(s)));
				r.addProperty("ErrorCode", list.size() == 0 ? 1 : 0);
				r.add("Orders", list);
				return r;
			}
			case 53:
				makeShare(c, d, m);
				return null;
			case 54:
				joinShare(c, d, m);
				return null;
			case 55: {
				Order o = active(d);
				long id = (long) num(m, "OrderSharedId");
				int error = !shares.containsKey(id) ? 1 : o == null || o.shared != id ? 3 : o.state == TRIP ? 2 : 0;
				r.addProperty("ErrorCode", error);
				send(c, r);
				if (error == 0) cancel(o);
				return null;
			}
			default:
				log("unknown CMD " + cmd);
				return null;
		}
	}

	private void auth(Conn c, JsonObject m) {
		// The app clears its session before it sends AUTH, so the answer carries none.
		c.session = 0;
		String imei = str(m, "IMEI");
		Device d = imei == null || imei.isEmpty() ? null : device(imei);
		JsonObject r = msg(1);
		for (String k : new String[] {"RSO_DELAY", "RSO_MAX_SEAT_COUNT", "SHOW_ALL_CARS", "MCC", "CVER", "LICENSE_URL", "ANDROID_VER"}) {
			r.add(k, data.get(k));
		}
		int asked = (int) num(m, "CMPID");
		r.addProperty("DEFAULT_CMP_ID", company(asked) != null ? asked : (int) num(data, "DEFAULT_CMP_ID"));
		int fail = d == null ? 0 : d.blocked != 0 ? d.blocked : !str(data, "PVER").equals(str(m, "PVER")) ? 3 : -1;
		if (fail >= 0) {
			r.addProperty("AEC", 2);
			r.addProperty("AEC_FAIL_CODE", fail);
			send(c, r);
			log("AUTH " + imei + ": refused, fail code " + fail);
			return;
		}
		c.dev = d;
		d.conn = c;
		if (d.mustRegister && d.phone == null) {
			r.addProperty("AEC", 1);
			r.addProperty("DTMF", dtmf(d));
			send(c, r);
			log("AUTH " + imei + ": must register first, DTMF " + d.dtmf);
			return;
		}
		r.addProperty("AEC", 0);
		r.addProperty("SSID", ++lastSession);
		// The app keeps its company list when its version is the current one.
		if (!str(data, "CVER").equals(str(m, "CVER"))) r.add("CMPS", data.get("CMPS"));
		send(c, r);
		c.session = lastSession;
		log("AUTH " + imei + ": session " + c.session + (d.phone == null ? ", not registered" : ", phone " + d.phone));
		// A company is available while its dispatch is up and it has cars on line.
		for (boolean up : new boolean[] {true, false}) {
			JsonArray ids = new JsonArray();
			for (JsonElement e : data.getAsJsonArray("CMPS")) {
				JsonObject cmp = e.getAsJsonObject();
				int id = (int) num(cmp, "ID");
				if (up == (cmp.get("AVAILABLE").getAsBoolean() && cars.stream().anyMatch(k -> k.cmp == id))) ids.add(id);
			}
			if (ids.size() > 0) {
				JsonObject a = msg(12);
				a.addProperty("AVAILABLE", up);
				a.add("CMP_IDS", ids);
				send(c, a);
			}
		}
	}

	private JsonObject track(JsonObject m) {
		double[] p = pos(obj(m, "POS"));
		if (p == null) return null;
		JsonArray trck = new JsonArray();
		boolean rso = false;
		for (JsonElement e : arr(m, "IDS")) {
			int cmp = (int) num(e.getAsJsonObject(), "ID");
			JsonArray near = new JsonArray();
			cars.stream().filter(k -> k.cmp == cmp && !k.busy && dist(k.pos, p) < 15000)
					.sorted(Comparator.comparingDouble(k -> dist(k.pos, p))).limit(10).forEach(k -> near.add(position(k, p)));
			JsonObject t = new JsonObject();
			t.addProperty("ID", cmp);
			t.add("POS", near);
			trck.add(t);
			rso |= !openShares(cmp, p, null).isEmpty();
		}
		JsonObject r = msg(2);
		r.add("TRCK", trck);
		JsonArray addr = new JsonArray();
		addr.add(nearest(p));
		r.add("ADDR", addr);
		r.addProperty("DISTANCE_TIME", true);
		r.addProperty("HAS_RSO", rso);
		return r;
	}

	private JsonObject guiElements(JsonObject m) {
		JsonObject cmp = company((int) num(m, "COMPANY_ID"));
		if (cmp == null) return null;
		int rgb = Integer.parseInt(str(cmp, "COLOR").substring(1), 16);
		JsonObject elements = new JsonObject();
		for (JsonElement e : arr(m, "ELEMENT_IDS")) {
			String key = e.getAsString();
			int size = ICON_SIZES.getOrDefault(key.substring(key.lastIndexOf('_') + 1), 48);
			elements.addProperty(key, Base64.getEncoder().encodeToString(png(size, size, rgb)));
		}
		JsonObject r = msg(11);
		r.add("COMPANY_ID", cmp.get("ID"));
		r.add("ELEMENTS", elements);
		return r;
	}

	private JsonObject ridePrice(JsonObject m) {
		double road = dist(new double[] {num(m, "Lat"), num(m, "Lon")}, new double[] {num(m, "LatDest"), num(m, "LonDest")}) * ROAD;
		JsonObject r = msg(20);
		boolean ok = road >= 100 && road <= 300000;
		r.addProperty("ErrorCode", ok ? 0 : 1);
		if (ok) {
			r.addProperty("Distance", Math.round(road));
			r.addProperty("Time", minutes(road));
			JsonObject prices = new JsonObject();
			for (JsonElement id : arr(m, "CompanyIds")) {
				if (company(id.getAsInt()) != null) {
					prices.addProperty(id.getAsString(), String.format("%.2f %s", tariffPrice(id.getAsInt(), road), str(data, "CURRENCY")));
				}
			}
			r.add("Prices", prices);
		}
		return r;
	}

	private JsonObject profile(Device d) {
		JsonObject r = msg(21);
		r.addProperty("ErrorCode", d.phone == null ? 1 : 0);
		if (d.phone == null) return r;
		d.profile.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
		r.addProperty("Phone", d.phone);
		boolean lpb = data.getAsJsonArray("CMPS").asList().stream().anyMatch(e -> allows(e.getAsJsonObject(), 1));
		r.addProperty("BankPaymentType", lpb ? 1 : 0);
		// The bank pages are billing services that are not rebuilt: nobody serves these addresses.
		String pages = "http://127.0.0.1:" + getPort();
		JsonObject lpbConfig = new JsonObject(), alfaConfig = new JsonObject();
		lpbConfig.addProperty("UrlPayment", pages + "/lpb/pay");
		lpbConfig.addProperty("UrlToken", pages + "/lpb/token");
		alfaConfig.addProperty("UrlPayment", pages + "/alfabank/pay");
		r.addProperty("BankPaymentConfig", lpbConfig.toString());
		r.addProperty("AlfaBankConfig", alfaConfig.toString());
		return r;
	}

	private JsonObject clientCards(Device d, JsonObject m) {
		JsonObject r = msg(30);
		r.addProperty("ErrorCode", d.phone == null ? 1 : 0);
		if (d.phone == null) return r;
		JsonObject cards = new JsonObject();
		for (JsonElement id : arr(m, "BrandIds")) {
			JsonArray list = new JsonArray();
			for (JsonElement e : arr(data.getAsJsonObject("CLIENT_CARDS"), id.getAsString())) {
				JsonObject card = e.getAsJsonObject().deepCopy();
				if (d.phone.equals(str(card, "PHONE"))) {
					card.remove("PHONE");
					card.add("BrandId", id);
					list.add(card);
				}
			}
			if (list.size() > 0) cards.add(id.getAsString(), list);
		}
		r.add("Cards", cards);
		return r;
	}

	private JsonObject validateCard(Device d, JsonObject m) {
		JsonObject card = clientCard(d, (int) num(m, "BrandId"), str(m, "CardNumber"));
		JsonObject r = msg(31);
		r.addProperty("ErrorCode", card == null ? 1 : 0);
		if (card != null) {
			r.addProperty("IsValid", !expired(card));
			r.addProperty("Error", expired(card) ? "The card expired " + str(card, "Expiration") : "");
			r.addProperty("CardNumber", str(card, "Number"));
		}
		return r;
	}

	/** The card of that company with that number, when it belongs to the device's phone. */
	private JsonObject clientCard(Device d, int cmp, String number) {
		for (JsonElement e : arr(data.getAsJsonObject("CLIENT_CARDS"), String.valueOf(cmp))) {
			JsonObject card = e.getAsJsonObject();
			if (d.phone != null && d.phone.equals(str(card, "PHONE")) && str(card, "Number").equals(number)) return card;
		}
		return null;
	}

	private static boolean expired(JsonObject card) {
		String[] mmyy = str(card, "Expiration").split("/");
		int month = Integer.parseInt(mmyy[0]), year = 2000 + Integer.parseInt(mmyy[1]);
		Calendar now = Calendar.getInstance();
		return year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
	}

	// ------------------------------------------------------------------ registration

	private String dtmf(Device d) {
		while (d.dtmf == null || devices.values().stream().anyMatch(x -> x != d && d.dtmf.equals(x.dtmf))) {
			d.dtmf = String.valueOf(100000 + random.nextInt(900000));
		}
		return d.dtmf;
	}

	/** CMD 14: 0 code sent, 1 already registered with that phone, 2 blocked phone, 3 too many requests, 4 no valid number. */
	private int codeRequest(Device d, String tel) {
		String phone = tel == null ? null : tel.replaceAll("[\\s()-]", "");
		long now = System.currentTimeMillis();
		d.codeTimes.removeIf(t -> t < now - 600000);
		int error = phone == null || !phone.matches("\\+?\\d{8,15}") ? 4 : phone.equals(d.phone) ? 1
				: devices.values().stream().anyMatch(x -> x.blocked != 0 && phone.equals(x.phone)) ? 2 : d.codeTimes.size() >= 3 ? 3 : 0;
		if (error == 0) {
			d.codeTimes.add(now);
			d.codeTel = phone;
			d.codeTime = now;
			d.code = String.format("%04d", random.nextInt(10000));
			// In this stub the registration code is only printed to standard output. No SMS is
			// sent, so a test reads the code from the console and passes it back with CMD 15.
			System.out.println("SMS to " + phone + ": your registration code is " + d.code);
		}
		return error;
	}

	/** CMD 15: 0 registered, 1 wrong code, 2 no code asked for, 3 code expired (after 5 minutes). */
	private int codeAccept(Device d, String code) {
		int error = d.code == null ? 2 : System.currentTimeMillis() - d.codeTime > 300000 ? 3 : !d.code.equals(code) ? 1 : 0;
		if (error == 0) register(d, d.codeTel);
		if (error == 0 || error == 3) d.code = null;
		return error;
	}

	private void register(Device d, String phone) {
		d.phone = phone;
		d.dtmf = null;
		log("device " + d.imei + " registered with " + phone);
		// A device that was told to register first has no session yet: HELL0 makes it sign in again.
		if (d.conn != null && d.conn.session == 0 && conns.contains(d.conn)) send(d.conn, msg(0));
	}

	// ------------------------------------------------------------------ orders

	private Order newOrder(Device d, int cmp, JsonObject from, double[] pos, JsonObject to, double[] dest) {
		Order o = new Order();
		o.dev = d;
		o.cmp = cmp;
		o.pos = pos != null ? pos : pos(from);
		o.from = from != null ? from : o.pos == null ? null : nearest(o.pos);
		o.dest = dest != null ? dest : pos(to);
		o.to = to != null ? to : o.dest == null ? null : nearest(o.dest);
		return o;
	}

	/** MKO / MKPO: accepted (MOEC 0, or CMD 4 for a later time), then a car; errors as MOEC of CMD 3. */
	private void makeOrder(Conn c, Device d, JsonObject m, boolean later) {
		int cmp = (int) num(m, "ID");
		Order o = newOrder(d, cmp, obj(m, "ADDR"), pos(obj(m, "POS")), obj(m, "ADDR_TO"), pos(obj(m, "POS_TO")));
		o.notes = str(m, "NOTES");
		o.payType = (int) num(m, "PaymentType");
		o.card = str(m, "ClientCardNumber");
		o.dt = later ? str(m, "DT") : null;
		o.due = later ? time(o.dt) : System.currentTimeMillis();
		long now = System.currentTimeMillis();
		int moec = company(cmp) == null || o.pos == null ? 666 : active(d) != null ? 200 : d.phone == null && o.payType >= 2 ? 300
				: o.due < now - 120000 || o.due > now + 73 * 3600000L ? 201 : 0;
		if (moec != 0) {
			JsonObject r = msg(3);
			r.addProperty("MOEC", moec);
			r.addProperty("ID", cmp);
			send(c, r);
			log("order refused for " + d.imei + ": MOEC " + moec);
			return;
		}
		o.id = ++lastOrder;
		orders.add(o);
		send(c, accepted(o));
		log("order " + o.id + " from " + text(o.from) + (o.dt == null ? "" : " at " + o.dt) + " for company " + cmp);
		if (!later) assign(o);
	}

	private JsonObject accepted(Order o) {
		JsonObject r = msg(o.dt == null ? 3 : 4);
		if (o.dt == null) r.addProperty("MOEC", 0);
		else r.addProperty("DT", o.dt);
		r.addProperty("ID", o.cmp);
		r.addProperty("NOTES", o.notes == null ? "" : o.notes);
		r.addProperty("SHARED_ID", o.shared);
		JsonArray from = new JsonArray();
		from.add(o.from);
		r.add("ADDR", from);
		if (o.to != null) r.add("ADDR_TO", o.to);
		if (o.dest != null && o.dt == null) {
			double road = dist(o.pos, o.dest) * ROAD;
			JsonObject price = new JsonObject();
			price.addProperty("Price", tariffPrice(o.cmp, road));
			price.addProperty("Time", minutes(road));
			price.addProperty("Distance", Math.round(road));
			r.add("Price", price);
		}
		return r;
	}

	/** Gives the order (with its ride-share) the nearest free car of its company, or drops it with MOEC 666. */
	private void assign(Order o) {
		Car car = cars.stream().filter(k -> k.cmp == o.cmp && !k.busy && !o.refused.contains(k))
				.min(Comparator.comparingDouble(k -> dist(k.pos, o.pos))).orElse(null);
		for (Order x : group(o)) {
			JsonObject r = msg(3);
			r.addProperty("ID", x.cmp);
			r.addProperty("SHARED_ID", x.shared);
			if (car == null) {
				x.state = DROPPED;
				r.addProperty("MOEC", 666);
				sendTo(x.dev, r);
				continue;
			}
			x.car = car;
			x.state = COMING;
			x.ttw = minutes(dist(car.pos, x.pos) * ROAD);
			r.addProperty("MOEC", 1);
			r.addProperty("CAR", str(car.d, "NR"));
			r.addProperty("CAR_NR", str(car.d, "PLATE"));
			sendTo(x.dev, r);
			sendTo(x.dev, os(COMING, x.ttw));
		}
		if (car != null) {
			car.busy = true;
			car.target = o.pos;
		}
		log("order " + o.id + ": " + (car == null ? "no free car, dropped (MOEC 666)" : "car " + str(car.d, "NR") + " comes, " + o.ttw + " min"));
	}

	private void cancel(Order o) {
		o.state = CANCELLED;
		sendTo(o.dev, os(CANCELLED, 0));
		release(o.car);
		log("order " + o.id + " cancelled");
	}

	/** Frees a car that no order still uses. */
	private void release(Car car) {
		if (car != null && orders.stream().noneMatch(x -> x.car == car && x.state >= COMING && x.state <= TRIP)) {
			car.busy = false;
			car.target = null;
		}
	}

	private JsonObject carTracking(Order o) {
		double[] to = o.state == TRIP ? o.dest : o.pos;
		JsonObject p = position(o.car, to), r = msg(6);
		r.addProperty("NR", str(o.car.d, "NR"));
		r.addProperty("CAR_NR", str(o.car.d, "PLATE"));
		r.addProperty("TYPE", str(o.car.d, "TYPE"));
		JsonArray a = new JsonArray();
		a.add(p);
		r.add("POS", a);
		if (to != null) {
			r.add("DIST", p.get("DIST"));
			r.add("TIME", p.get("TIME"));
		}
		return r;
	}

	/** CMD 27: cash and client card pay at once; bank types are taken, but the bank pages never pay. */
	private void payment(Conn c, Device d, JsonObject m) {
		Order o = byId((long) num(m, "HistoryOrderId"));
		int type = (int) num(m, "PaymentType");
		JsonObject cmp = o == null ? null : company(o.cmp);
		JsonObject card = o == null ? null : clientCard(d, o.cmp, str(m, "ClientCard"));
		boolean ok = o != null && o.dev == d && o.state == FINISHED && (type == 0 || type == 1 || type == 3 && card != null && !expired(card)
				|| type == 2 && allows(cmp, 1) || type == 4 && allows(cmp, 2));
		JsonObject r = msg(27);
		r.addProperty("PaymentApplyed", ok);
		send(c, r);
		if (ok && (type == 1 || type == 3)) {
			o.state = PAID;
			// The end-of-trip receipt counts a client card as 4.
			o.paidType = type == 1 ? 1 : 4;
			sendTo(d, endOfTrip(o));
			log("order " + o.id + " paid " + (type == 1 ? "in cash" : "by client card"));
		}
	}

	private JsonObject endOfTrip(Order o) {
		JsonObject r = msg(32);
		r.addProperty("HistoryOrderId", o.id);
		r.addProperty("OrderId", o.id);
		r.addProperty("SharedOrderId", o.shared);
		r.addProperty("BrandId", o.cmp);
		r.addProperty("Currency", str(data, "CURRENCY"));
		r.addProperty("From", text(o.from));
		r.addProperty("To", text(o.to));
		r.addProperty("Price", o.price);
		r.addProperty("PaymentType", o.paidType);
		return r;
	}

	/** CMD 25: 1 no such order of this client, 2 not finished, 3 rated already, 4 not 1 to 5. */
	private int rate(Device d, JsonObject m) {
		Order o = m.has("isCurrentOrder") && m.get("isCurrentOrder").getAsBoolean()
				? orders.stream().filter(x -> x.dev == d).reduce((a, b) -> b).orElse(null) : byId((long) num(m, "HistoricalOrderId"));
		int rating = (int) num(m, "Rating");
		int error = o == null || o.dev != d ? 1 : o.state != FINISHED && o.state != PAID ? 2 : o.rating != 0 ? 3 : rating < 1 || rating > 5 ? 4 : 0;
		if (error == 0) o.rating = rating;
		return error;
	}

	private JsonObject history(Order o, boolean full) {
		JsonObject h = new JsonObject();
		h.addProperty("Id", o.id);
		h.addProperty("CreateTime", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(o.created)));
		h.addProperty("From", text(o.from));
		h.addProperty("To", text(o.to));
		if (full) {
			h.add("ADDR_FROM", o.from);
			if (o.to != null) h.add("ADDR_TO", o.to);
			h.add("POS_FROM", micro(o.pos));
			if (o.dest != null) h.add("POS_TO", micro(o.dest));
			h.add("Company", company(o.cmp).get("NAME"));
			h.addProperty("Canceled", o.state == CANCELLED);
			h.addProperty("Price", o.state == CANCELLED ? "" : String.format("%.2f %s", o.price, str(data, "CURRENCY")));
			h.addProperty("Rating", o.rating);
			if (o.car != null) {
				h.add("CarType", o.car.d.get("TYPE"));
				h.add("Driver", o.car.d.get("DRIVER"));
			}
		}
		return h;
	}

	// ------------------------------------------------------------------ ride-shares

	private void makeShare(Conn c, Device d, JsonObject m) {
		JsonObject order = obj(m, "Order"), cmp = company((int) num(order, "CompanyId"));
		Order o = newOrder(d, (int) num(order, "CompanyId"), obj(order, "ADDR_FROM"), null, obj(order, "ADDR_TO"), null);
		int error = d.phone == null ? 1 : cmp == null || !cmp.get("HAS_RSO").getAsBoolean() ? 2 : active(d) != null ? 3 : o.pos == null ? 666 : 0;
		JsonObject r = msg(53);
		r.addProperty("ErrorCode", error);
		send(c, r);
		if (error != 0) return;
		RideShare s = new RideShare();
		s.id = ++lastShare;
		s.cmp = o.cmp;
		s.from = o.from;
		s.to = o.to;
		s.time = time(str(order, "OrderTime"));
		if (s.time == 0) s.time = System.currentTimeMillis() + (long) num(data, "RSO_DELAY") * 60000;
		shares.put(s.id, s);
		log("ride-share " + s.id + " from " + text(s.from) + " to " + text(s.to));
		joined(c, d, s, m);
	}

	/** CMD 54: 1 not found, 2 no free seats, 3 in an order already, 4 left already, 5 not registered. */
	private void joinShare(Conn c, Device d, JsonObject m) {
		RideShare s = shares.get((long) num(m, "OrderSharedId"));
		List<Order> members = s == null ? List.of() : group(s.id);
		int error = members.isEmpty() ? 1 : members.stream().anyMatch(x -> x.state == TRIP) ? 4
				: seats(members) + Math.max(1, (int) num(m, "SeatCount")) > num(data, "RSO_SEATS") ? 2 : d.phone == null ? 5 : active(d) != null ? 3 : 0;
		JsonObject r = msg(54);
		r.addProperty("ErrorCode", error);
		send(c, r);
		if (error == 0) joined(c, d, s, m);
	}

	/** Adds the device's order to the ride-share; it follows the ride-share's car, if it has one. */
	private void joined(Conn c, Device d, RideShare s, JsonObject m) {
		List<Order> members = group(s.id);
		Order o = newOrder(d, s.cmp, s.from, null, s.to, null);
		o.id = ++lastOrder;
		o.shared = s.id;
		o.seats = Math.max(1, (int) num(m, "SeatCount"));
		o.payType = (int) num(m, "PaymentType");
		o.card = str(m, "ClientCardNumber");
		o.due = s.time;
		o.dt = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(s.time));
		orders.add(o);
		send(c, accepted(o));
		log("order " + o.id + " in ride-share " + s.id + ", " + o.seats + " seat(s)");
		Order lead = members.isEmpty() ? null : members.get(0);
		if (lead != null && lead.car != null) {
			o.car = lead.car;
			o.state = lead.state;
			o.ttw = lead.ttw;
			JsonObject r = msg(3);
			r.addProperty("MOEC", 1);
			r.addProperty("ID", o.cmp);
			r.addProperty("SHARED_ID", o.shared);
			r.addProperty("CAR", str(o.car.d, "NR"));
			r.addProperty("CAR_NR", str(o.car.d, "PLATE"));
			send(c, r);
			send(c, os(o.state, o.ttw));
		}
	}

	/** Ride-shares not yet gone with a free seat, near p (when given), that the device is not in. */
	private List<RideShare> openShares(int cmp, double[] p, Device d) {
		return shares.values().stream().filter(s -> (cmp == 0 || s.cmp == cmp) && (p == null || dist(pos(s.from), p) < 10000)).filter(s -> {
			List<Order> members = group(s.id);
			return !members.isEmpty() && members.stream().noneMatch(x -> x.state == TRIP || x.dev == d) && seats(members) < num(data, "RSO_SEATS");
		}).collect(Collectors.toList());
	}

	private JsonObject share(RideShare s) {
		JsonObject o = new JsonObject();
		o.addProperty("SharedOrderId", s.id);
		o.addProperty("CompanyId", s.cmp);
		o.add("ADDR_FROM", s.from);
		o.add("ADDR_TO", s.to);
		o.addProperty("OrderTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(s.time)));
		o.add("TotalSeatCount", data.get("RSO_SEATS"));
		o.addProperty("UsedSeatCount", seats(group(s.id)));
		return o;
	}

	private static int seats(List<Order> members) {
		return members.stream().mapToInt(x -> x.seats).sum();
	}

	// ------------------------------------------------------------------ the taxis' side

	/** Every second: due orders get a car, and busy cars drive on, telling their clients the minutes left. */
	private synchronized void tick() {
		long now = System.currentTimeMillis();
		for (Order o : new ArrayList<>(orders)) {
			if (o.state == WAIT && o.due - 15 * 60000 <= now) assign(o);
		}
		for (Car car : cars) {
			if (car.target == null) continue;
			// No taxi reports its position to this stub: each second a busy car is moved in a
			// straight line toward its target by SPEED / 60 metres, about 8.3 m. The min(1, …)
			// stops the car on the target instead of overshooting it. For example, with 5 m left,
			// step is 1 and the car lands exactly on the target.
			double step = Math.min(1, SPEED / 60 / Math.max(dist(car.pos, car.target), 1e-9));
			car.pos = new double[] {car.pos[0] + (car.target[0] - car.pos[0]) * step, car.pos[1] + (car.target[1] - car.pos[1]) * step};
			for (Order o : orders) {
				if (o.car == car && o.state == COMING && minutes(dist(car.pos, o.pos) * ROAD) != o.ttw) {
					o.ttw = minutes(dist(car.pos, o.pos) * ROAD);
					sendTo(o.dev, os(COMING, o.ttw));
				}
			}
		}
	}

	/** The car of that order is at the pickup (OS 4). Order 0 is the latest active one. */
	public synchronized boolean carArrived(long orderId) {
		Order o = find(orderId);
		if (o == null || o.state != COMING) return false;
		for (Order x : group(o)) {
			x.state = ARRIVED;
			sendTo(x.dev, os(ARRIVED, 0));
		}
		o.car.pos = o.pos;
		o.car.target = null;
		log("order " + o.id + ": car at the pickup");
		return true;
	}

	/** The client is in the car (OS 6); it drives to the destination, if the order has one. */
	public synchronized boolean tripStarted(long orderId) {
		Order o = find(orderId);
		if (o == null || o.state != COMING && o.state != ARRIVED) return false;
		for (Order x : group(o)) {
			x.state = TRIP;
			sendTo(x.dev, os(TRIP, 0));
		}
		o.car.pos = o.pos;
		o.car.target = o.dest;
		log("order " + o.id + ": trip started");
		return true;
	}

	/**
	 * The trip has ended (OS 7) with that price, or with the tariff's price for the way driven when
	 * the price is negative; each client of it is asked to pay his share of the seats (CMD 26).
	 */
	public synchronized boolean tripFinished(long orderId, double price) {
		Order o = find(orderId);
		if (o == null || o.state != TRIP) return false;
		List<Order> group = group(o);
		double total = price >= 0 ? price : tariffPrice(o.cmp, dist(o.pos, o.car.pos) * ROAD);
		for (Order x : group) {
			x.price = Math.round(total * x.seats / seats(group) * 100) / 100.0;
			x.state = FINISHED;
			sendTo(x.dev, os(FINISHED, 0));
			if (x.price > 0) {
				JsonObject r = msg(26);
				r.addProperty("HistoryOrderId", x.id);
				r.addProperty("SharedOrderId", x.shared);
				r.addProperty("Currency", str(data, "CURRENCY"));
				r.addProperty("CurrencyCode", str(data, "CURRENCY_CODE"));
				r.addProperty("OrderRating", x.rating);
				r.addProperty("PaymentType", x.payType);
				r.addProperty("From", text(x.from));
				r.addProperty("To", text(x.to));
				r.addProperty("Price", x.price);
				sendTo(x.dev, r);
			} else {
				x.state = PAID;
				sendTo(x.dev, endOfTrip(x));
			}
		}
		release(o.car);
		log("order " + o.id + ": trip finished, " + String.format("%.2f", total));
		return true;
	}

	/** The car has withdrawn from the order (MOEC 2); the nearest other free car gets it, or it is dropped. */
	public synchronized boolean carWithdrawn(long orderId) {
		Order o = find(orderId);
		if (o == null || o.state != COMING && o.state != ARRIVED) return false;
		Car car = o.car;
		for (Order x : group(o)) {
			x.refused.add(car);
			x.car = null;
			x.state = WAIT;
			JsonObject r = msg(3);
			r.addProperty("MOEC", 2);
			r.addProperty("ID", x.cmp);
			sendTo(x.dev, r);
		}
		release(car);
		log("order " + o.id + ": car " + str(car.d, "NR") + " withdrew");
		assign(o);
		return true;
	}

	/** The company's dispatch went down or came back: every signed-in client is told (CMD 12). */
	public synchronized void companyAvailable(int cmp, boolean up) {
		company(cmp).addProperty("AVAILABLE", up);
		JsonObject a = msg(12);
		a.addProperty("AVAILABLE", up);
		JsonArray ids = new JsonArray();
		ids.add(cmp);
		a.add("CMP_IDS", ids);
		for (Conn c : conns) {
			if (c.session != 0) send(c, a);
		}
		log("company " + cmp + (up ? " is up" : " is down"));
	}

	/** Another client, with no connection here, sends this frame (say a ride-share, CMD 53); its answers go nowhere. */
	public synchronized void client(String imei, String frame) {
		Conn c = new Conn();
		c.out = OutputStream.nullOutputStream();
		JsonObject m = JsonParser.parseString(frame).getAsJsonObject();
		command(c, device(imei), (int) num(m, "CMD"), m);
	}

	/** The phone network: a registration call from that phone sent these DTMF digits. */
	public synchronized boolean registrationCall(String phone, String digits) {
		// This stub has no phone network. A call or SMS only arrives through the call and sms
		// control lines or these methods, and the digits are matched against the DTMF codes handed
		// out by dtmf().
		Device d = devices.values().stream().filter(x -> x.dtmf != null && x.dtmf.equals(digits.trim())).findFirst().orElse(null);
		if (d == null) return false;
		register(d, phone);
		return true;
	}

	/** The phone network: a registration SMS from that phone carried this text (the DTMF code). */
	public synchronized boolean registrationSms(String phone, String text) {
		return registrationCall(phone, text);
	}

	/** The orders not yet paid or dropped, one a line. */
	public synchronized String orders() {
		String list = orders.stream().filter(o -> o.state >= WAIT && o.state <= FINISHED).map(o -> String.format(
				"#%d %s %s company %d%s from %s to %s%s%s", o.id, o.dev.imei, new String[] {"", "waiting", "", "car coming", "car arrived",
						"", "on trip", "to pay"}[o.state], o.cmp, o.car == null ? "" : " car " + str(o.car.d, "NR"), text(o.from), text(o.to),
				o.shared == 0 ? "" : " ride-share " + o.shared, o.client == null ? "" : String.format(" client at %.5f,%.5f", o.client[0], o.client[1])))
				.collect(Collectors.joining("\n"));
		return list.isEmpty() ? "no orders" : list;
	}

	/** Runs one control line; returns what to print, or null after quit. */
	public String control(String line) {
		String[] w = line.trim().split("\\s+", 3);
		try {
			long id = w.length > 1 && !w[0].matches("call|sms|client") ? Long.parseLong(w[1]) : 0;
			switch (w[0]) {
				case "arrived":
					return done(carArrived(id));
				case "start":
					return done(tripStarted(id));
				case "finish":
					return done(tripFinished(id, w.length > 2 ? Double.parseDouble(w[2]) : -1));
				case "withdraw":
					return done(carWithdrawn(id));
				case "down":
				case "up":
					companyAvailable((int) id, w[0].equals("up"));
					return "ok";
				case "client":
					client(w[1], w[2]);
					return "ok";
				case "call":
					return done(registrationCall(w[1], w[2]));
				case "sms":
					return done(registrationSms(w[1], w[2]));
				case "orders":
					return orders();
				case "quit":
					stop();
					return null;
				default:
					return line.isBlank() ? "" : HELP;
			}
		} catch (RuntimeException e) {
			return HELP;
		}
	}

	private static String done(boolean ok) {
		return ok ? "ok" : "no such order in that state, or no device waiting for that code";
	}

	// ------------------------------------------------------------------ helpers

	private Device device(String imei) {
		return devices.computeIfAbsent(imei, Device::new);
	}

	private JsonObject company(int id) {
		for (JsonElement e : data.getAsJsonArray("CMPS")) {
			if (num(e.getAsJsonObject(), "ID") == id) return e.getAsJsonObject();
		}
		return null;
	}

	/** Allowed payments: 1 LPB bank card, 2 AlfaBank. */
	private static boolean allows(JsonObject cmp, int payment) {
		return cmp != null && cmp.getAsJsonArray("ALLOWED_PAYMENTS").asList().stream().anyMatch(e -> e.getAsInt() == payment);
	}

	private double tariffPrice(int cmp, double road) {
		JsonObject t = arr(company(cmp), "TARIFF").get(0).getAsJsonObject();
		return Math.round((num(t, "BD") + num(t, "KM") * road / 1000 + num(t, "HR") * minutes(road) / 60.0) * 100) / 100.0;
	}

	/** The device's latest order that is waiting, coming or on its trip. */
	private Order active(Device d) {
		return orders.stream().filter(o -> o.dev == d && o.state >= WAIT && o.state <= TRIP).reduce((a, b) -> b).orElse(null);
	}

	private Order find(long id) {
		return id != 0 ? byId(id) : orders.stream().filter(o -> o.state >= WAIT && o.state <= TRIP).reduce((a, b) -> b).orElse(null);
	}

	private Order byId(long id) {
		return orders.stream().filter(o -> o.id == id).findFirst().orElse(null);
	}

	/** The order with the other active orders of its ride-share. */
	private List<Order> group(Order o) {
		return o.shared == 0 ? List.of(o) : group(o.shared);
	}

	private List<Order> group(long shared) {
		return orders.stream().filter(x -> x.shared == shared && x.state >= WAIT && x.state <= TRIP).collect(Collectors.toList());
	}

	private JsonObject nearest(double[] p) {
		JsonObject best = data.getAsJsonArray("ADDRESSES").asList().stream().map(JsonElement::getAsJsonObject)
				.min(Comparator.comparingDouble(a -> dist(pos(a), p))).orElseThrow();
		JsonObject a = new JsonObject();
		a.add("ACTY", best.get("CITY"));
		a.add("ASTR", best.get("STREET"));
		a.add("AHM", best.get("BUILDING"));
		a.add("LAT", best.get("LAT"));
		a.add("LON", best.get("LON"));
		return a;
	}

	/** Addresses whose street, building and city hold every word typed, accents aside. */
	private JsonArray search(String typed, int max) {
		JsonArray found = new JsonArray();
		JsonArray all = data.getAsJsonArray("ADDRESSES");
		for (int i = 0; i < all.size() && found.size() < max; i++) {
			JsonObject a = all.get(i).getAsJsonObject();
			String text = plain(str(a, "STREET") + " " + str(a, "BUILDING") + " " + str(a, "CITY"));
			boolean match = true;
			for (String word : plain(typed == null ? "" : typed).split("[^\\p{L}\\p{N}/]+")) {
				match &= text.contains(word);
			}
			if (match) {
				JsonObject f = a.deepCopy();
				f.addProperty("ID", i + 1);
				found.add(f);
			}
		}
		return found;
	}

	private static String plain(String s) {
		return Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	private static String text(JsonObject addr) {
		return addr == null ? "" : (str(addr, "ASTR") + " " + str(addr, "AHM") + ", " + str(addr, "ACTY")).trim();
	}

	private JsonObject position(Car car, double[] to) {
		JsonObject p = micro(car.pos);
		p.addProperty("CAR_ID", car.cmp + "_" + str(car.d, "ID"));
		if (to != null) {
			double road = dist(car.pos, to) * ROAD;
			p.addProperty("DIST", Math.round(road));
			p.addProperty("TIME", minutes(road));
		}
		return p;
	}

	/** A position as the app's Position: millionths of a degree. */
	private static JsonObject micro(double[] p) {
		JsonObject o = new JsonObject();
		o.addProperty("LAT", Math.round(p[0] * 1e6));
		o.addProperty("LON", Math.round(p[1] * 1e6));
		return o;
	}

	private static double dist(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static int minutes(double road) {
		return (int) Math.ceil(road / SPEED);
	}

	private static long time(String s) {
		for (String format : new String[] {"yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss"}) {
			try {
				return new SimpleDateFormat(format).parse(s).getTime();
			} catch (ParseException | RuntimeException ignored) {
			}
		}
		return 0;
	}

	private static JsonObject os(int state, int minutes) {
		JsonObject r = msg(5);
		r.addProperty("OS", state);
		r.addProperty("TTW", minutes);
		return r;
	}

	private static JsonObject msg(int cmd) {
		JsonObject m = new JsonObject();
		m.addProperty("CMD", cmd);
		return m;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static double num(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
	}

	private static JsonArray arr(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	/** The object under that key, or the first one of the array under it. */
	private static JsonObject obj(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		if (e != null && e.isJsonArray() && e.getAsJsonArray().size() > 0) e = e.getAsJsonArray().get(0);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	/** LAT and LON in degrees, or null when the object has none. */
	private static double[] pos(JsonObject o) {
		return o == null || !o.has("LAT") || !o.has("LON") ? null : new double[] {num(o, "LAT"), num(o, "LON")};
	}

	/** A solid w x h PNG of that colour: RGB rows, zlib-packed. */
	private static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream rows = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(rows)) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					for (int x = 0; x < w; x++) {
						z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
					}
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
			chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
			chunk(png, "IDAT", rows.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
		DataOutputStream out = new DataOutputStream(png);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(body);
		out.writeInt(body.length);
		out.writeBytes(type);
		out.write(body);
		out.writeInt((int) crc.getValue());
	}

	private static void log(String s) {
		System.out.println(String.format("%tT dispatch: %s", new Date(), s));
	}
}
