/*
 * Listener for one check. verifyLicense does not judge the answer itself; it posts a
 * ResponseRunnable to the checker's main-looper handler, so the verdict is delivered on the main
 * thread whichever thread the server calls from. timeout, posted by j.checkAccess, reports
 * ERROR_TIMEOUT through l and removes the check from j.i. access$1100 cancels that timeout.
 */
package com.unity3d.plugin.downloader.c;

import android.util.Log;

/**
 * Hears the licensing server's answer for one check and hands it to the checker's handler.
 */
public class k
{
  final j a;
  final l b;

  // Fires when the server has not answered in time: reports the failure and ends the check.
  final Runnable timeout = new Runnable()
  {
    @Override
    public void run()
    {
      Log.i("LicenseChecker", "Check timed out.");
      b.a(a.c, l.ERROR_TIMEOUT, null, null);
      j.access$1400(a, b);
    }
  };

  k(j checker, l validator)
  {
    this.a = checker;
    this.b = validator;
  }

  public void verifyLicense(int responseCode, String signedData, String signature)
  {
    this.a.handler.post(new ResponseRunnable(this, responseCode, signedData, signature));
  }

  // Clears the listener's timeout.
  static void access$1100(k listener)
  {
    listener.a.handler.removeCallbacks(listener.timeout);
  }
}
