package examples;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BoardStandIn;
import tw.com.lansarix.vdartsgame.MainActivity;

/**
 * The game scripts' part: starts the game's activity, finds and pairs a stand-in board, reads its name,
 * address, serial and date, and decodes two darts it throws. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Game.bluetoothOn();
        MainActivity game = Game.launch(MainActivity.class);
        // The arguments are the name, address, signal strength, serial and date that the board
        // presents.
        BoardStandIn board = new BoardStandIn("VDartsH2-0815", "00:11:22:33:44:55", -48, 20180815, "180921");

        if (!Game.pair(game, board))
            throw new AssertionError("no board paired: " + game.BLE_StateString());
        System.out.println("BLE_DeviceName: " + game.BLE_DeviceName());
        System.out.println("BLE_MAC:        " + game.BLE_MAC());

        // The board's serial and date come in as '+' data, which the game's BLE_Getdata calls hand on.
        Game.readSerialAndDate(game, board);
        System.out.println("BLE_Serial:     " + game.BLE_Serial());
        System.out.println("BLE_DATE:       " + game.BLE_DATE());

        board.send('F', '3');
        board.send('A', '1');
        // String concatenation evaluates left to right, so the first nextCode reads the F3 pair
        // and the second reads A1.
        System.out.println("BLE_Getdata:    " + Game.nextCode(game, board) + " " + Game.nextCode(game, board));

        game.BLE_Stop();
        // No boards are passed, so nothing advertises while the stop settles over 200 ms.
        Game.frames(200);
        System.out.println("BLE_State after BLE_Stop: " + game.BLE_State());
    }
}
