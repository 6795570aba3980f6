/*
 * Lists nearby BLE-MIDI devices found by a Bluetooth LE scan that matches only the MIDI service
 * UUID, with one button that starts and stops the scan. Pressing start runs a permission check,
 * which either asks the user and resumes from onRequestPermissionsResult, or calls startScan at
 * once. startScan clears the list, posts a 10-second stop timer and starts the scanner. The scan
 * callback adds each newly seen address to the adapter that shows the devices list. The scanning
 * flag, shared by the button handler and stopScan, decides whether a press starts or stops.
 * onCreate also binds CoreMIDIBLEDriver and asks for Bluetooth to be switched on, finishing if the
 * user declines.
 */
package jp.co.solritec.r07remote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.solritec.BLE.CoreMIDIBLEDriver;

// BLE-MIDIのScanを行うActivity
public class ScanBLEMIDIActivity extends AppCompatActivity {
    /**
     * 1 only after startScan has really started the scanner, 0 otherwise; the button handler reads
     * it to choose between starting and stopping.
     */
    private int scanning = 0;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Backing list of adapter, so clearing it in startScan and adding through adapter both change
     * this same list.
     */
    private List devices = null;	// ListViewに与えるデバイスのList
    private ArrayAdapter adapter = null;	// ListView用のAdapter
    private ListView deviceListView = null;	// ListViewのインスタンス
    private Button scanButton = null;	// Scanのstart/stop button
    private final Handler handler = new Handler();	// Runs the timer that stops a scan

