package resources;

import jp.co.solritec.r07remote.R;

/**
 * View ids in the device list layouts.
 */
public final class ViewIds {
	public static final int backButton = R.id.backButton;
	public static final int scanButton = R.id.scanButton;
	public static final int deviceList = R.id.deviceList;
}
