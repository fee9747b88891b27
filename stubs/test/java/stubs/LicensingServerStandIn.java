// Stand-in for the store's licensing server, which can't be had here: it answers every check
// "not licensed", as a server that knows of no purchase would.
package stubs;

import com.unity3d.plugin.downloader.c.e;
import com.unity3d.plugin.downloader.c.k;

public class LicensingServerStandIn implements e {

    @Override
    public void checkLicense(k listener) {
        listener.verifyLicense(NOT_LICENSED, null, null);
    }
}
