/*
 * Adapts GameHelper sign-in and Google Play Games services to the engine's
 * ManorGameCenter.IGameCenter interface. The constructor builds Achievements, Leaderboards and
 * GooglePeople; when the lowest bit of clientsToUse is set, it also initializes them and
 * configures the Games API. Sign-in success hands each helper the connected API client, while
 * failure or sign-out clears them. Activity start and stop are forwarded to GameHelper. Both
 * sign-in outcomes notify native code through nativeSignInCompleted on the GL thread.
 */
package com.alnotia.gplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.alnotia.gplay.gamecenter.GameHelper;
import com.alnotia.lib.LifeCycleActivity;
import com.alnotia.lib.Manor;
import com.alnotia.lib.ManorGameCenter;

//------------------------------------------------------------------------------
public class GoogleGameCenter extends GameHelper implements GameHelperListener, LifeCycleActivity.ILifecycleCallbacks, ManorGameCenter.IGameCenter 
{
  /**
   * mAuthenticated is only touched under this object's lock, because sign-in callbacks, sign-out
   * on the UI thread and engine queries can run on different threads.
   */
  private boolean
    usesPlayGames,
    mAuthenticated;
  
  Achievements
    achievements;
  Leaderboards
    leaderboards;
  GooglePeople
    googlePeople;
  
  
  public GoogleGameCenter(Activity activity, int clientsToUse)
  {
    super(activity, clientsToUse);
    mAuthenticated = false;
    achievements = new Achievements();
    leaderboards = new Leaderboards();
    googlePeople = new GooglePeople();
    // Only the lowest bit is tested: for example 1 and 3 enable Play Games, while 2 does not.
    usesPlayGames = 0 != (clientsToUse & 1);
    if (usesPlayGames) 
    {
      achievements.initialize(activity);
      leaderboards.initialize(activity);
      googlePeople.initialize(activity);
      setGamesApiOptions(Games.GamesOptions.builder().build());
    }
    setup(this);
    ManorGameCenter.init(this);
  }

  /**
   * Marks the user signed out and clears every helper. Leaderboards and GooglePeople drop their
   * client, so their calls do nothing or return empty until the next successful sign-in.
   */
  private void clearState() 
  {
    
    synchronized (this) { mAuthenticated = false; }
    if (usesPlayGames) 
    {
      achievements.clear();
      leaderboards.clear();
      googlePeople.clear();
    }
  }
  
  
  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    boolean onActivityResultHandled  = super.onActivityResult(requestCode, resultCode, data);
    
    // Results of the Games UI screens; code 10001 means the connection has to be re-established
    boolean isGamesScreenResult = 
           requestCode == 9004
        || requestCode == 9003 
        || requestCode == 9005 
        || requestCode == 9006;
    
    // Games screen results that GameHelper did not handle are consumed here and return true even
    // when nothing else happens. 9003 is the code Leaderboards uses for its screens.
    if (!onActivityResultHandled && isGamesScreenResult) 
    {
      if (resultCode == 10001) 
      {
        disconnect();
        onSignInFailed();
      }
      return true;
    }

