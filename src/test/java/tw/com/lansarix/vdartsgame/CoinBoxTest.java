/*
 * Pairs a board and a coin box found in the same scan, then checks that Com_setSwitch controls the
 * box. While the switch is on, the box's serial, address and state are read, and its codes reach
 * BLE_Getdata. While it is off, a code the box sends is not delivered.
 */
package tw.com.lansarix.vdartsgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import examples.Game;
import stubs.BoardStandIn;

/** The coin box, linked beside a paired board. */
@RunWith(RobolectricTestRunner.class)
public class CoinBoxTest {

    @Test
    public void boxFoundInTheScanIsPairedAndReadsItsSerial() throws Exception {
        Game.bluetoothOn();
        MainActivity game = Game.launch(MainActivity.class);
        BoardStandIn board = BoardTest.board("VDartsH2-40", "00:11:22:33:44:40", -50);
        BoardStandIn box = new BoardStandIn("VDartsCB1-41", "00:11:22:33:44:41", -60, 4242, "190101");
        assertTrue(Game.pair(game, board, box));
        assertTrue(Game.readSerialAndDate(game, board, box));

        game.Com_setSwitch(true);
        assertTrue(game.Com_getSwitch());
        // The box's serial may take up to 15 s to arrive after the switch is turned on.
        assertTrue(Game.until(() -> game.Com_getSerial().length() > 0, 15000, board, box));
        assertEquals("4242", game.Com_getSerial());
        assertEquals(box.address, game.Com_getMac());
        assertEquals("CB1_SEND", game.Com_stateString());

        box.send('M', '7');
        assertEquals("M7", Game.nextCode(game, board, box));

        game.Com_setSwitch(false);
        assertFalse(game.Com_getSwitch());
        Game.frames(200, board, box);
        box.send('M', '8');
        Game.frames(500, board, box);
        // With the switch off, the M8 the box sent within the following 500 ms is not delivered.
        assertEquals("", game.BLE_Getdata());

        game.Com_setSwitch(true);
        // One answer is read and discarded before M4 is sent, so the assertion sees only what
        // follows.
        Game.nextCode(game, board, box);
        box.send('M', '4');
        assertEquals("M4", Game.nextCode(game, board, box));
    }
}
