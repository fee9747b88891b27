// Stand-in for a Bluetooth LE dart board or coin box, the device that the plug-in talks to. It rides on
// Robolectric's Bluetooth shadows: it advertises its name and address to the LE scan callbacks that the
// code registers, offers its GATT service when the code connects and reports the connection (and, a
// moment later, its end, which a closed link no longer hears, as on a phone), answers what is written
// to it as the board protocol says, and sends throws, keys and codes when told.
//   "VDartsH..." boards and "VDartsCB1..." boxes: service 0x18F0, 0x2AF0 notify, 0x2AF1 write. Unpaired,
//   they answer "VD" to a key pair (key, ~key) and "AT" to any other packet; paired, every pair they send
//   is XOR'd with the key, and a read "& + & addr & len & 0" gets len pairs '+', byte of their memory:
//   the serial at 0x19 (4 bytes, big-endian), the first-used date at 0x1f (6 ASCII digits).
//   Other "VDarts..." boards: service 0x6E400001, 0x6E400003 notify, 0x6E400002 write; they send text.
//   "GRANB..." (compatible) boards: one service whose first characteristic notifies; they send text.
package stubs;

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
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class BoardStandIn {

    private static final UUID CCC = uuid16(0x2902);
    private static final String NUS = "-b5a3-f393-e0a9-e50e24dcca9e";

    public final String name;
    public final String address;
    private final int rssi;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] memory = new byte[0x40];

    /** Everything written to the board, packet by packet. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Services the board offers beside its own (a firmware-update service, say). */
    public final List<BluetoothGattService> otherServices = new ArrayList<>();
    /** False: the board takes writes but does not acknowledge them. */
    public volatile boolean acks = true;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean paired;
    private byte key;
    private boolean advertised;

    public BoardStandIn(String name, String address, int rssi, int serial, String date) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        Context context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        for (int i = 0; i < 4; i++)
            memory[0x19 + i] = (byte) (serial >> (24 - 8 * i));
        byte[] digits = date.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(digits, 0, memory, 0x1f, digits.length);
    }

    private boolean speaksProtocol() {
        return name.startsWith("VDartsH") || name.startsWith("VDartsCB1");
    }

    /** Reports the board once to each scan that is running. */
    public void advertise() {
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        if (scans.isEmpty()) {
            advertised = false;
        } else if (!advertised) {
            advertised = true;
            for (BluetoothAdapter.LeScanCallback scan : scans)
                scan.onLeScan(device, rssi, new byte[0]);
        }
    }

    public synchronized boolean isPaired() {
        return paired;
    }

    private synchronized void onNewGattConnection(BluetoothGatt newGatt) {
        BluetoothGattService service;
        BluetoothGattCharacteristic write;
        if (speaksProtocol()) {
            service = new BluetoothGattService(uuid16(0x18F0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify = characteristic(uuid16(0x2AF0), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            write = characteristic(uuid16(0x2AF1), BluetoothGattCharacteristic.PROPERTY_WRITE);
        } else if (name.startsWith("GRANB")) {
            service = new BluetoothGattService(uuid16(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify = characteristic(uuid16(0xFFF1), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            write = characteristic(uuid16(0xFFF2), BluetoothGattCharacteristic.PROPERTY_WRITE);
        } else {
            service = new BluetoothGattService(UUID.fromString("6e400001" + NUS), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify = characteristic(UUID.fromString("6e400003" + NUS), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            write = characteristic(UUID.fromString("6e400002" + NUS), BluetoothGattCharacteristic.PROPERTY_WRITE);
        }
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(write);

        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        otherServices.forEach(shadow::addDiscoverableService);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        gatt = newGatt;
        app = shadow.getGattCallback();
        paired = false;
        shadow.setGattCallback(new Link(app));
        // The link comes up a moment later, as the radio reports it.
        new Handler(Looper.getMainLooper()).post(newGatt::connect);
    }

    /** Sees each write before the app hears its acknowledgement. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        /** The radio reports a link's end a moment later, as a phone does: a gatt closed by then hears nothing. */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!shadowOf(g).isClosed())
                        app.onConnectionStateChange(g, status, newState);
                });
            else
                app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue().clone();
            // With acks false, the app's onCharacteristicWrite never runs for this write, unlike
            // Android, which calls it with a status each time a write completes.
            if (acks)
                app.onCharacteristicWrite(g, characteristic, status);
            written(data);
        }
    }

    private synchronized void written(byte[] data) {
        received.add(data);
        if (!speaksProtocol())
            return;
        if (!paired) {
            if (data.length == 2 && (byte) (data[0] ^ data[1]) == (byte) 0xFF) {
                key = data[0];
                notifyRaw(new byte[] {'V', 'D'});
                paired = true;
            } else {
                notifyRaw(new byte[] {'A', 'T'});
            }
        } else if (data.length == 8 && data[0] == '&' && data[1] == '+' && data[2] == '&' && data[4] == '&' && data[6] == '&') {
            int addr = data[3] & 0xff;
            for (int i = 0; i < (data[5] & 0xff); i++)
                send('+', (char) (memory[(addr + i) % memory.length] & 0xff));
        }
    }

    /** Sends one pair, a dart ('A'..'L', '1'..'8'), key ('M', x), card ('-', digit) or data ('+', byte). */
    public synchronized void send(char first, char second) {
        byte a = (byte) first;
        byte b = (byte) second;
        if (paired) {
            a ^= key;
            b ^= key;
        }
        notifyRaw(new byte[] {a, b});
    }

    /** Sends a text message, as the other boards do ("HIT 3 6", "3.6@"). */
    public synchronized void sendText(String text) {
        notifyRaw(text.getBytes(StandardCharsets.US_ASCII));
    }

    private void notifyRaw(byte[] value) {
        notify.setValue(value);
        // The app hears the value at once, on the calling thread, whether or not it has written
        // the configuration descriptor; Android delivers notifications on a Binder thread, and
        // only after the client has enabled them in that descriptor.
        app.onCharacteristicChanged(gatt, notify);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }
}
