/*
 * Robolectric tests of the startup checks that MainActivity makes when Game.launch starts it.
 * setUp declares Bluetooth LE support. Each test then sets the Bluetooth adapter, the coarse
 * location permission and the location mode before launching. When all three are missing, the
 * activity is expected to do four things: request the permission, show a toast, start the
 * Bluetooth enable request and, once 3 s of main-looper time have passed, open the location
 * settings. When all three are in place, it must do none of them.
 */
package tw.com.lansarix.vdartsgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import examples.Game;

/** The start: MainActivity started from the manifest's launcher entry, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's package manager reports a feature as absent until it is set, so without
        // this line the activity would see no Bluetooth LE support.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void startAsksForLocationPermissionLocationServiceAndBluetooth() throws Exception {
        // Robolectric grants no permission unless it is told to, so with Bluetooth and the
        // location mode both off all three prompts are due.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

        ShadowActivity activity = shadowOf(Game.launch(MainActivity.class));

        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, activity.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Please enable Location Service !", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity takes started intents oldest first, so the Bluetooth request must
        // have been started before the location settings that are checked below.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, activity.getNextStartedActivity().getAction());
        // The location settings follow once the toast has been up for 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, activity.getNextStartedActivity().getAction());
    }

    @Test
    public void startWithPermissionLocationAndBluetoothOnAsksNothing() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

        ShadowActivity activity = shadowOf(Game.launch(MainActivity.class));

        assertNull(activity.getLastRequestedPermission());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(activity.getNextStartedActivity());
    }
}
