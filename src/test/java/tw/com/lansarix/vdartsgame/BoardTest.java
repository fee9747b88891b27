package tw.com.lansarix.vdartsgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import examples.Game;
import stubs.BoardStandIn;

/** A "VDartsH..." board linked, paired, read and sent to, through MainActivity as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    private MainActivity game;

    @Before
    public void setUp() throws Exception {
        Game.bluetoothOn();
        game = Game.launch(MainActivity.class);
    }

    /**
     * Also used by BoardFamiliesTest and CoinBoxTest. Every board made here has serial 0x01020304
     * and date "181231".
     */
    static BoardStandIn board(String name, String address, int rssi) {
        return new BoardStandIn(name, address, rssi, 0x01020304, "181231");
    }

    private void pair(BoardStandIn... inRange) throws Exception {
        assertTrue(game.BLE_StateString(), Game.pair(game, inRange));
    }

    private static boolean sent(BoardStandIn board, String text) {
        // Holds received's monitor for the whole stream, so writers that lock the same object
        // cannot change it mid-scan.
        synchronized (board.received) {
            // Each received array is compared as one whole write, so "xy" matches only an exact
            // write of those two bytes.
            return board.received.stream().anyMatch(b -> new String(b).equals(text));
        }
    }

    @Test
    public void pairsReadsSerialAndDateThenStops() throws Exception {
        BoardStandIn board = board("VDartsH2-01", "00:11:22:33:44:01", -50);
        pair(board);
        assertTrue(board.isPaired());
        // The advertised name VDartsH2-01 is reported without its part from the dash on.
        assertEquals("VDartsH2", game.BLE_DeviceName());
        assertEquals("00:11:22:33:44:01", game.BLE_MAC());

        Game.readSerialAndDate(game, board);
        assertEquals(String.valueOf(0x01020304), game.BLE_Serial());
        assertEquals("181231", game.BLE_DATE());

        game.BLE_Stop();
        Game.frames(100, board);
        assertEquals(0, game.BLE_State());
        // After the stop, state goes back to 0 and the address becomes empty.
        assertEquals("", game.BLE_MAC());
    }

    @Test
    public void throwsKeysAnalogCardsAndDataDecodedThroughTheKey() throws Exception {
        BoardStandIn board = board("VDartsH3-02", "00:11:22:33:44:02", -50);
        pair(board);
        Game.readSerialAndDate(game, board);
        // Each row holds the two characters sent and the code BLE_Getdata should answer. An empty
        // expected code means the game drops that pair.
        String[][] sentAndRead = {
            {"A1", "A1"}, {"L8", "L8"}, {"M5", "M5"}, {"N2", "N2"}, {"Q7", "Q7"}, {"-4", "-4"}, {"-C", "-C"},
            {"+\u003a", "DK"}, {"Z9", ""}, {"A9", ""}, {"-X", ""},
        };
        for (String[] pairAndCode : sentAndRead) {
            board.send(pairAndCode[0].charAt(0), pairAndCode[0].charAt(1));
            // Two frames per pair, so each code is read before the next pair is sent.
            Game.frames(20, board);
            assertEquals(pairAndCode[0], pairAndCode[1], game.BLE_Getdata());
        }
    }

    @Test
    public void dateThatIsNotDigitsFallsBack() throws Exception {
        BoardStandIn board = new BoardStandIn("VDartsH2-03", "00:11:22:33:44:03", -50, 7, "18-231");
        pair(board);
        Game.readSerialAndDate(game, board);
        assertEquals("7", game.BLE_Serial());
        // The date contains a non-digit, so it falls back to "000000", while the serial 7 still
        // reads as "7".
        assertEquals("000000", game.BLE_DATE());
    }

    @Test
    public void sendingReachesTheBoardOnlyOncePaired() throws Exception {
        BoardStandIn board = board("VDartsH2-04", "00:11:22:33:44:04", -50);
        game.BLE_Start();
        // Linked, the board has had its first hello, and pairing is still under way.
        assertTrue(Game.until(() -> !board.received.isEmpty(), 30000, board));
        assertFalse(board.isPaired());
        game.BLE_SendData("xy");
        game.BLE_SendData(new byte[] {'u', 'v'});
        // until starts counting from here, allowing up to 10 s more for pairing to finish.
        assertTrue(Game.until(() -> game.BLE_State() == 2, 10000, board));
        Game.readSerialAndDate(game, board);
        // Data sent before pairing finished is not kept for later: after pairing and reading,
        // neither message has reached the board.
        assertFalse(sent(board, "xy"));
        assertFalse(sent(board, "uv"));

        game.BLE_SendData("xy");
        game.BLE_SendData(new byte[] {'u', 'v'});
        // BLE_SendCMD puts '&' before each of its four characters.
        game.BLE_SendCMD('1', '2', '3', '4');
        Game.frames(100, board);
        assertTrue(sent(board, "xy"));
        assertTrue(sent(board, "uv"));
        assertTrue(sent(board, "&1&2&3&4"));
    }

    @Test
    public void strongestBoardThenPreferredAddressIsPicked() throws Exception {
        BoardStandIn phone = board("MyPhone", "00:11:22:33:44:10", -20);
        BoardStandIn weak = board("VDartsH2-11", "00:11:22:33:44:11", -80);
        BoardStandIn strong = board("VDartsH2-12", "00:11:22:33:44:12", -40);
        BoardStandIn weaker = board("VDartsH2-13", "00:11:22:33:44:13", -90);
        pair(phone, weak, strong, weaker);
        // The phone is strongest but is not a board, so it is passed over. Of the three boards,
        // the strongest, -40, wins.
        assertEquals(strong.address, game.BLE_MAC());

        game.BLE_Stop();
        // No boards are passed, so none advertises while the stop completes.
        Game.frames(100);
        game.BLE_SetPerferedDev(weaker.address);
        pair(phone, weak, strong, weaker);
        // With a preferred address set, the weakest board, -90, is picked over stronger ones.
        assertEquals(weaker.address, game.BLE_MAC());
    }

    @Test
    public void daemonRestartsAScanThatFindsNothingUntilStopped() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        game.BLE_Start();
        Game.frames(100);
        // A scan is running after 100 ms. It ends within 6 s when nothing is found, and a new one
        // starts within 25 s after that.
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(Game.until(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty(), 6000));
        assertTrue(Game.until(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 25000));

        game.BLE_Stop();
        // After BLE_Stop the scan must end within 6 s, and it must not restart over the next 12 s.
        assertTrue(Game.until(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty(), 6000));
        List<Integer> restarts = new ArrayList<>();
        // restarts.add runs only when the && finds a scan callback, and since add returns true it
        // also ends the wait. The list stays empty only if no scan restarted.
        Game.until(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty() && restarts.add(1), 12000);
        assertTrue(restarts.isEmpty());
        assertEquals(0, game.BLE_State());
    }
}
