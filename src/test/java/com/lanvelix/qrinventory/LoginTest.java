/*
 * Covers the login paths through Robolectric: typed credentials, credentials scanned from a QR
 * code, refusal of empty or wrong input, logout clearing the form, and setting a server address
 * with a code. Checks read the shared preferences the app writes and the request paths the server
 * records. Each scan is answered by returning a SCAN_RESULT extra for the capture intent the login
 * screen started.
 */
package com.lanvelix.qrinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Issue 3: log in, log in by scanning, log out, set the server. */
public class LoginTest extends AppTest {

	@Test
	public void loginStoresTheUsersValuesAndOpensTheMenu() {
		login("demo@example.com", "demo123");
		// The stored login has the @ and the dot turned into underscores, while reallogin keeps
		// the name as typed. The division list is stored as id::name pairs joined by semicolons.
		assertEquals("demo_example_com", prefs().getString("login", ""));
		assertEquals("demo@example.com", prefs().getString("reallogin", ""));
		assertEquals("Y", prefs().getString("priv", ""));
		assertTrue(prefs().getString("program_version", "").startsWith("2"));
		assertEquals("1::Main Division;2::East Division", prefs().getString("divisions", ""));
	}

	@Test
	public void wrongPasswordAndEmptyFieldsAreRefused() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(a, R.id.LoginButton);
		// Empty fields are refused first, with their own message.
		assertEquals("Please enter your username and password", alertText());
		type(a, R.id.username, "demo@example.com");
		type(a, R.id.password, "wrong");
		click(a, R.id.LoginButton);
		String msg = awaitAlert();
		assertTrue(msg, msg.startsWith("Error logging in: "));
		// A failed login starts no activity and stores no login.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		assertEquals("", prefs().getString("login", ""));
	}

	private static LoginActivity scan(String code) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(a, R.id.btnLoginScan);
		Intent scan = shadowOf(a).getNextStartedActivity();
		// The scan button must launch MyCaptureActivity itself.
		assertEquals(MyCaptureActivity.class.getName(), scan.getComponent().getClassName());
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		return a;
	}

	@Test
	public void scannedLoginCodeLogsIn() {
		// The code holds the user and password split by ::. A valid code logs in and stores that
		// user's rtoken value.
		next(scan("drive@example.com::drive123"), SelectAction1.class);
		assertEquals("drive_example_com", prefs().getString("login", ""));
		assertEquals("rt-drive-0042", prefs().getString("rtoken", ""));
	}

	@Test
	public void scannedCodeWithoutSeparatorIsRefused() {
		scan("demo@example.com");
		// A code without the :: separator is refused with an alert.
		assertEquals("Incorrect format of lgin QR code", awaitAlert());
	}

	@Test
	public void logoutEmptiesTheFormForTheNextStart() {
		login("demo@example.com", "demo123");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Before logout the form is prefilled with the last user's name; after logout a fresh
		// start shows both fields empty.
		assertEquals("demo@example.com", ((android.widget.EditText)a.findViewById(R.id.username)).getText().toString());
		click(a, R.id.LogoutButton);
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("", ((android.widget.EditText)again.findViewById(R.id.username)).getText().toString());
		assertEquals("", ((android.widget.EditText)again.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void settingTheServerChecksTheCodeAndRoutesLaterCalls() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.SettingsButton);
		EnterCode a = next(login, EnterCode.class);
		type(a, R.id.EnterCodeURL, "https://inventory.example:8443");
		type(a, R.id.EnterCodeCode, "LANV01");
		click(a, R.id.EnterCodeSubmit);
		// A URL and code pair that the check rejects leaves EnterCodeURL unset.
		assertEquals("The data you submitted are incorrect - please try again.", awaitAlert());
		assertEquals("", prefs().getString("EnterCodeURL", ""));

		EnterCode b = Robolectric.buildActivity(EnterCode.class).setup().get();
		type(b, R.id.EnterCodeURL, "https://qrinventory.example:8443");
		type(b, R.id.EnterCodeCode, "LANV01");
		click(b, R.id.EnterCodeSubmit);
		assertEquals("URL was set successfully!", awaitAlert());
		assertEquals("https://qrinventory.example:8443", prefs().getString("EnterCodeURL", ""));
		login("demo@example.com", "demo123");
		// The following login goes to /QRInventoryWeb/applogin, so later calls use the saved URL.
		assertTrue(server.requestedPaths().contains("/QRInventoryWeb/applogin"));

		EnterCode c = Robolectric.buildActivity(EnterCode.class).setup().get();
		type(c, R.id.EnterCodeURL, "");
		click(c, R.id.EnterCodeSubmit);
		// Submitting an empty URL erases the saved one.
		assertEquals("URL was erased successfully!", alertText());
		assertEquals("", prefs().getString("EnterCodeURL", ""));
	}
}
