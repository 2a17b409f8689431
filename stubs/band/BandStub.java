/*
 * Stand-in for the wrist band (a BLE device can't be had here). It runs under Robolectric's
 * Bluetooth shadows: a BLE scan finds it, it answers the app's connectGatt with the band's service
 * 0000fff0 (write fff6, notify fff7 with its CCCD) so the SDK's transport connects and becomes
 * ready (a test may have it fail one notification switch-on), it acknowledges and keeps every
 * frame written to it, and it sends a frame it is handed as a notification on fff7. It makes up
 * no readings of its own.
 */
package band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BandStub {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address, name;
    private final List<byte[]> received = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback link;
    private BluetoothGattCharacteristic notifyChar;
    private int connections;
    private boolean refuseNotifications;

    private BandStub(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** Switches Bluetooth on and puts a band with this address and name in range. */
    public static BandStub install(Context ctx, String address, String name) {
        BluetoothAdapter adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        BandStub band = new BandStub(address, name);
        shadowOf(device).setGattConnectionInterceptor(band::answer);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
        return band;
    }

    /** A new connectGatt: offer the service, then report the link up from the main looper. */
    private void answer(BluetoothGatt g) {
        BluetoothGattService svc = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(write);
        svc.addCharacteristic(notify);
        ShadowBluetoothGatt sg = shadowOf(g);
        sg.addDiscoverableService(svc);
        sg.allowCharacteristicNotification(notify);
        BluetoothGattCallback appCallback = sg.getGattCallback();
        BluetoothGattCallback recorder = new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt gt, int status, int state) {
                appCallback.onConnectionStateChange(gt, status, state);
            }
            @Override public void onServicesDiscovered(BluetoothGatt gt, int status) {
                appCallback.onServicesDiscovered(gt, status);
            }
            @Override public void onDescriptorWrite(BluetoothGatt gt, BluetoothGattDescriptor d, int status) {
                int answer = refuseNotifications ? BluetoothGatt.GATT_FAILURE : status;
                refuseNotifications = false;
                appCallback.onDescriptorWrite(gt, d, answer);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic c, int status) {
                synchronized (received) { received.add(c.getValue().clone()); }
                appCallback.onCharacteristicWrite(gt, c, status);
            }
            @SuppressWarnings("deprecation")
            @Override public void onCharacteristicChanged(BluetoothGatt gt, BluetoothGattCharacteristic c) {
                appCallback.onCharacteristicChanged(gt, c);
            }
        };
        sg.setGattCallback(recorder);
        gatt = g;
        link = recorder;
        notifyChar = notify;
        connections++;
        new Handler(Looper.getMainLooper()).post(() ->
                recorder.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Sends one frame to the app as an fff7 notification. */
    @SuppressWarnings("deprecation")
    public void send(byte[] frame) {
        notifyChar.setValue(frame);
        link.onCharacteristicChanged(gatt, notifyChar);
    }

    /** The link drops, as when the band goes out of range. */
    public void dropLink() {
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The band fails the next switch-on of its notifications. */
    public void refuseNotificationsOnce() { refuseNotifications = true; }

    /** How many times the app opened a connection to this band. */
    public int connections() { return connections; }

    /** Every frame the app wrote to the band, in order. */
    public List<byte[]> received() {
        synchronized (received) { return new ArrayList<>(received); }
    }
}
