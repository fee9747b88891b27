package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.BoardStandIn;
import tw.com.lansarix.vdartsgame.MainActivity;

/**
 * The game's side under Robolectric: Android starts the activity from the manifest's launcher entry, and
 * the game's frames keep Android's main loop turning while the boards in range advertise.
 */
public final class Game {

    /**
     * One frame in both looper time and wall-clock time. frames and until step by it, so a
     * duration rounds up to whole frames: 25 ms runs frames at t = 0, 10 and 20, which is three.
     */
    public static final long FRAME_MS = 10;

    private Game() {
    }

    /** The phone's side: Bluetooth LE is there and switched on. */
    public static void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static <T extends Activity> T launch(Class<T> expected) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException when the launcher class is not an Activity.
        // expected.cast throws when the built activity is not of the requested type.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return expected.cast(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** Runs frames for ms milliseconds. */
    public static void frames(long ms, BoardStandIn... inRange) throws InterruptedException {
        for (long t = 0; t < ms; t += FRAME_MS) {
            for (BoardStandIn board : inRange)
                board.advertise();
            // The looper advances in virtual time so posted work becomes due. The real sleep after
            // it lets threads outside the looper move on as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            Thread.sleep(FRAME_MS);
        }
    }

    /** Runs frames until done holds (checked each frame) or maxMs pass; tells whether it holds. */
    public static boolean until(BooleanSupplier done, long maxMs, BoardStandIn... inRange) throws InterruptedException {
        for (long t = 0; t < maxMs; t += FRAME_MS) {
            // done is checked before each frame and once more after the last one. A condition that
            // already holds costs no frames, and one that turns true in the final frame is still
            // reported.
            if (done.getAsBoolean())
                return true;
            frames(FRAME_MS, inRange);
        }
        return done.getAsBoolean();
    }

    /** Starts the board search, as the game does, and runs frames until a board is paired or 30 s pass. */
    public static boolean pair(MainActivity game, BoardStandIn... inRange) throws InterruptedException {
        game.BLE_Start();
        // The condition is BLE_State equal to 2, the state that pair counts as paired.
        return until(() -> game.BLE_State() == 2, 30000, inRange);
    }

    /** Polls BLE_Getdata each frame, as the game does, until the board's serial and date have come in as '+' data. */
    public static boolean readSerialAndDate(MainActivity game, BoardStandIn... inRange) throws InterruptedException {
        // The && short-circuits, so BLE_DATE is only read once BLE_Getdata has answered something
        // other than null in the same poll.
        return until(() -> game.BLE_Getdata() != null && !game.BLE_DATE().isEmpty(), 5000, inRange);
    }

    /** Polls BLE_Getdata each frame until it answers a code; "" when none comes within 2 s. */
    public static String nextCode(MainActivity game, BoardStandIn... inRange) throws InterruptedException {
        String[] code = {""};
        // The one-element array lets the lambda keep each answer. The assignment runs before
        // isEmpty, so code[0] holds the last polled answer whether or not a code came in time.
        until(() -> !(code[0] = game.BLE_Getdata()).isEmpty(), 2000, inRange);
        return code[0];
    }
}
