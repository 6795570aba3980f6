/*
 * Hosts the app's web UI in a WebView and joins it to native code. The bridge built by
 * createBridge hands the page the AppController, opens URLs and files in other apps, and decodes
 * file names. Incoming view or share intents are either routed as commands to the page's "app"
 * module or copied into the external cache and sent to it as "open". The controller's start and
 * stop follow onStart and onStop, and onResume calls $native.restart() in the page. Bridge
 * callbacks post their work to a shared handler before they touch the page or start activities.
 */
package jp.co.solritec.r07remote;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import webapp.AppModule;
import webapp.NativeCallbacks;
import webapp.WebAppView;

import control.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {
	private final boolean loaded = false;
	private static Handler handler = new Handler();

	private final String startUrl = "file:///android_asset/html/en/index.html";
	private final int defaultCode = -1;
	private final int defaultFlag = -1;

	private WebView webView;
	private NativeCallbacks bridge = null;
	private WebAppView engine = null;
	private AppController controller = null;

	/////////////////////////////////////////////////////////////////////
	// Start
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);

		// Controller
		controller = new AppController(this);
		controller.init();

		// WebEngine
		webView = new WebView(this);
		webView.setWebContentsDebuggingEnabled(false);
		String userAgent = webView.getSettings().getUserAgentString();
		// The page sees the default user agent with this app's marker appended.
		webView.getSettings().setUserAgentString(userAgent + " roland.r07remote(Android)");

		bridge = createBridge();
		// Created before the launch intent is handled below, because onNewIntent sends files and
		// commands through engine's "app" module.
		engine = new WebAppView(webView, startUrl, bridge);

		setContentView(webView);

		// init
		onNewIntent(getIntent());

		// App permission
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			String[] perms = {Manifest.permission.RECORD_AUDIO};
			// Request code 1 reaches onRequestPermissionsResult, which only forwards to the
			// superclass; nothing here waits for the grant.
			requestPermissions(perms, 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the foreground, including the first one after onCreate, calls restart in
		// the page.
		engine.evaluate("$native.restart()");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		controller.start();
	}

	@Override
	public void onStop() {
		super.onStop();
		controller.stop();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Receive file
		Uri uri = null;
		// A VIEW URI with host "command" is a command: last path segment "load" with query "q"
		// calls send("load", "q"). Other VIEW data and SEND streams are copied to the cache, and
		// the copy's path is sent as "open". A failed copy sends nothing.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			uri = intent.getData();
			if (uri != null && "command".equals(uri.getHost())) {
				handleCommand(uri);
				return;
			}
		} else if (Intent.ACTION_SEND.equals(intent.getAction())) {
			uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		if (uri != null) {
			String path = copyUriToCache(uri);
			if (path != null) {
				AppModule m = (AppModule) engine.getModule("app");
				m.send("open", path);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stop
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		engine.destroy();
		controller.destroy();
		controller = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onBackPressed() {
		// Any URL containing "index.html" counts as the start page, where Back asks before
		// exiting. Elsewhere Back moves through WebView history, or falls back to the default
		// behaviour when there is none.
		String url = webView.getUrl();
		if (url.contains("index.html")) {
			new AlertDialog.Builder(MainActivity.this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.exitTitle)
					.setMessage(R.string.exitMessage)
					.setPositiveButton(R.string.exitPositive, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
						}

					})
					.setNegativeButton(R.string.exitNegative, null)
					.show();
		}
		else {
			if (webView.canGoBack())
				webView.goBack();
			else
				super.onBackPressed();
		}
	}

	///////////////////////////////////////////////////////////////////

	private NativeCallbacks createBridge() {
		// getController answers directly; every other callback posts its work to handler instead
		// of running inline.
		return new NativeCallbacks(getApplicationContext()) {
			@Override
			public AppController getController() {
				return controller;
			}

			@Override
			public void onOpenUrl(final String url) {
				handler.post(new OpenUriRunnable(url));
			}

			@Override
			public void onRequestDelegate() {
				handler.post(new DelegateRunnable());
			}

			@Override
			public void onMessage(final String msg) {
				handler.post(new Runnable() {
					public void run() {
						// Each char after "codeConvert=" carries one byte in its low eight bits;
						// for example char U+0082 becomes byte 0x82. The rebuilt bytes are decoded
						// as Shift_JIS before the name is passed to the page.
						if (msg.indexOf("codeConvert=") != -1) {
							String chars = msg.substring("codeConvert=".length());
							byte[] bytes = new byte[chars.length()];
							for (int i = 0; i < bytes.length; i++) {
								bytes[i] = (byte) chars.charAt(i);
							}
							try {
								// Escape the name so it stays inside the script's string literal
								String cmd = String.format("$native.setFilename(\"%s\")", new String(bytes, "SJIS").replace("\\", "\\\\").replace("\"", "\\\""));
								engine.evaluate(cmd);
							} catch (Exception e) {
							}
						}
					}
				});
			}
		};
	}

	class DelegateRunnable implements Runnable {
		@Override
		public void run() {
			controller.delegate(MainActivity.this);
		}
	}

	class OpenUriRunnable implements Runnable {
		private String url;

		OpenUriRunnable(String url) {
			this.url = url;
		}

		/**
		 * URLs that are absolute paths are turned into content URIs. Paths under /android_asset/
		 * are first copied to the external cache, then FileProvider with authority
		 * "<package>.provider" wraps the file. FLAG_GRANT_READ_URI_PERMISSION lets the receiving
		 * app read it. Any other URL is passed on as parsed.
		 */
		public void run() {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(url);

			if (url.startsWith("/")) {
				if (url.startsWith("/android_asset/")) {
					String asset_path = url.replaceFirst("/android_asset/", "");
					url = copyAssetToCache(asset_path);
					if (url == null)
						return;
				}
				final String filepath = "file://" + url;
				Uri fileUri = Uri.parse(filepath);
				intent.setType(getMimeType(fileUri));
				uri = FileProvider.getUriForFile(MainActivity.this, MainActivity.this.getPackageName() + ".provider", new File(url));
				ContentResolver cr = getContentResolver();
				final String mimeType = cr.getType(uri);
				intent.setType(mimeType);
			}
			intent.setData(uri);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				// When no app handles the intent, the exception is swallowed and nothing opens.
				startActivity(intent);
			}
			catch (Exception ex) {
			}
		}
	}

	///////////////////////////////////////////////////////////////////

	private void handleCommand(Uri uri) {
		// The command name is the URI's last path segment and its payload is the raw query string;
		// a URI without a query sends nothing.
		String cmd = uri.getLastPathSegment();
		String json = uri.getQuery();
		if (json != null) {
			AppModule m = (AppModule) engine.getModule("app");
			m.send(cmd, json);
		}
	}

	/**
	 * For content URIs the name is the provider's DISPLAY_NAME. Otherwise, or when that is
	 * missing, it is the text after the last '/' in the path, so "/a/b/song.wav" gives "song.wav";
	 * a path with no '/' gives "unknown".
	 */
	private String getFileName(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					}
				} finally {
					cursor.close();
				}
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			} else {
				result = "unknown";
			}
		}

		return result;
	}

	private String getMimeType(Uri uri) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		if (ext.isEmpty())
			return "*/*";

		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		if (mime == null) {
			mime = "application/vnd.roland." + ext.toLowerCase();
		}
		return mime;
	}

	/**
	 * Copies an asset into the external cache under its last path part, so "html/demo/x.dat"
	 * becomes cache/x.dat, replacing any file of that name. Returns the copy's absolute path, or
	 * null on any failure.
	 */
	private String copyAssetToCache(String filePath) {
		File dst = null;

		String path = filePath.substring(filePath.lastIndexOf("/") + 1);
		dst = new File(getExternalCacheDir(), path);

		InputStream input = null;
		FileOutputStream output = null;
		try {
			input = getResources().getAssets().open(filePath);
			output = new FileOutputStream(dst);
			byte[] buffer = new byte[1024 * 4];
			int n = 0;
			while (-1 != (n = input.read(buffer))) {
				output.write(buffer, 0, n);
			}
			output.flush();
		} catch (Exception e) {
			dst = null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}
		return dst == null ? null : dst.getAbsolutePath();
	}

	/**
	 * True only for file URIs that resolve inside the app's data directory. The comparison uses
	 * canonical paths, so "dataDir/../x" is judged by where it really points. A null path or a
	 * failed canonicalization also counts as private, so copyUriToCache refuses it. Non-file
	 * schemes such as content are never treated as private.
	 */
	private boolean isAppPrivateFile(Uri uri) {
		if (!"file".equalsIgnoreCase(uri.getScheme())) {
			return false;
		}
		String p = uri.getPath();
		if (p == null) {
			return true;
		}
		try {
			String path = new File(p).getCanonicalPath();
			String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	private String copyUriToCache(Uri uri) {
		if (isAppPrivateFile(uri)) {
			return null;
		}
		// Each received file first empties the cache, which also removes earlier asset copies.
		for (File f : getExternalCacheDir().listFiles()) {
			f.delete();
		}

		// Keep only the last name part so the copy stays inside the cache directory
		File dst = new File(getExternalCacheDir(), new File(getFileName(uri)).getName());

		InputStream input = null;
		FileOutputStream output = null;
		try {
			// Content and file URIs are both read through the content resolver. Any failure
			// returns null, so onNewIntent sends nothing.
			input = getContentResolver().openInputStream(uri);
			output = new FileOutputStream(dst);
			byte[] buffer = new byte[1024 * 4];
			int n = 0;
			while (-1 != (n = input.read(buffer))) {
				output.write(buffer, 0, n);
			}
			output.flush();
		} catch (Exception e) {
			dst = null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}
		return dst == null ? null : dst.getAbsolutePath();
	}
}
