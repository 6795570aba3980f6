/*
 * Runs as an Android service that opens GATT client connections to devices by address and reports
 * each connect, disconnect or failed attempt as a local broadcast. Callers bind through
 * LocalBinder and call connect or disconnect, and the results arrive later in gattCallback on a
 * Bluetooth thread. That callback moves an address between the two maps: gatts holds a client from
 * connect on, and connected holds only links that came up. onDestroy closes the clients still held
 * and empties both maps.
 */
package jp.co.solritec.BLE;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the GATT connections to BLE-MIDI devices and broadcasts their changes locally, with the
 * device address in the extra "address".
 */
public class CoreMIDIBLEDriver extends Service {

	public static final UUID MIDI_SERVICE_UUID = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");

	public static final String ACTION_GATT_CONNECTED = "jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_CONNECT_FAILED = "jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED";

	private final IBinder binder = new LocalBinder();
	// GATT clients by address, from connect until the connection ends or fails
	private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
	/**
	 * Filled when a link comes up and emptied when it ends. On an error, whether the address is
	 * still here tells a dropped link from an attempt that never connected.
	 */
	private final Map<String, Device> connected = new ConcurrentHashMap<>();

	public class LocalBinder extends Binder {
		public CoreMIDIBLEDriver getService() {
			return CoreMIDIBLEDriver.this;
		}
	}

	/**
	 * A connected device, as the device list shows it.
	 */
	public static class Device {
		private final String name;
		private final String address;

		Device(String name, String address) {
			this.name = name;
			this.address = address;
		}

		public String getName() {
			return name;
		}

		public String getAddress() {
			return address;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for (BluetoothGatt gatt : gatts.values()) {
			gatt.close();
		}
		gatts.clear();
		connected.clear();
	}

	public void connect(String address) {
		BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothDevice device = bm.getAdapter().getRemoteDevice(address);
		// With autoConnect false there is one direct attempt, and its outcome comes only through
		// gattCallback.
		gatts.put(address, device.connectGatt(this, false, gattCallback));
	}

	public void disconnect(String address) {
		BluetoothGatt gatt = gatts.get(address);
		if (gatt != null) {
			// This only starts the teardown. The callback closes and removes the client once it
			// reports STATE_DISCONNECTED, and an unknown address does nothing.
			gatt.disconnect();
		}
	}

	public Set<Device> getConnectedDevices() {
		// Returns a copy, so callers can iterate over it while callback threads change the map.
		return new HashSet<>(connected.values());
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			BluetoothDevice device = gatt.getDevice();
			String address = device.getAddress();
			String action;
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				connected.put(address, new Device(device.getName(), address));
				action = ACTION_GATT_CONNECTED;
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
				gatts.remove(address);
				gatt.close();
				// For example, status 133 with STATE_DISCONNECTED before any connected callback
				// finds no entry and gives ACTION_GATT_CONNECT_FAILED. The same callback after a
				// link came up gives ACTION_GATT_DISCONNECTED.
				action = connected.remove(address) != null ? ACTION_GATT_DISCONNECTED : ACTION_GATT_CONNECT_FAILED;
			} else {
				// Other successful state changes broadcast nothing.
				return;
			}
			Intent intent = new Intent(action);
			intent.putExtra("address", address);
			// Local broadcasts reach only receivers in this app's process.
			LocalBroadcastManager.getInstance(CoreMIDIBLEDriver.this).sendBroadcast(intent);
		}
	};
}
