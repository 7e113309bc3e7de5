/*
 * Stand-in for the laser distance meter, a Bluetooth LE device, played against Robolectric's
 * Bluetooth shadows. It shows up in a scan, takes a connection, offers the meter's GATT service
 * (or, in keyboard mode, only the HID service) and, when asked, sends a distance in metres or an
 * inclination in radians, a 32-bit little-endian float, by indication to each client that switched
 * indications on.
 */
package de.brirazo.prexiso.android.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class MeterStandIn {
    private static final UUID SERVICE = UUID.fromString("3ab10100-f831-4395-b29d-570977d5bf94");
    private static final UUID DISTANCE = UUID.fromString("3ab10101-f831-4395-b29d-570977d5bf94");
    private static final UUID INCLINATION = UUID.fromString("3ab10103-f831-4395-b29d-570977d5bf94");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID HID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public boolean keyboardMode;
    private final BluetoothAdapter adapter;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

    public MeterStandIn(String name, String address) {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        for (UUID uuid : new UUID[]{DISTANCE, INCLINATION}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt gatt) {
                shadowOf(gatt).addDiscoverableService(keyboardMode
                        ? new BluetoothGattService(HID, BluetoothGattService.SERVICE_TYPE_PRIMARY) : service);
                // The connection comes up a moment later, as over the air.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                                BluetoothProfile.STATE_CONNECTED);
                    }
                });
            }
        });
    }

    /**
     * Makes the meter show up in the scans that start from now on.
     */
    public void advertise() {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    public void sendDistance(float metres) {
        send(DISTANCE, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(metres).array());
    }

    public void sendInclination(float radians) {
        send(INCLINATION, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(radians).array());
    }

    /**
     * Sends the value as it stands, such as an empty one.
     */
    public void send(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (!Arrays.equals(characteristic.getDescriptor(CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            return;
        }
        characteristic.setValue(value);
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (!shadowOf(gatt).isClosed()) {
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
            }
        }
    }
}
