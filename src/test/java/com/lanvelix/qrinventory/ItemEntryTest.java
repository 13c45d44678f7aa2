/*
 * Tests the three item-entry flows from the main menu against the test server: Initial Entry,
 * Initial Entry (Lumber) and Bulk Assets Entry. The helpers menu, newItem, stockExisting and scan
 * log in, pick a transaction type, type or scan an id, and follow ProgressScreen to the form it
 * opens. Each test fills a form, trips its validation alerts in order, submits, and then checks
 * the server for created items, custom fields, stock per location and the endpoints called. Some
 * tests also check values the app keeps in shared preferences, such as the last warehouse and
 * custom field defaults.
 */
package com.lanvelix.qrinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanvelix.qrreader.ProgressScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Issue 6: item entry from Initial Entry, Initial Entry (Lumber) and Bulk Assets Entry. */
public class ItemEntryTest extends AppTest {

	/** Logs in, chooses the transaction type on the main menu and goes on. */
	private static SelectAction1 menu(String user, String pw, String type) {
		SelectAction1 m = login(user, pw);
		click(m, R.id.InventoryTransaction1);
		pick(type);
		// The transaction type must be picked before Button1 is pressed, because the type decides
		// which screen comes next.
		click(m, R.id.Button1);
		return m;
	}

	/** Answers Yes to "This item already exists..." and returns the entry form it opens. */
	private static ProductEntry stockExisting(ProgressScreen p) {
		// The "already exists" popup appears only after the lookup, so the wait covers the dialog
		// being shown and its neutral button existing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL) != null);
		// The neutral button is the one that goes on to stock the existing item.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		return nextFocused(p, ProductEntry.class);
	}

