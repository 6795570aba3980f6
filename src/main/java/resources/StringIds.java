package resources;

import jp.co.solritec.r07remote.R;

/**
 * String ids for dialogs, buttons and toasts.
 */
public final class StringIds {
	public static final int exitTitle = R.string.exitTitle;
	public static final int exitMessage = R.string.exitMessage;
	public static final int exitPositive = R.string.exitPositive;
	public static final int exitNegative = R.string.exitNegative;
	public static final int scanStart = R.string.scanStart;
	public static final int scanStop = R.string.scanStop;
	public static final int noBluetooth = R.string.noBluetooth;
	public static final int bluetoothNotSupported = R.string.noBluetooth;
	public static final int permissionDenied = R.string.permissionDenied;
}
