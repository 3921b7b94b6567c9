package com.alnotia.gplay;

/**
 * What GameHelper reports when a sign-in ends.
 */
public interface GameHelperListener
{
  void onSignInFailed();
  void onSignInSucceeded();
}
