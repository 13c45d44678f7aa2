/*
 * Walks the item look-up screens through Robolectric: stock by scan, the user's own items,
 * assembly stock and component needs, item details with images, PDFs and field edits, component
 * drill-down, product search and asset stock. Most tests log in, open ScanMenu3 from a main-menu
 * button, and type or scan an id. The flow then passes through ProgressScreen to the result
 * screen, and the test polls until that screen's text holds an expected part. Assertions compare
 * the flattened text of a layout with the server's stock, custom fields, file bytes and request
 * paths. Several tests end by rewriting the stored login to an unknown user and checking the
 * server's error.
 */
package com.lanvelix.qrinventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.lanvelix.qrreader.ProgressScreen;
import com.lanvelix.qrreader.ProgressScreenLookup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** Issue 7, jobs 1-4: item stock, my items, assemblies, item details, components, search, asset stock. */
public class LookupTest extends AppTest {

	/** From the main menu's button (Lookup1 = stock, Lookup11 = details) to the screen the typed id opens. */
	private static <T extends Activity> T lookUp(SelectAction1 menu, int button, String id, Class<T> cls) {
		click(menu, button);
		ScanMenu3 s = next(menu, ScanMenu3.class);
		type(s, R.id.barcode3, id);
		click(s, R.id.NextButton3);
		// The path has two hops: ScanMenu3 opens ProgressScreen, which then opens the requested
		// result screen.
		return nextFocused(nextFocused(s, ProgressScreen.class), cls);
	}

	private static String shown(Activity a, int id) {
		return textOf(a.findViewById(id));
	}

	private static String waitShown(Activity a, int id, String part) {
		// Polls until the text contains part, so the load is done before the whole text is read
		// and returned.
		waitFor(() -> shown(a, id).contains(part));
		return shown(a, id);
	}

	private static View cell(Activity a, int table, int row, int col) {
		// Row and column count children of the table and of that row, with any header row counted
		// as row 0.
		return ((ViewGroup)((ViewGroup)a.findViewById(table)).getChildAt(row)).getChildAt(col);
	}

	private static ProductSearch search(ScanMenu3 s, String field, String keywords) {
		click(s, R.id.SearchButton3);
		ProductSearch p = next(s, ProductSearch.class);
		find(p, field, keywords);
		return p;
	}

	private static void find(ProductSearch p, String field, String keywords) {
		Spinner sp = p.findViewById(R.id.spinnerWhat);
		// Selects the spinner entry whose text equals field; a field with no matching entry leaves
		// the selection as it was.
		for (int i = 0; i < sp.getCount(); i++) if (field.equals(sp.getItemAtPosition(i))) sp.setSelection(i);
		// The looper is idled so work queued by the selection runs before the keywords are typed.
		ShadowLooper.idleMainLooper();
		type(p, R.id.ProductSearch_Keywords, keywords);
		click(p, R.id.ProductSearch_Button);
	}

	/** The look-up screen, opened again for a login the server doesn't know, shows the server's error. */
	private static void refusesUnknownUser(Class<? extends Activity> screen) {
		// commit writes synchronously, so the reopened screen reads the unknown login.
		prefs().edit().putString("login", "ghost").commit();
		// A focus gain is sent so the new screen does what it does on focus, as in the other
		// tests.
		Robolectric.buildActivity(screen).setup().get().getWindow().getDecorView().dispatchWindowFocusChanged(true);
		assertEquals("received error from server: Unknown user ghost", awaitAlert());
	}

