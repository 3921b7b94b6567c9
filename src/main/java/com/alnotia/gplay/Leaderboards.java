/*
 * Shows Play Games leaderboard screens and submits scores through the API client set after
 * sign-in. Both operations are posted to the UI thread and do nothing while no connected client is
 * set.
 */
package com.alnotia.gplay;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

//------------------------------------------------------------------------------
// Leaderboards
// ------------------------------------------------------------------------------
public class Leaderboards
{

  private static final String TAG = "ManorEngine (GPlay)";
  private Activity mActivity = null;
  private GoogleApiClient googleClient = null;
  
  public void initialize(Activity activity_)
  {
    mActivity = activity_;
  }
  
  public void setClient(GoogleApiClient googleClient_) { googleClient = googleClient_; }

  public void showLeaderboard(final String leaderboard)
  {
    if(googleClient != null && googleClient.isConnected())
    {
      mActivity.runOnUiThread(
        new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              // An empty name opens the list of all leaderboards. Either screen uses request code
              // 9003, which GoogleGameCenter.onActivityResult treats as a games screen result.
              if(leaderboard.isEmpty())
                mActivity.startActivityForResult(
                  Games.Leaderboards.getAllLeaderboardsIntent(googleClient), 9003);
              else
                mActivity.startActivityForResult(
                  Games.Leaderboards.getLeaderboardIntent(googleClient, leaderboard), 9003);
            }
            catch(Exception e)
            {
              Log.e(TAG, "Leaderboards.showLeaderboard " +  e.toString());
            }
          }
        }
      );
    }
  }
  
  public void setLeaderboardScore (final String leaderboardId, final long score)
  {
    if (googleClient != null && googleClient.isConnected())
    {
      mActivity.runOnUiThread(
          new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                // Checked again on the UI thread because clear() may have dropped the client after
                // the first check.
                if(googleClient != null && googleClient.isConnected())
                {
                  Games.Leaderboards.submitScore(googleClient, leaderboardId, score);  
                }
              }
              catch(Exception e)
              {
                Log.e(TAG, "Leaderboards.setLeaderboardScore " +  e.toString());
              }
            }
          }
        );
     
    }
  }

  /**
   * GoogleGameCenter calls this on sign-in failure and sign-out; later calls are ignored until
   * setClient supplies a client again.
   */
  public void clear()
  {
    googleClient = null;
  }
  
}
