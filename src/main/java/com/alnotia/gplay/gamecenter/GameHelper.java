package com.alnotia.gplay.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.alnotia.gplay.GameHelperListener;

//------------------------------------------------------------------------------
// GameHelper: the Play services client and its sign-in
//------------------------------------------------------------------------------
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
  /**
   * Connecting is silent. When it fails with a resolution, the sign-in screen is shown if the user
   * asked, or while automatic attempts remain; otherwise the listener hears onSignInFailed. A
   * failure with no resolution, or an error from the screen, is a sign-in error.
   */
  public static final int CLIENT_GAMES = 1;
  /** The sign-in screen's request code; 9003-9006 belong to the Games screens. */
  static final int RC_RESOLVE = 9001;

  private Activity mActivity;
  private int mRequestedClients;
  private Games.GamesOptions mGamesApiOptions;
  private GoogleApiClient mGoogleApiClient;
  private GameHelperListener mListener;
  private ConnectionResult mConnectionResult;
  private boolean mUserInitiatedSignIn = false;
  private boolean mSignInError = false;
  /** At most this many sign-in screens are shown unasked. */
  private int mMaxAutoSignInAttempts = 3;
  private int mAutoSignInAttempts = 0;

  public GameHelper(Activity activity, int clientsToUse)
  {
    mActivity = activity;
    mRequestedClients = clientsToUse;
  }

  public void setGamesApiOptions(Games.GamesOptions options) { mGamesApiOptions = options; }

  public void setup(GameHelperListener listener)
  {
    mListener = listener;
    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
    if (0 != (mRequestedClients & CLIENT_GAMES))
      builder.addApi(Games.API, mGamesApiOptions);
    mGoogleApiClient = builder.build();
  }

  public GoogleApiClient getApiClient() { return mGoogleApiClient; }
  public boolean hasSignInError() { return mSignInError; }
  public void setMaxAutoSignInAttempts(int max) { mMaxAutoSignInAttempts = max; }

  public void onStart(Activity activity)
  {
    mActivity = activity;
    mGoogleApiClient.connect();
  }

  public void onStop() { mGoogleApiClient.disconnect(); }

  /**
   * Shows the sign-in screen if the last connection asked for it, else connects again.
   */
  public void beginUserInitiatedSignIn()
  {
    if (mGoogleApiClient.isConnected())
    {
      mListener.onSignInSucceeded();
      return;
    }
    mUserInitiatedSignIn = true;
    mSignInError = false;
    if (mConnectionResult != null && mConnectionResult.hasResolution())
      resolve();
    else
      mGoogleApiClient.connect();
  }

  public void signOut()
  {
    if (mGoogleApiClient.isConnected() && 0 != (mRequestedClients & CLIENT_GAMES))
      Games.signOut(mGoogleApiClient);
    disconnect();
  }

  public void disconnect() { mGoogleApiClient.disconnect(); }

  /**
   * Claims the sign-in screen's answer only.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode != RC_RESOLVE) return false;
    if (resultCode == Activity.RESULT_OK)
    {
      mGoogleApiClient.connect();
      return true;
    }
    mSignInError = resultCode != Activity.RESULT_CANCELED;
    failed();
    return true;
  }

  @Override
  public void onConnected(Bundle connectionHint)
  {
    mConnectionResult = null;
    mUserInitiatedSignIn = false;
    mSignInError = false;
    mListener.onSignInSucceeded();
  }

  @Override
  public void onConnectionSuspended(int cause) { mGoogleApiClient.connect(); }

  @Override
  public void onConnectionFailed(ConnectionResult result)
  {
    mConnectionResult = result;
    if (result.hasResolution() && (mUserInitiatedSignIn || mAutoSignInAttempts < mMaxAutoSignInAttempts))
    {
      if (!mUserInitiatedSignIn) ++mAutoSignInAttempts;
      resolve();
      return;
    }
    mSignInError = !result.hasResolution();
    failed();
  }

  private void resolve()
  {
    try
    {
      mConnectionResult.startResolutionForResult(mActivity, RC_RESOLVE);
    }
    catch (IntentSender.SendIntentException e)
    {
      mGoogleApiClient.connect();
    }
  }

  private void failed()
  {
    mUserInitiatedSignIn = false;
    mListener.onSignInFailed();
  }
}