	/** Types an unknown id on the scan menu and returns the new item form it leads to. */
	private static NewProductEntry newItem(ScanMenu3 s, String id) {
		type(s, R.id.barcode3, id);
		click(s, R.id.NextButton3);
		NewProductEntry n = nextFocused(nextFocused(s, ProgressScreen.class), NewProductEntry.class);
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()); // "Getting Data..." (FillArrays)
		return n;
	}

	/** Hands a scanned code to a screen whose scan button starts the camera. */
	private static void scan(Activity a, int button, String code) {
		// Granting the camera permission first lets the scan button start the scanner directly.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
		click(a, button);
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(MyCaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The scanner returns its code in the SCAN_RESULT extra of an OK result.
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	@Test
	public void stockingAKnownItemAddsItsQuantityAtTheLocation() {
		ScanMenu3 s = next(menu("demo@example.com", "demo123", "Initial Entry"), ScanMenu3.class);
		scan(s, R.id.ScanButton3, "P-1001");
		ProgressScreen p = nextFocused(s, ProgressScreen.class);
		ProductEntry e = stockExisting(p);
		assertEquals("Hex Bolt M8", textOf(e.findViewById(R.id.ProductEntry_Title)).trim());
		String form = textOf(e.findViewById(R.id.ProductEntry_MainLayout));
		// The form for a known inventory item asks for Condition but not for a serial number or a
		// photo.
		assertTrue(form, form.contains("Condition") && !form.contains("Serial Number") && !form.contains("Photo"));
		// An empty quantity is refused before location checks.
		type(e, R.id.ProductEntry_Qty, "");
		click(e, R.id.ProductEntry_Submit);
		assertEquals("Please enter a number in item quantity field", alertText());
		type(e, R.id.ProductEntry_Qty, "7");
		click(e, R.id.ProductEntry_LocType);
		pick("Permanent Location");
		click(e, R.id.ProductEntry_Warehouse);
		pick("Main Warehouse");
		click(e, R.id.ProductEntry_Submit);
		ProductEntrySuccess ok = next(e, ProductEntrySuccess.class);
		// The server is queried by warehouse code "101", the code the test expects for the
		// warehouse picked above.
		assertEquals(507.0, server.stockAt("P-1001", "101"), 0.001);
		// Stocking an existing item uses the submit_initial_entry2 endpoint, unlike a lumber
		// entry, which uses submit_initial_entry.
		assertTrue(server.requestedPaths().stream().anyMatch(x -> x.endsWith("/submit_initial_entry2")));
		click(ok, R.id.ProductSuccess_Button);
		Intent back = shadowOf(ok).getNextStartedActivity();
		// Closing the success screen goes back to the scan menu for the next item.
		assertEquals(ScanMenu3.class.getName(), back.getComponent().getClassName());

		// the next entry opens on the warehouse that the last one saved when it closed
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(e);
		scan(s, R.id.ScanButton3, "P-1002");
		// No warehouse is picked on this form; the assertion expects it to open on the saved one.
		e = stockExisting(nextFocused(s, ProgressScreen.class));
		assertEquals("Main Warehouse", textOf(e.findViewById(R.id.ProductEntry_Warehouse)).trim());
		click(e, R.id.ProductEntry_Submit);
		next(e, ProductEntrySuccess.class);
		assertEquals(301.0, server.stockAt("P-1002", "101"), 0.001);
	}

	@Test
	public void newAssetGetsItsCustomFieldsAndStock() {
		ScanMenu3 s = next(menu("demo@example.com", "demo123", "Initial Entry"), ScanMenu3.class);
		NewProductEntry n = newItem(s, "NEW-77");
		Spinner types = n.findViewById(R.id.spinnerItemType);
		// This login offers four item types, with Container in the fourth place.
		assertEquals(4, types.getAdapter().getCount());
		assertEquals("Container", types.getAdapter().getItem(3));
		assertTrue(server.requestedPaths().stream().anyMatch(x -> x.endsWith("/FillArrays")));
		type(n, R.id.itemName, "Torque Wrench");
		type(n, R.id.itemGroup, "Power Tools");
		// a refused first submit: the corrected one still sends an asset
		type(n, R.id.itemId, "A-100");
		click(n, R.id.NewProductEntry_Continue);
		assertEquals("Error submitting data: Item ID A-100 already exists", awaitAlert());
		type(n, R.id.itemId, "NEW-77");
		click(n, R.id.NewProductEntry_Continue);
		NewProductEntry2 c = nextFocused(n, NewProductEntry2.class);
		// The default for the Manufacturer field is kept in preferences under "cust_" plus the
		// field name and is shown in the custom field form.
		assertEquals("Acme Tools", prefs().getString("cust_Manufacturer", ""));
		assertTrue(textOf(c.findViewById(R.id.mainLayout4_2)).contains("Manufacturer : \nAcme Tools"));
		type(c, 15000, "A-100");
		click(c, 15002);
		// The click's result arrives asynchronously, so the test waits for the form text to change
		// before submitting.
		waitFor(() -> textOf(c.findViewById(R.id.mainLayout4_2)).contains("12/31/2026"));
		click(c, R.id.btnSubmit4_2);
		ProductEntry e = nextFocused(c, ProductEntry.class);
		// Both custom fields reach the server, the default one as well as the one filled in by the
		// click.
		assertEquals("12/31/2026", server.customField("NEW-77", "Warranty Until"));
		assertEquals("Acme Tools", server.customField("NEW-77", "Manufacturer"));
		click(e, R.id.ProductEntry_LocType);
		pick("Permanent Location");
		click(e, R.id.ProductEntry_Warehouse);
		pick("East Depot");
		click(e, R.id.ProductEntry_Submit);
		next(e, ProductEntrySuccess.class);
		assertTrue(server.itemExists("NEW-77"));
		// No quantity is typed for the new asset, and it is stocked as 1 at the depot's code
		// "102".
		assertEquals(1.0, server.stockAt("NEW-77", "102"), 0.001);
	}

	@Test
	public void lumberEntryBuildsTheIdFromPoLineAndDate() {
		NewLumberEntry l = next(menu("drive@example.com", "drive123", "Initial Entry (Lumber)"), NewLumberEntry.class);
		type(l, R.id.POEntry, "PO 4411");
		type(l, R.id.LineEntry, "2");
		click(l, R.id.NewLumberEntry_Continue);
		// The id needs the PO, the line and a date, so a missing date is refused first.
		assertEquals("Please enter all info for item ID", alertText());
		click(l, R.id.BtnSelDate);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 2 is the third month, and the label shows
		// month/day/two-digit year.
		d.updateDate(2025, 2, 7);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("03/07/25", textOf(l.findViewById(R.id.LabelSelDate)).trim());
		click(l, R.id.NewLumberEntry_Continue);
		// With the id complete, the next check is that every size, species and grade spinner has a
		// selection.
		assertEquals("Please select all parameters for item name", alertText());
		for (int id : new int[] {R.id.spinnerWidth, R.id.spinnerHeight, R.id.spinnerLength, R.id.spinnerSpecies, R.id.spinnerGrade})
			((Spinner) l.findViewById(id)).setSelection(1);
		// Idling the main looper delivers the spinners' selection callbacks before Continue reads
		// them.
		ShadowLooper.idleMainLooper();
		click(l, R.id.NewLumberEntry_Continue);
		NewProductEntry2 c = nextFocused(l, NewProductEntry2.class);
		// The id joins, with hyphens, the PO with its space removed, the line number and the
		// picked date as six digits (month, day, year).
		assertTrue(server.itemExists("PO4411-2-030725"));
		assertEquals("PO4411-2-030725", textOf(c.findViewById(R.id.itemID4_2)).trim());
		// The name joins the choices from the five spinners with hyphens.
		assertEquals("2-4-8-df-#2", textOf(c.findViewById(R.id.itemName4_2)).trim());
		ViewGroup form = c.findViewById(R.id.mainLayout4_2);
		for (int i = 0; i < form.getChildCount(); i++)
			if (form.getChildAt(i) instanceof Spinner) ((Spinner) form.getChildAt(i)).setSelection(1);
		ShadowLooper.idleMainLooper();
		click(c, R.id.btnSubmit4_2);
		ProductEntry e = nextFocused(c, ProductEntry.class);
		assertEquals("Douglas Fir", server.customField("PO4411-2-030725", "Species"));
		type(e, R.id.ProductEntry_Qty, "12");
		click(e, R.id.ProductEntry_LocType);
		pick("Self");
		click(e, R.id.ProductEntry_Submit);
		next(e, ProductEntrySuccess.class);
		// A "Self" location stores stock under the login name with its punctuation turned into
		// underscores.
		assertEquals(12.0, server.stockAt("PO4411-2-030725", "drive_example_com"), 0.001);
		assertTrue(server.requestedPaths().stream().anyMatch(x -> x.endsWith("/submit_initial_entry")));
		// the next new item starts as an inventory item, as the lumber was
		NewProductEntry n = newItem(next(menu("drive@example.com", "drive123", "Initial Entry"), ScanMenu3.class), "NEW-99");
		// The item type spinner opens on Inventory, the type of the lumber item entered before.
		assertEquals("Inventory", ((Spinner) n.findViewById(R.id.spinnerItemType)).getSelectedItem());
	}

	@Test
	public void bulkAssetsJoinTheCartAndAreCreatedOnSubmit() {
		SelectAction1 m = login("demo@example.com", "demo123");
		click(m, R.id.InventoryTransaction1);
		pick("Bulk Assets Entry");
		// Bulk asset entry needs a warehouse on the menu before Button1, and each new asset is
		// stocked there.
		click(m, R.id.Warehouse11);
		pick("Main Warehouse");
		click(m, R.id.Button1);
		ScanMenu3 s = next(m, ScanMenu3.class);
		scan(s, R.id.ScanButton3, "A-100");
		ProgressScreen known = nextFocused(s, ProgressScreen.class);
		// A serial that is already an asset stays on the progress screen with a message and is not
		// added to the cart.
		waitFor(() -> textOf(known.findViewById(R.id.progress_text)).contains("This asset already exists in the database"));
		scan(s, R.id.ScanButton3, "SN-5001");
		nextFocused(nextFocused(s, ProgressScreen.class), ProductsList5.class);
		scan(s, R.id.ScanButton3, "SN-5002");
		ProductsList5 cart = nextFocused(nextFocused(s, ProgressScreen.class), ProductsList5.class);
		String rows = textOf(cart.findViewById(R.id.TableLayout5));
		// The cart lists only the new serials and has no quantity column, since each asset counts
		// as one.
		assertTrue(rows, rows.contains("SN-5001") && rows.contains("SN-5002") && !rows.contains("A-100") && !rows.contains("Qty"));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		LocationManager lm = (LocationManager) cart.getSystemService(Context.LOCATION_SERVICE);
		click(cart, R.id.SubmitButton5);
		// The position is sent only after the cart has registered a listener; a fix sent earlier
		// would reach no one.
		waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
		for (String provider : lm.getAllProviders()) {
			Location here = new Location(provider);
			here.setLatitude(40.7);
			here.setLongitude(-74.0);
			shadowOf(lm).simulateLocation(here);
		}
		Success6 done = next(cart, Success6.class);
		assertEquals("Transaction was submitted successfully!", textOf(done.findViewById(R.id.Success6_Message)).trim());
		assertTrue(server.requestedPaths().stream().anyMatch(x -> x.endsWith("/submit_bulk_assets")));
		assertEquals(1.0, server.stockAt("SN-5001", "101"), 0.001);
		assertEquals(1.0, server.stockAt("SN-5002", "101"), 0.001);
		// The last logged transaction is the bulk entry, with one line for each scanned serial.
		StandInServer.Logged t = server.transactions().get(server.transactions().size() - 1);
		assertEquals("Bulk Assets Entry", t.type());
		assertEquals(2, t.lines().size());
	}

	@Test
	public void stockEntryRefusesMissingLocationAndShowsServerErrors() {
		ScanMenu3 s = next(menu("demo@example.com", "demo123", "Initial Entry"), ScanMenu3.class);
		type(s, R.id.barcode3, "A-100");
		click(s, R.id.NextButton3);
		ProductEntry e = stockExisting(nextFocused(s, ProgressScreen.class));
		// An asset's stock form hides the quantity, because an asset has no quantity to enter.
		assertEquals(View.GONE, e.findViewById(R.id.ProductEntry_QtyLayout).getVisibility());
		click(e, R.id.ProductEntry_Submit);
		// Submit checks the location type first, then the warehouse for a permanent location, then
		// the name for a remote site.
		assertEquals("Please, select location type", alertText());
		click(e, R.id.ProductEntry_LocType);
		pick("Permanent Location");
		click(e, R.id.ProductEntry_Submit);
		assertEquals("Please, select warehouse", alertText());
		click(e, R.id.ProductEntry_LocType);
		pick("Remote Site");
		click(e, R.id.ProductEntry_Submit);
		assertEquals("Please, enter or scan in name of remote site or person, or container ID", alertText());
		// The form's own scan button fills the remote site field with the scanned code.
		scan(e, R.id.ProductEntry_Scan, "JOB-9");
		assertEquals("JOB-9", textOf(e.findViewById(R.id.ProductEntry_Edit)).trim());
		click(e, R.id.ProductEntry_Submit);
		// The server refuses to stock an asset that already has a location, so no stock reaches
		// the site and no next screen starts.
		assertEquals("Item A-100 is already at Main Warehouse", awaitAlert());
		assertEquals(0.0, server.stockAt("A-100", "JOB-9"), 0.001);
		assertEquals(null, shadowOf(e).getNextStartedActivity());
	}

	@Test
	public void itemTypesAndFieldDefaultsFollowTheVersionFlags() {
		// a short version offers neither asset assemblies nor containers, nor stores field defaults
		NewProductEntry n = newItem(next(menu("basic@example.com", "basic123", "Initial Entry"), ScanMenu3.class), "NEW-88");
		Spinner types = n.findViewById(R.id.spinnerItemType);
		// This login offers only two item types.
		assertEquals(2, types.getAdapter().getCount());
		types.setSelection(1);
		ShadowLooper.idleMainLooper();
		// A comma as the decimal separator is refused; only digits and a point are accepted.
		type(n, R.id.purchasePrice, "12,50");
		click(n, R.id.NewProductEntry_Continue);
		assertEquals("Purchase Price must be numeric. It can contain only digits and decimal point!", alertText());
		type(n, R.id.purchasePrice, "12.50");
		type(n, R.id.itemName, "Gear Ratio 3:1");
		type(n, R.id.itemId, "P-1001");
		click(n, R.id.NewProductEntry_Continue);
		// The server's duplicate-id check runs only after local validation passes.
		assertEquals("Error submitting data: Item ID P-1001 already exists", awaitAlert());
		type(n, R.id.itemId, "NEW-88");
		click(n, R.id.NewProductEntry_Continue);
		NewProductEntry2 c = nextFocused(n, NewProductEntry2.class);
		// This login keeps no field defaults and submits no custom fields, yet the item is still
		// created.
		assertEquals("", prefs().getString("cust_Manufacturer", ""));
		assertTrue(!textOf(c.findViewById(R.id.mainLayout4_2)).contains("Acme Tools"));
		click(c, R.id.btnSubmit4_2);
		nextFocused(c, ProductEntry.class);
		assertTrue(server.itemExists("NEW-88"));
		assertTrue(server.requestedPaths().stream().noneMatch(x -> x.endsWith("/submit_custom_fields")));

		// a container has no custom fields: OK:0 goes straight on to the stock entry
		n = newItem(next(menu("demo@example.com", "demo123", "Initial Entry"), ScanMenu3.class), "CRATE-5");
		ListAdapter names = ((AutoCompleteTextView) n.findViewById(R.id.itemName)).getAdapter();
		List<Object> suggested = new ArrayList<>();
		for (int i = 0; i < names.getCount(); i++) suggested.add(names.getItem(i));
		// Name suggestions include the item created earlier in this test, so the list reflects
		// items saved to the server.
		assertTrue(suggested.toString(), suggested.contains("Gear Ratio 3:1") && suggested.contains("Hex Bolt M8"));
		types = n.findViewById(R.id.spinnerItemType);
		assertEquals("Asset-Type Assembly", types.getAdapter().getItem(2));
		// Index 3 selects a container, and index 2 is Asset-Type Assembly on this login.
		types.setSelection(3);
		ShadowLooper.idleMainLooper();
		// A container has no custom fields, so Continue goes straight to the stock form without
		// the custom field screen.
		click(n, R.id.NewProductEntry_Continue);
		ProductEntry e = nextFocused(n, ProductEntry.class);
		// A container's stock form hides the quantity, as an asset's does.
		assertEquals(View.GONE, e.findViewById(R.id.ProductEntry_QtyLayout).getVisibility());
		assertTrue(server.itemExists("CRATE-5"));
	}
}
