package resources;

import jp.co.solritec.r07remote.R;

/**
 * Layout ids that the activities pass to setContentView.
 */
public final class LayoutIds {
	public static final int main = R.layout.main;
	public static final int bleDeviceList = R.layout.ble_device_list;
	public static final int activityScanBleMidi = R.layout.activity_scan_ble_midi;
}
