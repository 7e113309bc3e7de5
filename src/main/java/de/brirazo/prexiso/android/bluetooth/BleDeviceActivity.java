/*
 * Scans for Bluetooth LE devices for up to ten seconds and lists each one once, by name or else by
 * address. The scan stops on the timer, on a tap or in onDestroy, whichever comes first. A tap
 * hands the matching device to DistoBluetoothService.connect and returns RESULT_OK. devices and
 * the list adapter grow in step, so a list position is also an index into devices.
 */
package de.brirazo.prexiso.android.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.brirazo.prexiso.android.R;

import java.util.ArrayList;

/**
 * Lists the Bluetooth LE devices that a scan finds; a tap connects DistoBluetoothService to one
 * and closes the list.
 */
public class BleDeviceActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Milliseconds the scan runs before stopScan fires: 10000 ms is ten seconds.
     */
    private static final long SCAN_PERIOD = 10000;
    private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private final Handler handler = new Handler();
    private ArrayAdapter<String> names;
    private BluetoothLeScanner scanner;
    private TextView status;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // BluetoothDevice equality is by address, so repeated results from one device add no
            // second row.
            if (!devices.contains(device)) {
                devices.add(device);
                names.add(device.getName() != null ? device.getName() : device.getAddress());
            }
        }
    };

    private final Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            // A null scanner means no scan is running, so this may run several times and the later
            // runs do nothing.
            if (scanner != null) {
                scanner.stopScan(scanCallback);
                scanner = null;
                status.setText(devices.isEmpty() ? "No device found" : "Choose a device");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_device);
        status = (TextView) findViewById(R.id.status);
        names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.devices);
        list.setAdapter(names);
        list.setOnItemClickListener(this);

        BluetoothAdapter adapter = DistoBluetoothService.getInstance().getBluetoothAdapter();
        // Null both where the phone has no adapter and where setupInitial has not yet run; scanner
        // then stays null, so stopScan does nothing.
        if (adapter == null) {
            status.setText("This phone has no Bluetooth");
            return;
        }
        status.setText("Searching for devices\u2026");
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
        handler.postDelayed(stopScan, SCAN_PERIOD);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stops the scan before connecting.
        stopScan.run();
        DistoBluetoothService.getInstance().connect(devices.get(position));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the timer keeps stopScan from firing after the activity is gone.
        handler.removeCallbacks(stopScan);
        stopScan.run();
    }
}
