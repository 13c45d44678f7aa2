/*
 * Part of the stand-in server (see StandInServer): its in-memory state, loaded from the seed data
 * file, for tests and local runs. Not the real service.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The stand-in server's state: users, codes, forms, items, stock by location (split by property
 * values), assemblies, the transaction log and stored files. Loaded from the seed data file
 * (format in its top lines) and changed by the requests the server serves. Not thread-safe: the
 * server calls it under one lock.
 */
final class Store {

	static final class User {
		String login, password, version, priv, divisions, changeImage, changedDate, ik1, ik2, ci, cs, rt;

		boolean mayUse(Item it) {
			if (it.div.isEmpty() || divisions.isEmpty()) return true;
			for (String d : divisions.split(";"))
				if (d.split("::")[0].trim().equals(it.div)) return true;
			return false;
		}

		boolean hasDivision(String div) {
			if (divisions.isEmpty()) return true;
			for (String d : divisions.split(";"))
				if (d.split("::")[0].trim().equals(div)) return true;
			return false;
		}
	}

	static final class Warehouse { String id, name, group; boolean allowNegative; }

	static final class TType { String id, name, inOut, money, returns, fromType, toType, fromGroup, toGroup; }

	static final class Prop {
		String kind, id, name, type, selection, required, groups, productType, typeId, plevel, dflt;
		List<String> values = new ArrayList<>();

		/** Whether this p/c property applies to an item of this type and group. */
		boolean appliesTo(Item it) {
			String letter = switch (it.type) {
				case "asset", "aassembly" -> "A";
				case "container" -> "C";
				default -> "I";
			};
			if (!productType.contains(letter)) return false;
			return groups.isEmpty() || (!it.group.isEmpty() && groups.contains(it.group));
		}
	}

	static final class Item {
		String id, name, group, type, uom, upc, beacon, div;
		double sale, purchase, reorder;
		boolean crib;
		final Map<String, String> fields = new LinkedHashMap<>(); // custom field id -> value

		boolean unique() { return type.equals("asset") || type.equals("aassembly") || type.equals("container"); }
	}

	static final class Loc { String id, kind, name; }

	static final class CompLine { String id, desc, uom; double qty; }

	static final class Line {
		String lineId, itemId, itemName;
		double qty;
		final Map<String, String> props = new LinkedHashMap<>();
	}

	static final class Txn {
		String id, date, login, type, inOut, fromType, fromId, toType, toId, city = "";
		final List<Line> lines = new ArrayList<>();
		final Map<String, String> tprops = new LinkedHashMap<>();
		String signatureId = "", pdfId = "", emails = "", subject = "";
	}

	static final class StoredFile { String id, name, mime, owner; byte[] bytes; boolean abuse; }

	static final class Pending {
		String company;
		List<String> fileIds;
		boolean signed;
		String signatureId = "", signedBy = "";
	}

	static final class Drawing { String area, id, name; byte[] png; }

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, String> codes = new LinkedHashMap<>();
	final Map<String, Warehouse> warehouses = new LinkedHashMap<>();
	final Map<String, String> employees = new LinkedHashMap<>();
	final List<TType> ttypes = new ArrayList<>();
	final List<Prop> props = new ArrayList<>();
	final Map<String, Item> items = new LinkedHashMap<>();
	final Map<String, Loc> locs = new LinkedHashMap<>();
	/** location id -> item id -> property signature -> qty */
	final Map<String, Map<String, Map<String, Double>>> stock = new TreeMap<>();
	final Map<String, Map<String, Double>> bom = new LinkedHashMap<>();
	final Map<String, List<CompLine>> compLists = new LinkedHashMap<>();
	final Map<String, String> assemblyList = new LinkedHashMap<>();
	/** asset assembly id -> component line id -> item id put there */
	final Map<String, Map<String, String>> filled = new LinkedHashMap<>();
	final Map<String, Map<String, Double>> tgroups = new LinkedHashMap<>();
	final List<Drawing> drawings = new ArrayList<>();
	final Map<String, StoredFile> files = new LinkedHashMap<>();
	final List<Pending> pending = new ArrayList<>();
	final List<Txn> log = new ArrayList<>();
	int nextTxn = 1001;

