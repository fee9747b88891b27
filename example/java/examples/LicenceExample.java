/*
 * Runs one licence check against LicensingServerStandIn and prints whichever callback method the
 * checker calls. The verdict reaches the callback through a handler on the main looper, so the
 * looper must be idled after checkAccess or nothing prints.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.plugin.downloader.c.d;
import com.unity3d.plugin.downloader.c.j;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LicensingServerStandIn;

/**
 * The caller's part of a licence check: starts a check against the stand-in licensing server and
 * prints the verdict its callback hears. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceExample {

    @Test
    public void run() {
        // The store's public key for this app is not to be had here; the stand-in never signs.
        j checker = new j(null, new LicensingServerStandIn());
        checker.checkAccess(new d() {
            public void allow() { System.out.println("licence check: licensed"); }
            public void dontAllow() { System.out.println("licence check: not licensed"); }
            public void applicationError(int errorCode) { System.out.println("licence check: error " + errorCode); }
        });
        // idle runs only tasks that are already due, so the 10 s timeout posted by checkAccess
        // does not fire here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
