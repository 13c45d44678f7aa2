/*
 * Drives the list screens end to end through Robolectric: the assembly component list, the crib
 * request list and its cart, recent transactions, and area drawings with the image viewer. Each
 * test logs in, moves through the main menu by clicks and spinner picks, and takes the next
 * started activity. It then polls with waitFor until background loads have filled a view, and
 * compares the flattened view text and the server's recorded stock, transactions and request
 * paths. Private helpers wrap the repeated steps: answering a camera scan, sending a focus gain,
 * choosing a transaction type and warehouse, waiting for table rows and reading a Success alert.
 */
package com.lanvelix.qrinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanvelix.procore.ProcoreDrawings;
import com.lanvelix.qrreader.ProgressScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import standin.StandInServer;

/** Issue 7, jobs 5-8: assembly component list, crib request list, recent transactions, drawings. */
public class ListsTest extends AppTest {

	/** Clicks a scan button and hands back the code as the camera would. */
	private static void scan(Activity a, View button, String code) {
		// Camera permission is granted before the click so the scan button can go to the capture
		// screen. waitFor polls until a start is recorded, and the peek leaves that intent in
		// place for the get that follows. The code comes back under the SCAN_RESULT extra.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
		button.performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent camera = shadowOf(a).getNextStartedActivity();
		// Only the class name's ending is checked, so any capture class whose name ends in
		// CaptureActivity passes.
		assertTrue(camera.getComponent().getClassName().endsWith("CaptureActivity"));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	private static void focus(Activity a) {
		// Sends a window-focus gain to the decor view, as after returning from another window;
		// tests call it where the screen is expected to act on regaining focus.
		a.getWindow().getDecorView().dispatchWindowFocusChanged(true);
	}

	/** Main menu: chooses a transaction type and its From warehouse. */
	private static void startTransaction(SelectAction1 m, String type, String from) {
		click(m, R.id.InventoryTransaction1);
		pick(type);
		// The warehouse step is skipped when from is null, which the crib request flow passes.
		if (from != null) {
			click(m, R.id.Warehouse1);
			pick(from);
		}
	}

	private static ViewGroup componentTable(AssemblyList a, int rows) {
		ViewGroup t = a.findViewById(R.id.AssemblyListTableLayout);
		// The table holds a header row (Component, Qty, ID) besides the component rows, so rows =
		// 3 waits for four children.
		waitFor(() -> t.getChildCount() == rows + 1);
		return t;
	}

	private static String successMessage() {
		// Waits for the newest alert to be showing and titled Success, so an earlier error alert
		// still on record is not taken for the result.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Success".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private StandInServer.Logged lastLogged() {
		List<StandInServer.Logged> log = server.transactions();
		// Returns the newest entry; with an empty log, get(-1) throws IndexOutOfBoundsException.
		return log.get(log.size() - 1);
	}

	@Test
	public void componentListTakesTypedAndScannedIdsForOneOrSeveralAssemblies() {
		SelectAction1 m = login("demo@example.com", "demo123");
		startTransaction(m, "Add To Assembly", "Main Warehouse");
		// Warehouse11 picks the destination assembly, here Service Van 1, before Button1 opens its
		// component list.
		click(m, R.id.Warehouse11);
		pick("Service Van 1");
		click(m, R.id.Button1);
		AssemblyList a = nextFocused(m, AssemblyList.class);
		ViewGroup t = componentTable(a, 3);
		// The header is followed by one block per component, with name, quantity and unit and an
		// empty ID field.
		assertEquals("Component\nQty\nID\n\nCordless Drill\n 1 each\n\nLaser Level\n 1 each\n\nSafety Gloves\n 10 pair\n\n", textOf(t));
		typeFocused(a, 500, "A-100");
		// The first line's ID is typed and the second is scanned; the scanned URL ends up as A-200
		// in field 501, the last segment of the path.
		scan(a, a.findViewById(1001), "https://qr.example/items/A-200");
		assertEquals("A-200", textOf(a.findViewById(501)).trim());
		click(a, R.id.AssemblyListSubmitButton);
		assertEquals("Transaction was submitted successfully!", successMessage());
		// Each ID moves one unit into assembly AA-1, and A-100 no longer has stock at location
		// 101.
		assertEquals(1, server.stockAt("A-100", "AA-1"), 0);
		assertEquals(1, server.stockAt("A-200", "AA-1"), 0);
		assertEquals(0, server.stockAt("A-100", "101"), 0);
		assertEquals("Add To Assembly", lastLogged().type());

		// Several assemblies: the list is that of the chosen one (Van 2), not of Van 1 filled above.
		startTransaction(m, "Add To Multiple Assemblies", "Main Warehouse");
		// Scanning AA-2 raises an alert whose positive button is pressed, and the main looper is
		// idled so that the click's work runs before Button1 is clicked.
		scan(m, m.findViewById(R.id.btnToScan11), "AA-2");
		((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		click(m, R.id.Button1);
		AssemblyList b = nextFocused(m, AssemblyList.class);
		componentTable(b, 3);
		// Ids 500, 501 and 502 must each still be an EditText, one per component line.
		for (int i = 0; i < 3; i++) assertTrue("line " + i + " is open", b.findViewById(500 + i) instanceof EditText);
		typeFocused(b, 500, "NOPE-1");
		typeFocused(b, 502, "P-4001");
		click(b, R.id.AssemblyListSubmitButton);
		// A single unknown ID makes the whole submit fail with the server's message.
		assertEquals("Error submitting transaction: Cannot find product NOPE-1", awaitAlert());
		// Clearing the bad ID leaves only P-4001 on the third line, and that submit is accepted.
		typeFocused(b, 500, "");
		click(b, R.id.AssemblyListSubmitButton);
		assertEquals("Transaction was submitted successfully!", successMessage());
		// 10 units reach AA-2 and 190 remain at location 101. The log entry carries the
		// multi-assembly type and AA-2 as its destination.
		assertEquals(10, server.stockAt("P-4001", "AA-2"), 0);
		assertEquals(190, server.stockAt("P-4001", "101"), 0);
		assertEquals("Add To Multiple Assemblies", lastLogged().type());
		assertEquals("AA-2", lastLogged().toId());
	}

	@Test
	public void componentListRefusesNoIdsAndUnknownIds() {
		SelectAction1 m = login("demo@example.com", "demo123");
		startTransaction(m, "Add To Assembly", "Main Warehouse");
		click(m, R.id.Warehouse11);
		pick("Service Van 2");
		click(m, R.id.Button1);
		AssemblyList a = nextFocused(m, AssemblyList.class);
		componentTable(a, 3);
		// The log size is taken here so the final count measures only this test's submits.
		int logged = server.transactions().size();
		click(a, R.id.AssemblyListSubmitButton);
		// Submitting with no IDs typed yields this alert instead of a success.
		assertEquals("New did not add any new items to this assembly!", awaitAlert());
		typeFocused(a, 500, "NOPE-1");
		typeFocused(a, 501, "A-301");
		click(a, R.id.AssemblyListSubmitButton);
		assertEquals("Error submitting transaction: Cannot find product NOPE-1", awaitAlert());
		// the corrected list is sent whole again: the line already taken stays done
		typeFocused(a, 500, "A-100");
		click(a, R.id.AssemblyListSubmitButton);
		assertEquals("Transaction was submitted successfully!", successMessage());
		assertEquals(1, server.stockAt("A-100", "AA-2"), 0);
		assertEquals(1, server.stockAt("A-301", "AA-2"), 0);
		// The three submits add exactly two log entries in all.
		assertEquals(logged + 2, server.transactions().size());
	}

	/** Main menu -> Crib Items Inventory Request -> its Needed By date -> the crib list. */
	private static CribItemsList openCribList() {
		SelectAction1 m = login("demo@example.com", "demo123");
		startTransaction(m, "Crib Items Inventory Request", null);
		click(m, R.id.Button1);
		TransactionProperties2 p = nextFocused(m, TransactionProperties2.class);
		// Clicking view 500 opens the Needed By date picker. DatePicker months count from 0, and
		// the looper is idled so the confirmed date is applied before submitting.
		click(p, 500);
		DatePickerDialog d = (DatePickerDialog)ShadowDialog.getLatestDialog();
		d.updateDate(2026, 5, 30);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		click(p, R.id.btnSubmit2);
		CribItemsList c = nextFocused(p, CribItemsList.class);
		// the user leaves the screen while the list downloads and comes back after it is done
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(c);
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(c);
		focus(c);
		ViewGroup list = c.findViewById(R.id.CribLayout);
		waitFor(() -> list.getChildCount() > 0);
		// No alert is expected after the return, and the list must already hold rows.
		assertNull(alertText());
		return c;
	}

	@Test
	public void cribListTakesNumbersIntoTheCartAndShowsThemOnReturn() {
		CribItemsList c = openCribList();
		ViewGroup list = c.findViewById(R.id.CribLayout);
		// A group heading is followed by one block per item with ID, name, an empty quantity field
		// and its unit.
		assertEquals("PPE\nID: \nP-4002\nItem: \nSafety Glasses\nQty: \n\neach\nID: \nP-4001\nItem: \nSafety Gloves\nQty: \n\npair\n", textOf(list));
		click(c, R.id.CribSubmitButton);
		assertEquals("Please enter quantities to the items that you want to order", awaitAlert());
		// A non-numeric quantity counts as none and gets the same refusal as an empty list.
		typeFocused(c, 0, "two");
		click(c, R.id.CribSubmitButton);
		assertEquals("Please enter quantities to the items that you want to order", awaitAlert());

		typeFocused(c, 0, "2");
		typeFocused(c, 1, "5");
		focus(c); // e.g. after the notification shade: typed quantities stay shown
		assertEquals("2", textOf(c.findViewById(0)).trim());
		click(c, R.id.CribSubmitButton);
		// Valid quantities open the cart ProductsList5, which lists each item with the typed
		// quantity.
		ProductsList5 cart = nextFocused(c, ProductsList5.class);
		ViewGroup lines = cart.findViewById(R.id.TableLayout5);
		waitFor(() -> textOf(lines).contains("Safety Gloves"));
		assertTrue(textOf(lines), textOf(lines).contains("P-4002\nItem: \nSafety Glasses\nQty: \n2\n")
				&& textOf(lines).contains("P-4001\nItem: \nSafety Gloves\nQty: \n5\n"));
		// Back on the crib list after the cart, both typed quantities are still in their fields.
		focus(c);
		assertEquals("2", textOf(c.findViewById(0)).trim());
		assertEquals("5", textOf(c.findViewById(1)).trim());
		// a cleared quantity takes the item off the request
		typeFocused(c, 1, "");
		click(c, R.id.CribSubmitButton);
		ViewGroup left = nextFocused(c, ProductsList5.class).findViewById(R.id.TableLayout5);
		waitFor(() -> textOf(left).contains("Safety Glasses"));
		assertFalse(textOf(left), textOf(left).contains("Safety Gloves"));
		// Across both submits and every focus change, the crib list was requested from the server
		// only once.
		assertEquals(1, server.requestedPaths().stream().filter(p -> p.endsWith("/get_crib_list")).count());
	}

	@Test
	public void recentTransactionsAreGroupedByDateAndTypeWithTheirOptions() {
		SelectAction1 m = login("demo@example.com", "demo123");
		click(m, R.id.RecentTransactions1);
		PastTransactions p = nextFocused(m, PastTransactions.class);
		Spinner dates = p.findViewById(R.id.spinnerTransDate);
		ViewGroup table = p.findViewById(R.id.TableLayout15);
		waitFor(() -> table.getChildCount() > 1);
		// Two dates are offered and the first one is selected; its table holds one Issue To Site
		// group with a single line.
		assertEquals(2, dates.getCount());
		assertEquals("2025-03-04", dates.getItemAtPosition(0));
		assertEquals("Item\nQty\nIssue To Site\nWood Screw 50mm (P-1002)\n25\n", textOf(table));
		// Clicking view 2000 shows an alert with that transaction's Job Number.
		table.findViewById(2000).performClick();
		assertEquals("Job Number: J-7", alertText());

		// Choosing the second date reloads the table. waitFor looks for the new type heading
		// before the full text is compared.
		dates.setSelection(1);
		waitFor(() -> textOf(table).contains("Receive Stock"));
		assertEquals("Item\nQty\nReceive Stock\nHex Bolt M8 (P-1001)\n100\nWood Screw 50mm (P-1002)\n50\n", textOf(table));
		table.findViewById(2002).performClick();
		assertEquals("Bin: A2", alertText());
	}

	@Test
	public void recentTransactionsSayWhenThereAreNone() {
		SelectAction1 m = login("viewer", "viewer1");
		click(m, R.id.RecentTransactions1);
		PastTransactions p = nextFocused(m, PastTransactions.class);
		assertEquals("There are no recent transactions to show", awaitAlert());
		// With nothing to show, only the header row remains.
		assertEquals(1, ((ViewGroup)p.findViewById(R.id.TableLayout15)).getChildCount());
	}

	private static ScanMenu3 drawingsMenu() {
		SelectAction1 m = login("demo@example.com", "demo123");
		click(m, R.id.Procore1);
		return next(m, ScanMenu3.class);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void drawingsOfAnAreaAreListedAndOpened() {
		ScanMenu3 s = drawingsMenu();
		type(s, R.id.barcode3, "AREA-1");
		click(s, R.id.NextButton3);
		ProcoreDrawings d = nextFocused(s, ProcoreDrawings.class);
		ViewGroup table = d.findViewById(R.id.TableLayout25P);
		waitFor(() -> table.getChildCount() == 2);
		assertEquals("Level 1 Floor Plan\nLevel 1 Electrical\n", textOf(table));
		// the names' column fits on the screen
		View name = ((ViewGroup)table.getChildAt(0)).getChildAt(1);
		// The names column's layout width must be smaller than the display width in pixels.
		assertTrue(name.getLayoutParams().width < d.getResources().getDisplayMetrics().widthPixels);
		// Clicking view 1 opens a drawing in ItemImage, and the recorded DRW-102.png request shows
		// which file was fetched.
		table.findViewById(1).performClick();
		ItemImage img = nextFocused(d, ItemImage.class);
		View iv = img.findViewById(R.id.image1);
		waitFor(() -> ((android.widget.ImageView)iv).getDrawable() != null);
		Bitmap bm = ((BitmapDrawable)((android.widget.ImageView)iv).getDrawable()).getBitmap();
		// The bitmap keeps the drawing's 800 by 600 pixels.
		assertEquals(800, bm.getWidth());
		assertEquals(600, bm.getHeight());
		assertTrue(server.requestedPaths().contains("/procore/drawing/DRW-102.png"));
	}

	@Test
	public void imageViewerWithNothingToShowSaysSoOnce() {
		// Built with no intent extras, the viewer has nothing to load.
		ItemImage img = Robolectric.buildActivity(ItemImage.class).setup().get();
		focus(img);
		assertEquals("Not enough information to process request", awaitAlert());
		// A second focus gain must not raise the alert again, so the message appears once only.
		focus(img); // the alert closed
		assertNull(alertText());
	}

	@Test
	public void scannedAreaCodeAndAreasWithoutDrawings() {
		ScanMenu3 s = drawingsMenu();
		// A scanned area URL is reduced to AREA-2, whose area has one drawing.
		scan(s, s.findViewById(R.id.ScanButton3), "https://site.example/areas/AREA-2");
		ProcoreDrawings d = nextFocused(s, ProcoreDrawings.class);
		ViewGroup table = d.findViewById(R.id.TableLayout25P);
		waitFor(() -> table.getChildCount() == 1);
		assertEquals("Roof Plan\n", textOf(table));

		type(s, R.id.barcode3, "AREA-9");
		click(s, R.id.NextButton3);
		ProcoreDrawings none = nextFocused(s, ProcoreDrawings.class);
		assertEquals("There are no drawings for this area in Procore", awaitAlert());
		assertEquals(0, ((ViewGroup)none.findViewById(R.id.TableLayout25P)).getChildCount());
		// closing the message gives the screen focus again; the list is not asked for anew
		for (View root : WindowManagerGlobal.getInstance().getWindowViews())
			if (root.isShown() && root.findViewById(R.id.alert_ok_button) != null) root.findViewById(R.id.alert_ok_button).performClick();
		focus(none);
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Only two list requests were made, one per area, so the refocus after closing did not
		// fetch again.
		assertEquals(2, server.requestedPaths().stream().filter(p -> p.endsWith("/app_drawing_list")).count());
	}

	@Test
	public void notAuthorizedItemOpensTheAccountPage() {
		SelectAction1 m = login("fieldtech@example.com", "tech2024");
		click(m, R.id.Lookup1);
		ScanMenu3 s = next(m, ScanMenu3.class);
		type(s, R.id.barcode3, "P-9001");
		click(s, R.id.NextButton3);
		// Looking up P-9001 for this user goes from the progress screen on to MyWebView.
		ProgressScreen ps = nextFocused(s, ProgressScreen.class);
		MyWebView w = nextFocused(ps, MyWebView.class);
		// The progress screen finishes itself once it has handed over to the web view.
		assertTrue(ps.isFinishing());
		WebView web = w.findViewById(R.id.webview);
		// The page address is saved under isn_key2, and that same value is the web view's last
		// loaded URL.
		assertEquals("https://qrinventory.example:8443/QRInventoryWebv2/account", prefs().getString("isn_key2", ""));
		assertEquals(prefs().getString("isn_key2", ""), shadowOf(web).getLastLoadedUrl());
	}
}
