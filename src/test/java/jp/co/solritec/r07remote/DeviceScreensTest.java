/*
 * Robolectric tests for the device list screen and the scan screen, run against one real driver
 * instance and shadowed Bluetooth. Setup creates the driver and routes binds to it, so the screens
 * and the assertions see the same connections. Tests put advertisements into the shadow LE
 * scanner, open a screen, tap list rows and drive GATT state through the shadow clients. They then
 * check row text, scan button labels, whether a scan runs, toasts and whether the screen finishes.
 * Permissions and Bluetooth state are set per test before a screen opens, because the screens read
 * them on start.
 */
package jp.co.solritec.r07remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import jp.co.solritec.BLE.CoreMIDIBLEDriver;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
	private static final String PIANO = "11:22:33:44:55:66";
	/**
	 * A service other than the MIDI one, so its advertisements must not appear in the lists.
	 */
	private static final UUID HEART_RATE = UUID.fromString("0000180D-0000-1000-8000-00805F9B34FB");

	private Application app;
	private BluetoothAdapter adapter;
	private CoreMIDIBLEDriver driver;
	/**
	 * Raised for each advertisement to give every scan result a later timestamp.
	 */
	private long adverts;

	@Before
	public void phoneWithDriver() {
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Intent intent = new Intent(app, CoreMIDIBLEDriver.class);
		driver = Robolectric.buildService(CoreMIDIBLEDriver.class).create().get();
		// Any bindService with this intent gets the driver's own binder, so screens talk to the
		// instance the test inspects.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(app, CoreMIDIBLEDriver.class), driver.onBind(intent));
		// Gives the piano a device name, which the lists show as the row text "Piano".
		shadowOf(adapter.getRemoteDevice(PIANO)).setName("Piano");
	}

	private void grantAll() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
	}

	/** Bluetooth off, with BLE scanning off too, so the adapter hands out no LE scanner. */
	private void bluetoothOff() {
		shadowOf(adapter).setEnabled(false);
		shadowOf(adapter).setBleScanAlwaysAvailable(false);
	}

	/**
	 * An advertisement with one 128-bit service UUID and a complete local name. The radio hands the
	 * advertisements that it holds to each scan as it starts.
	 */
	private void advertise(String address, String name, UUID service) {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		// First AD structure. Its length 17 covers one type byte plus 16 UUID bytes, and type 0x07
		// is the complete list of 128-bit service UUIDs.
		record.write(17);
		record.write(0x07);
		// BLE sends a 128-bit UUID little-endian, so the least significant half goes first.
		record.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
				.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array());
		// The length counts the type byte plus one byte per character, so names are assumed to be
		// single-byte text. Type 0x09 is the complete local name.
		record.write(name.length() + 1);
		record.write(0x09);
		record.writeBytes(name.getBytes());
		ShadowBluetoothLeScanner radio = shadowOf(adapter.getBluetoothLeScanner());
		// The signal strength of -50 is fixed, and only the timestamp changes between adverts.
		radio.addScanResult(new ScanResult(adapter.getRemoteDevice(address),
				ScanRecord.parseFromBytes(record.toByteArray()), -50, ++adverts));
	}

	private static void idle() {
		// Runs the tasks queued on the main thread, such as posted callbacks and local broadcasts,
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String rows(Activity screen) {
		ListView list = screen.findViewById(R.id.deviceList);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are joined by "|", for example "Piano *|Organ".
			text.append(i == 0 ? "" : "|").append(list.getAdapter().getItem(i));
		}
		return text.toString();
	}

	private static void tap(Activity screen, int row) {
		ListView list = screen.findViewById(R.id.deviceList);
		// Passes the row as both position and id, with no view.
		list.performItemClick(null, row, row);
		idle();
	}

	/** The GATT client that the driver opened last to the piano; connect() brings the link up. */
	private BluetoothGatt pianoGatt() {
		List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(PIANO)).getBluetoothGatts();
		// Each tap that connects opens a new client, so the last one in the list is the current
		// attempt.
		return gatts.get(gatts.size() - 1);
	}

	private boolean scanning() {
		return !shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty();
	}

	private BLEDeviceListActivity openList() {
		// setup() takes the screen through create, start and resume. The idle afterwards lets the
		// work it posted, such as a scan start, finish.
		BLEDeviceListActivity list = Robolectric.buildActivity(BLEDeviceListActivity.class).setup().get();
		idle();
		return list;
	}

	@Test
	public void deviceListScansForMidiDevices() {
		grantAll();
		advertise(PIANO, "Piano", CoreMIDIBLEDriver.MIDI_SERVICE_UUID);
		// Two adverts from one device must still give one row, and the watch's non-MIDI advert
		// gives none.
		advertise(PIANO, "Piano", CoreMIDIBLEDriver.MIDI_SERVICE_UUID);
		advertise("AA:BB:CC:DD:EE:FF", "Watch", HEART_RATE);
		BLEDeviceListActivity list = openList();
		Button scan = list.findViewById(R.id.scanButton);
		assertTrue(scanning());
		assertEquals(list.getString(R.string.scanStop), scan.getText().toString());
		assertEquals("Piano", rows(list));

		scan.performClick();
		assertFalse(scanning());
		assertEquals(list.getString(R.string.scanStart), scan.getText().toString());

		scan.performClick();
		idle();
		assertTrue(scanning());
		// Moving the clock 10 seconds on shows that the scan ends by itself within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(scanning());

		scan.performClick();
		// With Bluetooth off there is no LE scanner, and pressing scan must leave the button at
		// scanStart.
		bluetoothOff();
		scan.performClick();
		assertEquals(list.getString(R.string.scanStart), scan.getText().toString());
	}

	@Test
	public void tappingRowsConnectsAndDisconnects() {
		grantAll();
		advertise(PIANO, "Piano", CoreMIDIBLEDriver.MIDI_SERVICE_UUID);
		BLEDeviceListActivity list = openList();

		tap(list, 0);
		// A pending attempt shows as the name with "(Connecting ...)". The shadow connect() then
		// fires the callback, and its broadcast turns the row into "Piano *".
		assertEquals("Piano (Connecting ...)", rows(list));
		pianoGatt().connect();
		idle();
		assertEquals("Piano *", rows(list));

		// Tapping a connected row disconnects it, which clears both the row mark and the driver's
		// set.
		tap(list, 0);
		assertEquals("Piano", rows(list));
		assertTrue(driver.getConnectedDevices().isEmpty());

		tap(list, 0);
		BluetoothGatt attempt = pianoGatt();
		// 133 serves here only as a status other than GATT_SUCCESS. Since the piano never
		// connected, the driver reports a failed attempt and the row drops its connecting suffix.
		shadowOf(attempt).getGattCallback().onConnectionStateChange(attempt, 133, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertEquals("Piano", rows(list));
	}

	@Test
	public void connectionsOutliveTheList() {
		grantAll();
		// MainActivity starts the driver service and keeps it running while the list screens come
		// and go.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		advertise(PIANO, "Piano", CoreMIDIBLEDriver.MIDI_SERVICE_UUID);
		ActivityController<BLEDeviceListActivity> first = Robolectric.buildActivity(BLEDeviceListActivity.class).setup();
		idle();
		tap(first.get(), 0);
		pianoGatt().connect();
		// The first list is destroyed while the piano is still connected.
		first.pause().stop().destroy();

		advertise("AA:BB:CC:DD:EE:01", "Organ", CoreMIDIBLEDriver.MIDI_SERVICE_UUID);
		BLEDeviceListActivity again = openList();
		// The new list shows the piano, still connected and marked "*", next to the newly
		// advertised organ.
		assertEquals("Piano *|Organ", rows(again));
		assertFalse(main.get().isFinishing());

		// Android destroys the driver once MainActivity has stopped it
		main.pause().stop().destroy();
		// Closes each GATT client the driver holds and empties its connected set.
		driver.onDestroy();
		assertTrue(shadowOf(pianoGatt()).isClosed());
		assertTrue(driver.getConnectedDevices().isEmpty());
	}

	@Test
	public void deviceListErrors() {
		BLEDeviceListActivity refused = openList();
		// Request code 2 is denied: a toast is shown, no scan starts, and the back button finishes
		// the screen.
		refused.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(refused.getString(R.string.permissionDenied), ShadowToast.getTextOfLatestToast());
		assertFalse(scanning());
		refused.findViewById(R.id.backButton).performClick();
		assertTrue(refused.isFinishing());

		grantAll();
		bluetoothOff();
		BLEDeviceListActivity off = openList();
		assertEquals(off.getString(R.string.scanStart), ((Button) off.findViewById(R.id.scanButton)).getText().toString());
		Intent ask = shadowOf(off).getNextStartedActivityForResult().intent;
		// Other activities may have been started for a result first, so they are skipped until the
		// enable request appears.
		while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(ask.getAction())) {
			ask = shadowOf(off).getNextStartedActivityForResult().intent;
		}
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		// Refusing to turn Bluetooth on finishes the list screen.
		shadowOf(off).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(off.isFinishing());

		// With no Bluetooth support, the screen shows noBluetooth and closes.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BLEDeviceListActivity none = openList();
		assertEquals(none.getString(R.string.noBluetooth), ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}

	@Test
	public void scanScreenListsMidiDevices() {
		grantAll();
		// Unlike the device list, this screen does not scan when it opens, only when the button is
		// pressed.
		ScanBLEMIDIActivity screen = Robolectric.buildActivity(ScanBLEMIDIActivity.class).setup().get();
		idle();
		Button scan = screen.findViewById(R.id.scanButton);
		assertFalse(scanning());

		advertise(PIANO, "Piano", CoreMIDIBLEDriver.MIDI_SERVICE_UUID);
		advertise(PIANO, "Piano", CoreMIDIBLEDriver.MIDI_SERVICE_UUID);
		advertise("AA:BB:CC:DD:EE:FF", "Watch", HEART_RATE);
		scan.performClick();
		assertTrue(scanning());
		assertEquals("Piano", rows(screen));

		// Choosing a row stops the scan and resets the button.
		tap(screen, 0);
		assertFalse(scanning());
		assertEquals(screen.getString(R.string.scanStart), scan.getText().toString());

		// Two presses start and then stop a scan.
		scan.performClick();
		scan.performClick();
		assertFalse(scanning());

		scan.performClick();
		bluetoothOff();
		scan.performClick();
		assertEquals(screen.getString(R.string.scanStart), scan.getText().toString());
	}

	@Test
	public void scanScreenAsksForLocationBeforeAndroid12() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
		int sdk = Build.VERSION.SDK_INT;
		// Pretends the API level is R, below Android 12. Only BLUETOOTH is granted, so pressing
		// scan must ask for fine location instead of scanning.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
		try {
			ScanBLEMIDIActivity screen = Robolectric.buildActivity(ScanBLEMIDIActivity.class).setup().get();
			screen.findViewById(R.id.scanButton).performClick();
			assertFalse(scanning());
			assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
					shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

			grantAll();
			// Granting request code 3 starts the scan it was waiting for.
			screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
					new int[] {PackageManager.PERMISSION_GRANTED});
			assertTrue(scanning());
		} finally {
			// Restores the real level so that other tests are not affected.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
