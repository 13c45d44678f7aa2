/*
 * Drives the main menu screen (SelectAction1) under Robolectric against the server the tests run
 * against, checking what each button downloads, shows, stores and opens. Helpers read the expected
 * data from the seed file named by the standin.seed system property, count rows in the app's own
 * SQLite database, and work the list dialogs that the menu's dropdowns open. pick() clicks a
 * button and then calls choose(), which reads the dialog's rows through choices(). pressNext()
 * checks both the next screen and the "action" preference that Next leaves behind. Login, click,
 * next and the alert helpers come from AppTest.
 */
package com.lanvelix.qrinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanvelix.qrreader.ProgressScreenLookup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Issue 4: the main menu: update forms, start a transaction, verify an employee, menu and home buttons. */
public class MainMenuTest extends AppTest {

	/** The stand-in's seed records that start with prefix, split into fields. */
	private static List<String[]> seed(String prefix) throws Exception {
		// Seed lines are pipe-separated with the record kind first, and the -1 limit keeps
		// trailing empty fields so indexes such as 11 stay valid when the last fields are blank.
		// Matching the prefix plus "|" keeps a longer kind that merely starts with the prefix out.
		// A prefix may span fields, as "prop|p" does.
		List<String[]> out = new ArrayList<>();
		for (String l : Files.readAllLines(Paths.get(System.getProperty("standin.seed"))))
			if (l.startsWith(prefix + "|")) out.add(l.split("\\|", -1));
		return out;
	}

	/** The names of the seed's items of one type, in seed order. */
	private static List<String> items(String type) throws Exception {
		List<String> out = new ArrayList<>();
		// Field 4 holds the item's type and field 2 its name, and the assembly dropdown assertions
		// compare against these names.
		for (String[] it : seed("item")) if (it[4].equals(type)) out.add(it[2]);
		return out;
	}

	/** Rows of the app's local table, where the condition holds (null: all). */
	private static long rows(String table, String where) {
		// Opens the database read-only and closes it on each call, so the count sees what the app
		// has committed; a null condition counts every row.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("qrinventory.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try { return DatabaseUtils.queryNumEntries(db, table, where); } finally { db.close(); }
	}

