/*
 * The server a check is sent to. It reports LICENSED, NOT_LICENSED or any other code through the
 * listener's verifyLicense.
 */
package com.unity3d.plugin.downloader.c;

/**
 * The licensing server, as the caller hands it in: it answers a check through the listener's
 * verifyLicense.
 */
public interface e
{
  int LICENSED = 0;
  int NOT_LICENSED = 1;

  void checkLicense(k listener);
}
