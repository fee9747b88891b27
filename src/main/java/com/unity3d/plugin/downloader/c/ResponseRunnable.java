/*
 * Keeps a response code, a data string and a signature string from construction so they can be
 * delivered later on whichever thread runs it. run logs the arrival and then acts only while
 * listener.b is still held in listener.a.i: it calls k.access$1100, passes the stored values to
 * listener.b, and then calls j.access$1400.
 */
package com.unity3d.plugin.downloader.c;

import android.util.Log;

final class ResponseRunnable
  implements Runnable
{
  final k listener;
  final int responseCode;
  final String data;
  final String signature;

  ResponseRunnable(k listener, int responseCode, String data, String signature)
  {
    this.listener = listener;
    this.responseCode = responseCode;
    this.data = data;
    this.signature = signature;
  }

  // Hands the response to the validator only while its check is still pending.
  @Override
  public final void run()
  {
    Log.i("LicenseChecker", "Received response.");
    if (this.listener.a.i.contains(this.listener.b))
    {
      k.access$1100(this.listener);
      this.listener.b.a(this.listener.a.c, this.responseCode, this.data, this.signature);
      j.access$1400(this.listener.a, this.listener.b);
    }
  }
}