	/** The rows of the list dialog on screen, once one shows. */
	private static List<String> choices() {
		List<String> out = new ArrayList<>();
		// Polls until the newest alert dialog is showing with a list, then copies each adapter
		// item's text. Rows are added only on the pass that returns true, so a retried poll leaves
		// no partial list.
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d == null || !d.isShowing() || d.getListView() == null) return false;
			ListAdapter ad = d.getListView().getAdapter();
			for (int i = 0; i < ad.getCount(); i++) out.add(ad.getItem(i).toString());
			return true;
		});
		return out;
	}

	private static void choose(String row) {
		// Fails with the missing row as the message when the dialog doesn't list it. Idling the
		// main looper lets the click's handler finish before the caller goes on.
		int i = choices().indexOf(row);
		assertTrue(row, i >= 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		ShadowLooper.idleMainLooper();
	}

	private static void pick(Activity a, int button, String row) {
		click(a, button);
		choose(row);
	}

	/** Next, then the screen it opens and the action it set. */
	private static void pressNext(SelectAction1 a, Class<? extends Activity> screen, String action) {
		click(a, R.id.Button1);
		next(a, screen);
		assertEquals(action, prefs().getString("action", ""));
	}

	/**
	 * After Update Forms, each local table must hold one row per matching seed record, and the
	 * type dropdown must list the seeded names sorted alphabetically. For example, a property
	 * whose field 11 is "Red::Blue" adds two value rows, while an empty field adds none, because
	 * splitting "" would give one empty element. The second login checks that the drive account's
	 * update requests the get_form_update path.
	 */
	@Test
	public void updateFormsReplacesTheLocalTablesAndTheTypeListShowsThem() throws Exception {
		SelectAction1 a = login("demo@example.com", "demo123");
		click(a, R.id.UpdateFormsButton1);
		assertEquals("Transaction forms were downloaded successfully!", awaitAlert());
		assertTrue(server.requestedPaths().contains("/QRInventoryWebv2/get_form_update2"));
		assertEquals(seed("ttype").size(), rows("transaction_types", null));
		assertEquals(seed("warehouse").size(), rows("warehouse", null));
		// The kinds p, c and t each have a properties table and a prop_values table, named with
		// that letter as prefix.
		for (String kind : new String[] {"p", "c", "t"}) {
			List<String[]> props = seed("prop|" + kind);
			int values = 0;
			for (String[] p : props) values += p[11].isEmpty() ? 0 : p[11].split("::").length;
			assertEquals(props.size(), rows(kind + "_properties", null));
			assertEquals(values, rows(kind + "_prop_values", null));
		}
		List<String> names = new ArrayList<>();
		for (String[] t : seed("ttype")) names.add(t[2]);
		Collections.sort(names);
		click(a, R.id.InventoryTransaction1);
		assertEquals(names, choices());

		click(login("drive@example.com", "drive123"), R.id.UpdateFormsButton1);
		assertEquals("Transaction forms were downloaded successfully!", awaitAlert());
		assertTrue(server.requestedPaths().contains("/QRInventoryWebv2/get_form_update"));
	}

	@Test
	public void aFailedUpdateKeepsTheLocalForms() throws Exception {
		SelectAction1 a = login("demo@example.com", "demo123");
		click(a, R.id.UpdateFormsButton1);
		awaitAlert();
		// Replacing the stored login makes the next update fail on the server. The table count
		// staying at the seed size shows that the failed download leaves the earlier forms in
		// place.
		prefs().edit().putString("login", "ghost").commit();
		click(a, R.id.UpdateFormsButton1);
		assertEquals("received error from server: Unknown user ghost", awaitAlert());
		assertEquals(seed("ttype").size(), rows("transaction_types", null));
	}

	/**
	 * A transfer refuses Next until both From and To are chosen and differ. Main Warehouse to East
	 * Depot is then stored with ids 101 and 102, and FromID keeps the From side's id.
	 */
	@Test
	public void warehouseTransferNeedsBothSidesAndGoesToScanning() {
		SelectAction1 a = login("demo@example.com", "demo123");
		pick(a, R.id.InventoryTransaction1, "Transfer Between Warehouses");
		click(a, R.id.Button1);
		assertEquals("Please Select From Location", alertText());
		pick(a, R.id.Warehouse1, "East Depot");
		click(a, R.id.Button1);
		assertEquals("Please Select To Location", alertText());
		click(a, R.id.Warehouse11);
		assertEquals(List.of("East Depot"), choices()); // to_group East
		choose("East Depot");
		click(a, R.id.Button1);
		assertEquals("Your from and to values for transfer transaction are the same - please correct this.", alertText());
		pick(a, R.id.Warehouse1, "Main Warehouse");
		pressNext(a, ScanMenu3.class, "transaction");
		assertEquals("101", prefs().getString("FromID", ""));
		assertEquals(1, rows("transactions", "trans_type_id='TT03' and from_id='101' and to_id='102'"));
	}

	/**
	 * Issue To Site needs a typed To site before Next and then opens the transaction properties
	 * form. Bulk and plain initial entry go to scanning with their own action, and the lumber
	 * variant opens NewLumberEntry while still setting initial_entry.
	 */
	@Test
	public void nextOpensTheScreenEachTypeNeeds() {
		SelectAction1 a = login("demo@example.com", "demo123");
		pick(a, R.id.InventoryTransaction1, "Issue To Site");
		pick(a, R.id.Warehouse1, "Main Warehouse");
		click(a, R.id.Button1);
		assertEquals("Please fill out where do you want to transfer this item", alertText());
		type(a, R.id.to1, "JOB-7");
		pressNext(a, TransactionProperties2.class, "transaction"); // Job Number is a transaction property
		pick(a, R.id.InventoryTransaction1, "Bulk Assets Entry");
		pick(a, R.id.Warehouse11, "Main Warehouse");
		pressNext(a, ScanMenu3.class, "bulk_initial_entry");
		pick(a, R.id.InventoryTransaction1, "Initial Entry");
		pressNext(a, ScanMenu3.class, "initial_entry");
		pick(a, R.id.InventoryTransaction1, "Initial Entry (Lumber)");
		pressNext(a, NewLumberEntry.class, "initial_entry");
	}

	/**
	 * Build Assembly lists the seed's "assembly" items for its To side. Add To Assembly lists the
	 * "aassembly" items and then opens AssemblyList with the chosen assembly's component list and
	 * id in preferences. For Remove From Assembly the From side comes from a scan: the scanned id
	 * AA-2 shows as the name Service Van 2, and that id becomes FromID.
	 */
	@Test
	public void assemblyTypesPickFromTheServersAssemblies() throws Exception {
		SelectAction1 a = login("demo@example.com", "demo123");
		pick(a, R.id.InventoryTransaction1, "Build Assembly");
		pick(a, R.id.Warehouse1, "Main Warehouse");
		click(a, R.id.Warehouse11);
		assertEquals(items("assembly"), choices()); // Build Assembly: inventory assemblies
		choose("Fastener Kit");
		pressNext(a, ScanMenu3.class, "transaction");
		pick(a, R.id.InventoryTransaction1, "Add To Assembly");
		pick(a, R.id.Warehouse1, "Main Warehouse");
		click(a, R.id.Warehouse11);
		assertEquals(items("aassembly"), choices());
		choose("Service Van 1");
		click(a, R.id.Button1);
		next(a, AssemblyList.class);
		assertEquals("CL-1", prefs().getString("compListID", ""));
		assertEquals("AA-1", prefs().getString("assemblyID", ""));
		// Remove From Assembly: a scanned From assembly is one of the asset assemblies, as its dropdown lists
		pick(a, R.id.InventoryTransaction1, "Remove From Assembly");
		pick(a, R.id.Warehouse11, "Main Warehouse");
		grant(Manifest.permission.CAMERA);
		click(a, R.id.btnFromScan11);
		// Waits until the capture activity has been started, then hands the menu a RESULT_OK
		// carrying the scanned code.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AA-2"));
		assertEquals("Service Van 2", textOf(a.findViewById(R.id.Warehouse1)).trim());
		pressNext(a, ScanMenu3.class, "transaction");
		assertEquals("AA-2", prefs().getString("FromID", ""));
	}

	@Test
	public void aScannedSiteFillsTheFromSide() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		SelectAction1 a = login("demo@example.com", "demo123");
		pick(a, R.id.InventoryTransaction1, "Return From Site");
		pick(a, R.id.Warehouse11, "Main Warehouse");
		click(a, R.id.Button1);
		assertEquals("Please fill out from where  do you want to transfer this item", alertText());
		click(a, R.id.btnFromScan1);
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(MyCaptureActivity.class.getName(), scan.getComponent().getClassName());
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://qr.example/loc/JOB-7"));
		assertEquals("JOB-7", ((TextView)a.findViewById(R.id.from1)).getText().toString());
		pressNext(a, ScanMenu3.class, "transaction");
		assertEquals("JOB-7", prefs().getString("FromID", ""));
	}

	@Test
	public void anEmployeeIsVerifiedBeforeACheckOut() {
		SelectAction1 a = login("demo@example.com", "demo123");
		pick(a, R.id.InventoryTransaction1, "Check Out To Employee");
		pick(a, R.id.Warehouse1, "Main Warehouse");
		click(a, R.id.Button1);
		assertEquals("Please fill out to whom do you want to transfer this item", alertText());
		type(a, R.id.to1, "E999");
		click(a, R.id.Button1);
		assertEquals("Employee E999 was not found in the database - please enter correct employee ID", awaitAlert());
		type(a, R.id.to1, "E100");
		pressNext(a, ScanMenu3.class, "transaction");
		assertEquals(1, rows("transactions", "to_id='E100'"));
		// Two verify calls, one for E999 and one for E100.
		assertEquals(2, Collections.frequency(server.requestedPaths(), "/QRInventoryWebv2/verify"));
		// A required Customer property: the customer is the To side, nobody is verified.
		pick(a, R.id.InventoryTransaction1, "Sale To Customer");
		pick(a, R.id.Warehouse1, "Main Warehouse");
		pressNext(a, TransactionProperties2.class, "transaction");
		assertEquals(1, rows("transactions", "to_id='customer'"));
		assertEquals(2, Collections.frequency(server.requestedPaths(), "/QRInventoryWebv2/verify"));
	}

	@Test
	public void eachMenuButtonOpensItsScreenAndHomeComesBack() {
		SelectAction1 a = login("demo@example.com", "demo123");
		Object[][] buttons = {{R.id.Lookup1, ScanMenu3.class, "lookup"}, {R.id.Lookup11, ScanMenu3.class, "lookup1"},
				{R.id.MyItemsBtn, ProgressScreenLookup.class, "myitems"}, {R.id.Procore1, ScanMenu3.class, "procore_drawing"},
				{R.id.LookupA, AssetStock.class, ""}, {R.id.PDF1, PdfSignature.class, ""},
				{R.id.RecentTransactions1, PastTransactions.class, ""}};
		int homes = 0;
		for (Object[] b : buttons) {
			// Clearing the action first means a button that sets none is checked against "", not
			// against the previous button's value.
			prefs().edit().putString("action", "").commit();
			assertEquals(View.VISIBLE, a.findViewById((Integer)b[0]).getVisibility());
			click(a, (Integer)b[0]);
			Activity screen = next(a, (Class<? extends Activity>)b[1]);
			assertEquals(b[2], prefs().getString("action", ""));
			// Only screens with a home button are taken back. Home must start the menu with
			// FLAG_ACTIVITY_CLEAR_TOP so the screens above it are dropped.
			if (screen.findViewById(R.id.b_home) == null) continue;
			click(screen, R.id.b_home);
			assertTrue((shadowOf(screen).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			next(screen, SelectAction1.class);
			homes++;
		}
		assertEquals(3, homes); // My items, Asset stock, Recent transactions
		// An account without these rights must have the PDF, Procore and transaction buttons GONE,
		// not merely invisible.
		SelectAction1 v = login("viewer", "viewer1"); // read-only, no optional screens
		for (int id : new int[] {R.id.PDF1, R.id.Procore1, R.id.InventoryTransaction1})
			assertEquals(View.GONE, v.findViewById(id).getVisibility());
	}
}
