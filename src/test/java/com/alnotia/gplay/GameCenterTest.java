/*
 * Robolectric tests of the game center as native code sees it. Each test builds the device, sets
 * the client mask, starts the game activity and drives ManorGameCenter.gameCenter, then checks
 * native's calls, the Games server state and the screens started. Native gets
 * nativeSignInCompleted whether sign-in worked or not, so the tests tell the outcomes apart with
 * getErrorCode, isSupported and isAuthenticated.
 */
package com.alnotia.gplay;

import static com.alnotia.gplay.Example.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.alnotia.lib.Manor;
import com.alnotia.lib.ManorGameCenter;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest
{
  static final List<String> SIGNED_IN = List.of("nativeSignInCompleted");
  Example.GameActivity activity;
  ManorGameCenter.IGameCenter gc;

  void start(boolean signedIn, int clients) throws Exception
  {
    Example.device(signedIn);
    // Must be set after device(), which resets it, and before start() creates the activity.
    Example.GameActivity.clients = clients;
    activity = Example.start();
    gc = ManorGameCenter.gameCenter;
  }

  @Test
  public void signsInAtStartWithAnAccount() throws Exception
  {
    start(true, 1);
    assertEquals(SIGNED_IN, received());
    assertEquals(0, gc.getErrorCode());
    // A signed-in account connects without starting any screen.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void signInScreenCancelledFailedOrAnsweredOk() throws Exception
  {
    start(false, 1);
    assertEquals(List.of(), received());
    assertEquals(Games.SIGN_IN, Example.answerScreen(activity, Activity.RESULT_CANCELED).getAction());
    assertEquals(SIGNED_IN, received());
    // Cancelling gives error code 1 but keeps Games supported; the answer 10002 below makes it
    // unsupported.
    assertEquals(1, gc.getErrorCode());
    assertTrue(gc.isSupported());

    gc.showAuth();
    Example.answerScreen(activity, 10002);
    assertEquals(SIGNED_IN, received());
    assertFalse(gc.isSupported());

    gc.showAuth();
    Example.answerScreen(activity, Activity.RESULT_OK);
    assertEquals(SIGNED_IN, received());
    assertTrue(gc.isAuthenticated() && gc.isSupported());
  }

  @Test
  public void signOutTellsNativeNothing() throws Exception
  {
    start(true, 1);
    received();
    gc.signOutGC();
    assertEquals(List.of(), received());
    assertFalse(gc.isAuthenticated());
    assertNull(Games.player);
  }

  @Test
  public void scoresAndLeaderboardScreens() throws Exception
  {
    start(true, 1);
    gc.setLeaderboardScore("high", 42);
    gc.showLeaderboard("high");
    gc.showLeaderboard("");
    Example.settle();
    assertEquals(Long.valueOf(42), Games.scores.get("high"));
    // Screens are answered newest first: the empty-id screen, which has no leaderboard extra, and
    // then high.
    assertNull(Example.answerScreen(activity, 0).getStringExtra("leaderboard"));
    assertEquals("high", Example.answerScreen(activity, 0).getStringExtra("leaderboard"));
    assertTrue(gc.isAuthenticated());
  }

  @Test
  public void achievementProgressIsAPercentage() throws Exception
  {
    start(true, 1);
    gc.setAchievementProgress("collector", 50);
    gc.setAchievementProgress("first_win", 99);
    gc.setAchievementProgress("unknown", 100);
    Example.settle();
    // 50 percent of collector's 10 steps is 5; first_win at 99 stays locked, and unknown, never
    // loaded, is only logged.
    assertEquals(5, Games.achievements.get("collector").steps);
    assertFalse(Games.achievements.get("first_win").unlocked);
    gc.setAchievementProgress("first_win", 100);
    gc.showAchievements();
    Example.settle();
    assertTrue(Games.achievements.get("first_win").unlocked);
    // 9004 is the request code that Achievements.showAchievements uses.
    assertEquals(9004, shadowOf(activity).getNextStartedActivityForResult().requestCode);
  }

  @Test
  public void playerAndPicture() throws Exception
  {
    start(true, 1);
    received();
    assertEquals("Ada " + Example.player.getIconImageUri(), gc.getPlayerName() + " " + gc.getPlayerPicUrl());
    // Only the signed-in player's picture is loaded; any other id gives native nothing.
    gc.loadUserPic("someone else");
    assertEquals(List.of(), received());
    gc.loadUserPic(gc.getPlayerId());
    // The picture is saved as the player id plus .png in the caches path, and decodes to the
    // icon's width of 1.
    String path = Manor.getCachesPath() + "/g1234.png";
    assertEquals(List.of("nativeUserPicLoaded g1234 " + path), received());
    assertEquals(1, BitmapFactory.decodeFile(path).getWidth());
  }

  @Test
  public void reconnectRequiredFromAGamesScreenSignsOut() throws Exception
  {
    start(true, 1);
    received();
    gc.showAchievements();
    Example.settle();
    // Answering the achievements screen with 10001 ends in a sign-in report, with the player no
    // longer authenticated.
    Example.answerScreen(activity, 10001);
    assertEquals(SIGNED_IN, received());
    assertFalse(gc.isAuthenticated());
  }

  @Test
  public void withoutTheGamesClientNoGamesCalls() throws Exception
  {
    // Mask 2 leaves out CLIENT_GAMES (1): the connection still counts as signed in, but player
    // fields are empty, no score is sent and sign-out keeps the Games player.
    start(true, 2);
    assertEquals(SIGNED_IN, received());
    assertTrue(gc.isAuthenticated());
    assertEquals("", gc.getPlayerId() + gc.getPlayerName() + gc.getPlayerPicUrl());
    gc.setLeaderboardScore("high", 42);
    gc.signOutGC();
    Example.settle();
    assertTrue(Games.scores.isEmpty());
    assertTrue(Games.player != null);
  }
}
