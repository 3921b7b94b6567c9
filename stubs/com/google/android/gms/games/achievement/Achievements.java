// Stand-in for Google Play services.
package com.google.android.gms.games.achievement;

public interface Achievements
{
  interface LoadAchievementsResult
  {
    AchievementBuffer getAchievements();
  }
}
