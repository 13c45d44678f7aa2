/*
 * Drives the cart screens of a started transaction through the app's own screens, checking the
 * cart text, the line quantities, the local property table and what the test server was asked or
 * still holds. Each test logs in, starts a transaction from the main menu and reaches ScanMenu3,
 * the scan menu. Items reach the cart in several ways: a typed id, a camera result, a dropdown, a
 * group, a search, an NFC tag or BLE beacons. A progress screen sits between the scan menu and
 * ProductsList5, the cart, and most steps wait for it with follow, next or waitFor.
 */
package com.lanvelix.qrinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.qrreader.BLEProgressScreen;
import com.lanvelix.qrreader.GroupProgressScreen;
import com.lanvelix.qrreader.ProgressScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Issue 5, jobs 1-4: filling the cart of a started transaction and working on it. */
public class CartTest extends AppTest {

	/**
	 * The one Robolectric application, shared by permission grants, the NFC and Bluetooth shadows
	 * and the database helper.
	 */
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** From the main menu, starts a transfer from Main Warehouse (101) to East Depot (102). */
	private static ActivityController<ScanMenu3> startTransfer(SelectAction1 menu) {
		// Each pick waits for the list dialog the click before it opened, so the clicks must stay
		// in this order.
		click(menu, R.id.InventoryTransaction1);
		pick("Transfer Between Warehouses");
		click(menu, R.id.Warehouse1);
		pick("Main Warehouse");
		click(menu, R.id.Warehouse11);
		pick("East Depot");
		click(menu, R.id.Button1);
		// follow rather than next, because callers such as the NFC test need the controller to
		// deliver new intents.
		return follow(menu, ScanMenu3.class);
	}

