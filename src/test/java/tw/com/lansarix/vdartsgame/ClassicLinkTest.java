/*
 * Tests MainActivity's classic Bluetooth calls against Robolectric's shadow adapter, device and
 * socket. initBT, nameBT and connectBT either pick a bonded device by name or start discovery for
 * it. stateBT, getMac, sendBT, recvBT and disconnectBT then work through the connected RFCOMM
 * socket. The socket's output sink shows what the game wrote, and its input feeder plays the
 * board's replies. Discovery, pairing and bonding are driven by broadcasting the system intents
 * the game listens for.
 */
package tw.com.lansarix.vdartsgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import examples.Game;

/**
 * The classic (RFCOMM) board link. Robolectric's Bluetooth adapter, device and socket are the
 * board; the socket's stream ends are the board's side.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicLinkTest {

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private MainActivity game;

    @Before
    public void setUp() throws Exception {
        Game.bluetoothOn();
        game = Game.launch(MainActivity.class);
        // Each test starts the game's process anew, which Robolectric's reused classes do not.
        Field initState = MainActivity.class.getDeclaredField("initState");
        initState.setAccessible(true);
        initState.set(null, false);
    }

    private BluetoothDevice device(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private ShadowBluetoothSocket boardSide() throws Exception {
        Field socket = MainActivity.class.getDeclaredField("mBluetoothSocket");
        socket.setAccessible(true);
        // mBluetoothSocket is a static field, read with a null receiver. It is read here only
        // after a connect has created the socket.
        return shadowOf((BluetoothSocket) socket.get(null));
    }

    private void broadcast(String action, BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Runs the receivers the broadcast reached before the test checks their effect.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void bondedBoardConnectsOverRfcommAndCarriesData() throws Exception {
        BluetoothDevice bonded = device("VDartsBT", "00:11:22:33:44:60");
        // Two bonded devices; only the one whose name matches nameBT is connected.
        shadowOf(adapter).setBondedDevices(Set.of(device("Other", "00:11:22:33:44:61"), bonded));
        game.initBT();
        game.nameBT("VDartsBT");
        game.connectBT();
        assertTrue(Game.until(game::stateBT, 2000));
        assertEquals("00:11:22:33:44:60", game.getMac());

        game.sendBT("S1");
        // Text and bytes go out on one stream, so the board reads four bytes in the order they
        // were sent.
        game.sendBT(new byte[] {'&', 0x2b});
        byte[] atBoard = new byte[4];
        InputStream sink = boardSide().getOutputStreamSink();
        assertEquals(4, sink.read(atBoard));
        assertArrayEquals(new byte[] {'S', '1', '&', 0x2b}, atBoard);
        boardSide().getInputStreamFeeder().write(new byte[] {'A', '1', (byte) 0xE9});
        // The byte 0xE9 comes back as the single character U+00E9, so each byte becomes one
        // character.
        assertEquals("A1\u00e9", game.recvBT());
        // The first call took everything that was available, so the second answers an empty
        // string.
        assertEquals("", game.recvBT());
        game.disconnectBT();
        assertFalse(game.stateBT());
    }

    @Test
    public void failedConnectToTheBondedBoardLeavesRoomForAnotherAttempt() throws Exception {
        BluetoothDevice bonded = device("VDartsBT", "00:11:22:33:44:64");
        shadowOf(adapter).setBondedDevices(Set.of(bonded));
        // The board is off: the socket that Robolectric hands out refuses to connect.
        bonded.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        game.initBT();
        game.nameBT("VDartsBT");
        game.connectBT();
        assertTrue(Game.until(adapter::isDiscovering, 2000));
        // A failed connect to the bonded device falls back to discovery, and stateBT stays false.
        assertFalse(game.stateBT());

        adapter.cancelDiscovery();
        // After discovery is cancelled, connecting again starts discovery again.
        game.connectBT();
        assertTrue(Game.until(adapter::isDiscovering, 2000));
    }

    @Test
    public void boardThatIsNotBondedIsDiscoveredBondedWithThePinThenConnected() throws Exception {
        game.initBT();
        game.nameBT("VDartsBT2");
        game.connectBT();
        assertTrue(Game.until(adapter::isDiscovering, 2000));
        BluetoothDevice found = device("VDartsBT2", "00:11:22:33:44:62");
        broadcast(BluetoothDevice.ACTION_FOUND, device("Phone", "00:11:22:33:44:63"));
        // A found device with another name leaves discovery running; the matching name stops it.
        assertTrue(adapter.isDiscovering());
        broadcast(BluetoothDevice.ACTION_FOUND, found);
        assertFalse(adapter.isDiscovering());
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, found);
        // The game answers the pairing request by setting the PIN bytes "1608" on the device.
        assertArrayEquals("1608".getBytes(), shadowOf(found).getPin());
        shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED);
        // The board takes a second to answer the connect; the main thread goes on meanwhile.
        ShadowBluetoothSocket socket = shadowOf(found.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        socket.blockConnect();
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            socket.unblockConnect();
        }).start();
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found);
        // The broadcast returns while connect is still blocked, so the connect runs off the main
        // thread. stateBT turns true within 3 s once the connect is released.
        assertFalse(game.stateBT());
        assertTrue(Game.until(game::stateBT, 3000));
        assertEquals("00:11:22:33:44:62", game.getMac());
        game.disconnectBT();
    }

    @Test
    public void sendAndReceiveWithoutAConnectionDoNothing() {
        // With no socket, sendBT does nothing, recvBT answers an empty string and stateBT is
        // false.
        game.sendBT("S1");
        assertEquals("", game.recvBT());
        assertFalse(game.stateBT());
    }
}
