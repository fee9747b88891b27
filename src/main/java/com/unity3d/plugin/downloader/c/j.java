/*
 * Starts licence checks. Each check gets an l to judge the answer and a k to hear it. The k's
 * timeout is posted on a main-looper handler before the server is asked. Pending checks sit in i
 * until access$1400 removes them, which the timeout does when it fires.
 */
package com.unity3d.plugin.downloader.c;

import android.os.Handler;
import android.os.Looper;

import java.security.PublicKey;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The licence checker: starts checks against the licensing server and keeps those still pending.
 */
public class j
{
  /**
   * Delay before a check with no answer reports ERROR_TIMEOUT.
   */
  static final long TIMEOUT_MS = 10000;

  /**
   * The key handed to l when it verifies a licensed answer; it may be null, as in the examples.
   */
  final PublicKey c;
  final Set<l> i = Collections.synchronizedSet(new HashSet<l>());
  final Handler handler = new Handler(Looper.getMainLooper());
  private final e server;

  public j(PublicKey key, e server)
  {
    this.c = key;
    this.server = server;
  }

  // The callback hears the verdict once the server answers, or an error once the check times out.
  public void checkAccess(d callback)
  {
    l validator = new l(callback);
    this.i.add(validator);
    k listener = new k(this, validator);
    this.handler.postDelayed(listener.timeout, TIMEOUT_MS);
    this.server.checkLicense(listener);
  }

  // Ends the check: it is no longer pending.
  static void access$1400(j checker, l validator)
  {
    checker.i.remove(validator);
  }
}