    /**
     * Collects each matching device once, no matter how often it advertises.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {	// 対象BLE-MIDIデバイスを見つけた時の処理
            super.onScanResult(callbackType, result);
            // 既に見つけているデバイスである場合は何もしない
            for (DeviceEntry entry : (List<DeviceEntry>) devices) {
                if (entry.getAddress().equals(result.getDevice().getAddress())) {
                    return;
                }
            }
            // 新たに見つけたデバイスである場合はAdapterに追加して表示を更新
            DeviceEntry entry = new DeviceEntry(result.getScanRecord().getDeviceName(), result.getDevice());
            adapter.add(entry);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Both callbacks are empty; the binding is held from onCreate until unbindService in
     * onDestroy, and BIND_AUTO_CREATE creates the service if it is not running.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }
    };

    // Scanを始めるための準備・権限取得
    private void requestBluetoothPermissions() {
        // From API 31 the scan and connect permissions are runtime permissions; older versions
        // check BLUETOOTH and fine location, without which a scan finds nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 権限を調べる
            final String[] permissions = {
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT"
            };
            // Only permissions not yet granted go into the request, so the check that runs again
            // after a grant asks for nothing and falls through to startScan.
            List<String> reqPermissions = new ArrayList<>();
            for (int idx = 0; idx < permissions.length; idx++) {
                if (ContextCompat.checkSelfPermission(this, permissions[idx]) !=
                        PackageManager.PERMISSION_GRANTED) {
                    reqPermissions.add(permissions[idx]);
                }
            }
            // Request code 3 is the value onRequestPermissionsResult looks for.
            if (!reqPermissions.isEmpty()) {
                // 必要な権限をまとめて聞いてみる
                ActivityCompat.requestPermissions(this,
                        reqPermissions.toArray(new String[0]),
                        3);
                // The scan is started later, from onRequestPermissionsResult, once the user
                // answers.
                return;
            }
        } else {
            // 権限を調べる
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH") !=
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") !=
                    PackageManager.PERMISSION_GRANTED) {
                // Location comes first, as onRequestPermissionsResult checks the first result.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH"},
                        3);
                return;
            }
        }
        // もう権限がある場合はそのままScanへ
        startScan();
    }

    // BLE-MIDI機器のScanを開始する
    private void startScan() {
        // スキャンしていたら一度停止
        stopScan();
        // これまでの検出デバイス表示をクリアする
        devices.clear();
        // The stopScan call above has already cancelled any pending timer, so the timer posted
        // next is the only one.
        adapter.notifyDataSetChanged();
        // Scanの停止をタイマーで設定
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 10000 ms after the scan starts, unless stopScan removed it first.
                stopScan();
            }
        }, 10000);
        // フィルタには対象デバイスのServiceのUUIDを設定
        ParcelUuid serviceUuid = new ParcelUuid(CoreMIDIBLEDriver.MIDI_SERVICE_UUID);
        // Only advertisements carrying the MIDI service UUID reach scanCallback.
        ScanFilter scanFilter = new ScanFilter.Builder().
                setServiceUuid(serviceUuid).
                build();
        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        scanFilters.add(scanFilter);	// Filterを作ってList化
        // Scanの設定
        ScanSettings.Builder builder = new ScanSettings.Builder().
                setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        // Asks the controller to report as many matches as it can, and aggressive mode lets a
        // device match after fewer or weaker advertisements.
        builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        ScanSettings scanSettings = builder.build();
        // Scan開始
        final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        // The scanner is null when Bluetooth is off; scanning then stays 0, the button keeps its
        // start text, and the posted timer later calls stopScan with no effect.
        if (scanner != null) {
            scanner.startScan(scanFilters, scanSettings, scanCallback);
            scanning = 1;
            scanButton.setText(R.string.scanStop);    // ボタンを停止用の表示に変更
        }
    }

    // Scanを停止する
    private void stopScan() {
        // スキャンしていたら停止
        // Bluetooth turned off during the scan has ended it already and leaves no scanner.
        if (scanning == 1 && bluetoothAdapter.getBluetoothLeScanner() != null)
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        // Reset even when no scan was running, so the flag is 0 after every stop.
        scanning = 0;
        // Removing the timer here keeps an earlier one from stopping a later scan.
        handler.removeCallbacksAndMessages(null);
        // ボタンを開始用の表示に
        scanButton.setText(R.string.scanStart);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Bluetooth有効化の要求から戻った時の処理
        if (requestCode == 1) {
            // Request code 1 is the Bluetooth-enable request made in onCreate.
            if (resultCode != RESULT_OK) {
                // 設定がBluetooth OKにならなかったのでこのActivityは終了
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_ble_midi);	// ScanBLEMIDIActivityのLayout設定

        // ScanしたDeviceを追加するArrayListを生成
        devices = new ArrayList<>();

        scanButton = findViewById(R.id.scanButton);	// ScanのStart/Stopボタンを設定
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With scanning at 0 a press goes through the permission check before any scan;
                // otherwise it stops the running scan.
                if (scanning == 0)
                    requestBluetoothPermissions();	// scanning 未起動ならScan開始へ
                else
                    stopScan();	// scanning中ならscan停止
            }
        });

        deviceListView = findViewById(R.id.deviceList);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Choosing a row only stops the scan; the DeviceEntry at position is not read
                // here.
                stopScan();	// 選択されたらscan停止
            }
        });

        // List表示用のadapterを設定
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, devices);
        deviceListView.setAdapter(adapter);

        // MIDIServiceとの接続を確立
        Intent intent = new Intent(this, CoreMIDIBLEDriver.class);
        // Bound before the Bluetooth check, so the early finish below still leads to onDestroy,
        // which unbinds.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Bluetoothが使用可能な端末か調べる
        bluetoothAdapter =
                ((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // A null adapter means the device has no Bluetooth.
        if (bluetoothAdapter == null) {
            // 端末が対応していない場合はエラーで終了
            Toast.makeText(this, R.string.noBluetooth,
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // BluetoothがOFFの場合は入れるように促す
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.
                    ACTION_REQUEST_ENABLE);
            // Scanning does not start here; the user presses the button once Bluetooth is on, and
            // a refusal finishes the activity in onActivityResult.
            startActivityForResult(enableBtIntent, 1);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // デバイスをScan中の場合はstopさせておく
        stopScan();
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 3:
                // An empty array comes back when the request was interrupted, so nothing is
                // checked.
                if (grantResults.length == 0) {
                    // 要求が中断された場合は何もしない
                    break;
                }
                // Only the first result is checked, which belongs to the first permission in the
                // requested array.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // 権限がもらえなかったらメッセージを表示して何もしない
                    Toast.makeText(this, R.string.permissionDenied,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // 権限がもらえたら権限チェックからやり直してScanへ
                    requestBluetoothPermissions();
                }
                break;
            // Codes other than 3 are passed up to the framework.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The scan and its timer do not outlive a stopped activity.
        stopScan();	// ActivityがStopしたらScanを停止
    }

    // 選択前のList用のデータクラス：名前とScanで見つけた時のBluetoothDeviceを持つ
    class DeviceEntry {
        /**
         * Advertised name captured when the device was first seen; toString returns it as the list
         * row text.
         */
        private String name;
        private BluetoothDevice device;

        /**
         * Address is the key scanCallback uses to reject repeat sightings.
         */
        public String getAddress() {
            return device.getAddress();
        }

        DeviceEntry(String name, BluetoothDevice device) {
            this.name = name;
            this.device = device;
        }
        @Override
        public String toString() {
            return this.name;
        }
    }
}
