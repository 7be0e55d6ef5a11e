// Stand-in for the app's back end (the publisher's notifier server), written for this project.
// Answers the paths of the app's server API from data seeded from a JSON file and from what the
// app posts; also answers the geocoding calls from the addresses it holds.
package com.cylatra.stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;

public class StubServer {
	public record Note(long id, long targetId, long userId, String text, String createdAt) {}
	public record Viewed(long placeId, long userId, String lat, String lng) {}
	record Part(String name, String filename, byte[] data) {}
	static class Err extends RuntimeException {
		final int code;
		Err(int code, String msg) { super(msg); this.code = code; }
	}

	private static final Pattern NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\"");
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	private final HttpServer server;
	private final File uploadDir;
	private final JsonObject publisher;
	private final String policy;
	private final List<JsonObject> categories = new ArrayList<>(), users = new ArrayList<>(), notifications = new ArrayList<>(), places = new ArrayList<>(), addresses = new ArrayList<>();
	private final List<Note> comments = new ArrayList<>(), reviews = new ArrayList<>(), feedback = new ArrayList<>();
	private final List<String> requests = new ArrayList<>();
	private final Map<String, Long> keys = new LinkedHashMap<>();
	private final Map<Long, String> tokens = new LinkedHashMap<>();
	private final List<Long> opened = new ArrayList<>();
	private final List<Viewed> viewed = new ArrayList<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private long nextId = 1;
	private Matcher m;

	private StubServer(File dataFile) throws IOException {
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		uploadDir = new File(dataFile.getAbsoluteFile().getParentFile(), "uploads");
		JsonObject d;
		try (Reader r = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			d = JsonParser.parseReader(r).getAsJsonObject();
		}
		publisher = d.getAsJsonObject("publisher");
		policy = str(d, "policy");
		fill(d, "categories", categories);
		fill(d, "users", users);
		fill(d, "notifications", notifications);
		fill(d, "places", places);
		fill(d, "addresses", addresses);
		for (JsonObject c : list(d, "comments"))
			comments.add(new Note(nextId++, c.get("notification_id").getAsLong(), c.get("sub_id").getAsLong(), str(c, "text"), c.has("created_at") ? str(c, "created_at") : now()));
		for (JsonObject c : list(d, "reviews"))
			reviews.add(new Note(nextId++, c.get("place_id").getAsLong(), c.get("sub_id").getAsLong(), str(c, "text"), c.has("created_at") ? str(c, "created_at") : now()));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	public static StubServer start(File dataFile) throws IOException {
		StubServer s = new StubServer(dataFile);
		s.server.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(new File(args[0])).baseUrl());
	}

	public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
	public void stop() { server.stop(0); }

	// What the server received and holds (live collections).
	public List<String> requests() { return requests; }
	public Map<String, Long> keys() { return keys; }
	public Map<Long, String> tokens() { return tokens; }
	public List<Long> opened() { return opened; }
	public List<Viewed> viewed() { return viewed; }
	public List<Note> comments() { return comments; }
	public List<Note> reviews() { return reviews; }
	public List<Note> feedback() { return feedback; }
	public List<JsonObject> users() { return users; }
	public List<JsonObject> places() { return places; }
	public List<JsonObject> notifications() { return notifications; }

	private void handle(HttpExchange x) throws IOException {
		int code = 200;
		String type = "application/json";
		byte[] out;
		try {
			Object r = route(x);
			if (r instanceof byte[] f) {
				out = f;
				type = f.length > 0 && f[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
			} else {
				out = gson.toJson(r).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Err e) {
			code = e.code;
			out = error(e.getMessage());
		} catch (RuntimeException e) {
			code = 500;
			out = error(String.valueOf(e));
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(out);
		}
	}

	private byte[] error(String msg) {
		JsonObject e = new JsonObject();
		e.addProperty("error", msg);
		return e.toString().getBytes(StandardCharsets.UTF_8);
	}

	private synchronized Object route(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getRawPath(), q = x.getRequestURI().getRawQuery();
		String key = x.getRequestMethod() + " " + path;
		requests.add(key + (q == null ? "" : "?" + URLDecoder.decode(q, StandardCharsets.UTF_8)));
		Map<String, String> p = new HashMap<>();
		Map<String, Part> parts = new HashMap<>();
		form(q, p);
		byte[] body = x.getRequestBody().readAllBytes();
		String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		if (ct.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8), p);
		if (ct.startsWith("multipart/form-data")) multipart(body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p, parts);

		if (is(key, "GET /uploads/([\\w.-]+)")) {
			byte[] f = uploads.get(m.group(1));
			File file = new File(uploadDir, m.group(1));
			if (f == null && file.isFile()) f = Files.readAllBytes(file.toPath());
			if (f == null) throw new Err(404, "No such file");
			return f;
		}
		if (is(key, "GET /geocode/json")) return geocode(p);
		if (is(key, "POST /api/login")) {
			for (JsonObject u : users)
				if (str(u, "email").equalsIgnoreCase(p.getOrDefault("email", "")) && str(u, "passwd").equals(p.get("passwd"))) return apiKey(u);
			throw new Err(401, "Invalid email or password");
		}
		if (is(key, "POST /api/register")) {
			for (String f : new String[] {"email", "passwd", "name", "city"})
				if (p.getOrDefault(f, "").isEmpty()) throw new Err(400, "Missing " + f);
			for (JsonObject u : users)
				if (str(u, "email").equalsIgnoreCase(p.get("email"))) throw new Err(400, "Email already registered");
			JsonObject u = new JsonObject();
			u.addProperty("id", newId(users));
			for (String f : new String[] {"email", "passwd", "name", "city", "occupation", "phone"}) u.addProperty(f, p.get(f));
			Part pic = parts.get("profile_pic");
			if (pic != null && pic.data().length > 0) u.add("image", upload(pic));
			users.add(u);
			return apiKey(u);
		}
		if (is(key, "GET /api/policy")) return Map.of("success", 1, "policy", policy);
		if (!path.startsWith("/api/")) throw new Err(404, "Not found");

		Long user = keys.get(x.getRequestHeaders().getFirst("X-AUTH-KEY"));
		if (user == null) throw new Err(401, "Invalid auth key");
		Map<String, Integer> ok = Map.of("success", 1);
		if (is(key, "POST /api/registration_token")) {
			tokens.put(user, p.get("token"));
			return ok;
		}
		if (is(key, "GET /api/logout")) {
			keys.remove(x.getRequestHeaders().getFirst("X-AUTH-KEY"));
			return ok;
		}
		if (is(key, "GET /api/notifications")) {
			Date since = p.containsKey("last_updated_at") ? date(p.get("last_updated_at")) : null;
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject n : notifications)
				if (since == null || date(str(n, "updated_at")).after(since)) l.add(n);
			l.sort((a, b) -> date(str(b, "updated_at")).compareTo(date(str(a, "updated_at"))));
			JsonArray a = new JsonArray();
			for (JsonObject n : l) {
				JsonObject o = copy(n, "id", "title", "text", "display_image", "images", "updated_at", "sponsor");
				if (n.has("sub_id") && !n.get("sub_id").isJsonNull()) o.add("subscriber", profile(n.get("sub_id").getAsLong(), false));
				a.add(o);
			}
			return a;
		}
		if (is(key, "POST /api/notification/(\\d+)/comment")) return note(comments, p, user);
		if (is(key, "GET /api/notification/(\\d+)/comments")) return notes(comments);
		if (is(key, "GET /api/notification/(\\d+)/comment/count")) return count(comments);
		if (is(key, "POST /api/opened/(\\d+)")) {
			opened.add(id());
			return ok;
		}
		if (is(key, "GET /api/about")) return publisher;
		if (is(key, "POST /api/feedback")) {
			feedback.add(new Note(nextId++, 0, user, p.get("text"), now()));
			return ok;
		}
		if (is(key, "GET /api/categories")) {
			JsonArray a = new JsonArray();
			for (JsonObject c : categories) a.add(copy(c, "id", "name"));
			return a;
		}
		if (is(key, "GET /api/places")) {
			Set<Long> cats = ids(p.get("categories")), ex = ids(p.get("exclude_ids"));
			JsonArray a = new JsonArray();
			for (JsonObject pl : places) {
				double lat = pl.get("lat").getAsDouble(), lng = pl.get("lng").getAsDouble();
				boolean inCat = cats == null;
				for (JsonElement c : pl.getAsJsonArray("categories")) inCat |= cats != null && cats.contains(c.getAsLong());
				if (pl.get("approved").getAsBoolean() && inCat && (ex == null || !ex.contains(pl.get("id").getAsLong()))
						&& num(p, "sw_lat", -90) <= lat && lat <= num(p, "ne_lat", 90) && num(p, "sw_lng", -180) <= lng && lng <= num(p, "ne_lng", 180))
					a.add(place(pl));
			}
			return a;
		}
		if (is(key, "POST /api/place")) {
			if (p.getOrDefault("name", "").isEmpty()) throw new Err(400, "Missing name");
			JsonObject pl = new JsonObject();
			pl.addProperty("id", newId(places));
			for (String f : new String[] {"name", "description", "contact", "address", "lat", "lng"}) pl.addProperty(f, p.get(f));
			JsonArray cats = new JsonArray();
			Set<Long> c = ids(p.get("categories"));
			if (c != null) for (Long id : c) cats.add(id);
			pl.add("categories", cats);
			pl.addProperty("creator_id", user);
			pl.addProperty("approved", false);
			JsonArray images = new JsonArray();
			for (int i = 1; i <= 3; i++)
				if (parts.containsKey("image" + i) && parts.get("image" + i).data().length > 0) images.add(upload(parts.get("image" + i)));
			pl.add("image", images);
			places.add(pl);
			return ok;
		}
		if (is(key, "GET /api/user/places")) {
			JsonArray a = new JsonArray();
			for (JsonObject pl : places)
				if (pl.get("creator_id").getAsLong() == user) a.add(place(pl));
			return a;
		}
		if (is(key, "POST /api/place/(\\d+)/viewed")) {
			viewed.add(new Viewed(id(), user, p.get("lat"), p.get("lng")));
			return ok;
		}
		if (is(key, "POST /api/place/(\\d+)/review")) return note(reviews, p, user);
		if (is(key, "GET /api/place/(\\d+)/reviews")) return notes(reviews);
		if (is(key, "GET /api/place/(\\d+)/review/count")) return count(reviews);
		if (is(key, "GET /api/subscriber/(\\d+)")) {
			JsonObject s = profile(id(), true);
			if (s == null) throw new Err(404, "No such subscriber");
			return s;
		}
		throw new Err(404, "Not found");
	}

	private boolean is(String key, String re) {
		m = Pattern.compile(re).matcher(key);
		return m.matches();
	}

	private long id() { return Long.parseLong(m.group(1)); }

	private Map<String, String> apiKey(JsonObject u) {
		String k = UUID.randomUUID().toString().replace("-", "");
		keys.put(k, u.get("id").getAsLong());
		return Map.of("api_key", k);
	}

	private JsonObject upload(Part part) {
		byte[] d = part.data();
		String name = "u" + (uploads.size() + 1) + (d[0] == (byte) 0x89 ? ".png" : ".jpg");
		uploads.put(name, d);
		JsonObject img = new JsonObject();
		img.addProperty("thumb", "/uploads/" + name);
		img.addProperty("main", "/uploads/" + name);
		return img;
	}

	private JsonObject user(long id) {
		for (JsonObject u : users)
			if (u.get("id").getAsLong() == id) return u;
		return null;
	}

	private JsonObject profile(long id, boolean full) {
		JsonObject u = user(id);
		return u == null ? null : full ? copy(u, "id", "name", "city", "occupation", "image") : copy(u, "id", "name", "city", "image");
	}

	private JsonObject place(JsonObject pl) {
		JsonObject o = copy(pl, "id", "name", "description", "contact", "address", "lat", "lng", "image");
		JsonObject u = user(pl.get("creator_id").getAsLong());
		if (u != null) o.add("creator", u.get("name"));
		return o;
	}

	private Object note(List<Note> l, Map<String, String> p, long user) {
		l.add(new Note(nextId++, id(), user, p.get("text"), now()));
		return Map.of("success", 1);
	}

	private JsonArray notes(List<Note> l) {
		JsonArray a = new JsonArray();
		for (Note n : l) {
			if (n.targetId() != id()) continue;
			JsonObject o = new JsonObject(), u = user(n.userId());
			o.addProperty("id", n.id());
			if (u != null) o.add("name", u.get("name"));
			o.addProperty("text", n.text());
			o.addProperty("created_at", n.createdAt());
			o.addProperty("sub_id", n.userId());
			if (u != null && u.has("image")) o.add("image", u.get("image"));
			a.add(o);
		}
		return a;
	}

	private Map<String, Integer> count(List<Note> l) {
		int c = 0;
		for (Note n : l) if (n.targetId() == id()) c++;
		return Map.of("count", c);
	}

	/**
	 * Unlike the Google Geocoding API, this answers only from the seeded addresses and the places
	 * that have one. A latlng gives the single nearest of them by squared degree difference,
	 * however far away it is. An address gives each one whose text contains it, ignoring case, so
	 * an empty address gives all. Results hold only formatted_address and geometry.location.
	 */
	private JsonObject geocode(Map<String, String> p) {
		List<JsonObject> known = new ArrayList<>(addresses), found = new ArrayList<>();
		for (JsonObject pl : places) if (pl.has("address") && !pl.get("address").isJsonNull()) known.add(pl);
		if (p.containsKey("latlng")) {
			String[] ll = p.get("latlng").split(",");
			double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim()), best = Double.MAX_VALUE;
			for (JsonObject a : known) {
				double dd = Math.pow(a.get("lat").getAsDouble() - lat, 2) + Math.pow(a.get("lng").getAsDouble() - lng, 2);
				if (dd < best) {
					best = dd;
					found = List.of(a);
				}
			}
		} else {
			String t = p.getOrDefault("address", "").toLowerCase(Locale.ROOT);
			for (JsonObject a : known) if (str(a, "address").toLowerCase(Locale.ROOT).contains(t)) found.add(a);
		}
		JsonObject r = new JsonObject();
		JsonArray res = new JsonArray();
		for (JsonObject a : found) {
			JsonObject loc = new JsonObject(), geo = new JsonObject(), o = new JsonObject();
			loc.addProperty("lat", a.get("lat").getAsDouble());
			loc.addProperty("lng", a.get("lng").getAsDouble());
			geo.add("location", loc);
			o.add("formatted_address", a.get("address"));
			o.add("geometry", geo);
			res.add(o);
		}
		r.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
		r.add("results", res);
		return r;
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static void multipart(byte[] b, String boundary, Map<String, String> p, Map<String, Part> parts) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), gap = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(b, delim, 0);
		while (at >= 0) {
			int s = at + delim.length, h = indexOf(b, gap, s), next = h < 0 ? -1 : indexOf(b, delim, h + 4);
			if (next < 0) break;
			String head = new String(b, s, h - s, StandardCharsets.ISO_8859_1);
			Matcher n = NAME.matcher(head), f = FILE.matcher(head);
			if (n.find()) {
				Part part = new Part(n.group(1), f.find() ? f.group(1) : null, Arrays.copyOfRange(b, h + 4, Math.max(h + 4, next - 2)));
				parts.put(part.name(), part);
				if (part.filename() == null) p.put(part.name(), new String(part.data(), StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	private static int indexOf(byte[] b, byte[] t, int from) {
		outer:
		for (int i = from; i <= b.length - t.length; i++) {
			for (int j = 0; j < t.length; j++) if (b[i + j] != t[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static Set<Long> ids(String json) {
		if (json == null || json.isEmpty()) return null;
		Set<Long> s = new HashSet<>();
		for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) s.add(e.getAsLong());
		return s;
	}

	private static double num(Map<String, String> p, String k, double def) {
		return p.containsKey(k) ? Double.parseDouble(p.get(k)) : def;
	}

	private Date date(String s) {
		try {
			return fmt.parse(s.trim().replace(' ', '+'));
		} catch (java.text.ParseException e) {
			throw new Err(400, "Bad date " + s);
		}
	}

	private String now() { return fmt.format(new Date()); }

	private static long newId(List<JsonObject> l) {
		long max = 0;
		for (JsonObject o : l) max = Math.max(max, o.get("id").getAsLong());
		return max + 1;
	}

	private static JsonObject copy(JsonObject src, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys) if (src.has(k)) o.add(k, src.get(k));
		return o;
	}

	private static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}

	private static List<JsonObject> list(JsonObject d, String k) {
		List<JsonObject> l = new ArrayList<>();
		if (d.has(k)) for (JsonElement e : d.getAsJsonArray(k)) l.add(e.getAsJsonObject());
		return l;
	}

	private static void fill(JsonObject d, String k, List<JsonObject> l) { l.addAll(list(d, k)); }
}
