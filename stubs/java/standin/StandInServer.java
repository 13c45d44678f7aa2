/*
 * StandInServer: a small stand-in for the app's own web server (the QRInventoryWeb and
 * QRInventoryWebv2 endpoints that every job of the app posts to) and for the three Google calls
 * GoogleDrive_2 makes (OAuth token refresh, Drive media upload, Drive media download), for tests
 * and local runs. It is not the real service: it keeps its own state (users, company codes, forms,
 * items, stock by location, assemblies, a transaction log, stored files), loads it from
 * stubs/seed-data.txt at every start, computes each reply from that state and the request, and
 * changes the state as the requests ask.
 *
 * https on 127.0.0.1:8443 (the app's server, both path prefixes) and 127.0.0.1:443 (Google's
 * host); key from -Dstandin.keystore (default target/standin.p12, PKCS12, password
 * -Dstandin.password, default "standin"); seed from -Dstandin.seed (default
 * stubs/seed-data.txt). The app's JVM reaches it by the names in stubs/hosts
 * (-Djdk.net.hosts.file) and that key as its trust store.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import standin.Store.Item;
import standin.Store.Line;
import standin.Store.Prop;
import standin.Store.StoredFile;
import standin.Store.TType;
import standin.Store.Txn;
import standin.Store.User;

public final class StandInServer {

	public static final int APP_PORT = 8443;
	public static final int GOOGLE_PORT = 443;

	private static StandInServer running;

	private final Store store;
	private final HttpsServer app;
	private final HttpsServer google;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		return t;
	});
	/** Google access token -> login. */
	private final Map<String, String> tokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final List<String> paths = new ArrayList<>();

	// ============================================================== life cycle

	/** Starts a server with the seed data loaded anew; a server started earlier is stopped first. */
	public static synchronized StandInServer start() {
		if (running != null) running.stop();
		try {
			running = new StandInServer();
			return running;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start: " + e, e);
		}
	}

	private StandInServer() throws Exception {
		store = Store.load(Path.of(System.getProperty("standin.seed", "stubs/seed-data.txt")));
		SSLContext ssl = sslContext();
		String address = System.getProperty("standin.address", "127.0.0.1");
		app = HttpsServer.create(new InetSocketAddress(address, APP_PORT), 50);
		try {
			google = HttpsServer.create(new InetSocketAddress(address, GOOGLE_PORT), 50);
		} catch (IOException e) {
			app.stop(0);
			throw e;
		}
		for (HttpsServer s : List.of(app, google)) {
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			// Both servers get this one handler, so either port answers every path: Google's paths
			// are also served on the app port, and the app's on port 443, whatever the Host header
			// says, unlike the real hosts, which each serve only their own API.
			s.createContext("/", this::handle);
			s.setExecutor(pool);
			s.start();
		}
	}

	private static SSLContext sslContext() throws Exception {
		char[] pw = System.getProperty("standin.password", "standin").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public void stop() {
		synchronized (StandInServer.class) {
			app.stop(0);
			google.stop(0);
			pool.shutdownNow();
			if (running == this) running = null;
		}
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = start();
		System.out.println("stand-in server on https://127.0.0.1:" + APP_PORT + " (app) and :" + GOOGLE_PORT
				+ " (Google); users: " + s.store.users.keySet());
		Thread.currentThread().join();
	}

	// ============================================================== accessors for tests

	/**
	 * One logged transaction: its lines as item id -> quantity; the place (loccity) it was made
	 * at; its properties and its lines' properties by name.
	 */
	public record Logged(String id, String date, String login, String type, String fromId, String toId,
			Map<String, Double> lines, String signatureId, String pdfId, String city, Map<String, String> props) { }

	/** Quantity of an item at a location id (warehouse id, site, person, login, assembly...). */
	public double stockAt(String itemId, String locationId) {
		synchronized (store) { return store.qtyAt(locationId, itemId); }
	}

	/** The paths requested so far, in order. */
	public List<String> requestedPaths() {
		synchronized (paths) { return new ArrayList<>(paths); }
	}

	public boolean itemExists(String itemId) {
		synchronized (store) { return store.items.containsKey(itemId); }
	}

	/** An item's custom field value by the field's name ("" when unset or unknown). */
	public String customField(String itemId, String fieldName) {
		synchronized (store) {
			Item it = store.items.get(itemId);
			Prop p = store.prop("c", fieldName);
			return it == null || p == null ? "" : it.fields.getOrDefault(p.id, "");
		}
	}

	public List<Logged> transactions() {
		synchronized (store) {
			List<Logged> out = new ArrayList<>();
			for (Txn t : store.log) {
				Map<String, Double> lines = new LinkedHashMap<>();
				Map<String, String> props = new LinkedHashMap<>(t.tprops);
				for (Line l : t.lines) {
					lines.merge(l.itemId, l.qty, Double::sum);
					props.putAll(l.props);
				}
				out.add(new Logged(t.id, t.date, t.login, t.type, t.fromId, t.toId, lines, t.signatureId, t.pdfId, t.city, props));
			}
			return out;
		}
	}

	/** Bytes of a stored file (uploads, Drive files, receipts) by id or name, or null. */
	public byte[] fileBytes(String idOrName) {
		synchronized (store) {
			StoredFile f = store.file(idOrName);
			return f == null ? null : f.bytes.clone();
		}
	}

	/** Company keys of the PDFs still waiting for a signature. */
	public List<String> unsignedPdfs() {
		synchronized (store) {
			List<String> out = new ArrayList<>();
			for (Store.Pending p : store.pending) if (!p.signed) out.add(p.company);
			return out;
		}
	}

	// ============================================================== http plumbing

	private record Reply(int status, String type, byte[] body) {
		static Reply text(String s) { return new Reply(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
		static Reply json(int status, String s) { return new Reply(status, "application/json; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
	}

	private static final class Req {
		String method, path, host, contentType, auth;
		byte[] body;
		Map<String, String> query, form;

		String p(String name) {
			String v = form.get(name);
			if (v == null) v = query.get(name);
			return v == null ? "" : v;
		}

		String login() { return !p("login").isEmpty() ? p("login") : p("a"); }
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			Req q = new Req();
			q.method = ex.getRequestMethod();
			java.net.URI uri = ex.getRequestURI();
			// "//QRInventoryWeb/x" (a server URL saved with a trailing '/') parses as an authority
			String raw = uri.getScheme() == null && uri.getRawAuthority() != null
					? "/" + uri.getRawAuthority() + uri.getRawPath() : uri.getRawPath();
			q.path = raw.replaceAll("/{2,}", "/");
			synchronized (paths) { paths.add(q.path); }
			q.host = ex.getRequestHeaders().getFirst("Host");
			q.auth = ex.getRequestHeaders().getFirst("Authorization");
			q.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			q.body = ex.getRequestBody().readAllBytes();
			q.query = form(ex.getRequestURI().getRawQuery());
			q.form = q.contentType.contains("x-www-form-urlencoded")
					? form(new String(q.body, StandardCharsets.ISO_8859_1)) : Map.of();
			synchronized (store) {
				r = route(q);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, "text/plain", ("stand-in failure: " + e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", r.type());
		ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body());
		}
	}

	/** Form decoding that takes %XX as UTF-8 when it is, else as ISO-8859-1 (the app uses both). */
	static Map<String, String> form(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return m;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return m;
	}

	static String decode(String s) {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') b.write(' ');
			else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c < 256) b.write(c); // bodies are read as ISO-8859-1: one char per byte sent
			else b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
		}
		byte[] bytes = b.toByteArray();
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	/** Parses the app's XML bodies, which are not escaped: a bare '&' is taken as text. */
	static Element xml(byte[] body) throws Exception {
		return xml(body, false);
	}

	/** Strict, for the transaction submits: read as a real server reads them, a bare '&' fails. */
	static Element xml(byte[] body, boolean strict) throws Exception {
		String s = new String(body, StandardCharsets.UTF_8).trim();
		if (!strict) s = s.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(s))).getDocumentElement();
	}

	static List<Element> kids(Element e, String name) {
		List<Element> out = new ArrayList<>();
		if (e == null) return out;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element k && k.getTagName().equals(name)) out.add(k);
		return out;
	}

	static Element kid(Element e, String name) {
		List<Element> k = kids(e, name);
		return k.isEmpty() ? null : k.get(0);
	}

	static String text(Element e, String name) {
		Element k = kid(e, name);
		return k == null ? "" : k.getTextContent().trim();
	}

	/** Compact XML (no whitespace between tags: the app's handlers keep it as field text). */
	private static final class Xml {
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");

		Xml open(String t) { sb.append('<').append(t).append('>'); return this; }

		Xml close(String t) { sb.append("</").append(t).append('>'); return this; }

		/** Always written, empty or not. */
		Xml el(String t, Object v) { open(t); sb.append(esc(String.valueOf(v))); return close(t); }

		/** Left out when null or empty: MultiRecordHandler has no entry for an empty element anyway. */
		Xml opt(String t, String v) { return v == null || v.isEmpty() ? this : el(t, v); }

		Reply done() {
			sb.append("</root>");
			return new Reply(200, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&' -> b.append("&amp;");
				case '<' -> b.append("&lt;");
				case '>' -> b.append("&gt;");
				default -> { if (c >= 0x20 || c == '\n' || c == '\t') b.append(c); }
			}
		}
		return b.toString();
	}

	private static Reply xmlError(String msg) { return new Xml().el("error", msg).done(); }

	static String fmt(double d) {
		if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	private static Double number(String s) {
		try {
			double d = Double.parseDouble(s.trim());
			return Double.isFinite(d) ? d : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private String newId(int len) {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < len; i++) b.append(abc.charAt(random.nextInt(abc.length())));
		return b.toString();
	}

	// ============================================================== routing

	private Reply route(Req q) throws Exception {
		String p = q.path;
		if (p.startsWith("/oauth2/v3/token")) return googleToken(q);
		if (p.startsWith("/upload/drive/v3/files")) return driveUpload(q);
		if (p.startsWith("/drive/v3/files/")) return driveGet(q, p.substring("/drive/v3/files/".length()));
		if (p.startsWith("/procore/drawing/")) return drawingImage(p.substring("/procore/drawing/".length()));
		String ep;
		if (p.startsWith("/QRInventoryWebv2/")) ep = p.substring("/QRInventoryWebv2/".length());
		else if (p.startsWith("/QRInventoryWeb/")) ep = p.substring("/QRInventoryWeb/".length());
		else return new Reply(404, "text/plain", ("no such path " + p).getBytes(StandardCharsets.UTF_8));
		return switch (ep) {
			case "applogin" -> applogin(q);
			case "check_code" -> checkCode(q);
			case "get_product_info" -> productInfo(q);
			case "get_product_info_ble" -> productInfoBle(q);
			case "get_trans_groups" -> transGroups(q);
			case "search_products" -> searchProducts(q);
			case "PrepareList" -> prepareList(q);
			case "PrepareListLoc" -> prepareListLoc(q);
			case "get_form_update" -> formUpdate(q, false);
			case "get_form_update2" -> formUpdate(q, true);
			case "get_assembly_list" -> assemblyList(q);
			case "verify" -> verify(q);
			case "get_components_list" -> componentsList(q);
			case "submit_transaction2", "submit_assembly", "submit_assembly_multiple", "submit_request",
					"submit_lots", "submit_bulk_assets" -> submit(ep, q);
			case "submit_initial_entry", "submit_initial_entry2" -> initialEntry(q);
			case "FillArrays" -> fillArrays(q);
			case "SubmitProduct" -> submitProduct(q);
			case "get_properties_to_copy" -> propertiesToCopy(q);
			case "submit_custom_fields" -> submitCustomFields(q);
			case "get_custom_fields2" -> customFields(q);
			case "get_components" -> components(q);
			case "get_assembly" -> assembly(q);
			case "get_assembly_details" -> assemblyDetails(q);
			case "asset_stock" -> assetStock(q);
			case "get_transactions" -> transactionsList(q);
			case "get_crib_list" -> cribList(q);
			case "get_pdf_without_signature2" -> pdfsToSign(q);
			case "upload_signature2" -> uploadSignature2(q);
			case "upload_signature" -> uploadSignature(q);
			case "app_drawing_list" -> drawingList(q);
			case "Upload" -> upload(q);
			case "Download" -> download(q);
			case "account" -> new Reply(200, "text/html; charset=UTF-8", ("<html><body><h3>Account</h3><p>Your account"
					+ " is not authorized for this item. Ask your administrator to add its division to your account.</p>"
					+ "</body></html>").getBytes(StandardCharsets.UTF_8));
			default -> new Reply(404, "text/plain", ("no such endpoint " + ep).getBytes(StandardCharsets.UTF_8));
		};
	}

	// ============================================================== sign-in

	private Reply applogin(Req q) {
		User u = store.users.get(q.p("login"));
		if (u == null || !u.password.equals(q.p("password"))) return xmlError("Wrong user name or password");
		Xml x = new Xml().el("program_version", u.version).el("priv", u.priv).el("divisions", u.divisions)
				.el("change_image", u.changeImage).el("changed_date", u.changedDate).el("ik1", u.ik1).el("ik2", u.ik2);
		x.el("ci", u.ci).el("cs", u.cs).el("rt", u.rt);
		return x.done();
	}

	private Reply checkCode(Req q) {
		Element r;
		try {
			r = xml(q.body);
		} catch (Exception e) {
			return Reply.text("ERROR:Cannot read the request");
		}
		String url = text(r, "url"), code = text(r, "code");
		if (url.isEmpty() || code.isEmpty()) return Reply.text("ERROR:Both the server URL and the company code are needed");
		String known = store.codes.get(code);
		return Reply.text(known != null && known.equals(Store.normUrl(url)) ? "YES" : "NO");
	}

	private User user(Req q) { return store.users.get(q.login()); }

	// ============================================================== items

	private Reply productInfo(Req q) {
		User u = user(q);
		if (u == null) return xmlError("Unknown user " + q.login());
		String id = q.p("ID").trim();
		Item it = store.find(id);
		if (it == null) return xmlError("Cannot find product " + id);
		if (!u.mayUse(it)) return xmlError("Not Authorized: item " + it.id + " belongs to a division your account cannot use");
		Xml x = itemFields(new Xml(), it);
		if (!q.p("from_id").isEmpty()) x.el("avail_qty", fmt(store.qtyAt(q.p("from_id"), it.id)));
		return x.done();
	}

	private static Xml itemFields(Xml x, Item it) {
		return x.el("ID", it.id).el("name", it.name).opt("group", it.group).el("type", it.type).opt("uom", it.uom)
				.el("sale_price", fmt(it.sale));
	}

	private Reply productInfoBle(Req q) {
		User u = user(q);
		if (u == null) return xmlError("Unknown user " + q.login());
		Xml x = new Xml();
		int found = 0;
		for (String beacon : q.p("ID").split(",")) {
			String b = beacon.trim();
			if (b.isEmpty()) continue;
			for (Item it : store.items.values()) {
				if (!b.equals(it.beacon) || !u.mayUse(it)) continue;
				itemFields(x.open("record"), it).el("UPC_ID", b).close("record");
				found++;
			}
		}
		if (found == 0) return xmlError("No items carry the beacons " + q.p("ID"));
		return x.done();
	}

	private Reply transGroups(Req q) {
		User u = user(q);
		if (u == null) return xmlError("Unknown user " + q.login());
		Xml x = new Xml();
		String group = q.p("group").trim();
		if (group.isEmpty()) {
			for (String g : store.tgroups.keySet()) x.open("record").el("group", g).close("record");
			return x.done();
		}
		Map<String, Double> members = store.tgroups.get(group);
		if (members == null) return xmlError("Cannot find transaction group " + group);
		String from = q.p("from_id");
		for (Map.Entry<String, Double> e : members.entrySet()) {
			Item it = store.items.get(e.getKey());
			if (it == null || !u.mayUse(it)) continue;
			itemFields(x.open("record"), it);
			if (!from.isEmpty()) x.el("avail_qty", fmt(store.qtyAt(from, it.id)));
			x.el("qty", fmt(e.getValue())).close("record");
		}
		return x.done();
	}

	private Reply searchProducts(Req q) {
		User u = user(q);
		if (u == null) return xmlError("Unknown user " + q.login());
		Xml x = new Xml();
		if (q.p("action").equals("dropdown")) {
			for (Item it : store.items.values())
				if (u.mayUse(it)) x.open("record").el("productID", it.id).el("productName", it.name).close("record");
			return x.done();
		}
		String what = q.p("what_keywords");
		List<String> words = new ArrayList<>();
		for (String w : q.p("keywords").toLowerCase().split("\\s+")) if (!w.isEmpty()) words.add(w);
		if (words.isEmpty()) return xmlError("Please enter keywords to search for");
		Prop field = null;
		if (!what.startsWith("products.")) {
			field = store.prop("c", what);
			if (field == null) return xmlError("Unknown search field " + what);
		}
		String from = q.p("action").equals("transaction") ? q.p("from_id") : "";
		for (Item it : store.items.values()) {
			if (!u.mayUse(it)) continue;
			String hay = switch (what) {
				case "products.ID" -> it.id;
				case "products.product_name" -> it.name;
				case "products.group_name" -> it.group;
				default -> it.fields.getOrDefault(field.id, "");
			};
			String h = hay.toLowerCase();
			if (!words.stream().allMatch(h::contains)) continue;
			x.open("record").el("productID", it.id).el("productName", it.name).opt("productGroup", it.group)
					.el("productType", it.type).opt("uom", it.uom).el("sale_price", fmt(it.sale));
			if (!from.isEmpty()) x.el("avail_qty", fmt(store.qtyAt(from, it.id)));
			x.close("record");
		}
		return x.done();
	}

	/** One HandlerW warehouse element: a label, its quantity and the property breakdown. */
	private void stockBlock(Xml x, String label, Map<String, Double> lots) {
		double total = 0;
		Map<String, Map<String, Double>> byProp = new TreeMap<>();
		for (Map.Entry<String, Double> lot : lots.entrySet()) {
			total += lot.getValue();
			for (Map.Entry<String, String> pv : Store.unsig(lot.getKey()).entrySet())
				byProp.computeIfAbsent(pv.getKey(), k -> new TreeMap<>()).merge(pv.getValue(), lot.getValue(), Double::sum);
		}
		x.open("warehouse").el("location", label).el("qty", fmt(total));
		for (Map.Entry<String, Map<String, Double>> p : byProp.entrySet()) {
			x.open("property").el("property_name", p.getKey());
			for (Map.Entry<String, Double> v : p.getValue().entrySet())
				x.open("value").el("pname", v.getKey()).el("vqty", fmt(v.getValue())).close("value");
			x.close("property");
		}
		x.close("warehouse");
	}

	private Reply prepareList(Req q) {
		User u = user(q);
		if (u == null) return xmlError("Unknown user " + q.login());
		Item it = store.find(q.p("ID"));
		if (it == null) return xmlError("Cannot find product " + q.p("ID"));
		Xml x = new Xml().el("name", it.name);
		TreeMap<String, String> byLabel = new TreeMap<>();
		for (String loc : store.stock.keySet())
			if (!store.lots(loc, it.id).isEmpty()) byLabel.put(store.locLabel(loc), loc);
		for (Map.Entry<String, String> e : byLabel.entrySet()) stockBlock(x, e.getKey(), store.lots(e.getValue(), it.id));
		return x.done();
	}

	private Reply prepareListLoc(Req q) {
		User u = user(q);
		if (u == null) return xmlError("Unknown user " + q.login());
		Xml x = new Xml();
		Map<String, Map<String, Double>> mine = store.stock.getOrDefault(u.login, Map.of());
		for (Map.Entry<String, Map<String, Double>> e : mine.entrySet()) {
			Item it = store.items.get(e.getKey());
			stockBlock(x, e.getKey() + " - " + (it == null ? "" : it.name), e.getValue());
		}
		return x.done();
	}

	// ============================================================== forms and the main menu

	private Reply formUpdate(Req q, boolean v2) {
		if (user(q) == null) return xmlError("Unknown user " + q.login());
		Xml x = new Xml();
		for (TType t : store.ttypes)
			x.open("Transaction").el("tID", t.id).el("t_name", t.name).el("in_out", t.inOut).el("money_transfer", t.money)
					.el("track_returns", t.returns).el("from_type", t.fromType).el("to_type", t.toType)
					.el("from_group", t.fromGroup).el("to_group", t.toGroup).close("Transaction");
		for (Store.Warehouse w : store.warehouses.values())
			x.open("Warehouse").el("wID", w.id).el("location", w.name).el("wgroup", w.group).close("Warehouse");
		for (Prop p : store.props) {
			String tag = p.kind.equals("c") && v2 ? "CustomField" : "Property";
			x.open(tag).el("pID", p.id).el("prop_name", p.name).el("selection", p.selection).el("type", p.type)
					.el("prop_type", p.kind).el("required", p.required);
			if (p.kind.equals("t")) x.el("type_id", p.typeId).el("plevel", p.plevel);
			else x.el("product_groups", p.groups).el("product_type", p.productType);
			for (String v : p.values) x.el("value", v);
			x.close(tag);
		}
		return x.done();
	}

	private boolean hasContents(String assemblyId) {
		return store.stock.containsKey(assemblyId) || !store.filled.getOrDefault(assemblyId, Map.of()).isEmpty();
	}

	private Reply assemblyList(Req q) {
		User u = user(q);
		if (u == null) return xmlError("Unknown user " + q.login());
		Xml x = new Xml();
		for (Item it : store.items.values()) {
			if (!it.type.endsWith("assembly") || !u.mayUse(it)) continue;
			x.open("record").el("ID", it.id).el("name", it.name).el("added", hasContents(it.id) ? "Y" : "N")
					.el("type", it.type).opt("comp_id", store.assemblyList.get(it.id)).close("record");
		}
		return x.done();
	}

	private Reply verify(Req q) {
		if (user(q) == null) return Reply.text("ERROR:Unknown user " + q.login());
		String id = q.p("id").trim();
		if (id.isEmpty()) return Reply.text("ERROR:No employee id was sent");
		return Reply.text(store.employees.containsKey(id) ? "YES" : "NO");
	}

	private Reply componentsList(Req q) {
		if (user(q) == null) return xmlError("Unknown user " + q.login());
		List<Store.CompLine> lines = store.compLists.get(q.p("comp_id"));
		if (lines == null) return xmlError("Cannot find components list " + q.p("comp_id"));
		Item a = store.items.get(q.p("assembly_id"));
		if (a == null || !a.type.equals("aassembly")) return xmlError("Cannot find asset assembly " + q.p("assembly_id"));
		Map<String, String> done = store.filled.getOrDefault(a.id, Map.of());
		Xml x = new Xml();
		for (Store.CompLine c : lines) {
			String put = done.get(c.id);
			x.open("record").el("desc", c.desc).el("comp_line_id", c.id).el("qty", fmt(c.qty)).opt("uom", c.uom)
					.el("was_added", put != null ? "Y" : "N").opt("ID", put).close("record");
		}
		return x.done();
	}

	// ============================================================== transactions

	private static String endpointFor(String typeName) {
		return switch (typeName) {
			case "Build Assembly", "Add To Assembly", "Remove From Assembly" -> "submit_assembly";
			case "Add To Multiple Assemblies" -> "submit_assembly_multiple";
			case "Crib Items Inventory Request", "Purchase Order Request" -> "submit_request";
			case "Receive Lots" -> "submit_lots";
			case "Bulk Assets Entry" -> "submit_bulk_assets";
			default -> "submit_transaction2";
		};
	}

	/** Where stock comes from or goes to; null when that side holds no stock. */
	private String side(String kind, String id, String login, List<String> problems, String which) {
		if (id.isEmpty() || id.equals("customer") || id.equals("current")) return null;
		switch (kind) {
			case "warehouse" -> { if (!store.warehouses.containsKey(id)) problems.add("Cannot find " + which + " warehouse " + id); }
			case "assembly" -> {
				Item a = store.items.get(id);
				if (a == null || !a.type.endsWith("assembly")) problems.add("Cannot find " + which + " assembly " + id);
			}
			case "container" -> {
				Item c = store.items.get(id);
				if (c != null && !c.type.equals("container")) problems.add(id + " is not a container");
				else store.loc(id, "container", id);
			}
			case "self" -> { if (!id.equals(login)) problems.add("Self location " + id + " is not your login"); }
			case "person" -> store.loc(id, "person", store.employees.getOrDefault(id, id));
			case "site" -> store.loc(id, "site", id);
			case "" -> store.loc(id, "site", id);
			default -> problems.add("Unknown location kind " + kind);
		}
		return id;
	}

	private boolean mayGoNegative(String loc) {
		Store.Warehouse w = store.warehouses.get(loc);
		return w != null && w.allowNegative;
	}

	/**
	 * Moves qty of an item from one location to another (either may be null: received or sent
	 * away). Returns null when done, else why not. belowZero[0] gets the From quantity when it
	 * fell below zero.
	 */
	private String move(Item it, double qty, String from, String to, Map<String, String> props, String[] belowZero) {
		if (from != null) {
			double have = store.qtyAt(from, it.id);
			if (qty > have + 1e-9 && (it.unique() || !mayGoNegative(from)))
				return "Not enough stock: " + store.locLabel(from) + " holds " + fmt(have) + (it.uom.isEmpty() ? "" : " " + it.uom)
						+ " of " + it.id + ", " + fmt(qty) + " asked";
		} else if (to != null && it.unique()) {
			List<String> at = store.whereIs(it.id);
			if (!at.isEmpty()) return "Item " + it.id + " is already at " + store.locLabel(at.get(0));
		}
		if (from != null) {
			store.take(from, it.id, props, qty);
			double after = store.qtyAt(from, it.id);
			if (after < -1e-9) belowZero[0] = fmt(after);
		}
		if (to != null) store.add(to, it.id, props, qty);
		return null;
	}

	private String imageType(String name) {
		Prop p = store.prop("p", name);
		if (p == null) p = store.prop("c", name);
		if (p == null) p = store.prop("t", name);
		return p == null ? "" : p.type;
	}

	private Reply submit(String ep, Req q) {
		Element root;
		try {
			root = xml(q.body, true);
		} catch (Exception e) {
			return xmlError("Cannot read the transaction: " + e.getMessage());
		}
		Element tx = kid(root, "Transaction");
		if (tx == null) return xmlError("The request holds no Transaction");
		String login = text(tx, "login");
		User u = store.users.get(login);
		if (u == null) return xmlError("Unknown user " + login);
		if (u.priv.equals("R")) return xmlError("You do not have permission to process inventory transactions");
		TType tt = store.typeById(text(tx, "trans_type_id"));
		if (tt == null) tt = store.typeByName(text(tx, "transaction_type"));
		if (tt == null) return xmlError("Unknown transaction type " + text(tx, "transaction_type"));
		if (!endpointFor(tt.name).equals(ep)) return xmlError(tt.name + " transactions are not taken by " + ep);

		Txn t = new Txn();
		t.date = LocalDate.now().toString();
		t.login = login;
		t.type = tt.name;
		t.inOut = tt.inOut;
		t.fromType = text(tx, "from_type").isEmpty() ? tt.fromType : text(tx, "from_type");
		t.toType = text(tx, "to_type").isEmpty() ? tt.toType : text(tx, "to_type");
		t.fromId = text(tx, "from_id");
		t.toId = text(tx, "to_id");
		t.city = text(tx, "loccity");
		for (Element p : kids(tx, "TransactionProperty")) {
			String v = text(p, "tprop_value");
			if (!v.isEmpty()) t.tprops.put(text(p, "tprop_name"), v);
		}
		boolean fromUsed = tt.inOut.equals("out") || tt.inOut.equals("transfer");
		boolean toUsed = tt.inOut.equals("in") || tt.inOut.equals("transfer");
		List<String> problems = new ArrayList<>();
		String from = fromUsed ? side(t.fromType, t.fromId, login, problems, "from") : null;
		List<String> tos = new ArrayList<>();
		if (toUsed && ep.equals("submit_assembly_multiple")) {
			for (String id : t.toId.split(",")) if (!id.isBlank()) tos.add(side("assembly", id.trim(), login, problems, "to"));
			if (tos.isEmpty()) problems.add("No assemblies were sent");
			for (String id : tos) if (id != null && !store.items.get(id).type.equals("aassembly")) problems.add(id + " is not an asset assembly");
		} else if (toUsed) {
			tos.add(side(t.toType, t.toId, login, problems, "to"));
		}
		String to = tos.isEmpty() ? null : tos.get(0);
		if (from != null && from.equals(to)) problems.add("From and To are the same location");
		if (tt.name.equals("Build Assembly") && to != null && !store.items.get(to).type.equals("assembly"))
			problems.add(to + " is not an inventory assembly");
		if (tt.name.equals("Add To Assembly") && to != null && !store.items.get(to).type.equals("aassembly"))
			problems.add(to + " is not an asset assembly");
		if (ep.equals("submit_lots") && (to == null || !store.warehouses.containsKey(to)))
			problems.add("Lots are received into a warehouse");
		if (ep.equals("submit_bulk_assets") && to == null) problems.add("Bulk assets need a To location");
		if (!problems.isEmpty()) return xmlError(String.join("; ", problems));

		StringBuilder results = new StringBuilder();
		Xml x = new Xml();
		for (Element p : kids(tx, "Product")) {
			Line l = new Line();
			l.lineId = text(p, "ID");
			String orig = text(p, "orig_trans_id");
			String code = text(p, "product_id");
			Map<String, String> stockProps = new TreeMap<>();
			for (Element pp : kids(p, "ProductProperty")) {
				String name = text(pp, "pprop_name"), v = text(pp, "pprop_value");
				if (name.isEmpty() || v.isEmpty()) continue;
				l.props.put(name, v);
				boolean image = v.startsWith("image::") || text(pp, "pprop_type").equals("image") || imageType(name).equals("image");
				if (text(pp, "pprop_rel").equals("P") && !image) stockProps.put(name, v);
			}
			String[] bz = {"N"};
			String msg = line(ep, tt, u, t, l, code, text(p, "qty"), orig, from, to, tos, stockProps, bz);
			if (msg == null) {
				t.lines.add(l);
				msg = "OK";
			}
			int before = x.sb.length();
			x.open("Result").el("trans_id", l.lineId).el("message", msg).el("below_zero", bz[0]).close("Result");
			results.append(x.sb, before, x.sb.length());
			x.sb.setLength(before);
		}
		if (!t.lines.isEmpty()) {
			t.id = String.valueOf(store.nextTxn++);
			store.log.add(t);
			x.el("lastTransactionID", t.id);
		}
		x.sb.append(results);
		return x.done();
	}

	/**
	 * Does one line of a transaction; null when done, "OK" when a component line already holds the
	 * item (AssemblyList sends the whole list again after any refused line), else the refusal shown.
	 */
	private String line(String ep, TType tt, User u, Txn t, Line l, String code, String qtyText, String orig,
			String from, String to, List<String> tos, Map<String, String> props, String[] bz) {
		Double qty = number(qtyText);
		if (qty == null) return "Invalid quantity " + qtyText;
		if (qty <= 0) return "Quantity must be greater than zero";
		if (ep.equals("submit_bulk_assets")) {
			if (code.isEmpty()) return "No asset id";
			if (store.find(code) != null) return "Asset " + code + " already exists";
			Item a = new Item();
			a.id = code; a.name = code; a.group = ""; a.type = "asset"; a.uom = "each"; a.upc = code; a.beacon = "";
			a.div = u.divisions.isEmpty() ? "" : u.divisions.split(";")[0].split("::")[0].trim();
			store.addItem(a);
			store.add(to, a.id, props, 1);
			l.itemId = a.id; l.itemName = a.name; l.qty = 1;
			return null;
		}
		Item it = store.find(code);
		if (it == null) return "Cannot find product " + code;
		if (!u.mayUse(it)) return "Not Authorized for item " + it.id;
		if (it.unique() && qty != 1) return it.id + " is a single " + it.type + ": its quantity must be 1";
		l.itemId = it.id;
		l.itemName = it.name;
		l.qty = qty;
		String lineId = orig.isEmpty() ? l.lineId : orig;
		switch (ep) {
			case "submit_request" -> {
				if (tt.name.equals("Crib Items Inventory Request") && !it.crib) return it.id + " is not a crib item";
				return null; // a request moves nothing; it is logged for the stock room
			}
			case "submit_lots" -> {
				if (!it.type.equals("product")) return "Only inventory items are received as lots; " + it.id + " is " + it.type;
				if (!l.props.containsKey("Lot Number")) return "Lot Number is required";
				for (Prop p : store.props)
					if (p.kind.equals("c") && p.productType.contains("L") && p.required.equals("Y") && !l.props.containsKey(p.name))
						return p.name + " is required";
				return move(it, qty, null, to, props, bz);
			}
			case "submit_assembly_multiple" -> {
				if (it.unique() && tos.size() > 1) return it.id + " is a single item and cannot go into " + tos.size() + " assemblies";
				List<String> open = new ArrayList<>(tos);
				open.removeIf(a -> it.id.equals(store.filled.getOrDefault(a, Map.of()).get(lineId)));
				if (open.isEmpty()) return "OK";
				if (from != null && qty * open.size() > store.qtyAt(from, it.id) + 1e-9 && !mayGoNegative(from))
					return "Not enough stock: " + store.locLabel(from) + " holds " + fmt(store.qtyAt(from, it.id)) + " of " + it.id
							+ ", " + fmt(qty * open.size()) + " asked for " + open.size() + " assemblies";
				for (String a : open) {
					String err = move(it, qty, from, a, props, bz);
					if (err != null) return err;
					fill(a, lineId, it.id);
				}
				return null;
			}
			default -> { }
		}
		if (tt.name.equals("Build Assembly") && !store.bom.getOrDefault(to, Map.of()).containsKey(it.id))
			return it.id + " is not a component of assembly " + to;
		if (tt.name.equals("Add To Assembly")) {
			String cl = store.assemblyList.get(to);
			boolean compLine = cl != null && store.compLists.get(cl).stream().anyMatch(c -> c.id.equals(lineId));
			String held = compLine ? store.filled.getOrDefault(to, Map.of()).get(lineId) : null;
			if (it.id.equals(held)) return "OK";
			if (held != null) return "Component line " + lineId + " already holds " + held;
			String err = move(it, qty, from, to, props, bz);
			if (err == null && compLine) fill(to, lineId, it.id);
			return err;
		}
		String err = move(it, qty, from, to, props, bz);
		if (err == null && tt.name.equals("Remove From Assembly") && from != null)
			store.filled.getOrDefault(from, new HashMap<>()).values().remove(it.id);
		return err;
	}

	private void fill(String assembly, String lineId, String itemId) {
		String cl = store.assemblyList.get(assembly);
		if (cl == null || store.compLists.get(cl).stream().noneMatch(c -> c.id.equals(lineId))) return;
		store.filled.computeIfAbsent(assembly, k -> new LinkedHashMap<>()).put(lineId, itemId);
	}

	private Reply transactionsList(Req q) {
		User u = user(q);
		if (u == null) return xmlError("Unknown user " + q.login());
		List<Txn> mine = new ArrayList<>();
		for (Txn t : store.log) if (t.login.equals(u.login)) mine.add(t);
		// newest date first, then by type, then in the order they were made
		mine.sort((a, b) -> {
			int c = b.date.compareTo(a.date);
			if (c != 0) return c;
			c = a.type.compareTo(b.type);
			return c != 0 ? c : Integer.compare(Integer.parseInt(a.id), Integer.parseInt(b.id));
		});
		Xml x = new Xml();
		for (Txn t : mine) {
			for (Line l : t.lines) {
				List<String> opts = new ArrayList<>();
				for (Map.Entry<String, String> e : l.props.entrySet()) opts.add(e.getKey() + ": " + Docs.shown(e.getValue()));
				for (Map.Entry<String, String> e : t.tprops.entrySet()) opts.add(e.getKey() + ": " + Docs.shown(e.getValue()));
				x.open("record").el("date", t.date).el("type", t.type).el("name", l.itemName).el("ID", l.itemId)
						.el("qty", fmt(l.qty)).opt("options", String.join("\n", opts)).close("record");
			}
		}
		return x.done();
	}

	private Reply cribList(Req q) {
		User u = user(q);
		if (u == null) return xmlError("Unknown user " + q.login());
		Xml x = new Xml();
		for (Item it : store.items.values()) {
			if (!it.crib || !u.mayUse(it)) continue;
			x.open("record").el("id", it.id).el("name", it.name).el("product_type", it.type).el("sale_price", fmt(it.sale))
					.opt("group_name", it.group).opt("uom", it.uom).close("record");
		}
		return x.done();
	}

	// ============================================================== item entry

	private Reply initialEntry(Req q) {
		Element r;
		try {
			r = xml(q.body);
		} catch (Exception e) {
			return Reply.text("ERROR:Cannot read the request: " + e.getMessage());
		}
		String login = text(r, "login");
		User u = store.users.get(login);
		if (u == null) return Reply.text("ERROR:Unknown user " + login);
		if (u.priv.equals("R")) return Reply.text("ERROR:You do not have permission to add stock");
		String id = text(r, "productID");
		Item it = store.items.get(id);
		if (it == null) return Reply.text("ERROR:Cannot find product " + id);
		Double qty = number(text(r, "qty"));
		if (qty == null) return Reply.text("ERROR:Invalid quantity " + text(r, "qty"));
		if (qty <= 0) return Reply.text("ERROR:Quantity must be greater than zero");
		if (it.unique() && qty != 1) return Reply.text("ERROR:" + it.id + " is a single " + it.type + ": its quantity must be 1");
		String locid = text(r, "locid"), locname = text(r, "locname"), loctype = text(r, "loctype");
		if (locid.isEmpty()) return Reply.text("ERROR:No location was sent");
		switch (loctype) {
			case "Warehouse" -> { if (!store.warehouses.containsKey(locid)) return Reply.text("ERROR:Cannot find warehouse " + locid); }
			case "Remote Site" -> store.loc(locid, "site", locname);
			case "Person" -> store.loc(locid, "person", store.employees.getOrDefault(locid, locname));
			case "Self" -> { if (!locid.equals(login)) return Reply.text("ERROR:Self location " + locid + " is not your login"); }
			case "container" -> {
				Item c = store.items.get(locid);
				if (c != null && !c.type.equals("container")) return Reply.text("ERROR:" + locid + " is not a container");
				if (locid.equals(it.id)) return Reply.text("ERROR:An item cannot be put into itself");
				store.loc(locid, "container", locname);
			}
			default -> { return Reply.text("ERROR:Unknown location type " + loctype); }
		}
		if (it.unique() && !store.whereIs(it.id).isEmpty())
			return Reply.text("ERROR:Item " + it.id + " is already at " + store.locLabel(store.whereIs(it.id).get(0)));
		String upc = text(r, "productUPC");
		if (!upc.isEmpty()) {
			for (Item o : store.items.values())
				if (o != it && upc.equals(o.upc)) return Reply.text("ERROR:UPC " + upc + " already belongs to item " + o.id);
			if (it.upc.isEmpty()) it.upc = upc;
		}
		Map<String, String> props = new TreeMap<>();
		for (Element p : kids(r, "Property")) {
			String n = text(p, "prop_name"), v = text(p, "prop_value");
			if (!n.isEmpty() && !v.isEmpty() && !imageType(n).equals("image")) props.put(n, v);
		}
		store.add(locid, it.id, props, qty);
		Txn t = new Txn();
		t.id = String.valueOf(store.nextTxn++);
		t.date = LocalDate.now().toString();
		t.login = login; t.type = "Initial Entry"; t.inOut = "in"; t.fromType = ""; t.fromId = "";
		t.toType = loctype; t.toId = locid;
		Line l = new Line();
		l.lineId = t.id + "-1"; l.itemId = it.id; l.itemName = it.name; l.qty = qty;
		l.props.putAll(props);
		t.lines.add(l);
		store.log.add(t);
		return Reply.text("OK");
	}

	private Reply fillArrays(Req q) {
		if (user(q) == null) return xmlError("Unknown user " + q.login());
		List<String> names = new ArrayList<>(), groups = new ArrayList<>();
		for (Item it : store.items.values()) { names.add(it.name); groups.add(it.group); }
		return new Xml().open("record").opt("names", String.join("::", new TreeSet<>(Store.distinct(names))))
				.opt("groups", String.join("::", new TreeSet<>(Store.distinct(groups)))).close("record").done();
	}

	private Reply submitProduct(Req q) {
		Element r;
		try {
			r = xml(q.body);
		} catch (Exception e) {
			return Reply.text("ERROR:Cannot read the request: " + e.getMessage());
		}
		User u = store.users.get(text(r, "login"));
		if (u == null) return Reply.text("ERROR:Unknown user " + text(r, "login"));
		if (u.priv.equals("R")) return Reply.text("ERROR:You do not have permission to create items");
		String id = text(r, "ID");
		if (id.isEmpty()) return Reply.text("ERROR:Item ID is required");
		if (store.items.containsKey(id)) return Reply.text("ERROR:Item ID " + id + " already exists");
		String type = text(r, "product_type");
		if (!Set.of("product", "asset", "aassembly", "container").contains(type)) return Reply.text("ERROR:Unknown item type " + type);
		String upc = text(r, "UPC");
		for (Item o : store.items.values())
			if (!upc.isEmpty() && upc.equals(o.upc)) return Reply.text("ERROR:UPC " + upc + " already belongs to item " + o.id);
		Double[] money = new Double[3];
		String[] names = {"purchase_price", "sale_price", "reorder_point"};
		for (int i = 0; i < 3; i++) {
			String v = text(r, names[i]);
			money[i] = v.isEmpty() ? Double.valueOf(0) : number(v);
			if (money[i] == null) return Reply.text("ERROR:" + names[i] + " must be a number");
		}
		String div = text(r, "div_id");
		if (!div.isEmpty() && !u.hasDivision(div)) return Reply.text("ERROR:Your account cannot add items to division " + div);
		Item it = new Item();
		it.id = id; it.upc = upc; it.type = type; it.group = text(r, "group_name");
		it.name = text(r, "product_name").isEmpty() ? id : text(r, "product_name");
		it.purchase = money[0]; it.sale = money[1]; it.reorder = money[2];
		it.uom = text(r, "uom"); it.div = div; it.beacon = "";
		store.addItem(it);
		List<Prop> fields = store.customFields(it);
		if (fields.isEmpty()) return Reply.text("OK:0");
		List<String> defaults = new ArrayList<>();
		for (Prop p : fields) if (!p.dflt.isEmpty()) defaults.add(p.name + "=" + p.dflt);
		return Reply.text(defaults.isEmpty() ? "OK:1" : "OK:1:" + String.join(";", defaults));
	}

	private Reply propertiesToCopy(Req q) {
		User u = user(q);
		if (u == null) return xmlError("Unknown user " + q.login());
		Item it = store.find(q.p("ID"));
		if (it == null) return xmlError("Cannot find product " + q.p("ID"));
		Xml x = new Xml();
		for (Prop p : store.props) {
			String v = it.fields.get(p.id);
			if (!p.kind.equals("c") || v == null || v.isEmpty() || p.type.equals("image") || p.type.equals("static")) continue;
			x.open("record").el("name", p.name).el("value", v).el("selection", p.selection.isEmpty() ? "N" : p.selection).close("record");
		}
		return x.done();
	}

	private Reply submitCustomFields(Req q) {
		Element r;
		try {
			r = xml(q.body);
		} catch (Exception e) {
			return Reply.text("ERROR:Cannot read the request: " + e.getMessage());
		}
		User u = store.users.get(text(r, "login"));
		if (u == null) return Reply.text("ERROR:Unknown user " + text(r, "login"));
		if (u.priv.equals("R")) return Reply.text("ERROR:You do not have permission to change items");
		Item it = store.items.get(text(r, "product_id"));
		if (it == null) return Reply.text("ERROR:Cannot find product " + text(r, "product_id"));
		Map<String, String> changes = new LinkedHashMap<>();
		for (Element rec : kids(r, "record")) {
			String pid = text(rec, "prop_id"), v = text(rec, "value");
			Prop p = store.prop("c", pid);
			if (p == null || !p.id.equals(pid)) return Reply.text("ERROR:Unknown custom field " + pid);
			if (p.type.equals("static")) return Reply.text("ERROR:" + p.name + " cannot be changed");
			if (p.type.equals("number") && number(v) == null) return Reply.text("ERROR:" + p.name + " must be a number");
			if (p.type.equals("date") && !v.matches("\\d{2}/\\d{2}/\\d{4}")) return Reply.text("ERROR:" + p.name + " must be a date");
			if (p.type.equals("image") && store.file(v) == null) return Reply.text("ERROR:File " + v + " of " + p.name + " was not uploaded");
			changes.put(p.id, v);
		}
		it.fields.putAll(changes);
		return Reply.text("OK");
	}

	// ============================================================== look-ups

	private Reply customFields(Req q) {
		User u = user(q);
		if (u == null) return xmlError("Unknown user " + q.login());
		Item it = store.find(q.p("ID"));
		if (it == null) return xmlError("Cannot find product " + q.p("ID"));
		Xml x = new Xml();
		String[][] fixed = {{"Item ID", it.id}, {"Name", it.name}, {"Group", it.group}, {"Type", it.type}, {"UOM", it.uom},
				{"Sale Price", fmt(it.sale)}, {"UPC", it.upc}};
		for (String[] f : fixed)
			if (!f[1].isEmpty()) x.open("record").el("name", f[0]).el("value", f[1]).el("type", "static").close("record");
		for (Prop p : store.customFields(it)) {
			String v = it.fields.getOrDefault(p.id, "");
			x.open("record").el("name", p.name).opt("value", v).el("type", p.type).el("required", p.required)
					.opt("selection", p.selection).el("prop_id", p.id).opt("values", String.join("::", p.values));
			if (p.type.equals("image") && !v.isEmpty()) {
				StoredFile f = store.file(v);
				x.el("ext", f != null && f.mime.equals("application/pdf") ? "3" : "1");
			}
			x.close("record");
		}
		return x.done();
	}

	private Reply components(Req q) {
		if (user(q) == null) return xmlError("Unknown user " + q.login());
		Item it = store.find(q.p("ID"));
		if (it == null) return xmlError("Cannot find product " + q.p("ID"));
		Xml x = new Xml();
		if (it.type.equals("assembly")) {
			x.el("title", "Components of " + it.id + " - " + it.name);
			for (Map.Entry<String, Double> c : store.bom.getOrDefault(it.id, Map.of()).entrySet()) {
				Item ci = store.items.get(c.getKey());
				x.open("record").el("ID", ci.id).el("name", ci.name).el("qty", fmt(c.getValue())).el("type", ci.type).close("record");
			}
		} else if (it.type.equals("aassembly") || it.type.equals("container")) {
			x.el("title", "Contents of " + it.id + " - " + it.name);
			for (Map.Entry<String, Map<String, Double>> e : store.stock.getOrDefault(it.id, Map.of()).entrySet()) {
				Item ci = store.items.get(e.getKey());
				x.open("record").el("ID", ci.id).el("name", ci.name).el("qty", fmt(store.qtyAt(it.id, ci.id)))
						.el("type", ci.type).close("record");
			}
		} else {
			return xmlError("Item " + it.id + " is a " + it.type + " and has no components");
		}
		return x.done();
	}

	/** How many assemblies the components at a location would make. */
	private double buildable(String assembly, String loc) {
		double n = Double.MAX_VALUE;
		for (Map.Entry<String, Double> c : store.bom.getOrDefault(assembly, Map.of()).entrySet())
			n = Math.min(n, Math.floor(Math.max(0, store.qtyAt(loc, c.getKey())) / c.getValue()));
		return n == Double.MAX_VALUE ? 0 : n;
	}

	private Reply assembly(Req q) {
		if (user(q) == null) return xmlError("Unknown user " + q.login());
		Item it = store.find(q.p("ID"));
		if (it == null) return xmlError("Cannot find product " + q.p("ID"));
		if (!it.type.equals("assembly")) return xmlError("Item " + it.id + " is not an inventory assembly");
		Set<String> places = new LinkedHashSet<>(store.warehouses.keySet());
		for (String loc : store.stock.keySet()) {
			if (loc.equals(it.id)) continue; // what was put into the kit itself is not a place to build it
			if (store.qtyAt(loc, it.id) != 0) places.add(loc);
			for (String c : store.bom.getOrDefault(it.id, Map.of()).keySet()) if (store.qtyAt(loc, c) != 0) places.add(loc);
		}
		Xml x = new Xml().el("title", it.id + " - " + it.name);
		for (String loc : places)
			x.open("record").el("ID", loc).el("name", store.locLabel(loc)).el("on_hand", fmt(store.qtyAt(loc, it.id)))
					.el("qty", fmt(buildable(it.id, loc))).close("record");
		return x.done();
	}

	private Reply assemblyDetails(Req q) {
		if (user(q) == null) return xmlError("Unknown user " + q.login());
		Item it = store.find(q.p("ID"));
		if (it == null) return xmlError("Cannot find product " + q.p("ID"));
		if (!it.type.equals("assembly")) return xmlError("Item " + it.id + " is not an inventory assembly");
		String loc = q.p("warehouseID");
		if (!store.locs.containsKey(loc)) return xmlError("Cannot find location " + loc);
		Double needed = number(q.p("needed"));
		if (needed == null || needed < 0) return xmlError("Needed must be a number, not " + q.p("needed"));
		Xml x = new Xml().el("on_hand_total", fmt(store.qtyAt(loc, it.id)));
		for (Map.Entry<String, Double> c : store.bom.getOrDefault(it.id, Map.of()).entrySet()) {
			Item ci = store.items.get(c.getKey());
			double have = store.qtyAt(loc, ci.id), req = c.getValue() * needed;
			x.open("record").el("ID", ci.id).el("name", ci.name).el("reqea", fmt(c.getValue())).el("reqneeded", fmt(req))
					.el("on_hand", fmt(have)).el("balance", fmt(have - req)).close("record");
		}
		return x.done();
	}

	private Reply assetStock(Req q) {
		User u = user(q);
		if (u == null) return xmlError("Unknown user " + q.login());
		List<String> words = new ArrayList<>();
		for (String w : q.p("keywords").toLowerCase().split("\\s+")) if (!w.isEmpty()) words.add(w);
		if (words.isEmpty()) return xmlError("Please enter keywords to search for assets");
		// asset name -> location label -> asset ids
		Map<String, Map<String, List<String>>> found = new TreeMap<>();
		for (Item it : store.items.values()) {
			if (!(it.type.equals("asset") || it.type.equals("aassembly")) || !u.mayUse(it)) continue;
			String hay = (it.id + " " + it.name + " " + it.group).toLowerCase();
			if (!words.stream().allMatch(hay::contains)) continue;
			List<String> at = store.whereIs(it.id);
			String where = at.isEmpty() ? "No location" : store.locLabel(at.get(0));
			found.computeIfAbsent(it.name, k -> new TreeMap<>()).computeIfAbsent(where, k -> new ArrayList<>()).add(it.id);
		}
		Xml x = new Xml();
		for (Map.Entry<String, Map<String, List<String>>> n : found.entrySet())
			for (Map.Entry<String, List<String>> l : n.getValue().entrySet())
				x.open("record").el("name", n.getKey()).el("location", l.getKey()).el("qty", l.getValue().size())
						.el("ids", String.join("::", l.getValue())).close("record");
		return x.done();
	}

	private Reply drawingList(Req q) {
		if (user(q) == null) return xmlError("Unknown user " + q.login());
		String host = q.host == null || q.host.isEmpty() ? "localhost:" + APP_PORT : q.host;
		Xml x = new Xml();
		for (Store.Drawing d : store.drawings)
			if (d.area.equals(q.p("ID").trim()))
				x.open("record").el("name", d.name).el("url", "https://" + host + "/procore/drawing/" + d.id + ".png").close("record");
		return x.done();
	}

	private Reply drawingImage(String name) {
		String id = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
		for (Store.Drawing d : store.drawings) if (d.id.equals(id)) return new Reply(200, "image/png", d.png);
		return new Reply(404, "text/plain", ("no drawing " + id).getBytes(StandardCharsets.UTF_8));
	}

	// ============================================================== files and signatures

	private Reply upload(Req q) {
		User u = store.users.get(q.query.getOrDefault("login", ""));
		if (u == null) return Reply.text("ERROR:Unknown user " + q.query.getOrDefault("login", ""));
		String name = q.query.getOrDefault("filename", "").trim();
		if (name.isEmpty() || name.contains("/")) return Reply.text("ERROR:A file name is needed");
		if (q.body.length == 0) return Reply.text("ERROR:The file " + name + " is empty");
		int dot = name.indexOf('.');
		store.putFile(dot > 0 ? name.substring(0, dot) : name, name, q.body, u.login);
		return Reply.text("OK");
	}

	private Reply download(Req q) {
		if (!store.users.containsKey(q.query.getOrDefault("login", "")))
			return new Reply(403, "text/plain", "ERROR:Unknown user".getBytes(StandardCharsets.UTF_8));
		String key = q.query.getOrDefault("fileid", "");
		if (key.isEmpty()) key = q.query.getOrDefault("filename", "");
		StoredFile f = key.isEmpty() ? null : store.file(key);
		if (f == null) return new Reply(404, "text/plain", ("ERROR:No file " + key).getBytes(StandardCharsets.UTF_8));
		return new Reply(200, f.mime, f.bytes);
	}

	private Reply uploadSignature(Req q) {
		User u = user(q);
		if (u == null) return Reply.text("ERROR:Unknown user " + q.login());
		Txn t = store.txn(q.p("id").trim());
		if (t == null) return Reply.text("ERROR:Cannot find transaction " + q.p("id"));
		if (!t.login.equals(u.login)) return Reply.text("ERROR:Transaction " + t.id + " was entered by another user");
		StoredFile sig = store.file(q.p("fileid").trim());
		if (sig == null) return Reply.text("ERROR:Signature file " + q.p("fileid") + " was not uploaded");
		String emails = q.p("email").trim();
		if (!emails.isEmpty())
			for (String e : emails.split(","))
				if (!e.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.text("ERROR:Invalid email address " + e.trim());
		t.signatureId = sig.id;
		t.emails = emails;
		t.subject = q.p("subject");
		if (!q.p("pdf").equals("Y")) return Reply.text("OK");
		String pdfId = UUID.randomUUID().toString().replace("-", "");
		store.putFile(pdfId, pdfId + ".pdf", Docs.receipt(store, t, sig.bytes), u.login);
		t.pdfId = pdfId;
		return Reply.text("OK:" + pdfId);
	}

	private Reply pdfsToSign(Req q) {
		if (user(q) == null) return xmlError("Unknown user " + q.login());
		Xml x = new Xml();
		for (Store.Pending p : store.pending)
			if (!p.signed) x.open("record").el("company", p.company).el("fileid", String.join("::", p.fileIds)).close("record");
		return x.done();
	}

	private Reply uploadSignature2(Req q) {
		User u = user(q);
		if (u == null) return Reply.text("ERROR:Unknown user " + q.login());
		StoredFile sig = store.file(q.p("fileid").trim());
		if (sig == null) return Reply.text("ERROR:Signature file " + q.p("fileid") + " was not uploaded");
		Set<String> ids = new TreeSet<>();
		for (String id : q.p("id").split(",")) if (!id.isBlank()) ids.add(id.trim());
		for (Store.Pending p : store.pending) {
			if (p.signed || !new TreeSet<>(p.fileIds).equals(ids)) continue;
			p.signed = true;
			p.signatureId = sig.id;
			p.signedBy = u.login;
			String[] who = p.company.split("::");
			for (String id : p.fileIds) {
				StoredFile f = store.file(id);
				if (f != null && f.mime.equals("application/pdf"))
					f.bytes = Docs.withSignaturePage(f.bytes, sig.bytes, "Signed for " + String.join(", ", who) + " on "
							+ LocalDate.now() + " (entered by " + u.login + ")");
			}
			return Reply.text("OK");
		}
		return Reply.text("ERROR:No unsigned PDF with the files " + q.p("id"));
	}

	// ============================================================== Google stand-in

	private Reply googleToken(Req q) {
		Map<String, String> f = form(new String(q.body, StandardCharsets.ISO_8859_1));
		User u = null;
		for (User c : store.users.values()) if (!c.ci.isEmpty() && c.ci.equals(f.get("client_id"))) u = c;
		if (u == null) return Reply.json(401, "{\"error\": \"invalid_client\", \"error_description\": \"The OAuth client was not found.\"}");
		if (!u.cs.equals(f.get("client_secret"))) return Reply.json(401, "{\"error\": \"invalid_client\", \"error_description\": \"Unauthorized\"}");
		if (!"refresh_token".equals(f.get("grant_type"))) return Reply.json(400, "{\"error\": \"unsupported_grant_type\"}");
		if (!u.rt.equals(f.get("refresh_token"))) return Reply.json(400, "{\"error\": \"invalid_grant\", \"error_description\": \"Bad Request\"}");
		String token = "ya29." + newId(40);
		// Tokens are kept for the life of the server and are never checked against expires_in,
		// unlike Google, where an access token stops working about an hour after it is issued and
		// Drive then answers 401.
		tokens.put(token, u.login);
		// The scope sent back is always drive.file, whatever the refresh token was granted, unlike
		// Google, which reports the scopes actually granted.
		return Reply.json(200, "{\n  \"access_token\": \"" + token + "\",\n  \"expires_in\": 3599,\n"
				+ "  \"scope\": \"https://www.googleapis.com/auth/drive.file\",\n  \"token_type\": \"Bearer\"\n}");
	}

	/** The Drive user behind the request's bearer token, or null. */
	private String driveUser(Req q) {
		String auth = q.auth;
		if (auth == null || !auth.startsWith("Bearer ")) return null;
		return tokens.get(auth.substring(7).trim());
	}

	private static Reply driveError(int code, String reason, String message) {
		return Reply.json(code, "{\"error\": {\"code\": " + code + ", \"message\": \"" + message + "\", \"errors\": [{\"domain\": \"global\", \"reason\": \""
				+ reason + "\", \"message\": \"" + message + "\"}]}}");
	}

	private Reply driveUpload(Req q) {
		String login = driveUser(q);
		if (login == null) return driveError(401, "authError", "Invalid Credentials");
		// Drive also takes multipart and resumable uploads, and PATCH updates to an existing file;
		// here each of these gets 400, and only a POST with uploadType=media creates a file.
		if (!q.method.equals("POST") || !"media".equals(q.query.get("uploadType")))
			return driveError(400, "badRequest", "Only POST with uploadType=media is served here");
		if (q.body.length == 0) return driveError(400, "badContent", "Empty upload");
		String id = "1" + newId(32);
		StoredFile f = store.putFile(id, "Untitled", q.body, login);
		return Reply.json(200, "{\n  \"kind\": \"drive#file\",\n  \"id\": \"" + id + "\",\n  \"name\": \"Untitled\",\n  \"mimeType\": \""
				+ f.mime + "\"\n}");
	}

	private Reply driveGet(Req q, String id) {
		if (driveUser(q) == null) return driveError(401, "authError", "Invalid Credentials");
		// Any valid token reads any stored file here, including files another login uploaded or
		// seed files. Drive returns a file only to a user the file is shared with or, under the
		// drive.file scope, to the app that created or opened it.
		StoredFile f = store.files.get(id);
		if (f == null) return driveError(404, "notFound", "File not found: " + id + ".");
		if (!"media".equals(q.query.get("alt")))
			return Reply.json(200, "{\"kind\": \"drive#file\", \"id\": \"" + f.id + "\", \"name\": \"" + f.name + "\", \"mimeType\": \"" + f.mime + "\"}");
		if (f.abuse && !"true".equals(q.query.get("acknowledgeAbuse")))
			return driveError(403, "cannotDownloadAbusiveFile",
					"This file has been identified as malware or spam and cannot be downloaded. Set acknowledgeAbuse to true to download it.");
		return new Reply(200, f.mime, f.bytes);
	}
}
