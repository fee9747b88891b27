/*
 * Turns one server answer into one callback. LICENSED becomes allow only when the signature over
 * signedData verifies against the checker's key. NOT_LICENSED becomes dontAllow, and every other
 * code, ERROR_TIMEOUT included, goes to applicationError.
 */
package com.unity3d.plugin.downloader.c;

import android.util.Base64;
import android.util.Log;

import java.security.PublicKey;
import java.security.Signature;

/**
 * Judges the server's answer for one check and tells the caller's callback.
 */
class l
{
  static final int ERROR_TIMEOUT = -1;

  private final d callback;

  l(d callback)
  {
    this.callback = callback;
  }

  // A licensed answer counts only when signedData's signature verifies against the key.
  void a(PublicKey key, int responseCode, String signedData, String signature)
  {
    if (responseCode == e.LICENSED)
    {
      boolean verified = false;
      // Any exception while verifying lands in the catch and leaves verified false. This covers a
      // key, data or signature that cannot be used, so the caller hears dontAllow and never sees
      // an exception.
      try
      {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(key);
        sig.update(signedData.getBytes("UTF-8"));
        verified = sig.verify(Base64.decode(signature, Base64.DEFAULT));
      }
      catch (Exception ex)
      {
        Log.e("LicenseValidator", "Signature not verified: " + ex);
      }
      if (verified)
        this.callback.allow();
      else
        this.callback.dontAllow();
    }
    else if (responseCode == e.NOT_LICENSED)
    {
      this.callback.dontAllow();
    }
    else
    {
      this.callback.applicationError(responseCode);
    }
  }
}