    return onActivityResultHandled;
  }
  
  @Override
  public void onSignInFailed() 
  {
    clearState();
    Manor.runOnGLThread(
      new Runnable () 
      {
        @Override public void run()
        {
          ManorGameCenter.nativeSignInCompleted();
        }
      }
    );
  }

  @Override
  public void onSignInSucceeded() 
  {
    synchronized (this) { mAuthenticated = true; }
    if (usesPlayGames)
    {
      leaderboards.setClient(getApiClient());
      achievements.setClient(getApiClient());
      achievements.loadAchievements();
      googlePeople.setClient(getApiClient());
    }
    setMaxAutoSignInAttempts(0);
    // The same native callback follows both success and failure, so native code must read
    // isAuthenticated or getErrorCode to learn the outcome.
    Manor.runOnGLThread(
          new Runnable () 
          {
            @Override public void run()
            {
              ManorGameCenter.nativeSignInCompleted();
            }
          }
        );
  }
  
  
  // ILifecycleCallbacks
  
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState)
  {
  }

  @Override
  public void onActivityDestroyed(Activity activity)
  {
  }

  @Override
  public void onActivityPaused(Activity activity)
  {
  }

  @Override
  public void onActivityResumed(Activity activity)
  {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState)
  {
  }

  /**
   * Only start and stop are forwarded to GameHelper; the other lifecycle callbacks do nothing.
   */
  @Override
  public void onActivityStarted(Activity activity)
  {
    onStart(activity);
  }

  @Override
  public void onActivityStopped(Activity activity)
  {
    onStop();
  }

  @Override
  public void onLowMemory()
  {
  }

  @Override
  public void onNewIntent(Intent intent)
  {
  }

  // IGameCenter
  
  @Override
  public boolean isSupported()
  {
    // Supported only when Play services reports SUCCESS for the current activity and GameHelper
    // has recorded no sign-in error.
    int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Manor.getActivity());
    return isAvailable == ConnectionResult.SUCCESS && !hasSignInError();
  }

  @Override
  public void showAuth()
  {
    Manor.getActivity().runOnUiThread(
        new Runnable() 
        {
          public void run()
          {
            beginUserInitiatedSignIn();
          }
        }
      );
  }

  @Override
  public void signOutGC()
  {
    Manor.getActivity().runOnUiThread(
        new Runnable() 
        {
          public void run()
          {
            signOut();
            clearState();
          }
        }
      );
  }

  @Override
  public boolean isAuthenticated()
  {
    synchronized (this) { return mAuthenticated; }
  }
  
  @Override
  public int getErrorCode()
  {
    // Returns 0 when signed in and 1 otherwise; no other codes are produced.
    return isAuthenticated() ? 0 : 1;
  }

  @Override
  public void showAchievements()
  {
    if (usesPlayGames) 
    {
      achievements.showAchievements();
    }
  }

  @Override
  public void setAchievementProgress(String id, float progress)
  {
    if (usesPlayGames) 
    {
      achievements.setAchievementProgress(id, progress);
    }
  }
  
  @Override
  public void showLeaderboard(String name)
  {
    if (usesPlayGames) 
    {
      leaderboards.showLeaderboard(name);
    }
  }

  @Override
  public void setLeaderboardScore(String name, long score)
  {
    if (usesPlayGames) 
    {
      leaderboards.setLeaderboardScore(name, score);
    }
  }
  
  @Override
  public void submitData()
  {
    //Submitting scores is done in setLeaderboardScore
  }

  /**
   * The player getters return an empty string when Play Games is off; GooglePeople also returns
   * empty while no connected client is set.
   */
  @Override
  public String getPlayerName()
  {
    return usesPlayGames ? googlePeople.getPlayerName() : "";
  }

  @Override
  public String getPlayerId()
  {
    return usesPlayGames ? googlePeople.getPlayerId() : "";
  }

  @Override
  public String getPlayerPicUrl()
  {
    return usesPlayGames ? googlePeople.getPlayerImageUrl() : "";
  }

  /**
   * The friend methods return fixed values: loading never starts, no friends are reported, and
   * getFriend returns a Friend of three empty strings for any id.
   */
  @Override
  public boolean loadFriends()
  {
    return false;
  }

  @Override
  public boolean isLoadingFriends()
  {
    return false;
  }

  @Override
  public boolean hasFriends()
  {
    return false;
  }

  @Override
  public String[] getFriendIds()
  {
    return new String[0];
  }

  @Override
  public ManorGameCenter.Friend getFriend(String id)
  {
    return new ManorGameCenter.Friend("", "", "");
  }

  @Override
  public void loadUserPic(final String userId)
  {
    if (usesPlayGames) 
    {
      googlePeople.loadUserPic(userId);
    }
  }
  
} // closing class
