// Stand-in for Google Play services and the game's server. Its state is set by the host or
// a test: the account signed in on the device, the game's achievements, and the best score per leaderboard.
// Its screens are intents that the activity starts for a result.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Games
{
  public static final String SIGN_IN = "com.google.android.gms.SIGN_IN";
  public static final Api<GamesOptions> API = new Api<>();
  public static Player player;
  public static final Map<String, Achievement> achievements = new LinkedHashMap<>();
  public static final Map<String, Long> scores = new HashMap<>();

  public static void signOut(GoogleApiClient client) { player = null; }

  public static final class GamesOptions
  {
    public static Builder builder() { return new Builder(); }

    public static final class Builder
    {
      public GamesOptions build() { return new GamesOptions(); }
    }
  }

  public static final class Leaderboards
  {
    public static Intent getAllLeaderboardsIntent(GoogleApiClient client) { return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"); }

    public static Intent getLeaderboardIntent(GoogleApiClient client, String id)
    {
      return getAllLeaderboardsIntent(client).putExtra("leaderboard", id);
    }

    /**
     * The stub keeps the highest score on every leaderboard, while Play Games can rank a
     * leaderboard so lower scores are better.
     */
    public static void submitScore(GoogleApiClient client, String id, long score) { scores.merge(id, score, Math::max); }
  }

  public static final class Players
  {
    public static Player getCurrentPlayer(GoogleApiClient client) { return player; }
    public static String getCurrentPlayerId(GoogleApiClient client) { return player.getPlayerId(); }
  }

  public static final class Achievements
  {
    public static Intent getAchievementsIntent(GoogleApiClient client) { return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"); }

    public static void unlock(GoogleApiClient client, String id) { achievements.get(id).unlocked = true; }

    public static void setSteps(GoogleApiClient client, String id, int steps)
    {
      Achievement a = achievements.get(id);
      a.steps = Math.max(a.steps, Math.min(steps, a.getTotalSteps()));
      a.unlocked = a.steps == a.getTotalSteps();
    }

    /**
     * forceReload is ignored here; the stub always reads the live map, while Play services may
     * answer from cache when it is false.
     */
    public static PendingResult<com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
    {
      AchievementBuffer buffer = new AchievementBuffer(achievements.values());
      return new PendingResult<>(() -> buffer);
    }
  }
}
