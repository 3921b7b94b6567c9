package com.alnotia.gplay;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import java.util.HashMap;

//------------------------------------------------------------------------------
// Achievements
// ------------------------------------------------------------------------------
public class Achievements
{

  private static final String TAG = "ManorEngine (GPlay)";
  private Activity mActivity = null;
  private GoogleApiClient googleClient = null;
  /**
   * Type and total steps of each loaded achievement, by id; used on the UI thread only.
   */
  private HashMap<String, int[]> loaded = new HashMap<String, int[]>();

  public void initialize(Activity activity_)
  {
    mActivity = activity_;
  }

  public void setClient(GoogleApiClient googleClient_) { googleClient = googleClient_; }

  public void loadAchievements()
  {
    if (googleClient != null && googleClient.isConnected())
    {
      Games.Achievements.load(googleClient, false).setResultCallback(result ->
      {
        AchievementBuffer buffer = result.getAchievements();
        for (Achievement a : buffer)
        {
          // Only an incremental achievement has total steps.
          int steps = a.getType() == Achievement.TYPE_INCREMENTAL ? a.getTotalSteps() : 0;
          loaded.put(a.getAchievementId(), new int[] { a.getType(), steps });
        }
        buffer.release();
      });
    }
  }

  /**
   * The screen uses 9004, which GoogleGameCenter.onActivityResult claims.
   */
  public void showAchievements()
  {
    if (googleClient != null && googleClient.isConnected())
    {
      mActivity.runOnUiThread(() ->
      {
        try
        {
          mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(googleClient), 9004);
        }
        catch (Exception e)
        {
          Log.e(TAG, "Achievements.showAchievements " + e.toString());
        }
      });
    }
  }

  /**
   * progress is a percentage: an incremental achievement gets that share of its total steps, a
   * standard one is unlocked at 100.
   */
  public void setAchievementProgress(final String id, final float progress)
  {
    if (googleClient != null && googleClient.isConnected())
    {
      mActivity.runOnUiThread(() ->
      {
        try
        {
          int[] achievement = loaded.get(id);
          if (achievement == null)
            Log.e(TAG, "Achievements.setAchievementProgress: " + id + " not loaded");
          else if (achievement[0] == Achievement.TYPE_INCREMENTAL)
            Games.Achievements.setSteps(googleClient, id, (int) (achievement[1] * progress / 100));
          else if (progress >= 100)
            Games.Achievements.unlock(googleClient, id);
        }
        catch (Exception e)
        {
          Log.e(TAG, "Achievements.setAchievementProgress " + e.toString());
        }
      });
    }
  }

  /**
   * Later calls do nothing until setClient is called again and the achievements are reloaded.
   */
  public void clear()
  {
    googleClient = null;
    loaded.clear();
  }

}
