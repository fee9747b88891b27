/*
 * Pairs boards outside the H family through the game's calls. It checks which board is picked and
 * how each board's text messages become two-character codes. codeFor sends one text, runs two
 * frames so the game can take it in, then polls BLE_Getdata once.
 */
package tw.com.lansarix.vdartsgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import examples.Game;
import stubs.BoardStandIn;

/** The other board families: other "VDarts..." LE boards and compatible "GRANB..." boards. */
@RunWith(RobolectricTestRunner.class)
public class BoardFamiliesTest {

    private MainActivity game;

    @Before
    public void setUp() throws Exception {
        Game.bluetoothOn();
        game = Game.launch(MainActivity.class);
    }

    private String codeFor(BoardStandIn board, String text) throws Exception {
        board.sendText(text);
        Game.frames(20, board);
        return game.BLE_Getdata();
    }

    @Test
    public void otherVDartsBoardIsPickedBeforeACompatibleOneAndSendsCodes() throws Exception {
        BoardStandIn compatible = BoardTest.board("GRANBOARD", "00:11:22:33:44:30", -20);
        BoardStandIn board = BoardTest.board("VDartsB1-31", "00:11:22:33:44:31", -70);
        // The compatible board is much stronger, -20 against -70, and compatible mode is on. The
        // other board is still the one paired, so board family counts before signal strength.
        game.BLE_SetCompatible(true);
        assertTrue(Game.pair(game, compatible, board));
        assertEquals(board.address, game.BLE_MAC());

        assertEquals("G3", codeFor(board, "HIT 3 6"));
        assertEquals("L8", codeFor(board, "HIT 11 1"));
    }

    @Test
    public void compatibleBoardOnlyWhenSetAndSendsCodes() throws Exception {
        BoardStandIn board = BoardTest.board("GRANBOARD", "00:11:22:33:44:32", -50);
        game.BLE_Start();
        Game.frames(5000, board);
        // Without BLE_SetCompatible the compatible board is never paired, and five seconds of
        // scanning leave the state at 1.
        assertEquals(1, game.BLE_State());

        // The search is stopped and given 100 ms before compatible mode is turned on and a new
        // search starts.
        game.BLE_Stop();
        Game.frames(100, board);
        game.BLE_SetCompatible(true);
        assertTrue(Game.pair(game, board));
        assertEquals(board.address, game.BLE_MAC());

        assertEquals("F1", codeFor(board, "8.0@"));
        assertEquals("G3", codeFor(board, "3.6@"));
        assertEquals("L5", codeFor(board, "11.5@"));
        // A text that is not a hit gives an empty code.
        assertEquals("", codeFor(board, "BTN@"));
    }
}
