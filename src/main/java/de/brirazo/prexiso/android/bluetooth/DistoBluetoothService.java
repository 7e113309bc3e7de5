/*
 * Keeps one Bluetooth LE link to the meter in a process-wide singleton and turns the meter's
 * indications into Handler messages. setupInitial must run first to give the context and
 * BluetoothManager; setup gives the Handler, without which every message is dropped. connect opens
 * the link and onConnectionStateChange starts service discovery. onServicesDiscovered queues one
 * client-config write per measurement characteristic and marks the state connected;
 * onDescriptorWrite sends the queued writes one by one, and onCharacteristicChanged decodes each
 * value. The public methods and the connection, discovery and write callbacks share gatt, state
 * and pendingWrites under the instance lock.
 */
package de.brirazo.prexiso.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds the Bluetooth LE connection to the laser distance meter and reports to the Handler given
 * by setup: 1 state change (arg1), 4 connected ("device_name"), 5 a message ("toast"), 6 a
 * Bluetooth error, 7 the device is no meter, 8 the meter answers as a keyboard, 9 a measurement
 * (obj), 10 unable to connect ("toast").
 */
public class DistoBluetoothService {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final UUID SERVICE = UUID.fromString("3ab10100-f831-4395-b29d-570977d5bf94");
    public static final UUID DISTANCE = UUID.fromString("3ab10101-f831-4395-b29d-570977d5bf94");
    public static final UUID INCLINATION = UUID.fromString("3ab10103-f831-4395-b29d-570977d5bf94");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID HID_SERVICE = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");
    private static final String PREF_LAST_DEVICE = "distoAddress";

    private static DistoBluetoothService instance;
    private Context context;
    private BluetoothManager bluetoothManager;
    private Handler handler;
    private BluetoothGatt gatt;
    /**
     * Changed only through setState, so each change also reaches the Handler as message 1.
     */
    private int state = STATE_NONE;
    /**
     * Set by stop; while true, connectToConnectedDevices does nothing, though connect still works.
     */
    private boolean forceStopped;
    // Only one GATT operation may run at a time, so the indication switches are written in turn.
    private final LinkedList<BluetoothGattDescriptor> pendingWrites = new LinkedList<BluetoothGattDescriptor>();

    /**
     * Lazily creates the one instance; the lock keeps two threads from each creating one.
     */
    public static synchronized DistoBluetoothService getInstance() {
        if (instance == null) {
            instance = new DistoBluetoothService();
        }
        return instance;
    }

