/*
 * Tests the PDF signing screen and the transfer of photos and item pictures, for a Google Drive
 * user and for a user whose files sit on the app's own server. pdfScreen opens the signing list
 * and waits for it to load. openPdf, saveSignature and signed then take one row from viewing to
 * signed and off the list, while pdfText and ink read the stored bytes with PDFBox. cartWithPhoto
 * and submit build an Issue To Site transaction with a camera photo and send it with a simulated
 * position. The last two tests stop the server or drop Drive credentials and check the error
 * popups.
 */
package com.lanvelix.qrinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.lanvelix.qrreader.ProgressScreen;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import standin.StandInServer;
import standin.StandInServer.Logged;

/** Issue 8: sign pending PDFs, and files kept on Google Drive. */
public class DocumentsTest extends AppTest {

	/**
	 * Pending receipts in the form the server's unsigned list reports them, with company and
	 * receiver joined by a double colon; tests compare server.unsignedPdfs() with these.
	 */
	private static final String ACME = "Company:Acme Builders::Received by:Jane Doe";
	private static final String NORTH = "Company:Northside Homes::Received by:Sam Lee";
	private static final String ALL_SIGNED = "There are no transaction receipts without signature - all receipts are signed";

	/** The PDF screen from the menu, once it has loaded its list. */
	private static PdfSignature pdfScreen(SelectAction1 menu) {
		click(menu, R.id.PDF1);
		PdfSignature a = next(menu, PdfSignature.class);
		// Gives the screen window focus so it starts loading; the wait below depends on that load.
		a.onWindowFocusChanged(true);
		// The list is ready only when the progress dialog is gone and companies is set; checking
		// only one of them could pass before the other is done.
		waitFor(() -> a.pDialog == null && a.companies != null);
		return a;
	}

	private static ViewGroup table(PdfSignature a) {
		// Rows are found inside this table by id: the row index for the PDF icon and 1000 plus the
		// row index for the row's radio button.
		return a.findViewById(R.id.TableLayout25);
	}

	/** Waits until the screen starts another; a popup shown meanwhile fails the test with its message. */
	private static void awaitStart(Activity a) {
		waitFor(() -> {
			// A non-null alert text means a popup is showing, so the test fails at once with that
			// message instead of waiting for the timeout.
			String m = alertText();
			if (m != null) throw new AssertionError(m);
			return shadowOf(a).peekNextStartedActivity() != null;
		});
	}

	/** Taps a row's PDF icon and returns the file the PDF viewer is asked to show. */
	private static File openPdf(PdfSignature a, int row) {
		table(a).findViewById(row).performClick();
		awaitStart(a);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The viewer's Uri names a file in the app's files directory, so its last segment locates
		// the local copy the test reads back.
		return new File(a.getFilesDir(), view.getData().getLastPathSegment());
	}

