/*
 * Receives one licence check's verdict, called from the checker's main-looper handler.
 */
package com.unity3d.plugin.downloader.c;

/**
 * The caller's callback: hears the verdict of one licence check.
 */
public interface d
{
  void allow();

  void dontAllow();

  void applicationError(int errorCode);
}