	/** Like next(), but hands back the controller (for NFC intents) of a screen that got focus. */
	private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		// Same wait and component check as AppTest.next; only the return value differs.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The scan menu is handed back after it gets window focus, as nextFocused does for plain
		// activities.
		return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
	}

	/** Types an id on the scan menu and follows ProgressScreen to the cart. */
	private static ProductsList5 add(ScanMenu3 scan, String id) {
		type(scan, R.id.barcode3, id);
		click(scan, R.id.NextButton3);
		// ProgressScreen fetches the item and then opens the cart; next waits for that second
		// start.
		return next(follow(scan, ProgressScreen.class).get(), ProductsList5.class);
	}

	private static String cartText(ProductsList5 cart) {
		return textOf(cart.findViewById(R.id.TableLayout5));
	}

	/** The quantity boxes of the cart lines, in order. */
	private static List<EditText> boxes(View v, List<EditText> out) {
		// Walks the tree depth first, so boxes come in screen order and index 0 is the first cart
		// line.
		if (v instanceof EditText) out.add((EditText)v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) boxes(((ViewGroup)v).getChildAt(i), out);
		return out;
	}

	private static List<String> qtys(ProductsList5 cart) {
		List<String> out = new ArrayList<>();
		// Read as text, so an empty box shows as "" and "2" stays a string in the comparisons.
		for (EditText e : boxes(cart.findViewById(R.id.TableLayout5), new ArrayList<>())) out.add(e.getText().toString());
		return out;
	}

	/** Types a new quantity into a cart line's box, as the user does with the box focused. */
	private static void retype(ProductsList5 cart, int line, String qty) {
		EditText box = boxes(cart.findViewById(R.id.TableLayout5), new ArrayList<>()).get(line);
		// The cart reads the focused view, which Robolectric reports only as the test sets it;
		// without this the typed quantity would be ignored.
		shadowOf(cart).setCurrentFocus(box);
		box.setText(qty);
	}

	private boolean asked(String endpoint) {
		// Matches on the path ending, so "get_product_info" does not match "get_product_info_ble".
		return server.requestedPaths().stream().anyMatch(p -> p.endsWith("/" + endpoint));
	}

	@Test
	public void typedAndScannedIdsJoinTheCart() {
		ScanMenu3 scan = startTransfer(login("demo@example.com", "demo123")).get();
		ProductsList5 cart = add(scan, "P-1001");
		String shown = cartText(cart);
		// textOf ends each TextView with a newline, so the label and the value of the available
		// quantity show as "Av. qty: \n500\n".
		assertTrue(shown, shown.contains("P-1001") && shown.contains("Hex Bolt M8") && shown.contains("Av. qty: \n500\n"));
		assertTrue(asked("get_product_info"));

		click(cart, R.id.AddButton5);
		scan = next(cart, ScanMenu3.class);
		assertEquals(View.VISIBLE, scan.findViewById(R.id.EnterIDButton4).getVisibility());
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		click(scan, R.id.ScanButton3);
		Intent camera = shadowOf(scan).getNextStartedActivity();
		assertEquals(MyCaptureActivity.class.getName(), camera.getComponent().getClassName());
		// The scanned URL is cut to the text after its last "/", as Utilities.GetID does, giving
		// P-1002.
		shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://qr.example/i/P-1002"));
		cart = next(follow(scan, ProgressScreen.class).get(), ProductsList5.class);
		assertTrue(cartText(cart), cartText(cart).contains("Wood Screw 50mm"));

		// scanning an item already in the cart raises its quantity
		click(cart, R.id.ScanButton5);
		camera = shadowOf(cart).getNextStartedActivity();
		shadowOf(cart).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "P-1001"));
		cart = next(follow(cart, ProgressScreen.class).get(), ProductsList5.class);
		// P-1001 went from 1 to 2 and stays the first line; the wood screw line keeps 1.
		assertEquals(List.of("2", "1"), qtys(cart));
		// Filling the cart moves no stock: the server still holds 500 of P-1001 in warehouse 101.
		assertEquals(500, server.stockAt("P-1001", "101"), 0);

		// an asset already in the cart is not added twice
		for (int i = 0; i < 2; i++) {
			click(cart, R.id.AddButton5);
			cart = add(next(cart, ScanMenu3.class), "A-100");
		}
		// split leaves one more piece than there are matches, so 1 means A-100 shows once after
		// two adds.
		assertEquals(1, cartText(cart).split("A-100").length - 1);
	}

	@Test
	public void missingUnknownAndForbiddenIdsAreRefused() {
		ScanMenu3 scan = startTransfer(login("demo@example.com", "demo123")).get();
		// Nothing was typed or picked, so no progress screen starts.
		click(scan, R.id.NextButton3);
		assertTrue(awaitAlert().startsWith("Please enter either barcode number or item ID"));
		assertNull(shadowOf(scan).getNextStartedActivity());

		// no camera permission: the app explains, asks, and tells what a refusal means
		click(scan, R.id.ScanButton3);
		AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Camera Permission Is Required", shadowOf(why).getTitle());
		// The neutral button of the explanation dialog is the one that goes on to the permission
		// request.
		why.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
		// Delivers a refusal directly, as the system would after the request.
		scan.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(awaitAlert().startsWith("You won't be able to scan barcodes without camera permission!"));
		// The first started intent is the permission request itself; the null after it shows that
		// no camera was started.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(scan).getNextStartedActivity().getAction());
		assertNull(shadowOf(scan).getNextStartedActivity());

		type(scan, R.id.barcode3, "NOPE-1");
		click(scan, R.id.NextButton3);
		ProgressScreen p = follow(scan, ProgressScreen.class).get();
		waitFor(() -> p.findViewById(R.id.progress_button).getVisibility() == View.VISIBLE);
		// The error stays on the progress screen and its button only closes it, with no cart
		// opened.
		assertEquals("Error getting data from the server: Cannot find product NOPE-1", textOf(p.findViewById(R.id.progress_text)).trim());
		click(p, R.id.progress_button);
		assertTrue(p.isFinishing());
		assertNull(shadowOf(p).getNextStartedActivity());

		// an item of a division the user may not use opens the account page
		scan = startTransfer(login("drive@example.com", "drive123")).get();
		// P-9001 belongs to a division this second user may not use.
		type(scan, R.id.barcode3, "P-9001");
		click(scan, R.id.NextButton3);
		next(follow(scan, ProgressScreen.class).get(), MyWebView.class);
	}

	@Test
	public void dropdownItemAndTransactionGroupJoinTheCart() {
		ScanMenu3 scan = startTransfer(login("demo@example.com", "demo123")).get();
		// A list the server refused is fetched again on the next tap.
		prefs().edit().putString("login", "ghost").commit();
		click(scan, R.id.Dropdown3);
		assertEquals("received error from server: Unknown user ghost", awaitAlert());
		prefs().edit().putString("login", "demo_example_com").commit();
		click(scan, R.id.Dropdown3);
		pick("Safety Gloves");
		assertEquals("Safety Gloves", textOf(scan.findViewById(R.id.Dropdown3)).trim());
		click(scan, R.id.NextButton3);
		ProductsList5 cart = next(follow(scan, ProgressScreen.class).get(), ProductsList5.class);
		assertTrue(asked("search_products"));
		assertTrue(cartText(cart), cartText(cart).contains("P-4001"));

		click(cart, R.id.AddButton5);
		scan = next(cart, ScanMenu3.class);
		click(scan, R.id.GroupDropdown3);
		pick("Site Starter Pack");
		click(scan, R.id.NextButton3);
		cart = next(follow(scan, GroupProgressScreen.class).get(), ProductsList5.class);
		String shown = cartText(cart);
		// The group holds 2 of Safety Gloves, the glove line already held 1, and the group's other
		// two items come in at 10 each.
		assertTrue(shown, shown.contains("P-1001") && shown.contains("P-1002"));
		// the group's 2 gloves join the one already there; the others come with the group's quantity
		assertEquals(List.of("3", "10", "10"), qtys(cart));
	}

	@Test
	public void quantityChangesShowInThePreviewTotals() {
		ProductsList5 cart = add(startTransfer(login("demo@example.com", "demo123")).get(), "P-1001");
		click(cart, R.id.AddButton5);
		cart = add(next(cart, ScanMenu3.class), "P-2001");
		retype(cart, 0, "4");
		click(cart, R.id.PreviewButton5);
		assertEquals("Sales Ticket Preview", textOf(cart.findViewById(R.id.ProductListTitle5)).trim());
		String shown = cartText(cart);
		assertTrue(shown, shown.contains("4 box @ $12.50\n") && shown.contains("Price: \n$50.00\n"));
		// $50.00 for the bolts plus 1 can at $39.99 gives the $89.99 total, which is the last text
		// in the table.
		assertTrue(shown, shown.contains("1 can @ $39.99\n") && shown.endsWith("Total: \n$89.99\n"));
		click(cart, R.id.CancelButton25);
		assertEquals("Items In Transaction", textOf(cart.findViewById(R.id.ProductListTitle5)).trim());
		// Leaving the preview keeps the retyped quantity.
		assertEquals(List.of("4", "1"), qtys(cart));
	}

	@Test
	public void deletingLinesAndClearingEmptyTheCart() {
		SelectAction1 menu = login("demo@example.com", "demo123");
		ProductsList5 cart = add(startTransfer(menu).get(), "P-1001");
		click(cart, R.id.AddButton5);
		cart = add(next(cart, ScanMenu3.class), "P-1002");
		// an empty or zero quantity is not taken
		retype(cart, 1, "");
		// Typed after the empty text, a zero is also refused; the line count below shows the line
		// stays at 1.
		retype(cart, 1, "0");
		// View 1000 is clicked twice; after the first click one line remains, and after the second
		// the cart goes back to the main menu.
		click(cart, 1000);
		assertEquals(List.of("1"), qtys(cart));
		assertFalse(cartText(cart).contains("P-1001"));
		click(cart, 1000);
		menu = next(cart, SelectAction1.class);

		cart = add(startTransfer(menu).get(), "P-4001");
		click(cart, R.id.ClearButton5);
		menu = next(cart, SelectAction1.class);
		ScanMenu3 scan = startTransfer(menu).get();
		assertEquals(View.GONE, scan.findViewById(R.id.EnterIDButton4).getVisibility());
		// Neither the deleted lines nor the cleared cart changed the server's stock.
		assertEquals(500, server.stockAt("P-1001", "101"), 0);
		assertEquals(200, server.stockAt("P-4001", "101"), 0);
	}

	/** The property values the app holds for its cart lines: name|value|id|type. */
	private static List<String> lineProperties() throws Exception {
		DataBaseHelper db = new DataBaseHelper(app());
		db.openDatabase();
		// Reads the app's own database directly, so the check covers what the cart stored and not
		// what it shows.
		db.doSearch("select prop_name, prop_value, prop_id, prop_type from transaction_breakdown_p");
		List<String> out = new ArrayList<>();
		// getResult returns null once the rows run out, which ends the loop.
		for (String[] r; (r = db.getResult()) != null; ) out.add(String.join("|", r));
		db.closeDatabase();
		return out;
	}

	@Test
	public void transactionValuesArePresetOnLinesUnderThePropertysIdAndType() throws Exception {
		SelectAction1 menu = login("demo@example.com", "demo123");
		click(menu, R.id.InventoryTransaction1);
		pick("Issue To Site");
		click(menu, R.id.Warehouse1);
		pick("East Depot");
		type(menu, R.id.to1, "JOB-9");
		click(menu, R.id.Button1);
		TransactionProperties2 props = next(menu, TransactionProperties2.class);
		// View 101 is a transaction property field, filled in through the focused view like the
		// other forms.
		typeFocused(props, 101, "J-9");
		click(props, R.id.btnSubmit2);
		ProductsList5 cart = add(next(props, ScanMenu3.class), "P-1001");
		// P-1001 gets no property row, so the preset value is given only to items that have the
		// property.
		assertEquals(List.of(), lineProperties());
		// the Electrical item takes the transaction's Job Number, by typed id, group and search
		click(cart, R.id.AddButton5);
		cart = add(next(cart, ScanMenu3.class), "P-9001");
		// The row holds the value typed on the transaction form, with the property's id and type.
		assertEquals(List.of("Job Number|J-9|P6|text"), lineProperties());
		// After view 1001 is clicked, each route adds P-9001 again and the table still holds
		// exactly one row, so the value is not stored twice.
		click(cart, 1001);
		click(cart, R.id.AddButton5);
		ScanMenu3 scan = next(cart, ScanMenu3.class);
		click(scan, R.id.GroupDropdown3);
		pick("Wiring Set");
		click(scan, R.id.NextButton3);
		cart = next(follow(scan, GroupProgressScreen.class).get(), ProductsList5.class);
		assertEquals(List.of("Job Number|J-9|P6|text"), lineProperties());
		click(cart, 1001);
		click(cart, R.id.AddButton5);
		scan = next(cart, ScanMenu3.class);
		click(scan, R.id.SearchButton3);
		ProductSearch search = next(scan, ProductSearch.class);
		type(search, R.id.ProductSearch_Keywords, "P-9001");
		click(search, R.id.ProductSearch_Button);
		waitFor(() -> search.findViewById(1000) != null);
		click(search, 1000);
		cart = next(search, ProductsList5.class);
		assertEquals(List.of("Job Number|J-9|P6|text"), lineProperties());
		// The final cart holds P-1001 and one P-9001 line, each at quantity 1.
		assertEquals(List.of("1", "1"), qtys(cart));
	}

	private static Tag tag(String text) {
		// A null text gives a tag without an NDEF message, which the scan menu refuses.
		boolean isNdef = text != null;
		Bundle ndef = new Bundle();
		if (isNdef) ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createTextRecord("en", text)));
		ndef.putInt("ndefmaxlength", 137);
		ndef.putInt("ndefcardstate", 1);
		ndef.putInt("ndeftype", 2);
		// Tag has no public constructor, so its static factory is called by reflection.
		return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
				ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
				ClassParameter.from(int[].class, new int[] {isNdef ? 6 : 1}),
				ClassParameter.from(Bundle[].class, new Bundle[] {isNdef ? ndef : new Bundle()}),
				ClassParameter.from(long.class, 0L));
	}

	/** Touches a tag as the NFC service would: through the screen's foreground-dispatch intent. */
	private static void touch(ActivityController<?> screen, Tag tag) throws Exception {
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app());
		// The scan screen registered a pending intent for foreground dispatch; sending it produces
		// the activity start that the system would make for a tag.
		shadowOf(nfc).getIntent().send(app(), 0, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag));
		// The started intent is then given to the running screen as a new intent, as happens with
		// foreground dispatch.
		screen.newIntent(shadowOf(app()).getNextStartedActivity());
	}

	/** An iBeacon advertisement calibrated to -59 dBm at 1 m, of the company's uuid with each byte xor-ed with flip. */
	private static ScanRecord advert(int flip, int major, int minor) throws Exception {
		// Major and minor are written high byte first, the order Conversion.byteArrayToInteger
		// reads back, so 5101 comes back as 5101.
		byte[] b = {2, 1, 6, 26, (byte)0xFF, 0x4C, 0, 2, 0x15,
				(byte)0xE2, (byte)0xC5, 0x6D, (byte)0xB5, (byte)0xDF, (byte)0xFB, 0x48, (byte)0xD2,
				(byte)0xB0, 0x60, (byte)0xD0, (byte)0xF5, (byte)0xA7, 0x10, (byte)0x96, (byte)0xE0,
				(byte)(major >> 8), (byte)major, (byte)(minor >> 8), (byte)minor, (byte)0xC5};
		// Only indexes 9 to 24 change, so a flip of 0 leaves the advertisement as it is.
		for (int i = 9; i < 25; i++) b[i] ^= flip;
		// parseFromBytes is hidden in the platform API and is reached by reflection.
		return (ScanRecord)ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, b);
	}

	/** A company beacon heard at rssi dBm, in a scan result with a TX power field. */
	private static ScanResult beacon(int major, int minor, int rssi) throws Exception {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// The address ends with 10 plus the minor, so each minor is heard from its own device; the
		// TX power of -59 matches the advertisement's calibration.
		return new ScanResult(bt.getRemoteDevice("00:11:22:33:44:" + (10 + minor)), 1, 1, 0, 255, -59, rssi, 0, advert(0, major, minor), 0);
	}

	@Test
	public void nfcTagsAndBleBeaconsJoinTheCart() throws Exception {
		// The NFC hardware, the feature flag and the enabled adapter together let the scan menu
		// set up foreground dispatch.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(true);
		ActivityController<ScanMenu3> scan = startTransfer(login("demo@example.com", "demo123"));
		// The touch goes to the scan screen's controller, which must still be running to take the
		// new intent.
		touch(scan, tag(null));
		assertEquals("This tag is not ndef formatted", awaitAlert());
		touch(scan, tag("A-200"));
		ActivityController<ProductsList5> cart = follow(follow(scan.get(), ProgressScreen.class).get(), ProductsList5.class);
		touch(cart, tag("P-1002"));
		ProductsList5 list = next(follow(cart.get(), ProgressScreen.class).get(), ProductsList5.class);
		String shown = cartText(list);
		assertTrue(shown, shown.contains("Laser Level") && shown.contains("Wood Screw 50mm"));

		click(list, R.id.AddButton5);
		ScanMenu3 s = next(list, ScanMenu3.class);
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
		// With the adapter disabled, the BLE button only shows the alert and starts no scan.
		bt.disable();
		click(s, R.id.BLE3);
		assertEquals("Cannot scan BLE beacons: Your bluetooth is disabled - please enable it before starting to monitor bluetooth tagged assets", awaitAlert());
		bt.enable();
		// another company's beacon (its uuid differs from ours in the upper bits of each byte), and a
		// far one (-90 dBm) whose scan result has no TX power field: neither is taken
		shadowOf(bt.getBluetoothLeScanner()).addScanResult(new ScanResult(bt.getRemoteDevice("00:11:22:33:44:01"), 1, 1, 0, 255, -59, -60, 0, advert(0x10, 5101, 1), 0));
		// This ScanResult constructor takes no TX power, so the beacon is both far and without
		// that field.
		shadowOf(bt.getBluetoothLeScanner()).addScanResult(new ScanResult(bt.getRemoteDevice("00:11:22:33:44:02"), advert(0, 5103, 2), -90, 0));
		click(s, R.id.BLE3);
		// Ten seconds of main-looper time let the scan run to its end with neither beacon taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Did not find items with BLE beacon tags - please move closer and try again", awaitAlert());
		// the platform refuses the scan
		click(s, R.id.BLE3);
		// SCAN_FAILED_INTERNAL_ERROR has the value 3, which the alert reports.
		for (ScanCallback cb : shadowOf(bt.getBluetoothLeScanner()).getScanCallbacks()) cb.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
		assertEquals("Cannot scan BLE beacons: Bluetooth scan failed with error code 3", awaitAlert());

		// a beacon the server knows no item for
		shadowOf(bt.getBluetoothLeScanner()).addScanResult(beacon(9999, 3, -60));
		// The unknown beacon stays in the scanner's results and is heard by the next scan.
		click(s, R.id.BLE3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		BLEProgressScreen b = follow(s, BLEProgressScreen.class).get();
		waitFor(() -> b.findViewById(R.id.progress_button).getVisibility() == View.VISIBLE);
		// The server names the major it could not match, 9999.
		assertEquals("Error getting data from the server: No items carry the beacons 9999", textOf(b.findViewById(R.id.progress_text)).trim());

		shadowOf(bt.getBluetoothLeScanner()).addScanResult(beacon(5101, 1, -60));
		shadowOf(bt.getBluetoothLeScanner()).addScanResult(beacon(5103, 2, -60));
		click(s, R.id.BLE3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		list = next(follow(s, BLEProgressScreen.class).get(), ProductsList5.class);
		// The scan also still hears beacon 9999, and the cart gets A-100 and P-1002.
		shown = cartText(list);
		assertTrue(asked("get_product_info_ble"));
		// the rescanned Laser Level replaces its line: assets are single items
		assertTrue(shown, shown.contains("A-100") && shown.contains("P-1002") && shown.indexOf("A-200") == shown.lastIndexOf("A-200"));
	}

	@Test
	public void aLookupByBeaconTakesTheClosestOne() throws Exception {
		SelectAction1 menu = login("demo@example.com", "demo123");
		click(menu, R.id.Lookup1);
		ScanMenu3 s = next(menu, ScanMenu3.class);
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
		bt.enable();
		click(s, R.id.BLE3);
		// the farther beacon is heard first
		for (ScanCallback cb : shadowOf(bt.getBluetoothLeScanner()).getScanCallbacks()) {
			// RSSI -54 is weaker than -45, so 5101 is the farther beacon even though it comes
			// first.
			cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(5101, 1, -54));
			cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(5103, 2, -45));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(ProgressScreen.class.getName(), i.getComponent().getClassName());
		// The scan result the lookup passes on is the closest beacon's major, 5103.
		assertEquals("5103", i.getStringExtra("com.lanvelix.SCAN_RESULT"));
	}

	/** Follows a scan to its progress screen and leaves that screen before the server answers. */
	private <T extends Activity> T leaveEarly(Activity from, Class<T> cls) throws Exception {
		// The server's state is held in a private field, so reflection is used to reach it.
		Field f = StandInServer.class.getDeclaredField("store");
		f.setAccessible(true);
		// the stand-in answers under its state's lock, so holding it keeps the answer back
		synchronized (f.get(server)) {
			// Pause and stop happen while the server is blocked; leaving the synchronized block
			// lets it answer, and the caller's next then waits for the cart.
			return follow(from, cls).pause().stop().get();
		}
	}

	@Test
	public void groupAndBeaconLinesJoinTheCartWhenTheUserLeavesTheProgressScreen() throws Exception {
		ScanMenu3 scan = startTransfer(login("demo@example.com", "demo123")).get();
		click(scan, R.id.GroupDropdown3);
		pick("Site Starter Pack");
		click(scan, R.id.NextButton3);
		ProductsList5 cart = next(leaveEarly(scan, GroupProgressScreen.class), ProductsList5.class);
		// Into an empty cart the group's lines come in the group's own order, with the gloves' 2
		// last.
		assertEquals(List.of("10", "10", "2"), qtys(cart));

		click(cart, R.id.AddButton5);
		scan = next(cart, ScanMenu3.class);
		shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter.getDefaultAdapter().enable();
		shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(beacon(5101, 1, -60));
		click(scan, R.id.BLE3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Stopping the beacon progress screen early still adds its line to the cart.
		cart = next(leaveEarly(scan, BLEProgressScreen.class), ProductsList5.class);
		assertTrue(cartText(cart), cartText(cart).contains("A-100"));
	}
}
