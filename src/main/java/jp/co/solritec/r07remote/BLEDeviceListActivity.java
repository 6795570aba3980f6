/*
 * Lists Bluetooth LE devices that advertise the MIDI service and lets the user connect or
 * disconnect them through a bound CoreMIDIBLEDriver service. Binding the service starts a
 * permission chain (location, then Bluetooth) that ends in startScan. startScan seeds the list
 * with the driver's connected devices and then runs a filtered scan that stops itself after ten
 * seconds. Scan results append new entries by address, taps ask the driver to connect or
 * disconnect, and local broadcasts from the driver update each entry's state. The devices list is
 * shared by the adapter, the scan callback and the broadcast receiver, and each change is shown
 * through notifyDataSetChanged.
 */
package jp.co.solritec.r07remote;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.solritec.BLE.CoreMIDIBLEDriver;

public class BLEDeviceListActivity extends AppCompatActivity {

	private static final String TAG = BLEDeviceListActivity.class.getSimpleName();

	/**
	 * 0 means idle and 1 means a scan is running. The scan button and stopScan both rely on these
	 * two values.
	 */
	private int							scanState = 0;
	/**
	 * Set when the service binds and cleared when it disconnects; taps and startScan skip the
	 * driver while it is null.
	 */
	private CoreMIDIBLEDriver 			midiDriver = null;
	private BluetoothAdapter 			bluetoothAdapter = null;
	/**
	 * Created on the first startScan and reused by every later scan.
	 */
	private BleScanner					scanner = null;

	/**
	 * Backs deviceAdapter, so entries added through the adapter land here. Entries are kept unique
	 * by address because scan results for an address already present are dropped.
	 */
	private List<DeviceEntry>			devices = null;
	private ArrayAdapter<DeviceEntry>	deviceAdapter = null;
	private ListView					deviceList = null;
	private Button						scanButton = null;
	private CheckBox					checkBox = null;
	private boolean						pending = false;
	private ImageButton					backButton = null;
	/**
	 * Carries only the ten-second auto-stop; stopScan clears every message it holds.
	 */
	private final Handler				handler = new Handler();

	////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ble_device_list);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// List of BLE devices
		devices = new ArrayList();

		backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Scan
		scanButton = findViewById(R.id.scanButton);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap while idle goes through the Bluetooth permission check before scanning; a
				// tap while scanning stops the scan.
				if (scanState == 0) {
					requestBluetoothPermissions();
				}
				else {
					stopScan();
				}
			}
		});

		// Device list
		deviceList = findViewById(R.id.deviceList);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				stopScan();
				if (midiDriver != null) {
					// Only NONE and CONNECTED entries react, so a tap on a CONNECTING entry just
					// stops the scan. A connect marks the entry CONNECTING at once, and
					// gattReceiver later moves it to CONNECTED or back to NONE.
					if (devices.get(position).getState() == DeviceEntry.CONNECTED) {
						midiDriver.disconnect(devices.get(position).getAddress());
					} else if (devices.get(position).getState() == DeviceEntry.NONE) {
						midiDriver.connect(devices.get(position).getAddress());
						devices.get(position).setState(DeviceEntry.CONNECTING);
						deviceAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		// The adapter renders each row with DeviceEntry.toString, so a state change shows only
		// after notifyDataSetChanged.
		deviceAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, devices);
		deviceList.setAdapter(deviceAdapter);

		// Registered here and removed in onDestroy, so state updates keep arriving while the
		// screen is stopped.
		registerGattReceiver();

		Intent serviceIntent = new Intent(this, CoreMIDIBLEDriver.class);
		// Scanning starts only after the service connects, because onServiceConnected starts the
		// permission chain that leads to startScan.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bm.getAdapter();
		if (bluetoothAdapter == null){
			Toast.makeText(this, R.string.noBluetooth, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Request code 1 ties this prompt to onActivityResult, which closes the screen unless the
		// user turns Bluetooth on.
		if (!bluetoothAdapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				if (resultCode != RESULT_OK){
					finish();
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// stopScan calls setText on scanButton, so the view must still exist here.
		stopScan();
		unregisterGattReceiver();
		unbindService(serviceConnection);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen ends the scan but keeps the list and any connections.
		stopScan();
	}

	/**
	 * On Android 12 (S) and later, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are checked at runtime; on
	 * earlier versions only BLUETOOTH is. Any missing permission is requested with code 3 and the
	 * method returns, so startScan runs only when every checked permission is already granted.
	 */
	private void requestBluetoothPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			String[] perms = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
			ArrayList reqPerms = new ArrayList();
			for (int i = 0; i < perms.length; i++) {
				int res = ContextCompat.checkSelfPermission(this, perms[i]);
				if (res != PackageManager.PERMISSION_GRANTED) {
					reqPerms.add(perms[i]);
				}
			}
			if (!reqPerms.isEmpty()) {
				// Code 3 results reach the else branch of onRequestPermissionsResult, which only
				// hands them to the superclass, so scanning starts only on a later scan-button
				// tap.
				ActivityCompat.requestPermissions(this, (String[]) reqPerms.toArray(new String[0]), 3);
				return;
			}
		}
		else {
			String perm = Manifest.permission.BLUETOOTH;
			int res = ContextCompat.checkSelfPermission(this, perm);
			if (res != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{perm}, 3);
				return;
			}
		}
		startScan();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 2 is the location request from requestLocationPermission. A grant moves on to the
		// Bluetooth permissions. A denial shows a toast and stops there, and an interrupted
		// request, which has no results, does nothing.
		if (requestCode == 2) {
			if (grantResults.length == 0) {
				return;
			}
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, R.string.permissionDenied, Toast.LENGTH_SHORT).show();
			}
			else {
				requestBluetoothPermissions();
			}
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * First step of the chain started in onServiceConnected: a granted fine-location permission
	 * goes straight to the Bluetooth check, otherwise it is requested with code 2.
	 */
	private void requestLocationPermission() {
		int res = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		if (res != PackageManager.PERMISSION_GRANTED) {
			String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
			requestPermissions(perms, 2);
		}
		else {
			requestBluetoothPermissions();
		}
	}

	private void registerGattReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECTED");
		filter.addAction("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED");
		filter.addAction("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED");
		LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, filter);
	}

	private void unregisterGattReceiver() {
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			midiDriver = ((CoreMIDIBLEDriver.LocalBinder) iBinder).getService();
			// A screen that closed in onCreate, for lack of Bluetooth, starts no scan.
			if (!isFinishing()) {
				requestLocationPermission();
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
			midiDriver = null;
		}
	};

	/**
	 * Finds the entry whose address equals the broadcast's "address" extra; broadcasts for
	 * addresses not in the list are ignored. CONNECTED marks the entry connected, while
	 * DISCONNECTED and CONNECT_FAILED both reset it to NONE so it can be tapped again.
	 */
	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String address = intent.getStringExtra("address");
			DeviceEntry entry = null;
			for (DeviceEntry d: devices) {
				if (d.getAddress().equals(address)) {
					entry = d;
					break;
				}
			}
			if (entry != null) {
				if (action.equals("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECTED")){
					entry.setState(DeviceEntry.CONNECTED);
				}
				else if (action.equals("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED") ||
					action.equals("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED")){
					entry.setState(DeviceEntry.NONE);
				}
				deviceAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * One row of the list: device name, address and a connection state that toString renders; a
	 * device named N shows as "N (Connecting ...)" while connecting and "N *" once connected.
	 */
	class DeviceEntry {

		/**
		 * NONE is the start state for every scanned device; entries from the driver's connected
		 * set start as CONNECTED.
		 */
		public static final int NONE = 0;
		public static final int CONNECTING = 1;
		public static final int CONNECTED = 2;

		private String name;
		private String address;
		private int state = DeviceEntry.NONE;

		public String getAddress() {
			return address;
		}

		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
		}

		DeviceEntry(String name, String address){
			this.name = name;
			this.address = address;
		}
		@Override
		public String toString() {
			switch (state) {
				case CONNECTING:
					return name + " (Connecting ...)";
				case CONNECTED:
					return name + " *";
				case NONE:
				default:
					return name;
			}
		}
	}

	/**
	 * stopScan first ends any running scan and its timer, so a restart never leaves two timers.
	 * The list is then cleared and refilled with the driver's connected devices. Because the scan
	 * callback skips known addresses, those devices are not listed twice.
	 */
	private void startScan() {
		stopScan();

		//////////////////////////////
		devices.clear();
		if (midiDriver != null) {
			Set<CoreMIDIBLEDriver.Device> connectedDevices = midiDriver.getConnectedDevices();
			for (CoreMIDIBLEDriver.Device s : connectedDevices) {
				DeviceEntry e = new DeviceEntry(s.getName(), s.getAddress());
				e.setState(DeviceEntry.CONNECTED);
				deviceAdapter.add(e);
			}
		}
		deviceAdapter.notifyDataSetChanged();

		// Each scan stops itself after 10 seconds. stopScan removes the timer, so an earlier one
		// never ends a later scan.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopScan();
			}
		}, 10000L);

		if(scanner == null){
			scanner = new BleScanner();
		}
		// With Bluetooth off there is no LE scanner, and the screen stays idle.
		if (!scanner.start()) {
			return;
		}

		// scanState becomes 1 only after the LE scanner took the request, so stopScan calls
		// scanner.stop only for a scan that really started.
		scanState = 1;
		scanButton.setText(R.string.scanStop);
	}

	/**
	 * Works in any state: it stops the scanner only while scanState is 1, then always resets the
	 * state, removes the timer and restores the button label.
	 */
	private void stopScan() {
		if (scanState == 1 && scanner != null) {
			scanner.stop();
		}
		scanState = 0;
		handler.removeCallbacksAndMessages(null);
		scanButton.setText(R.string.scanStart);
	}

	/**
	 * Keeps one ScanCallback instance, which stop must hand back to the platform to end the same
	 * scan that start began.
	 */
	private class BleScanner {
		private final ScanCallback scanCallback = new ScanCallback() {
			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				super.onBatchScanResults(results);
				Log.v(TAG, "*** onBatchScanResults ");
			}

			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
				Log.v(TAG, "*** onScanFailed ");
			}

			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				super.onScanResult(callbackType, result);

				// With CALLBACK_TYPE_ALL_MATCHES every advertisement is reported again, so this
				// address check keeps one row per device.
				for (DeviceEntry e : devices) {
					if (e.getAddress().equals(result.getDevice().getAddress())) {
						return;
					}
				}
				// The name comes from the advertisement's scan record, so it can be null when the
				// device advertises none.
				DeviceEntry e = new DeviceEntry(result.getScanRecord().getDeviceName(), result.getDevice().getAddress());
				deviceAdapter.add(e);
				deviceAdapter.notifyDataSetChanged();
			}
		};

		boolean start() {
			// Only devices advertising the MIDI service UUID are reported. Aggressive match mode
			// with the maximum advertisement count makes the platform report matches after fewer
			// sightings and track as many as it can.
			ParcelUuid uuid = new ParcelUuid(CoreMIDIBLEDriver.MIDI_SERVICE_UUID);
			ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(uuid).build();
			List<ScanFilter> filters = new ArrayList<ScanFilter>();
			filters.add(scanFilter);

			ScanSettings.Builder builder = new ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
			builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
			builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
			ScanSettings settings = builder.build();

			BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
			if (leScanner == null) {
				return false;
			}
			leScanner.startScan(filters, settings, scanCallback);
			return true;
		}

		void stop() {
			// Bluetooth turned off during the scan has ended it already and leaves no scanner.
			BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
			if (leScanner != null) {
				leScanner.stopScan(scanCallback);
			}
		}
	}
}