	// ---------------------------------------------------------------- seed

	static Store load(Path seed) throws IOException {
		Store s = new Store();
		int n = 0;
		for (String raw : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			n++;
			String line = raw.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
			try {
				s.seedLine(f);
			} catch (RuntimeException e) {
				throw new IOException("seed line " + n + " (" + line + "): " + e, e);
			}
		}
		return s;
	}

	private static String at(String[] f, int i) { return i < f.length ? f[i] : ""; }

	private void seedLine(String[] f) {
		switch (f[0]) {
			case "user" -> {
				User u = new User();
				u.login = f[1]; u.password = f[2]; u.version = f[3]; u.priv = f[4]; u.divisions = f[5];
				u.changeImage = f[6]; u.changedDate = f[7]; u.ik1 = f[8]; u.ik2 = f[9];
				u.ci = at(f, 10); u.cs = at(f, 11); u.rt = at(f, 12);
				users.put(u.login, u);
				loc(u.login, "self", u.login);
			}
			case "code" -> codes.put(f[1], normUrl(f[2]));
			case "warehouse" -> {
				Warehouse w = new Warehouse();
				w.id = f[1]; w.name = f[2]; w.group = f[3]; w.allowNegative = f[4].equals("Y");
				warehouses.put(w.id, w);
				loc(w.id, "warehouse", w.name);
			}
			case "employee" -> { employees.put(f[1], f[2]); loc(f[1], "person", f[2]); }
			case "ttype" -> {
				TType t = new TType();
				t.id = f[1]; t.name = f[2]; t.inOut = f[3]; t.money = f[4]; t.returns = f[5];
				t.fromType = f[6]; t.toType = f[7]; t.fromGroup = f[8]; t.toGroup = f[9];
				ttypes.add(t);
			}
			case "prop" -> {
				Prop p = new Prop();
				p.kind = f[1]; p.id = f[2]; p.name = f[3]; p.type = f[4]; p.selection = f[5]; p.required = f[6];
				p.groups = f[7]; p.productType = f[8]; p.typeId = f[9]; p.plevel = f[10];
				if (!f[11].isEmpty()) p.values.addAll(Arrays.asList(f[11].split("::")));
				p.dflt = at(f, 12);
				props.add(p);
			}
			case "item" -> {
				Item it = new Item();
				it.id = f[1]; it.name = f[2]; it.group = f[3]; it.type = f[4]; it.uom = f[5];
				it.sale = num(f[6]); it.purchase = num(f[7]); it.upc = f[8]; it.beacon = f[9]; it.div = f[10];
				it.crib = f[11].equals("Y");
				addItem(it);
			}
			case "field" -> items.get(f[1]).fields.put(f[2], f[3]);
			case "bom" -> bom.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], num(f[3]));
			case "complist" -> {
				CompLine c = new CompLine();
				c.id = f[2]; c.desc = f[3]; c.qty = num(f[4]); c.uom = f[5];
				compLists.computeIfAbsent(f[1], k -> new ArrayList<>()).add(c);
			}
			case "assemblylist" -> assemblyList.put(f[1], f[2]);
			case "stock" -> {
				if (!f[2].isEmpty()) loc(f[1], f[2], f[3]);
				if (!locs.containsKey(f[1])) throw new IllegalArgumentException("unknown location " + f[1]);
				if (!items.containsKey(f[4])) throw new IllegalArgumentException("unknown item " + f[4]);
				Map<String, String> pv = new TreeMap<>();
				for (String kv : at(f, 6).split(";"))
					if (kv.contains("=")) pv.put(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
				add(f[1], f[4], pv, num(f[5]));
			}
			case "tgroup" -> tgroups.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], num(f[3]));
			case "drawing" -> {
				Drawing d = new Drawing();
				d.area = f[1]; d.id = f[2]; d.name = f[3];
				d.png = Docs.png(d.name + " (" + d.area + ")", 800, 600);
				drawings.add(d);
			}
			case "file" -> {
				byte[] b = f[3].equals("pdf") ? Docs.simplePdf(f[4], List.of(f[4], "Document " + f[1]))
						: Docs.png(f[4], 640, 480);
				StoredFile sf = putFile(f[1], f[2], b, "");
				sf.abuse = f[5].equals("Y");
			}
			case "pending" -> {
				Pending p = new Pending();
				p.company = f[1];
				p.fileIds = new ArrayList<>(Arrays.asList(f[2].split("::")));
				pending.add(p);
			}
			case "txn" -> {
				Txn t = new Txn();
				t.id = String.valueOf(nextTxn++); t.date = f[1]; t.login = f[2]; t.type = f[3];
				t.fromId = f[4]; t.toId = f[5];
				TType tt = typeByName(t.type);
				t.inOut = tt == null ? "" : tt.inOut;
				t.fromType = tt == null ? "" : tt.fromType;
				t.toType = tt == null ? "" : tt.toType;
				Line l = new Line();
				l.lineId = t.id + "-1"; l.itemId = f[6]; l.itemName = items.get(f[6]).name; l.qty = num(f[7]);
				for (String kv : at(f, 8).split(";"))
					if (kv.contains("=")) t.tprops.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
				t.lines.add(l);
				log.add(t);
			}
			default -> throw new IllegalArgumentException("unknown kind " + f[0]);
		}
	}

	// ---------------------------------------------------------------- look-ups

	static double num(String s) { return s == null || s.isBlank() ? 0 : Double.parseDouble(s.trim()); }

	static String normUrl(String u) {
		String s = u.trim();
		while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
		return s.toLowerCase();
	}

	void addItem(Item it) {
		items.put(it.id, it);
		switch (it.type) {
			case "container" -> loc(it.id, "container", it.name);
			case "assembly", "aassembly" -> loc(it.id, "assembly", it.name);
			default -> { }
		}
	}

	/** Registers a location once; a known one keeps its kind and name. */
	Loc loc(String id, String kind, String name) {
		return locs.computeIfAbsent(id, k -> {
			Loc l = new Loc();
			l.id = id; l.kind = kind; l.name = name == null || name.isEmpty() ? id : name;
			return l;
		});
	}

	String locLabel(String id) {
		Loc l = locs.get(id);
		if (l == null) return id;
		return switch (l.kind) {
			case "warehouse" -> l.name;
			case "site" -> "Site: " + l.name;
			case "person" -> "Person: " + l.name;
			case "self" -> "Person: " + l.name;
			case "container" -> "Container: " + l.id + " - " + l.name;
			case "assembly" -> "Assembly: " + l.id + " - " + l.name;
			default -> l.name;
		};
	}

	/** By ID, then by UPC, then by ID ignoring case. */
	Item find(String idOrUpc) {
		if (idOrUpc == null) return null;
		String k = idOrUpc.trim();
		if (k.isEmpty()) return null;
		Item it = items.get(k);
		if (it != null) return it;
		for (Item i : items.values()) if (!i.upc.isEmpty() && i.upc.equals(k)) return i;
		for (Item i : items.values()) if (i.id.equalsIgnoreCase(k)) return i;
		return null;
	}

	TType typeById(String id) {
		for (TType t : ttypes) if (t.id.equals(id)) return t;
		return null;
	}

	TType typeByName(String name) {
		for (TType t : ttypes) if (t.name.equals(name)) return t;
		return null;
	}

	Prop prop(String kind, String idOrName) {
		for (Prop p : props) if (p.kind.equals(kind) && p.id.equals(idOrName)) return p;
		for (Prop p : props) if (p.kind.equals(kind) && p.name.equals(idOrName)) return p;
		return null;
	}

	/** Custom fields (c, not lot-only) shown for an item. */
	List<Prop> customFields(Item it) {
		List<Prop> out = new ArrayList<>();
		for (Prop p : props) if (p.kind.equals("c") && p.appliesTo(it)) out.add(p);
		return out;
	}

	StoredFile putFile(String id, String name, byte[] bytes, String owner) {
		StoredFile sf = new StoredFile();
		sf.id = id; sf.name = name; sf.bytes = bytes; sf.owner = owner; sf.mime = Docs.mime(bytes);
		files.put(id, sf);
		return sf;
	}

	StoredFile file(String idOrName) {
		StoredFile f = files.get(idOrName);
		if (f != null) return f;
		for (StoredFile sf : files.values()) if (sf.name.equals(idOrName)) return sf;
		int dot = idOrName.indexOf('.');
		return dot > 0 ? files.get(idOrName.substring(0, dot)) : null;
	}

	Txn txn(String id) {
		for (Txn t : log) if (t.id.equals(id)) return t;
		return null;
	}

	// ---------------------------------------------------------------- stock

	static String sig(Map<String, String> pv) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(pv).entrySet()) {
			if (b.length() > 0) b.append('\u0001');
			b.append(e.getKey()).append('\u0002').append(e.getValue());
		}
		return b.toString();
	}

	static Map<String, String> unsig(String s) {
		Map<String, String> m = new TreeMap<>();
		if (s.isEmpty()) return m;
		for (String kv : s.split("\u0001")) {
			String[] p = kv.split("\u0002", 2);
			m.put(p[0], p.length > 1 ? p[1] : "");
		}
		return m;
	}

	double qtyAt(String loc, String item) {
		Map<String, Map<String, Double>> atLoc = stock.get(loc);
		if (atLoc == null || !atLoc.containsKey(item)) return 0;
		double q = 0;
		for (double v : atLoc.get(item).values()) q += v;
		return q;
	}

	/** Lots of an item at a location: signature -> qty. */
	Map<String, Double> lots(String loc, String item) {
		Map<String, Map<String, Double>> atLoc = stock.get(loc);
		if (atLoc == null || !atLoc.containsKey(item)) return Map.of();
		return atLoc.get(item);
	}

	void add(String loc, String item, Map<String, String> pv, double q) {
		Map<String, Double> l = stock.computeIfAbsent(loc, k -> new TreeMap<>()).computeIfAbsent(item, k -> new TreeMap<>());
		l.merge(sig(pv), q, Double::sum);
		tidy(loc, item);
	}

	/**
	 * Takes q from the item's lots at loc: first the lot with the same property values, then
	 * lots without values, then the rest. What is still owed (only where the location may go
	 * below zero) is taken from the first lot.
	 */
	void take(String loc, String item, Map<String, String> pv, double q) {
		Map<String, Double> l = stock.computeIfAbsent(loc, k -> new TreeMap<>()).computeIfAbsent(item, k -> new TreeMap<>());
		List<String> order = new ArrayList<>();
		String want = sig(pv);
		if (l.containsKey(want)) order.add(want);
		if (!want.isEmpty() && l.containsKey("")) order.add("");
		for (String k : l.keySet()) if (!order.contains(k)) order.add(k);
		double left = q;
		for (String k : order) {
			if (left <= 1e-9) break;
			double have = l.get(k);
			if (have <= 0) continue;
			double t = Math.min(have, left);
			l.put(k, have - t);
			left -= t;
		}
		if (left > 1e-9) l.merge(order.isEmpty() ? want : order.get(0), -left, Double::sum);
		tidy(loc, item);
	}

	private void tidy(String loc, String item) {
		Map<String, Map<String, Double>> atLoc = stock.get(loc);
		Map<String, Double> l = atLoc.get(item);
		l.values().removeIf(v -> Math.abs(v) < 1e-9);
		if (l.isEmpty()) atLoc.remove(item);
		if (atLoc.isEmpty()) stock.remove(loc);
	}

	/** Locations holding a positive quantity of the item. */
	List<String> whereIs(String item) {
		List<String> out = new ArrayList<>();
		for (String loc : stock.keySet()) if (qtyAt(loc, item) > 1e-9) out.add(loc);
		return out;
	}

	/** Distinct non-empty values, in first-seen order. */
	static Set<String> distinct(Iterable<String> values) {
		Set<String> s = new LinkedHashSet<>();
		for (String v : values) if (v != null && !v.isEmpty()) s.add(v);
		return s;
	}
}