	private static String pdfText(byte[] pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			// The page count goes first, as in "2 pages: ...", so one startsWith check covers the
			// count and an indexOf check covers the order.
			return doc.getNumberOfPages() + " pages: " + new PDFTextStripper().getText(doc);
		}
	}

	/** Dark pixels in the images on a PDF's last page: the ink of a signature put there. */
	private static int ink(byte[] pdf) throws Exception {
		int dark = 0;
		try (PDDocument doc = PDDocument.load(pdf)) {
			// Only the last page is scanned, because that is where the test expects the signature
			// to be.
			PDResources r = doc.getPage(doc.getNumberOfPages() - 1).getResources();
			for (COSName n : r.getXObjectNames()) {
				BufferedImage img = ((PDImageXObject) r.getXObject(n)).getImage();
				// The low byte of an ARGB pixel is its blue channel, and a value under 100 counts
				// as dark. The tests treat more than 100 such pixels as a drawn signature.
				for (int x = 0; x < img.getWidth(); x++)
					for (int y = 0; y < img.getHeight(); y++) if ((img.getRGB(x, y) & 0xff) < 100) dark++;
			}
		}
		return dark;
	}

	/** Ticks a row, draws on the pad, presses Save and answers the confirmation. */
	private static AlertDialog saveSignature(PdfSignature a, int row, int answer) {
		// Selects the row by its radio button, whose id is 1000 plus the row index.
		table(a).findViewById(1000 + row).performClick();
		drawOn(a.findViewById(R.id.SignatureView2));
		click(a, R.id.SignatureSave2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The answer is a DialogInterface button constant: POSITIVE goes ahead and NEGATIVE
		// cancels.
		confirm.getButton(answer).performClick();
		return confirm;
	}

	private static void signed(PdfSignature a, int left) {
		// A save is finished when the progress dialog has closed and the list has shrunk to the
		// expected size.
		waitFor(() -> a.pDialog == null && a.companies.size() == left);
	}

	private long count(String path) {
		// Counts only exact path matches, so a refused request followed by its retry counts as
		// two.
		return server.requestedPaths().stream().filter(path::equals).count();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pad's strokes are drawn into the uploaded picture
	public void pendingPdfsOpenMergedAndLeaveTheListWhenSigned() throws Exception {
		PdfSignature a = pdfScreen(login("drive@example.com", "drive123"));
		// Each row renders as a blank line followed by "company, receiver".
		assertEquals("\nAcme Builders, Jane Doe\n\nNorthside Homes, Sam Lee\n", textOf(table(a)));

		File acme = openPdf(a, 0);
		String text = pdfText(Files.readAllBytes(acme.toPath()));
		// The first company has two files, and they open as one two-page PDF with pdfAcme1's page
		// before pdfAcme2's.
		assertTrue(text, text.startsWith("2 pages") && text.indexOf("Document pdfAcme1") < text.indexOf("Document pdfAcme2"));
		// Northside's file is flagged by Drive: the first request is refused, the retry acknowledges it
		text = pdfText(Files.readAllBytes(openPdf(a, 1).toPath()));
		assertTrue(text, text.startsWith("1 pages") && text.contains("Document pdfNorth1"));
		// Two requests for the same file: the refused one and the acknowledged retry.
		assertEquals(2, count("/drive/v3/files/pdfNorth1"));

		saveSignature(a, 0, DialogInterface.BUTTON_POSITIVE);
		signed(a, 1);
		assertEquals("\nNorthside Homes, Sam Lee\n", textOf(table(a)));
		// Signing removes the local copy that openPdf returned.
		assertFalse(acme.exists());
		assertEquals(List.of(NORTH), server.unsignedPdfs());
		byte[] signedPdf = server.fileBytes("pdfAcme1");
		// The signed file is stored under its original id and carries both a signature line of
		// text and the drawn strokes.
		assertTrue(pdfText(signedPdf).contains("Signed for Company:Acme Builders, Received by:Jane Doe"));
		assertTrue(ink(signedPdf) > 100);
		// A Drive user's signature goes up through exactly one Drive upload, with no request to
		// the app's own Upload path.
		assertEquals(1, count("/upload/drive/v3/files"));
		assertFalse(server.requestedPaths().toString().contains("/Upload"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pad's strokes are drawn into the uploaded picture
	public void savingNeedsOneChosenCompanyAndAnEmptyListSaysAllAreSigned() throws Exception {
		SelectAction1 menu = login("demo@example.com", "demo123");
		PdfSignature a = pdfScreen(menu);
		click(a, R.id.SignatureSave2);
		// Save with no row ticked is refused before any confirmation appears.
		assertEquals("Please select a company / representative for which you are saving this signature", alertText());

		RadioButton acme = table(a).findViewById(1000);
		// Ticking row 0 and then row 1 should leave only row 1 checked, which shows that a single
		// choice is enforced.
		acme.performClick();
		AlertDialog confirm = saveSignature(a, 1, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(acme.isChecked());
		assertEquals("You are saving a signature for Company:Northside Homes, Received by:Sam Lee. Click OK to proceed, Cancel to save a signature for a different company.",
				shadowOf(confirm).getMessage().toString());
		// Cancel on the confirmation leaves both receipts pending.
		assertEquals(List.of(ACME, NORTH), server.unsignedPdfs());

		// files on the app's own server: the signature goes to Upload under a new name
		saveSignature(a, 1, DialogInterface.BUTTON_POSITIVE);
		// Saving for row 1 leaves one entry on the list.
		signed(a, 1);
		assertEquals(List.of(ACME), server.unsignedPdfs());
		assertTrue(ink(server.fileBytes("pdfNorth1")) > 100);
		// For this user the signed file goes through the app's own Upload path once.
		assertEquals(1, count("/QRInventoryWebv2/Upload"));
		saveSignature(a, 0, DialogInterface.BUTTON_POSITIVE);
		signed(a, 0);
		assertEquals(List.of(), server.unsignedPdfs());

		// Reopening the screen with nothing pending shows the all-signed alert and reveals the
		// home button.
		PdfSignature again = pdfScreen(menu);
		assertEquals(ALL_SIGNED, awaitAlert());
		assertEquals(View.VISIBLE, again.findViewById(R.id.SignatureHome1).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pad's strokes are drawn into the uploaded picture
	public void aCompanyWithTwoReceiptsIsListedOnceUntilTheFirstIsSigned() throws Exception {
		// The server also holds a later, separate receipt for Acme.
		String seed = System.getProperty("standin.seed");
		// Copies the default seed and adds a second pending receipt for the first company, written
		// as one file record and one pending record.
		File more = File.createTempFile("seed", ".txt");
		more.deleteOnExit();
		Files.writeString(more.toPath(), Files.readString(Path.of(seed))
				+ "\nfile|pdfAcme3|pdfAcme3.pdf|pdf|Delivery note 5533 - Acme Builders|N\npending|" + ACME + "|pdfAcme3\n");
		// The server reads its seed path from this property when it starts, and the finally block
		// restores the default seed even if the start fails.
		System.setProperty("standin.seed", more.getPath());
		try { server = StandInServer.start(); } finally { System.setProperty("standin.seed", seed); }
		SelectAction1 menu = login("demo@example.com", "demo123");
		PdfSignature a = pdfScreen(menu);
		// Two receipts for one company still give one row for it.
		assertEquals("\nAcme Builders, Jane Doe\n\nNorthside Homes, Sam Lee\n", textOf(table(a)));
		saveSignature(a, 0, DialogInterface.BUTTON_POSITIVE);
		signed(a, 1);
		// Signing the first receipt brings the company's later receipt into the pending list,
		// after the second company.
		assertEquals(List.of(NORTH, ACME), server.unsignedPdfs());
		// A fresh screen lists the rows in the server's new order.
		assertEquals("\nNorthside Homes, Sam Lee\n\nAcme Builders, Jane Doe\n", textOf(table(pdfScreen(menu))));
	}

	/** Types an item id on ScanMenu3 and follows ProgressScreen to the screen it opens. */
	private static <T extends Activity> T enterItem(ScanMenu3 s, String id, Class<T> cls) {
		type(s, R.id.barcode3, id);
		click(s, R.id.NextButton3);
		ProgressScreen p = next(s, ProgressScreen.class);
		// ProgressScreen also needs window focus before it moves on to the next screen.
		p.onWindowFocusChanged(true);
		return next(p, cls);
	}

	/** Opens an item's details from the menu and taps its first picture. */
	private static ItemImage itemImage(SelectAction1 menu, String id) {
		click(menu, R.id.Lookup11);
		Lookup1 l = enterItem(next(menu, ScanMenu3.class), id, Lookup1.class);
		l.onWindowFocusChanged(true);
		ViewGroup fields = l.findViewById(R.id.LinearLayout12);
		// Waits for the asynchronous detail load, because the field with id 0, the first picture,
		// exists only once it finishes.
		waitFor(() -> fields.findViewById(0) != null);
		fields.findViewById(0).performClick();
		ItemImage img = next(l, ItemImage.class);
		img.onWindowFocusChanged(true);
		return img;
	}

	/** Starts an Issue To Site with a delivery photo taken and returns its cart holding P-1002. */
	private static ProductsList5 cartWithPhoto(SelectAction1 menu) throws Exception {
		click(menu, R.id.InventoryTransaction1);
		pick("Issue To Site");
		click(menu, R.id.Warehouse1);
		pick("Main Warehouse");
		type(menu, R.id.to1, "JOB-9");
		click(menu, R.id.Button1);
		TransactionProperties2 tp = next(menu, TransactionProperties2.class);
		typeFocused(tp, 101, "J-9");
		grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		click(tp, 3000);
		Intent cam = shadowOf(tp).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// The camera writes its picture to the Uri given in EXTRA_OUTPUT.
		Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		BufferedImage photo = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		// No camera runs here, so the test writes a 160x120 gradient JPEG into that file itself
		// before reporting RESULT_OK.
		for (int x = 0; x < 160; x++) for (int y = 0; y < 120; y++) photo.setRGB(x, y, x * 1000 + y * 7);
		assertTrue(ImageIO.write(photo, "jpg", new File(tp.getFilesDir(), out.getLastPathSegment())));
		shadowOf(tp).receiveResult(cam, Activity.RESULT_OK, null);
		click(tp, R.id.btnSubmit2);

		return enterItem(next(tp, ScanMenu3.class), "P-1002", ProductsList5.class);
	}

	/** Presses Submit in the cart and hands it the place it is at. */
	private static void submit(ProductsList5 cart) {
		click(cart, R.id.SubmitButton5);
		LocationManager lm = cart.getSystemService(LocationManager.class);
		// Sends the same position to every provider, so whichever one the cart listens to receives
		// it.
		for (String p : lm.getAllProviders()) {
			Location l = new Location(p);
			l.setLatitude(39.78);
			l.setLongitude(-89.65);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(l);
		}
	}

	@Test
	public void filesOfADriveUserTravelThroughDrive() throws Exception {
		SelectAction1 menu = login("drive@example.com", "drive123");
		ProductsList5 cart = cartWithPhoto(menu);
		submit(cart);
		awaitStart(cart);
		Success6 done = next(cart, Success6.class);
		assertEquals("Transaction was submitted successfully!", textOf(done.findViewById(R.id.Success6_Message)).trim());
		List<Logged> log = server.transactions();
		// The photo field holds "image::" followed by the stored file id, and substring(7) skips
		// that seven-character prefix.
		String value = log.get(log.size() - 1).props().get("Delivery Photo");
		assertTrue(value, value.startsWith("image::"));
		byte[] sent = server.fileBytes(value.substring(7));
		// 0xFF 0xD8 is the JPEG start-of-image marker, which shows that the picture was sent as a
		// JPEG.
		assertTrue((sent[0] & 0xff) == 0xFF && (sent[1] & 0xff) == 0xD8);
		assertEquals(1, count("/upload/drive/v3/files"));

		ItemImage img = itemImage(menu, "A-100");
		waitFor(() -> img.pDialog == null && img.imageview.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) img.imageview.getDrawable()).getBitmap();
		BufferedImage stored = ImageIO.read(new ByteArrayInputStream(server.fileBytes("imgDrill100")));
		// The picture shown has the same size as the one the server stores; one Drive download
		// fetched it, and neither of the app's own Upload or Download paths was used.
		assertEquals(stored.getWidth() + "x" + stored.getHeight(), shown.getWidth() + "x" + shown.getHeight());
		assertEquals(1, count("/drive/v3/files/imgDrill100"));
		assertFalse(server.requestedPaths().toString().contains("/Upload") || server.requestedPaths().toString().contains("/Download"));
	}

	@Test
	public void uploadsToAServerThatCannotBeReachedSayWhy() throws Exception {
		SelectAction1 menu = login("demo@example.com", "demo123");
		PdfSignature a = pdfScreen(menu);
		ProductsList5 cart = cartWithPhoto(menu);
		// The server is stopped after both screens have loaded, so only the uploads meet a refused
		// connection.
		server.stop();
		saveSignature(a, 0, DialogInterface.BUTTON_POSITIVE);
		// The texts are matched exactly, including the "1" before "IO Exception" in the signature
		// error.
		assertEquals("Error uploading signature: 1IO Exception, resp code= 0;message=Connection refused", awaitAlert());
		submit(cart);
		assertEquals("Error uploading images: IO Exception, resp code= 0;message=Connection refused", awaitAlert());
	}

	@Test
	public void withoutGoogleCredentialsDriveFilesCannotBeReached() {
		// the Google account of the user before on this device is not used
		login("drive@example.com", "drive123");
		// The earlier login leaves a Google account on the device, and the second user must not
		// reuse it.
		SelectAction1 menu = login("fieldtech@example.com", "tech2024");
		PdfSignature a = pdfScreen(menu);
		table(a).findViewById(0).performClick();
		assertEquals("Error downloading pdf: No credentials", awaitAlert());
		// A failed download starts no PDF viewer.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		saveSignature(a, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals("No credentials", awaitAlert());
		// The failed save leaves both receipts pending.
		assertEquals(List.of(ACME, NORTH), server.unsignedPdfs());

		ItemImage img = itemImage(menu, "A-100");
		assertEquals("No credentials", awaitAlert());
		assertEquals(null, img.imageview.getDrawable());
		// Without credentials the app never reaches the OAuth or Drive paths.
		assertFalse(server.requestedPaths().toString().contains("/oauth2/") || server.requestedPaths().toString().contains("/drive/"));
	}
}
