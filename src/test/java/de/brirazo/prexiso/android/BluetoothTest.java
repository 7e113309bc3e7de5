/*
 * Robolectric tests of the Bluetooth path from the main screen's btnBluetooth through
 * BleDeviceActivity to DistoBluetoothService, driving the meter's device through the Bluetooth
 * shadows. They check the requests started for results, the button's pressed state, the toasts,
 * the service state (0 is STATE_NONE, 3 is STATE_CONNECTED) and the texts made from measurements.
 * They also call decode directly. DistoBluetoothService is a singleton, so its state carries over
 * between the steps of one test.
 */
package de.brirazo.prexiso.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.widget.ListView;

import de.brirazo.prexiso.android.bluetooth.BleDeviceActivity;
import de.brirazo.prexiso.android.bluetooth.DistoBluetoothService;
import de.brirazo.prexiso.android.bluetooth.DistoMeasurement;
import de.brirazo.prexiso.android.stubs.MeterStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothTest extends ScreenTestSupport {
    private BluetoothAdapter adapter() {
        // The adapter reached through BluetoothManager, the same route that
        // DistoBluetoothService.getBluetoothAdapter takes.
        return activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * With Bluetooth on, btnBluetooth, then a tap on the meter in the list that it opens.
     */
    private void connect(MeterStandIn meter) {
        shadowOf(adapter()).setEnabled(true);
        meter.advertise();
        click(R.id.btnBluetooth);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The list is started for a result with request code 2.
        assertEquals(2, request.requestCode);
        assertEquals(BleDeviceActivity.class.getName(), request.intent.getComponent().getClassName());
        BleDeviceActivity list = Robolectric.buildActivity(BleDeviceActivity.class, request.intent).setup().get();
        ListView devices = (ListView) list.findViewById(R.id.devices);
        // One row only, shown by the device name rather than its address.
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("LaserMeter", devices.getAdapter().getItem(0));
        // The tap stops the scan, connects and finishes the list; the test then passes its
        // RESULT_OK back to the main activity.
        devices.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        settle();
    }

    @Test
    public void theButtonAsksToTurnBluetoothOnThenOpensTheList() {
        start();
        // With Bluetooth off, the button first asks to turn it on with request code 3; after
        // RESULT_OK with Bluetooth on, the list opens.
        shadowOf(adapter()).setEnabled(false);
        click(R.id.btnBluetooth);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(3, request.requestCode);
        shadowOf(adapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(BleDeviceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aTappedMeterConnectsAndItsMeasurementsBecomeTexts() {
        start();
        MeterStandIn meter = new MeterStandIn("LaserMeter", "00:11:22:33:44:55");
        connect(meter);
        // A pressed button shows the link is up.
        assertTrue(view(R.id.btnBluetooth).isPressed());
        assertEquals("Connected to LaserMeter", ShadowToast.getTextOfLatestToast());

        // 2.345f is formatted with three decimals and unit m, giving the text "2.345m".
        meter.sendDistance(2.345f);
        settle();
        assertEquals("2.345m", texts().get(0).text);
        click(R.id.btnUndo);
        assertTrue(texts().isEmpty());

        // 30 degrees sent in radians comes back through toDegrees as "30.0" with a degree sign;
        // the single decimal absorbs any float rounding.
        meter.sendInclination((float) Math.toRadians(30));
        // The same UUID as DISTANCE with an empty value decodes to an empty measurement; the
        // single text asserted below shows it adds none.
        meter.send(UUID.fromString("3ab10101-f831-4395-b29d-570977d5bf94"), new byte[0]);
        settle();
        assertEquals(1, texts().size());
        assertEquals("30.0\u00b0", texts().get(0).text);
    }

    @Test
    public void aLostMeterIsReportedAndConnectedAgainOnResume() {
        start();
        MeterStandIn meter = new MeterStandIn("LaserMeter", "00:11:22:33:44:55");
        connect(meter);
        // A disconnect while connected takes the wasConnected branch: message 5 and the
        // lost-connection toast.
        shadowOf(meter.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        settle();
        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.btnBluetooth).isPressed());

        // After pause and resume, the service is connected again; 3 is STATE_CONNECTED.
        controller.pause().resume();
        settle();
        assertEquals(3, DistoBluetoothService.getInstance().getState());
        assertTrue(view(R.id.btnBluetooth).isPressed());

        // Destroying the screen leaves STATE_NONE (0) and the newest GATT link closed.
        controller.pause().stop().destroy();
        assertEquals(0, DistoBluetoothService.getInstance().getState());
        assertTrue(shadowOf(lastGatt(meter)).isClosed());
    }

    /**
     * Each connect opens a new BluetoothGatt for the device, so the last one listed is the current
     * link.
     */
    private static BluetoothGatt lastGatt(MeterStandIn meter) {
        java.util.List<BluetoothGatt> gatts = shadowOf(meter.device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void aFailedConnectionIsReportedAndClearsTheButton() {
        start();
        MeterStandIn meter = new MeterStandIn("LaserMeter", "00:11:22:33:44:55");
        shadowOf(meter.device).setGattConnectionInterceptor(null);
        connect(meter);
        // A non-success status with DISCONNECTED arrives before any service was found, while the
        // state is still CONNECTING, so the report is message 10 rather than 5.
        shadowOf(meter.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        settle();
        assertEquals(0, DistoBluetoothService.getInstance().getState());
        assertFalse(view(R.id.btnBluetooth).isPressed());
        assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
        // After the failure, the list is started again with request code 2.
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aMeterInKeyboardModeOrAnotherDeviceIsReported() {
        start();
        MeterStandIn meter = new MeterStandIn("LaserMeter", "00:11:22:33:44:55");
        // The meter in keyboard mode offers only the HID service, so discovery reports 8 and the
        // keyboard toast follows.
        meter.keyboardMode = true;
        connect(meter);
        assertEquals("KEYBOARD ERROR", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DistoBluetoothService.getInstance().getState());

        BluetoothAdapter adapter = adapter();
        android.bluetooth.BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // Connecting directly skips the list; the only service added is neither SERVICE nor HID,
        // so discovery reports 7.
        DistoBluetoothService.getInstance().connect(other);
        shadowOf(shadowOf(other).getBluetoothGatts().get(0)).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(other).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        settle();
        assertEquals("DISTO ERROR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnAdapterTheListSaysSo() {
        // Without Bluetooth support the service's adapter is null, so the list shows the message
        // and never scans.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        click(R.id.btnBluetooth);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        BleDeviceActivity list = Robolectric.buildActivity(BleDeviceActivity.class, intent).setup().get();
        assertEquals(0, ((ListView) list.findViewById(R.id.devices)).getAdapter().getCount());
        assertEquals("This phone has no Bluetooth", ((android.widget.TextView) list.findViewById(R.id.status)).getText());
    }

    @Test
    public void valuesDecodeAsLittleEndianFloats() {
        // The four bytes are read little endian; the assertion expects 1.5 formatted to three
        // decimals.
        DistoMeasurement distance = DistoBluetoothService.decode(DistoBluetoothService.DISTANCE, new byte[]{0x00, 0x00, (byte) 0xC0, 0x3F});
        assertEquals("1.500", distance.m_Distance);
        assertEquals("m", distance.m_DistanceUnit);
        assertEquals("", distance.m_Angle);
        // -PI/4 radians is -45 degrees, formatted to one decimal.
        DistoMeasurement angle = DistoBluetoothService.decode(DistoBluetoothService.INCLINATION,
                java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putFloat((float) -Math.PI / 4).array());
        assertEquals("-45.0", angle.m_Angle);
        assertEquals("", angle.m_Distance);
        // Two bytes are too short, so every field stays empty.
        DistoMeasurement empty = DistoBluetoothService.decode(DistoBluetoothService.DISTANCE, new byte[]{1, 2});
        assertEquals("", empty.m_Distance);
        assertEquals("", empty.m_Angle);
    }
}
