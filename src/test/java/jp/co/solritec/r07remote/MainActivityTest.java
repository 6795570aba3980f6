/*
 * Robolectric tests for MainActivity, started from the package's launcher intent. Setup finds the
 * WebView and the "bridge" object that the page calls. Tests act the way Android or the page
 * would: they send intents through newIntent, press back, or call bridge methods. They then check
 * the page's last evaluated script, the started activities and services, and the files copied to
 * the external cache. Each test has a fresh activity, so the last script it reads comes from that
 * test.
 */
package jp.co.solritec.r07remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import jp.co.solritec.BLE.CoreMIDIBLEDriver;
import webapp.NativeCallbacks;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The page the activity must load first, which is also the page where back asks before
	 * exiting.
	 */
	private static final String START_URL = "file:///android_asset/html/en/index.html";

	private Intent launch;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	private ShadowWebView page;
	private NativeCallbacks bridge;

	/** Starts the app from its launcher entry, as Android does. */
	@Before
	public void start() {
		launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("jp.co.solritec.r07remote");
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		activity = controller.get();
		// The WebView is the first child of the activity's content view.
		webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		page = shadowOf(webView);
		bridge = (NativeCallbacks) page.getJavascriptInterface("bridge");
	}

	private File fileWith(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes("UTF-8"));
		}
		return f;
	}

	/** The command and data that the last script handed to the page's app module, as the page reads them. */
	private String[] sentToApp() throws Exception {
		String script = page.getLastEvaluatedJavascript();
		assertTrue(script, script.startsWith("$app.receive(") && script.endsWith(")"));
		// Wrapping the argument text in brackets lets the JSON parser read the two quoted strings,
		// which undoes AppModule's quoting. For example, $app.receive("open", "/x") becomes
		// ["open","/x"].
		JSONArray args = new JSONArray("[" + script.substring("$app.receive(".length(), script.length() - 1) + "]");
		return new String[] {args.getString(0), args.getString(1)};
	}

	@Test
	public void startLoadsTheStartPageAndStartsTheDriver() {
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		System.out.println("MainActivity shows a WebView on " + page.getLastLoadedUrl());
		assertEquals(START_URL, page.getLastLoadedUrl());
		// The app's suffix must be added after the default user agent, not replace it.
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" roland.r07remote(Android)"));
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals(CoreMIDIBLEDriver.class.getName(),
				shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

		// Destroying the activity must destroy the WebView and stop the driver service.
		controller.pause().stop().destroy();
		assertTrue(page.wasDestroyCalled());
		assertEquals(CoreMIDIBLEDriver.class.getName(),
				shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void resumeRestartsThePage() {
		controller.pause();
		// A dummy script before resuming proves that the restart call comes from resume itself.
		webView.evaluateJavascript("0", null);
		controller.resume();
		assertEquals("$native.restart()", page.getLastEvaluatedJavascript());
	}

	@Test
	public void sharedFileIsCopiedToCacheAndOpened() throws Exception {
		// The name holds a space and quotes to show that they survive both the copy and the
		// quoting of the script.
		File shared = fileWith(Files.createTempDirectory("shared").toFile(), "song \"1\".txt", "notes");
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
		assertEquals(MainActivity.class.getName(),
				activity.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		controller.newIntent(send);

		File copy = new File(activity.getExternalCacheDir(), "song \"1\".txt");
		assertEquals("notes", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
		// The page is told to open the cache copy, not the original file.
		assertArrayEquals(new String[] {"open", copy.getAbsolutePath()}, sentToApp());
	}

	@Test
	public void privateFileIsRefused() throws Exception {
		File secret = fileWith(activity.getFilesDir(), "secret.txt", "private");
		// A file from the app's private files directory is not copied, and the page is only
		// restarted.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(secret)));

		assertEquals("$native.restart()", page.getLastEvaluatedJavascript());
		assertEquals(0, activity.getExternalCacheDir().listFiles().length);
	}

	@Test
	public void commandLinkReachesTheAppModule() throws Exception {
		// Holds a space and a backslash. Uri.encode percent-encodes the whole JSON, and the value
		// reads C:\x after JSON parsing.
		String json = "{\"name\":\"a b\",\"path\":\"C:\\\\x\"}";
		Intent link = new Intent(Intent.ACTION_VIEW,
				Uri.parse("jp.co.solritec.r07remote://command/select?" + Uri.encode(json)));
		assertEquals(MainActivity.class.getName(),
				activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		controller.newIntent(link);
		// The command is the path segment after "command/", and the data is the decoded query,
		// passed through unchanged.
		assertArrayEquals(new String[] {"select", json}, sentToApp());

		// A link with no query sends nothing to the app module, so the last script is still the
		// earlier select.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.co.solritec.r07remote://command/stop")));
		assertArrayEquals(new String[] {"select", json}, sentToApp());
	}

	@Test
	public void backOnStartPageAsksToExit() {
		activity.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.exitMessage),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOnOtherPageGoesBackThenCloses() {
		webView.loadUrl("file:///android_asset/html/en/help.html");
		// Away from the start page, with history to go back to, back steps back and shows no exit
		// dialog.
		page.setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, page.getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		page.setCanGoBack(false);
		// With no history left, back closes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageOpensWebAddressesAndAssets() {
		bridge.openUrl("https://example.com/manual");
		shadowOf(Looper.getMainLooper()).idle();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("https://example.com/manual"), web.getData());

		// An asset path is copied to the external cache and offered through the app's content
		// provider with read permission granted.
		bridge.openUrl("/android_asset/html/en/index.html");
		shadowOf(Looper.getMainLooper()).idle();
		Intent asset = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("content://jp.co.solritec.r07remote.provider/cache/index.html"), asset.getData());
		assertTrue((asset.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue(new File(activity.getExternalCacheDir(), "index.html").length() > 0);
	}

	@Test
	public void pageRequestOpensDeviceList() {
		bridge.requestDelegate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BLEDeviceListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void codeConvertDecodesShiftJisName() {
		// The text after "codeConvert=" is read as bytes to decode. The decoded name comes back
		// through setFilename with its quote and backslash escaped for a JavaScript string.
		bridge.message("codeConvert=\u0082\u00a0\"\\");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("$native.setFilename(\"\u3042\\\"\\\\\")", page.getLastEvaluatedJavascript());
	}
}
