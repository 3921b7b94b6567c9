// Stand-in for Google Play services: connecting succeeds while an account is signed in
// (Games.player); with none it fails with SIGN_IN_REQUIRED and the sign-in screen as its resolution.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

public class GoogleApiClient
{
  public interface ConnectionCallbacks
  {
    void onConnected(Bundle connectionHint);
    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener
  {
    void onConnectionFailed(ConnectionResult result);
  }

  public static final class Builder
  {
    private final GoogleApiClient client = new GoogleApiClient();

    public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
    {
      client.callbacks = callbacks;
      client.failedListener = failedListener;
    }

    /**
     * Ignores both arguments, unlike Play services, which adds the API to the client it builds.
     */
    public <O> Builder addApi(Api<O> api, O options) { return this; }
    public GoogleApiClient build() { return client; }
  }

  private ConnectionCallbacks callbacks;
  private OnConnectionFailedListener failedListener;
  private boolean connected;

  /**
   * Tries again even when already connected, unlike Play services, where connect then does
   * nothing.
   */
  public void connect()
  {
    new Handler(Looper.getMainLooper()).post(() ->
    {
      connected = Games.player != null;
      if (connected)
        callbacks.onConnected(null);
      else
        failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(Games.SIGN_IN)));
    });
  }

  public void disconnect() { connected = false; }
  public boolean isConnected() { return connected; }
}
