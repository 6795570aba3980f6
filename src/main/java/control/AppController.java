package control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.co.solritec.BLE.CoreMIDIBLEDriver;
import jp.co.solritec.r07remote.BLEDeviceListActivity;

/**
 * Keeps the BLE-MIDI driver service running while the app lives, and opens the device list for
 * the web UI.
 */
public class AppController {
	private final Context context;

	public AppController(Context context) {
		this.context = context;
	}

	/** Started, not only bound, so that connections outlive the device list screen. */
	public void init() {
		context.startService(new Intent(context, CoreMIDIBLEDriver.class));
	}

	/**
	 * Empty on purpose: the driver runs from init until destroy, not only while the activity is
	 * started.
	 */
	public void start() {
	}

	public void stop() {
	}

	public void destroy() {
		// Ending the service runs its onDestroy, which closes every GATT client it still holds.
		context.stopService(new Intent(context, CoreMIDIBLEDriver.class));
	}

	public void delegate(Activity activity) {
		activity.startActivity(new Intent(activity, BLEDeviceListActivity.class));
	}
}
