package com.lanvelix.qrinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.StandInServer;

/**
 * Runs the app's screens against the stand-in server, which starts from its seed data for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
		// FileProvider keeps the files directory of the first test that used it; each test has its own.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>)cache.get(null)).clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("QRIPrefs", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until cond holds: the app's requests run on threads of their own. */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	private static final Set<View> seenAlerts = new HashSet<>();

	/** The message of a ShowAlert popup shown since the last call, or null. */
	protected static String alertText() {
		ShadowLooper.idleMainLooper();
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.findViewById(R.id.alert_ok_button) != null && root.isShown() && seenAlerts.add(root))
				return ((TextView)root.findViewById(R.id.message)).getText().toString();
		}
		return null;
	}

	/** Waits for a new ShowAlert popup and returns its message. */
	protected static String awaitAlert() {
		String[] text = new String[1];
		waitFor(() -> (text[0] = alertText()) != null);
		return text[0];
	}

	protected static void type(Activity a, int id, String text) {
		((EditText)a.findViewById(id)).setText(text);
	}

	/** Types into a form field as a user does with it focused: the forms read the focused view, which Robolectric's activity reports only as the test sets it. */
	protected static void typeFocused(Activity a, int id, String text) {
		TextView v = a.findViewById(id);
		assertTrue(v.requestFocus());
		shadowOf(a).setCurrentFocus(v);
		v.setText(text);
	}

	/** Draws a zigzag stroke on a signature pad with the finger's touch events. */
	protected static void drawOn(View pad) {
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		for (int i = 1; i <= 10; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 20, 20 + (i % 2) * 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 220, 80, 0));
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the activity starts another, then starts that one as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Like next, and gives the new screen window focus: several screens start their work only then. */
	protected static <T extends Activity> T nextFocused(Activity from, Class<T> cls) {
		T a = next(from, cls);
		a.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		return a;
	}

	protected static void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/** A small noisy JPEG, as a camera would write it. */
	protected static void jpeg(File f) throws Exception {
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(f.getName().hashCode());
		for (int x = 0; x < 160; x++) for (int y = 0; y < 120; y++) img.setRGB(x, y, r.nextInt(0xffffff));
		assertTrue(ImageIO.write(img, "jpg", f));
	}

	/** The gallery hands back a media Uri whose _data column names a photo on the device (onDevice), or has no row for it. */
	protected static void pickPhoto(Activity a, int button, boolean onDevice) throws Exception {
		grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
		File photo = new File(a.getCacheDir(), "IMG_0007.jpg");
		jpeg(photo);
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			@Override public boolean onCreate() { return true; }
			@Override public Cursor query(Uri u, String[] cols, String s, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
				if (onDevice) c.addRow(new Object[] {photo.getPath()});
				return c;
			}
			@Override public String getType(Uri u) { return "image/jpeg"; }
			@Override public Uri insert(Uri u, ContentValues v) { return null; }
			@Override public int delete(Uri u, String s, String[] args) { return 0; }
			@Override public int update(Uri u, ContentValues v, String s, String[] args) { return 0; }
		});
		click(a, button);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
	}

	/** Waits for a list dialog holding the entry and taps it. */
	protected static void pick(String entry) {
		int[] at = {-1};
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			ListAdapter l = d == null || !d.isShowing() || d.getListView() == null ? null : d.getListView().getAdapter();
			for (int i = 0; l != null && i < l.getCount(); i++) if (entry.equals(String.valueOf(l.getItem(i)))) at[0] = i;
			return at[0] >= 0;
		});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(at[0]);
		ShadowLooper.idleMainLooper();
	}

	/** Logs in from the launcher's form as a user would and returns the main menu it opens. */
	protected static SelectAction1 login(String user, String password) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.username, user);
		type(a, R.id.password, password);
		click(a, R.id.LoginButton);
		return next(a, SelectAction1.class);
	}

	/** All text shown under a view, one string, for checking what a screen lists. */
	protected static String textOf(View v) {
		if (v instanceof TextView) return ((TextView)v).getText().toString() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) sb.append(textOf(((ViewGroup)v).getChildAt(i)));
		return sb.toString();
	}
}
