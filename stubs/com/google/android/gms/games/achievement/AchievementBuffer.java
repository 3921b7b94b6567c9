// Stand-in for Google Play services.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement>
{
  private final List<Achievement> achievements;

  public AchievementBuffer(Collection<Achievement> achievements) { this.achievements = new ArrayList<>(achievements); }

  @Override public Iterator<Achievement> iterator() { return achievements.iterator(); }
  public void release() { achievements.clear(); }
}
