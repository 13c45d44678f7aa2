/*
 * Walks whole transactions from the main menu through property forms, the cart and submit to the
 * success screen. It checks what the server logged, the stock it moved and the files it received.
 * start() fills in the menu and presses Next, add() types an item on ScanMenu3 and follows
 * ProgressScreen to the cart, properties() opens a cart line's property form, and submit() grants
 * location and feeds a fix before the success screen is expected. The cart's controller is kept so
 * back() can replay the lifecycle of returning to it after a form closes, and the geocoder is
 * replaced by a shadow so every fix resolves to the same city.
 */
package com.lanvelix.qrinventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;


import com.lanvelix.qrreader.ProgressScreen;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StandInServer.Logged;

/** Issue 5, jobs 5-7: item and transaction properties, submitting the cart, signing afterwards. */
@Config(shadows = SubmitTest.PlaceGeocoder.class)
public class SubmitTest extends AppTest {

	/** The device's geocoder: every fix lies in Oban, Argyll & Bute (the '&' travels escaped in the XML). */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// Ignores the coordinates and the result limit and returns a single address, so the
			// logged city is "Oban, Argyll & Bute" for any fix.
			Address a = new Address(Locale.US);
			a.setLocality("Oban");
			a.setAdminArea("Argyll & Bute");
			return List.of(a);
		}
	}

	/**
	 * The id the server logs for the demo user's own side, as asserted for Load My Truck and the
	 * crib request.
	 */
	private static final String DEMO = "demo_example_com";

	/** Logs in as demo, chooses the type, From warehouse and To (warehouse or typed) on the menu, presses Next. */
	private static SelectAction1 start(String type, String from, String to) {
		SelectAction1 m = login("demo@example.com", "demo123");
		click(m, R.id.InventoryTransaction1);
		pick(type);
		// A non-null From is picked from the From dropdown. The To value goes to the second
		// dropdown when the chosen type shows it and is typed into the To field otherwise, so one
		// call serves warehouse and site types. Null skips that side.
		if (from != null) { click(m, R.id.Warehouse1); pick(from); }
		if (to != null && m.findViewById(R.id.Warehouse11).getVisibility() == View.VISIBLE) { click(m, R.id.Warehouse11); pick(to); }
		else if (to != null) type(m, R.id.to1, to);
		click(m, R.id.Button1);
		return m;
	}

	/** Like next(), keeping the controller so the screen can be left and shown again. */
	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
		// Waits for the start and checks the target class. It keeps the controller from setup so
		// the activity can later be paused and resumed.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** Types an item id on ScanMenu3 and follows ProgressScreen to the cart. */
	private static ActivityController<ProductsList5> add(ScanMenu3 s, String id) {
		type(s, R.id.barcode3, id);
		click(s, R.id.NextButton3);
		ProgressScreen p = next(s, ProgressScreen.class);
		// Calls the focus callback by hand before the cart is expected, the same way the form
		// helpers below build their screens.
		p.onWindowFocusChanged(true);
		return open(p, ProductsList5.class);
	}

	/** Opens the property form of the cart's first line, built as on its first focus. */
	private static ProductProperties4 properties(ActivityController<ProductsList5> cart) {
		// View id 500 is taken as the first cart line's control for its properties.
		cart.get().findViewById(500).performClick();
		ProductProperties4 pp = next(cart.get(), ProductProperties4.class);
		pp.onWindowFocusChanged(true);
		return pp;
	}

	/** Coming back to a screen after another one covered it. */
	private static void back(ActivityController<?> c) {
		// Pause and stop stand for the form covering the cart, and restart through resume for its
		// return, so whatever the cart reloads when shown again is run.
		c.pause().stop().restart().start().resume();
	}

	/** Picks a date in the date picker a form's calendar button opens. */
	private static void date(Activity a, int button, int year, int month, int day) {
		click(a, button);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so updateDate(2027, 5, 30) picks June 30 and the form
		// shows "06/30/2027".
		d.updateDate(year, month, day);
		d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void scan(Activity a, int button, String code) {
		grant(Manifest.permission.CAMERA);
		click(a, button);
		// The capture screen is never run. Its result comes back directly with the code in
		// SCAN_RESULT, which the app may cut down, as it cuts a URL to its last segment.
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(MyCaptureActivity.class.getName(), scan.getComponent().getClassName());
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	/** The camera writes its photo into the file the app named in EXTRA_OUTPUT. */
	private static void takePhoto(Activity a, int button) throws Exception {
		grant(Manifest.permission.CAMERA);
		click(a, button);
		Intent cam = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo goes to a file in the activity's files directory named after the output URI's
		// last path segment. The result carries no data, because a camera writing to EXTRA_OUTPUT
		// returns the image through that file.
		jpeg(new File(a.getFilesDir(), out.getLastPathSegment()));
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
	}

	/** Presses Submit with location allowed; the device reports a fix in Oban. */
	private static Success6 submit(ProductsList5 cart) {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		click(cart, R.id.SubmitButton5);
		// Location is simulated after Submit has been pressed, and the success screen is expected
		// only after that.
		fix(cart);
		return next(cart, Success6.class);
	}

	private static void fix(Activity a) {
		LocationManager lm = a.getSystemService(LocationManager.class);
		// A fix goes to every provider the manager knows, so it reaches whichever one the app
		// listens to; the geocoder shadow ignores the coordinates.
		for (String p : lm.getAllProviders()) {
			Location l = new Location(p);
			l.setLatitude(56.4153);
			l.setLongitude(-5.4712);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(l);
		}
	}

	private Logged last() {
		// The newest logged transaction. An empty log makes get(-1) throw, which fails the test.
		List<Logged> log = server.transactions();
		return log.get(log.size() - 1);
	}

	/** The id an uploaded photo has: its file name up to the dot. */
	private void assertUploaded(String value) {
		// The value holds "image::" and then the file id, and substring(7) strips those seven
		// characters. The first two bytes must be 0xFF 0xD8, the start of a JPEG as jpeg() writes
		// it.
		assertTrue(value, value.startsWith("image::"));
		byte[] b = server.fileBytes(value.substring(7));
		assertNotNull(value, b);
		assertTrue((b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8);
	}

	/**
	 * A photo taken on the transaction form, a photo taken while the item form is recreated, a
	 * scanned serial, a spinner choice and a picked photo must all reach the logged transaction as
	 * properties. The issued asset A-100 leaves warehouse 101 at zero and lands at JOB-9 with one,
	 * and both photo values must name uploaded JPEG files.
	 */
	@Test
	public void propertiesWithPhotosAndAScanTravelWithTheTransaction() throws Exception {
		TransactionProperties2 tp = next(start("Issue To Site", "Main Warehouse", "JOB-9"), TransactionProperties2.class);
		typeFocused(tp, 101, "J-9");
		takePhoto(tp, 3000);
		assertEquals(View.VISIBLE, tp.findViewById(2000).getVisibility());
		click(tp, R.id.btnSubmit2);
		ActivityController<ProductsList5> cart = add(next(tp, ScanMenu3.class), "A-100");

		ProductProperties4 pp = properties(cart);
		// The system recreates the form while the camera runs: the photo still reaches its field.
		grant(Manifest.permission.CAMERA);
		click(pp, 3001);
		jpeg(new File(pp.getFilesDir(), ((Uri)shadowOf(pp).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()));
		// Building a new ProductProperties4 from the same intent and giving it the camera result
		// with request code 1 stands for the system recreating the form while the camera was open.
		pp = Robolectric.buildActivity(ProductProperties4.class, pp.getIntent()).setup().get();
		pp.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, pp.findViewById(2001).getVisibility());
		pp.onWindowFocusChanged(true);
		String form = textOf(pp.findViewById(R.id.mainLayout4));
		// "Photo" appearing once shows the recreated form did not add its fields twice.
		assertTrue(form, form.contains("Serial Number : ") && form.indexOf("Photo") == form.lastIndexOf("Photo"));
		scan(pp, 502, "https://tags.example/A/SN-77");
		assertEquals("SN-77", textOf(pp.findViewById(102)).trim());
		Spinner condition = pp.findViewById(0);
		// Selects index 3 without animation; the next assertion pins that index to "Used".
		condition.setSelection(3, false);
		assertEquals("Used", condition.getSelectedItem());
		// pickPhoto with false first brings the empty-file alert, and with true the preview at
		// view 2001 shows.
		pickPhoto(pp, 4001, false);
		assertTrue(alertText().startsWith("File  does not exist or empty."));
		pickPhoto(pp, 4001, true);
		assertEquals(View.VISIBLE, pp.findViewById(2001).getVisibility());
		click(pp, R.id.btnSubmit4);
		assertTrue(pp.isFinishing());
		back(cart);

		Success6 done = submit(cart.get());
		assertEquals("Transaction was submitted successfully!", textOf(done.findViewById(R.id.Success6_Message)).trim());
		Logged t = last();
		assertEquals("Issue To Site", t.type());
		assertEquals(Map.of("A-100", 1.0), t.lines());
		assertEquals(1.0, server.stockAt("A-100", "JOB-9"), 0.001);
		assertEquals(0.0, server.stockAt("A-100", "101"), 0.001);
		Map<String, String> p = t.props();
		assertEquals("J-9", p.get("Job Number"));
		assertEquals("SN-77", p.get("Serial Number"));
		assertEquals("Used", p.get("Condition"));
		assertUploaded(p.get("Delivery Photo"));
		assertUploaded(p.get("Photo"));
		assertTrue(server.requestedPaths().contains("/QRInventoryWebv2/Upload"));
	}

	@Test
	public void requiredPropertiesAreCheckedBeforeTheyCount() {
		TransactionProperties2 tp = next(start("Issue To Site", "Main Warehouse", "JOB-9"), TransactionProperties2.class);
		click(tp, R.id.btnSubmit2);
		assertEquals("Field Job Number is required - please  fill it out", alertText());
		typeFocused(tp, 101, "J-10");
		click(tp, R.id.btnSubmit2);
		ScanMenu3 scan = next(tp, ScanMenu3.class);
		// Back on the form, a cleared required field is refused and the value saved before stays.
		typeFocused(tp, 101, "");
		click(tp, R.id.btnSubmit2);
		assertEquals("Field Job Number is required - please  fill it out", alertText());
		ActivityController<ProductsList5> cart = add(scan, "P-3001");

		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		click(cart.get(), R.id.SubmitButton5);
		assertTrue(alertText().startsWith("Please fill out all required properties before submitting transaction."));
		ProductProperties4 pp = properties(cart);
		click(pp, R.id.btnSubmit4);
		assertEquals("Field Expiry Date is required - please  fill it out", alertText());
		date(pp, 501, 2027, 5, 30);
		assertEquals("06/30/2027", textOf(pp.findViewById(101)).trim());
		click(pp, R.id.btnSubmit4);
		back(cart);

		Success6 done = submit(cart.get());
		assertEquals("Transaction was submitted successfully!", textOf(done.findViewById(R.id.Success6_Message)).trim());
		assertEquals("06/30/2027", last().props().get("Expiry Date"));
		assertEquals("J-10", last().props().get("Job Number"));
		assertEquals(1.0, server.stockAt("P-3001", "JOB-9"), 0.001);
	}

	@Test
	public void aRefusedPropertyFormKeepsTheValuesStoredBefore() {
		SelectAction1 m = start("Return From Site", null, "Main Warehouse");
		alertText(); // the From site is still to be typed
		type(m, R.id.from1, "JOB-7");
		click(m, R.id.Button1);
		ActivityController<ProductsList5> cart = add(next(m, ScanMenu3.class), "P-1002");
		ProductProperties4 pp = properties(cart);
		((Spinner) pp.findViewById(1)).setSelection(2, false); // Return Reason: Unused
		// Idling lets the spinner's selection listener run before Submit reads the value.
		ShadowLooper.idleMainLooper();
		click(pp, R.id.btnSubmit4);
		back(cart);
		pp = properties(cart);
		((Spinner) pp.findViewById(1)).setSelection(0, false);
		ShadowLooper.idleMainLooper();
		click(pp, R.id.btnSubmit4);
		assertEquals("Field Return Reason is required - please  fill it out", alertText());
		click(pp, R.id.btnCancel4);
		back(cart);
		assertEquals("Unused", ((Spinner) properties(cart).findViewById(1)).getSelectedItem());
	}

	@Test
	public void cribRequestGoesOnToTheCribListAndIsSentAsARequest() {
		TransactionProperties2 tp = next(start("Crib Items Inventory Request", null, null), TransactionProperties2.class);
		click(tp, R.id.btnSubmit2);
		assertEquals("Field Needed By is required - please  fill it out", alertText());
		date(tp, 500, 2026, 8, 1);
		click(tp, R.id.btnSubmit2);
		CribItemsList crib = next(tp, CribItemsList.class);
		crib.onWindowFocusChanged(true);
		ViewGroup list = crib.findViewById(R.id.CribLayout);
		waitFor(() -> list.getChildCount() > 0);
		assertEquals("PPE\nID: \nP-4002\nItem: \nSafety Glasses\nQty: \n\neach\nID: \nP-4001\nItem: \nSafety Gloves\nQty: \n\npair\n",
				textOf(list));
		// Input id 1 belongs to the second row, P-4001, so the logged lines hold P-4001 with 3 and
		// leave out P-4002, which got no quantity.
		typeFocused(crib, 1, "3");
		click(crib, R.id.CribSubmitButton);

		Success6 done = submit(open(crib, ProductsList5.class).get());
		assertEquals("Transaction was submitted successfully!", textOf(done.findViewById(R.id.Success6_Message)).trim());
		assertTrue(server.requestedPaths().contains("/QRInventoryWebv2/submit_request"));
		Logged t = last();
		assertEquals("Crib Items Inventory Request", t.type());
		assertEquals(DEMO, t.toId());
		assertEquals(Map.of("P-4001", 3.0), t.lines());
		assertEquals("09/01/2026", t.props().get("Needed By"));
		assertEquals(5.0, server.stockAt("P-4001", DEMO), 0.001);
	}

	/** Transfers one Hex Bolt from the Main Warehouse to the East Depot and returns Success6. */
	private Success6 transfer() {
		// start() presses the menu's Next, so the ScanMenu3 it opens is where the item is typed.
		// The From and To are logged as 101 and 102.
		return submit(add(next(start("Transfer Between Warehouses", "Main Warehouse", "East Depot"), ScanMenu3.class), "P-1001").get());
	}

	@Test
	public void submitRecordsThePlaceAndMovesTheStock() {
		ActivityController<ProductsList5> cart = add(next(start("Load My Truck", "East Depot", null), ScanMenu3.class), "P-1001");
		// Input id 0 is the quantity of the cart's only line. Typing 60 replaces the one that an
		// added line otherwise carries, as the other tests' logged lines show.
		typeFocused(cart.get(), 0, "60");
		Success6 done = submit(cart.get());
		assertEquals("Note: Qty of item Hex Bolt M8 fell below zero to  -10\nTransaction was submitted successfully!",
				textOf(done.findViewById(R.id.Success6_Message)).trim());
		assertEquals(View.VISIBLE, done.findViewById(R.id.Success6_Sign).getVisibility());
		assertTrue(server.requestedPaths().contains("/QRInventoryWebv2/submit_transaction2"));
		Logged t = last();
		assertEquals("Load My Truck", t.type());
		assertEquals("102", t.fromId());
		assertEquals(DEMO, t.toId());
		assertEquals(Map.of("P-1001", 60.0), t.lines());
		assertEquals("Oban, Argyll & Bute", t.city());
		assertEquals(-10.0, server.stockAt("P-1001", "102"), 0.001);
		assertEquals(60.0, server.stockAt("P-1001", DEMO), 0.001);
	}

	@Test
	public void aLineTheServerRefusesStaysInTheCartWithItsMessage() {
		ScanMenu3 s = next(start("Transfer Between Warehouses", "Main Warehouse", "East Depot"), ScanMenu3.class);
		ProductsList5 cart = add(s, "P-1001").get();
		click(cart, R.id.AddButton5);
		cart = add(next(cart, ScanMenu3.class), "P-9001").get();

		click(cart, R.id.SubmitButton5);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location Permission Is Required", shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(cart).getNextStartedActivity().getAction());
		ShadowActivity.PermissionsRequest req = shadowOf(cart).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, req.requestedPermissions[0]);
		// -1 and 0 are PackageManager's PERMISSION_DENIED and PERMISSION_GRANTED. The permission
		// is granted in the shadow before the granted result arrives, so the app's own permission
		// check agrees with it.
		cart.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {-1});
		assertTrue(alertText().startsWith("You need camera permission to scan barcodes, and location permission"));

		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		cart.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {0});
		fix(cart);
		Success6 done = next(cart, Success6.class);
		assertEquals("Error submitting transaction for Copper Wire 100m: Not enough stock: Main Warehouse holds 0 roll of P-9001, 1 asked\n\n\n"
				+ "Products with errors were not deleted from the current transaction - you can try to correct the error and resubmit, or clear the transaction.",
				textOf(done.findViewById(R.id.Success6_Message)).trim());
		// Sign stays hidden after a submit with a refused line.
		assertEquals(View.GONE, done.findViewById(R.id.Success6_Sign).getVisibility());
		assertEquals(Map.of("P-1001", 1.0), last().lines());
		assertEquals(499.0, server.stockAt("P-1001", "101"), 0.001);

		click(done, R.id.Success6_OK);
		s = next(done, ScanMenu3.class);
		// EnterIDButton4 on ScanMenu3 is the way back to the remaining cart.
		assertEquals(View.VISIBLE, s.findViewById(R.id.EnterIDButton4).getVisibility());
		click(s, R.id.EnterIDButton4);
		String left = textOf(next(s, ProductsList5.class).findViewById(R.id.TableLayout5));
		assertTrue(left, left.contains("P-9001") && !left.contains("P-1001"));
	}

	/** Signs on the pad SignatureActivity shows and saves; returns once it has closed. */
	private static void sign(Success6 done, boolean pdf) {
		((CheckBox) done.findViewById(R.id.Success6_PDF)).setChecked(pdf);
		// The PDF box is set before Sign is pressed. drawOn puts a stroke on the pad, and Save
		// closes it. Success6 is then handed the pad's result as RESULT_CANCELED with no data.
		click(done, R.id.Success6_Sign);
		SignatureActivity s = next(done, SignatureActivity.class);
		drawOn(s.findViewById(R.id.SignatureView));
		click(s, R.id.SignatureSave);
		waitFor(s::isFinishing);
		shadowOf(done).receiveResult(s.getIntent(), Activity.RESULT_CANCELED, null);
	}

	@Test
	public void signingWithAPdfReceiptOpensTheReceipt() throws Exception {
		Success6 done = transfer();
		sign(done, true);
		assertEquals("PDF was successfully created.", textOf(done.findViewById(R.id.Success6_Message)).trim());
		assertEquals(View.GONE, done.findViewById(R.id.Success6_Sign).getVisibility());
		Logged t = last();
		byte[] sig = server.fileBytes(t.signatureId());
		assertEquals('P', sig[1]);
		byte[] pdf = server.fileBytes(t.pdfId());
		try (PDDocument doc = PDDocument.load(pdf)) {
			String text = new PDFTextStripper().getText(doc);
			assertTrue(text, text.contains("Transaction Receipt #" + t.id()) && text.contains("P-1001") && text.contains("Place: Oban, Argyll & Bute"));
		}
		// The view intent is waited for, since it may start only after the upload completes.
		waitFor(() -> shadowOf(done).peekNextStartedActivity() != null);
		Intent view = shadowOf(done).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertArrayEquals(pdf, Files.readAllBytes(new File(done.getFilesDir(), view.getData().getLastPathSegment()).toPath()));
	}

	@Test
	public void signingWithoutAPdfOnlyStoresTheSignature() {
		Success6 done = transfer();
		sign(done, false);
		assertEquals("Signature was successfully uploaded", textOf(done.findViewById(R.id.Success6_Message)).trim());
		Logged t = last();
		assertNotNull(server.fileBytes(t.signatureId()));
		assertEquals("", t.pdfId());
		ShadowLooper.idleMainLooper();
		assertEquals(null, shadowOf(done).getNextStartedActivity());
	}
}