	@Test
	public void itemStockByScanAndMyItems() {
		SelectAction1 menu = login("demo@example.com", "demo123");
		click(menu, R.id.Lookup1);
		ScanMenu3 s = next(menu, ScanMenu3.class);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
		click(s, R.id.ScanButton3);
		Intent scan = shadowOf(s).getNextStartedActivity();
		assertEquals(MyCaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The scanned URL is reduced to P-2001 before the look-up.
		shadowOf(s).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://qr.example/items/P-2001"));
		ProgressScreenLookup stock = nextFocused(nextFocused(s, ProgressScreen.class), ProgressScreenLookup.class);
		String text = waitShown(stock, R.id.LayoutLookup, "Main Warehouse");
		assertEquals(40.0, server.stockAt("P-2001", "101"), 0);
		// Main Warehouse's 40 is split by Color into 25 Blue and 15 Red.
		assertTrue(text, text.contains("P-2001\nLocation\nQty\nMain Warehouse\n40\nColor\nBlue\n25\nRed\n15\n"));

		click(menu, R.id.MyItemsBtn);
		ProgressScreenLookup mine = nextFocused(menu, ProgressScreenLookup.class);
		text = waitShown(mine, R.id.LayoutLookup, "Safety Gloves");
		// My items are read from the location named after the stored login.
		assertEquals(5.0, server.stockAt("P-4001", "demo_example_com"), 0);
		assertTrue(text, text.contains("My Inventory\nItem\nQty\nP-4001 - Safety Gloves\n5\n"));
		assertTrue(server.requestedPaths().contains("/QRInventoryWebv2/PrepareListLoc"));
	}

	@Test
	public void unknownOrMissingItemIsReported() {
		SelectAction1 menu = login("demo@example.com", "demo123");
		click(menu, R.id.Lookup1);
		ScanMenu3 s = next(menu, ScanMenu3.class);
		// An empty id is refused on the menu with an alert.
		click(s, R.id.NextButton3);
		assertTrue(alertText().startsWith("Please enter either barcode number or item ID"));
		type(s, R.id.barcode3, "NOPE-1");
		click(s, R.id.NextButton3);
		ProgressScreen p = nextFocused(s, ProgressScreen.class);
		// Errors show on the progress screen itself: its button becomes visible and its text
		// carries the server's message.
		waitFor(() -> p.findViewById(R.id.progress_button).getVisibility() == View.VISIBLE);
		assertEquals("Error getting data from the server: Cannot find product NOPE-1", shown(p, R.id.progress_text).trim());
		assertFalse(server.itemExists("NOPE-1"));
	}

	@Test
	public void assemblyStockRecalculatesAndOpensComponentStock() {
		SelectAction1 menu = login("demo@example.com", "demo123");
		LookupAssembly la = lookUp(menu, R.id.Lookup1, "K-500", LookupAssembly.class);
		waitShown(la, R.id.TableLayout10, "Main Warehouse");
		assertEquals("K-500 - Fastener Kit", shown(la, R.id.title10).trim());
		// Main Warehouse holds 5 kits and parts for min(500/2, 300/3) = 100 more.
		assertEquals("Main Warehouse\n5  \n100  \n", textOf(((ViewGroup)la.findViewById(R.id.TableLayout10)).getChildAt(1)));
		// Column 3 of the first data row opens that warehouse's assembly details.
		cell(la, R.id.TableLayout10, 1, 3).performClick();

		AssemblyDetails ad = nextFocused(la, AssemblyDetails.class);
		String text = waitShown(ad, R.id.TableLayout11, "P-1002");
		assertEquals("5", shown(ad, R.id.onhand11).trim());
		// Before any recalculation the table is for one kit. P-1001 needs 2 per kit, so 2 in
		// total, and 500 on hand leaves 498.
		assertTrue(text, text.contains("P-1001  \nHex Bolt M8  \n2  \n2  \n500  \n498  \n"));
		// 2x is not a number, so the Needed field is refused with an alert.
		type(ad, R.id.needed11, "2x");
		click(ad, R.id.recalculate11);
		assertEquals("Please enter a number in Needed field", alertText());
		type(ad, R.id.needed11, "200");
		click(ad, R.id.recalculate11);
		// For 200 kits, P-1001 needs 2 × 200 = 400 of the 500 on hand, leaving 100. P-1002 needs 3
		// × 200 = 600 of 300, leaving -300, so a shortage shows as a negative number.
		text = waitShown(ad, R.id.TableLayout11, "-300");
		assertTrue(text, text.contains("P-1001  \nHex Bolt M8  \n2  \n400  \n500  \n100  \n"));
		assertTrue(text, text.contains("P-1002  \nWood Screw 50mm  \n3  \n600  \n300  \n-300  \n"));
		assertEquals("Req. for 200", shown(ad, R.id.label11).trim());

		// Column 0 of the first component row opens that item's stock, which lists stock held in
		// assemblies next to the warehouses.
		cell(ad, R.id.TableLayout11, 1, 0).performClick();
		ProgressScreenLookup stock = nextFocused(ad, ProgressScreenLookup.class);
		text = waitShown(stock, R.id.LayoutLookup, "East Depot");
		assertEquals(4.0, server.stockAt("P-1001", "AA-3"), 0);
		assertTrue(text, text.startsWith("P-1001\n"));
		assertTrue(text, text.contains("Assembly: AA-3 - Job Trailer\n4\nEast Depot\n50\nMain Warehouse\n500\n"));

		// With the login rewritten, recalculating on the screen already open also returns the
		// server's unknown-user error.
		prefs().edit().putString("login", "ghost").commit();
		click(ad, R.id.recalculate11);
		assertEquals("received error from server: Unknown user ghost", awaitAlert());
		refusesUnknownUser(LookupAssembly.class);
	}

	@Test
	public void itemDetailsShowUpdateAndOpenImageAndPdf() throws Exception {
		SelectAction1 menu = login("demo@example.com", "demo123");
		Lookup1 d = lookUp(menu, R.id.Lookup11, "A-100", Lookup1.class);
		String text = waitShown(d, R.id.LinearLayout12, "Manufacturer");
		assertEquals("Acme Tools", server.customField("A-100", "Manufacturer"));
		assertTrue(text, text.contains("Item ID\nA-100\nName\nCordless Drill\n"));
		assertTrue(text, text.contains("Manufacturer\nAcme Tools\nWarranty Until\n12/31/2026\nPhoto\nManual\nInternal Code\nTL-0100\n"));
		// Weight is not listed in the read view, though it is one of the editable fields below.
		assertFalse(text, text.contains("Weight"));

		// Photo (ext 1) is image 0: ItemImage loads it through Download.
		d.findViewById(0).performClick();
		ItemImage img = nextFocused(d, ItemImage.class);
		waitFor(() -> ((ZoomableImageView)img.findViewById(R.id.image1)).getDrawable() instanceof BitmapDrawable);
		// Only the PNG's bounds are decoded; the shown bitmap must have the downloaded file's
		// width.
		byte[] png = server.fileBytes("imgDrill100");
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(png, 0, png.length, o);
		assertEquals(o.outWidth, ((BitmapDrawable)((ZoomableImageView)img.findViewById(R.id.image1)).getDrawable()).getBitmap().getWidth());
		assertTrue(server.requestedPaths().contains("/QRInventoryWebv2/Download"));

		// Manual (ext 3) is image 1: the PDF is saved and handed to a viewer.
		d.findViewById(1).performClick();
		waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
		Intent view = shadowOf(d).getNextStartedActivity();
		// The viewer intent is typed application/pdf and points through the qrinventory.provider
		// authority. The file named by its last path segment in the app's files directory must
		// equal the server's bytes.
		assertEquals("application/pdf", view.getType());
		assertEquals("qrinventory.provider", view.getData().getAuthority());
		assertArrayEquals(server.fileBytes("pdfManualDrill"),
				Files.readAllBytes(new File(d.getFilesDir(), view.getData().getLastPathSegment()).toPath()));

		// Lookup1Button1 turns on editing and Lookup1Button3 submits.
		click(d, R.id.Lookup1Button1);
		// Editable fields in order: Manufacturer 100, Warranty Until 101, Weight (kg) 102.
		typeFocused(d, 100, "Northwind");
		typeFocused(d, 102, "3.5");
		click(d, R.id.Lookup1Button3);
		assertEquals("Item information was updated successfully", awaitAlert());
		assertEquals("Northwind", server.customField("A-100", "Manufacturer"));
		assertEquals("3.5", server.customField("A-100", "Weight (kg)"));
		// Warranty Until was not typed, so it keeps its value while the two typed fields change.
		assertEquals("12/31/2026", server.customField("A-100", "Warranty Until"));
	}

	@Test
	public void badFieldValuesAreRefusedAndReadOnlyUsersCannotEdit() throws Exception {
		SelectAction1 menu = login("demo@example.com", "demo123");
		Lookup1 d = lookUp(menu, R.id.Lookup11, "A-100", Lookup1.class);
		waitShown(d, R.id.LinearLayout12, "Manufacturer");
		click(d, R.id.Lookup1Button1);
		// A date field takes only mm/dd/yyyy; the number check on Weight is reached only once the
		// date is valid.
		typeFocused(d, 101, "soon");
		click(d, R.id.Lookup1Button3);
		assertEquals("Please enter dates in mm/dd/yyyy format", awaitAlert());
		typeFocused(d, 101, "01/15/2027");
		typeFocused(d, 102, "heavy");
		click(d, R.id.Lookup1Button3);
		assertEquals("Please enter a number in Weight (kg) field", awaitAlert());
		// Neither refusal sent anything: Warranty keeps its value and no submit_custom_fields
		// request was made.
		assertEquals("12/31/2026", server.customField("A-100", "Warranty Until"));
		assertFalse(server.requestedPaths().contains("/QRInventoryWebv2/submit_custom_fields"));
		// A picked photo the gallery holds no file for is refused (A-101's empty Photo is field 2).
		Lookup1 e = lookUp(menu, R.id.Lookup11, "A-101", Lookup1.class);
		waitShown(e, R.id.LinearLayout12, "Manufacturer");
		click(e, R.id.Lookup1Button1);
		pickPhoto(e, 4002, false);
		assertTrue(alertText().startsWith("File  does not exist or empty."));

		SelectAction1 viewer = login("viewer", "viewer1");
		Lookup1 v = lookUp(viewer, R.id.Lookup11, "A-100", Lookup1.class);
		waitShown(v, R.id.LinearLayout12, "Manufacturer");
		// A read-only user sees the details but has no edit button.
		assertEquals(View.GONE, v.findViewById(R.id.Lookup1Button1).getVisibility());
		refusesUnknownUser(Lookup1.class);
	}

	@Test
	public void componentsDrillIntoSubAssembly() {
		SelectAction1 menu = login("demo@example.com", "demo123");
		Lookup1 d = lookUp(menu, R.id.Lookup11, "K-600", Lookup1.class);
		waitShown(d, R.id.LinearLayout12, "Site Kit");
		// For an assembly the components button is shown.
		assertEquals(View.VISIBLE, d.findViewById(R.id.Lookup1Button4).getVisibility());
		click(d, R.id.Lookup1Button4);
		Lookup2 c = nextFocused(d, Lookup2.class);
		String text = waitShown(c, R.id.TableLayout12, "K-500");
		assertEquals("Components of K-600 - Site Kit", shown(c, R.id.title13).trim());
		assertTrue(text, text.contains("  K-500  \nFastener Kit  \n1  \n  P-4001  \nSafety Gloves  \n4  \n"));
		// Row 2's P-4001 cell has no click listener, while row 1's K-500 cell has one and reloads
		// the same screen with K-500's components.
		assertFalse(cell(c, R.id.TableLayout12, 2, 0).hasOnClickListeners());
		cell(c, R.id.TableLayout12, 1, 0).performClick();
		text = waitShown(c, R.id.TableLayout12, "P-1002");
		assertEquals("Components of K-500 - Fastener Kit", shown(c, R.id.title13).trim());
		assertTrue(text, text.contains("  P-1001  \nHex Bolt M8  \n2  \n  P-1002  \nWood Screw 50mm  \n3  \n"));
		refusesUnknownUser(Lookup2.class);
	}

	@Test
	public void searchByFieldThenStockDetailsOrCart() {
		SelectAction1 menu = login("demo@example.com", "demo123");
		click(menu, R.id.UpdateFormsButton1);
		// Transaction forms are downloaded before any search.
		assertEquals("Transaction forms were downloaded successfully!", awaitAlert());

		click(menu, R.id.Lookup1);
		ProductSearch p = search(next(menu, ScanMenu3.class), "Item Group", "fasteners");
		String text = waitShown(p, R.id.ProductSearch_Layout, "P-1002");
		assertEquals("Item ID: P-1001\nItem Name: Hex Bolt M8\nItem ID: P-1002\nItem Name: Wood Screw 50mm\n", text);
		// Lowercase p-20 still matches, and the first result, view 1000, opens P-2001's stock.
		find(p, "Item ID", "p-20");
		waitShown(p, R.id.ProductSearch_Layout, "White Paint 5L");
		p.findViewById(1000).performClick();
		ProgressScreenLookup stock = nextFocused(p, ProgressScreenLookup.class);
		assertTrue(waitShown(stock, R.id.LayoutLookup, "Color").startsWith("P-2001\nLocation\nQty\nMain Warehouse\n40\n"));

		click(menu, R.id.Lookup11);
		// A Manufacturer search for northwind finds P-1001, whose Manufacturer field on the server
		// is Northwind.
		p = search(next(menu, ScanMenu3.class), "Manufacturer", "northwind");
		assertEquals("Item ID: P-1001\nItem Name: Hex Bolt M8\n", waitShown(p, R.id.ProductSearch_Layout, "P-1001"));
		p.findViewById(1000).performClick();
		Lookup1 d = nextFocused(p, Lookup1.class);
		assertTrue(waitShown(d, R.id.LinearLayout12, "Manufacturer").contains("Manufacturer\nNorthwind\n"));
		assertEquals("Northwind", server.customField("P-1001", "Manufacturer"));

		click(menu, R.id.InventoryTransaction1);
		pick("Receive Stock");
		click(menu, R.id.Warehouse11);
		pick("Main Warehouse");
		click(menu, R.id.Button1);
		p = search(next(menu, ScanMenu3.class), "Item Name", "solvent");
		waitShown(p, R.id.ProductSearch_Layout, "P-3001");
		// Inside a Receive Stock transaction, picking a result puts it in the cart with quantity 1
		// instead of opening a look-up.
		p.findViewById(1000).performClick();
		ProductsList5 cart = next(p, ProductsList5.class);
		text = shown(cart, R.id.TableLayout5);
		assertTrue(text, text.contains("ID: \nP-3001\nItem: \nCleaning Solvent 1L\nQty: \n1\n"));
		assertTrue(server.itemExists("P-3001"));
	}

	@Test
	public void assetStockListsAssetsByKeywords() {
		SelectAction1 menu = login("demo@example.com", "demo123");
		click(menu, R.id.LookupA);
		AssetStock a = next(menu, AssetStock.class);
		type(a, R.id.AssetStock_Keywords, "drill");
		click(a, R.id.AssetStock_Button);
		// Results are grouped by asset name, with one block per location giving its quantity and
		// asset ids.
		assertEquals("Cordless Drill\nLOC.: \nEast Depot\nQTY: \n1\nIDs: \nA-101\nLOC.: \nMain Warehouse\nQTY: \n1\nIDs: \nA-100\n",
				waitShown(a, R.id.AssetStock_Layout, "A-100"));
		assertEquals(1.0, server.stockAt("A-101", "102"), 0);
		type(a, R.id.AssetStock_Keywords, "laptop");
		click(a, R.id.AssetStock_Button);
		// Two laptops at one location show as QTY 2, with both ids listed.
		assertEquals("Laptop\nLOC.: \nMain Warehouse\nQTY: \n2\nIDs: \nA-300\nA-301\n", waitShown(a, R.id.AssetStock_Layout, "A-301"));
	}

	@Test
	public void emptySearchKeywordsAreRefused() {
		SelectAction1 menu = login("demo@example.com", "demo123");
		click(menu, R.id.LookupA);
		AssetStock a = next(menu, AssetStock.class);
		// Keywords made only of <> or '& are refused like empty ones, and neither search reaches
		// the server.
		type(a, R.id.AssetStock_Keywords, "<>");
		click(a, R.id.AssetStock_Button);
		assertEquals("Please, enter the beginning of asset ID or name", alertText());
		click(menu, R.id.Lookup1);
		search(next(menu, ScanMenu3.class), "Item Name", "'&");
		assertEquals("Please, enter keywords to search for an item", alertText());
		assertFalse(server.requestedPaths().contains("/QRInventoryWebv2/asset_stock"));
		assertFalse(server.requestedPaths().contains("/QRInventoryWebv2/search_products"));
	}
}