    public void setupInitial(Context context) {
        // Keeps the application context, which outlives any activity that calls this.
        this.context = context.getApplicationContext();
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public void setup(Handler handler) {
        this.handler = handler;
    }

    /**
     * The phone's adapter, null where it has none.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    public synchronized int getState() {
        return state;
    }

    public void setForceStopped(boolean forceStopped) {
        this.forceStopped = forceStopped;
    }

    /**
     * Connects again to the meter connected last, unless stopped, Bluetooth is off, a connection
     * is up or under way, or none was ever connected.
     */
    public synchronized void connectToConnectedDevices() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // Reads the address saved by connect; context must already be set by setupInitial.
        String address = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LAST_DEVICE, null);
        if (forceStopped || adapter == null || !adapter.isEnabled() || state == STATE_CONNECTING
                || state == STATE_CONNECTED || address == null) {
            return;
        }
        connect(adapter.getRemoteDevice(address));
    }

    public synchronized void connect(BluetoothDevice device) {
        // Any earlier link is closed first, so at most one gatt exists and its late callbacks fail
        // the g != gatt check.
        close();
        // Saved so that connectToConnectedDevices can reconnect to this device later.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_LAST_DEVICE, device.getAddress()).apply();
        setState(STATE_CONNECTING);
        // autoConnect false asks for a direct connection; the state stays CONNECTING until the
        // meter's service is found.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * Disconnects; no reconnection happens until setForceStopped(false).
     */
    public synchronized void stop() {
        forceStopped = true;
        close();
        setState(STATE_NONE);
    }

    /**
     * Not synchronized itself: each caller shown already holds the instance lock.
     */
    private void close() {
        // Cleared first, so that reports of the closed connection are ignored.
        BluetoothGatt closed = gatt;
        gatt = null;
        // Descriptors queued for the old link must not be written on a new one.
        pendingWrites.clear();
        if (closed != null) {
            closed.disconnect();
            closed.close();
        }
    }

    private void setState(int state) {
        this.state = state;
        send(1, state, null);
    }

    private void send(int what, int arg1, Object obj) {
        // Messages sent before setup gave a Handler are dropped.
        if (handler != null) {
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    private void send(int what, String key, String text) {
        if (handler != null) {
            Bundle bundle = new Bundle();
            bundle.putString(key, text);
            Message msg = handler.obtainMessage(what);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * The measurement in a value of the distance (metres) or the inclination (radians)
     * characteristic: a 32-bit float, little endian. Empty where the value is shorter.
     */
    public static DistoMeasurement decode(UUID characteristic, byte[] value) {
        DistoMeasurement measurement = new DistoMeasurement();
        // Fewer than four bytes cannot hold the float, so every field of the measurement stays an
        // empty string.
        if (value == null || value.length < 4) {
            return measurement;
        }
        // Only the first four bytes are read; any bytes after them are ignored.
        float number = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        // Example: 2.345f on DISTANCE gives "2.345" with unit "m", and -PI/4 on INCLINATION
        // becomes -45 degrees, "-45.0". A characteristic other than these two leaves the
        // measurement empty.
        if (DISTANCE.equals(characteristic)) {
            measurement.m_Distance = String.format(Locale.US, "%.3f", number);
            measurement.m_DistanceUnit = "m";
        } else if (INCLINATION.equals(characteristic)) {
            measurement.m_Angle = String.format(Locale.US, "%.1f", Math.toDegrees(number));
            measurement.m_AngleUnit = "\u00b0";
        }
        return measurement;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (DistoBluetoothService.this) {
                if (g != gatt) {
                    return;
                }
                // A successful connect does not set CONNECTED yet; that waits for the meter's
                // service in onServicesDiscovered. Other transitions, and a connect with an error
                // status, change nothing.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Read before close and setState, because setState overwrites it; it chooses
                    // message 5 for a lost link or 10 for a failed attempt.
                    boolean wasConnected = state == STATE_CONNECTED;
                    close();
                    setState(STATE_NONE);
                    if (wasConnected) {
                        send(5, "toast", "Device connection was lost");
                    } else {
                        send(10, "toast", "Unable to connect device");
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            synchronized (DistoBluetoothService.this) {
                if (g != gatt) {
                    return;
                }
                BluetoothGattService service = g.getService(SERVICE);
                // Picks the error: 6 when discovery failed, else 8 when the only service is HID,
                // else 7. Example: a device offering just one other service gets 7.
                if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                    List<BluetoothGattService> services = g.getServices();
                    boolean keyboard = services.size() == 1 && HID_SERVICE.equals(services.get(0).getUuid());
                    send(status != BluetoothGatt.GATT_SUCCESS ? 6 : keyboard ? 8 : 7, 0, null);
                    close();
                    setState(STATE_NONE);
                    return;
                }
                // A missing characteristic is skipped; if both are missing, the queue stays empty
                // and the link still counts as connected.
                for (UUID uuid : new UUID[]{DISTANCE, INCLINATION}) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                    if (characteristic != null) {
                        // Enables local delivery to onCharacteristicChanged; the meter itself only
                        // sends once its client-config descriptor is written.
                        g.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        pendingWrites.add(descriptor);
                    }
                }
                // CONNECTED is set before the writes finish, so the Handler hears of the
                // connection at once.
                setState(STATE_CONNECTED);
                send(4, "device_name", g.getDevice().getName());
                // Starts the chain; each onDescriptorWrite then sends the next queued write.
                writeNext(g);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            synchronized (DistoBluetoothService.this) {
                if (g == gatt) {
                    // Continues whatever the status, so one failed write does not stall the rest.
                    writeNext(g);
                }
            }
        }

        private void writeNext(BluetoothGatt g) {
            if (!pendingWrites.isEmpty()) {
                // poll removes the head, so each descriptor is written once.
                g.writeDescriptor(pendingWrites.poll());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Each changed value becomes message 9 with the DistoMeasurement as obj; this callback
            // reads none of gatt, state or pendingWrites, so it takes no lock.
            send(9, 0, decode(characteristic.getUuid(), characteristic.getValue()));
        }
    };
}
