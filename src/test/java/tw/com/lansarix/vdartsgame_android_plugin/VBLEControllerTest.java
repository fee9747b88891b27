/*
 * Robolectric tests of VBLEController against a BoardStandIn. After Game.bluetoothOn, setUp
 * installs a main-looper handler that records each message's what in heard, then connects.
 * writeVBLEData queues packets, and each writeVBLEDataDelay(5) call is a tick that may send the
 * head of the queue to the board, which records it in received. While the board acknowledges
 * writes, one packet goes per tick; without an acknowledgement the next packet waits for 200 ms of
 * ticks.
 */
package tw.com.lansarix.vdartsgame_android_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import examples.Game;
import stubs.BoardStandIn;

/** VBLEController's write pacing, which every packet to the board goes through. */
@RunWith(RobolectricTestRunner.class)
public class VBLEControllerTest {

    private final BoardStandIn board = new BoardStandIn("VDartsH2-20", "00:11:22:33:44:20", -50, 1, "000000");
    private VBLEController ble;
    /** What the controller told its handler, message by message. */
    private final List<Integer> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Game.bluetoothOn();
        ble = new VBLEController(RuntimeEnvironment.getApplication());
        ble.AddBtMsgHandler(new Handler(Looper.getMainLooper(), msg -> heard.add(msg.what)));
        connect();
    }

    private void connect() throws Exception {
        assertTrue(ble.connect(board.address, 0));
        assertTrue(Game.until(() -> ble.getconnectstu() && ble.getSupportedGattServices().size() == 1, 1000));
    }

    private void delay(int calls) {
        for (int i = 0; i < calls; i++)
            ble.writeVBLEDataDelay(5);
    }

    @Test
    public void nextPacketWaitsForTheAckOrFor200ms() {
        ble.writeVBLEData(new byte[] {1});
        ble.writeVBLEData(new byte[] {2});
        ble.writeVBLEData(new byte[] {3});
        delay(1);
        assertEquals(1, board.received.size());
        board.acks = false;
        delay(1); // the first was acknowledged: goes at once
        assertEquals(2, board.received.size());

        delay(40); // not acknowledged: waits until 200 ms have built up
        assertEquals(2, board.received.size());
        // This forty-first tick, 41 × 5 = 205, is the first past 200 and sends packet 3.
        delay(1);
        assertEquals(3, board.received.size());
        assertEquals(3, board.received.get(2)[0]);
    }

    @Test
    public void packetsOf400BytesOrMoreAreDropped() {
        ble.writeVBLEData(new byte[400]);
        ble.writeVBLEData(new byte[399]);
        delay(2);
        // Two ticks are given, yet only one packet arrives: the 400-byte one is dropped, and the
        // 399-byte one goes through.
        assertEquals(1, board.received.size());
        assertEquals(399, board.received.get(0).length);
    }

    @Test
    public void queueIsClearedWhileThereIsNoLink() throws Exception {
        ble.writeVBLEData(new byte[] {1});
        ble.disconnect();
        ble.writeVBLEData(new byte[] {2});
        connect();
        // 100 ticks of 5 pass the 200 ms wait, so a queued packet would have gone by now; none
        // arrives, neither the one queued before the disconnect nor the one written while the link
        // was down.
        delay(100);
        assertEquals(0, board.received.size());
    }

    @Test
    public void disconnectReportsTheLinkDown() throws Exception {
        ble.disconnect();
        Game.frames(20);
        assertFalse(ble.getconnectstu());
        assertTrue(heard.contains(VBLEController.MSG_BLE_DISCONNECTED));
    }

    @Test
    public void serviceWhoseFirstGroupIsAbove7fffffffIsPassedOver() throws Exception {
        BoardStandIn updatable = new BoardStandIn("VDartsH2-21", "00:11:22:33:44:21", -50, 1, "000000");
        // This service's first group, 0xf0000001, is above 0x7fffffff, while the board's own
        // 0x000018f0 is not; heard was cleared so that only this link's messages count.
        updatable.otherServices.add(new BluetoothGattService(UUID.fromString("f0000001-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY));
        heard.clear();
        assertTrue(ble.connect(updatable.address, 0));
        assertTrue(Game.until(() -> heard.contains(VBLEController.MSG_BLE_CONNECTED)
                && Collections.frequency(heard, VBLEController.MSG_BLE_SERVICEFOUND) == 2, 1000));
    }
}
