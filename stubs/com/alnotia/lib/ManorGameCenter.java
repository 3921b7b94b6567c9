// Stand-in for the engine's game-center bridge (com.alnotia.lib, the host); the native callbacks stand in for the game.
package com.alnotia.lib;

public class ManorGameCenter
{
  public interface IGameCenter
  {
    boolean isSupported();
    void showAuth();
    void signOutGC();
    boolean isAuthenticated();
    int getErrorCode();
    void showAchievements();
    void setAchievementProgress(String id, float progress);
    void showLeaderboard(String name);
    void setLeaderboardScore(String name, long score);
    void submitData();
    String getPlayerName();
    String getPlayerId();
    String getPlayerPicUrl();
    boolean loadFriends();
    boolean isLoadingFriends();
    boolean hasFriends();
    String[] getFriendIds();
    Friend getFriend(String id);
    void loadUserPic(String userId);
  }

  public static class Friend
  {
    public Friend(String id, String name, String picUrl) {}
  }

  public static IGameCenter gameCenter;

  public static void init(IGameCenter g) { gameCenter = g; }
  public static void nativeSignInCompleted() { Manor.received("nativeSignInCompleted"); }
  public static void nativeUserPicLoaded(String id, String path) { Manor.received("nativeUserPicLoaded " + id + " " + path); }
}
