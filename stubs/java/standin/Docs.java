/*
 * Part of the stand-in server (see StandInServer): makes the PNG and PDF files it serves (seed
 * pictures and documents, transaction receipts, signed copies), for tests and local runs.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/** Images and PDFs the stand-in makes: seed pictures, drawings, receipts, signed copies. */
final class Docs {
	private Docs() { }

	/** Kept so the level set below stays: PDFBox logs every fallback font it maps. */
	private static final java.util.logging.Logger PDFBOX_LOG = java.util.logging.Logger.getLogger("org.apache.pdfbox");

	static {
		if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
		PDFBOX_LOG.setLevel(java.util.logging.Level.SEVERE);
	}

	static String mime(byte[] b) {
		if (b.length >= 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F') return "application/pdf";
		if (b.length >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
		if (b.length >= 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
		return "application/octet-stream";
	}

	/** Seed pictures and documents are the same at every start: made once per JVM. */
	private static final Map<String, byte[]> MADE = new java.util.concurrent.ConcurrentHashMap<>();

	/** A picture with a frame, a hatch pattern coloured from the caption, and the caption. */
	static byte[] png(String caption, int w, int h) {
		return MADE.computeIfAbsent("png\u0000" + caption + "\u0000" + w + "x" + h, k -> makePng(caption, w, h));
	}

	private static byte[] makePng(String caption, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		int hash = caption.hashCode();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(60 + (hash & 0x7f), 60 + ((hash >> 8) & 0x7f), 60 + ((hash >> 16) & 0x7f)));
		g.setStroke(new BasicStroke(3));
		g.drawRect(10, 10, w - 20, h - 20);
		for (int x = 30; x < w - 30; x += 40) g.drawLine(x, 40, x + 20, h - 40);
		try {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, h / 16)));
			g.setColor(Color.BLACK);
			g.drawString(caption, 24, h / 2);
		} catch (Throwable noFonts) {
			// a machine without fonts still gets the picture, without its caption
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** Text written top-down over as many Letter pages as it needs. */
	private static final class Writer implements AutoCloseable {
		final PDDocument doc;
		PDPageContentStream cs;
		float y;

		Writer(PDDocument doc) throws IOException {
			this.doc = doc;
			page();
		}

		void page() throws IOException {
			if (cs != null) cs.close();
			PDPage p = new PDPage(PDRectangle.LETTER);
			doc.addPage(p);
			cs = new PDPageContentStream(doc, p);
			y = 740;
		}

		void text(String s, float size, boolean bold) throws IOException {
			if (y < 60) page();
			PDFont f = bold ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA;
			cs.beginText();
			cs.setFont(f, size);
			cs.newLineAtOffset(50, y);
			cs.showText(ascii(s));
			cs.endText();
			y -= size + 6;
		}

		/** Draws the image if the bytes are one, scaled to at most 240x120 points. */
		boolean image(byte[] bytes) throws IOException {
			BufferedImage bi = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
			if (bi == null) return false;
			float scale = Math.min(240f / bi.getWidth(), 120f / bi.getHeight());
			float w = bi.getWidth() * scale, h = bi.getHeight() * scale;
			if (y - h < 60) page();
			PDImageXObject x = LosslessFactory.createFromImage(doc, bi);
			cs.drawImage(x, 50, y - h, w, h);
			y -= h + 12;
			return true;
		}

		@Override
		public void close() throws IOException { cs.close(); }
	}

	/** The standard 14 fonts encode WinAnsi only; anything else shows as '?'. */
	static String ascii(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) b.append(c >= 32 && c < 127 ? c : '?');
		return b.toString();
	}

	private static byte[] save(PDDocument doc) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return out.toByteArray();
	}

	static byte[] simplePdf(String title, List<String> lines) {
		return MADE.computeIfAbsent("pdf\u0000" + title + "\u0000" + String.join("\u0000", lines), k -> makePdf(title, lines));
	}

	private static byte[] makePdf(String title, List<String> lines) {
		try (PDDocument doc = new PDDocument()) {
			try (Writer w = new Writer(doc)) {
				w.text(title, 16, true);
				for (String l : lines) w.text(l, 11, false);
			}
			return save(doc);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The receipt of a logged transaction, with the signature image when it is one. */
	static byte[] receipt(Store s, Store.Txn t, byte[] signature) {
		try (PDDocument doc = new PDDocument()) {
			try (Writer w = new Writer(doc)) {
				w.text("Transaction Receipt #" + t.id, 18, true);
				w.text("Date: " + t.date + "    Type: " + t.type, 11, false);
				w.text("Entered by: " + t.login, 11, false);
				if (t.fromId != null && !t.fromId.isEmpty()) w.text("From: " + s.locLabel(t.fromId), 11, false);
				if (t.toId != null && !t.toId.isEmpty()) w.text("To: " + s.locLabel(t.toId), 11, false);
				if (!t.city.isEmpty()) w.text("Place: " + t.city, 11, false);
				for (Map.Entry<String, String> e : t.tprops.entrySet())
					w.text(e.getKey() + ": " + shown(e.getValue()), 11, false);
				w.y -= 8;
				w.text("Items", 13, true);
				for (Store.Line l : t.lines) {
					w.text(l.itemId + "  " + l.itemName + "   qty " + StandInServer.fmt(l.qty), 11, false);
					for (Map.Entry<String, String> e : l.props.entrySet())
						w.text("      " + e.getKey() + ": " + shown(e.getValue()), 10, false);
				}
				w.y -= 8;
				w.text("Signature", 13, true);
				if (!w.image(signature)) w.text("(signature " + t.signatureId + " on file)", 11, false);
				if (!t.emails.isEmpty()) w.text("Sent to: " + t.emails, 11, false);
			}
			return save(doc);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The document with a page added that carries the signature. */
	static byte[] withSignaturePage(byte[] pdf, byte[] signature, String caption) {
		try (PDDocument doc = PDDocument.load(pdf)) {
			try (Writer w = new Writer(doc)) {
				w.text("Signed", 16, true);
				w.text(caption, 11, false);
				if (!w.image(signature)) w.text("(signature image could not be read)", 11, false);
			}
			return save(doc);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static String shown(String v) { return v.startsWith("image::") ? "(photo " + v.substring(7) + ")" : v; }
}
