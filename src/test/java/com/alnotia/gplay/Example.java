// The start: the host's part (the game's activity, the device's stores, answers to their screens), then each job
// called as native code would; the stand-ins print what native receives.
package com.alnotia.gplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.alnotia.lib.LifeCycleActivity;
import com.alnotia.lib.Manor;
import com.alnotia.lib.ManorBilling;
import com.alnotia.lib.ManorGameCenter;
import com.android.vending.billing.PlayStore;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Example
{
  /**
   * A minimal game: it creates Billing, registers GoogleGameCenter for lifecycle callbacks and
   * offers each activity result to Billing first.
   */
  public static class GameActivity extends LifeCycleActivity
  {
    Billing billing;
    /**
     * Static, so a test can set it between device(), which resets it to 1, and start(), which
     * creates the activity.
     */
    static int clients = 1;

    @Override protected void onCreate(Bundle state)
    {
      super.onCreate(state);
      billing = new Billing(this, "the game's public key");
      registerLifecycleCallbacks(new GoogleGameCenter(this, clients));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      if (!billing.handleActivityResult(requestCode, resultCode, data))
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  static PlayStore store;
  static Player player;

  /** The device: a Play Store with two items, a Play Games account (or none), two achievements. */
  static void device(boolean signedIn) throws Exception
  {
    // Static state is reset here so one test cannot leak into the next.
    Manor.received.clear();
    ManorBilling.acceptPurchases = true;
    GameActivity.clients = 1;
    store = new PlayStore(RuntimeEnvironment.getApplication());
    // Prices are given in micros, so 1990000 is $1.99.
    store.addItem("gems", "$1.99", 1990000, "USD", "Gems", "A bag of gems");
    store.addItem("coins", "$0.99", 990000, "USD", "Coins", "A pile of coins");
    bindStore(store);
    // A 1x1 blue PNG gives the player an icon that can be read back and decoded.
    File icon = File.createTempFile("player", ".png");
    try (FileOutputStream out = new FileOutputStream(icon))
    {
      Bitmap.createBitmap(new int[] { Color.BLUE }, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    player = new Player("g1234", "Ada", Uri.fromFile(icon));
    // Starting without an account is what brings up the sign-in screen at startup.
    Games.player = signedIn ? player : null;
    Games.scores.clear();
    Games.achievements.clear();
    Games.achievements.put("first_win", new Achievement("first_win", Achievement.TYPE_STANDARD, 0));
    // Collector has 10 steps, so 50 percent progress means 5 steps.
    Games.achievements.put("collector", new Achievement("collector", Achievement.TYPE_INCREMENTAL, 10));
  }

  static void bindStore(PlayStore store)
  {
    // Makes bindService for the Play Store component reach this store; tests pass null to leave no
    // store.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Store"), store);
  }

  static GameActivity start() throws InterruptedException
  {
    // setup() drives create, start and resume, and settle() lets sign-in and billing setup finish.
    GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    settle();
    return activity;
  }

  /** Lets the GL, store and UI threads hand each other their work until done. */
  static void settle() throws InterruptedException
  {
    // 50 rounds of about 10 ms each, roughly half a second, in which worker threads can post back
    // and the main looper runs what they posted.
    for (int i = 0; i < 50; ++i)
    {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /** The user answers the last screen started; on the sign-in screen, OK picks the account. */
  static Intent answerScreen(Activity activity, int resultCode) throws InterruptedException
  {
    ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
    // Only OK on the sign-in screen signs the account in; other answers leave Games.player
    // unchanged.
    if (Games.SIGN_IN.equals(screen.intent.getAction()) && resultCode == Activity.RESULT_OK)
      Games.player = player;
    // No result data is passed for any screen answered here.
    shadowOf(activity).callOnActivityResult(screen.requestCode, resultCode, null);
    settle();
    return screen.intent;
  }

  static void answerPurchaseScreen(Activity activity) throws Exception
  {
    // The store's answer to its buy screen becomes the result data, sent with RESULT_OK under the
    // request code the purchase flow used.
    shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, store.answerBuyScreen());
    settle();
  }

  static List<String> received() throws InterruptedException
  {
    settle();
    // Copied before clearing, so the returned list is not changed by later calls.
    List<String> calls = List.copyOf(Manor.received);
    Manor.received.clear();
    return calls;
  }

  static void print(Object line) { System.out.println("engine: " + line); }

  /**
   * Walks the whole surface in the order native code would call it and prints each outcome instead
   * of asserting.
   */
  @Test
  public void run() throws Exception
  {
    device(false);
    GameActivity activity = start();
    print("sign-in screen at start, answered OK: " + answerScreen(activity, Activity.RESULT_OK).getAction());
    ManorGameCenter.IGameCenter gc = ManorGameCenter.gameCenter;
    print("isAuthenticated " + gc.isAuthenticated() + ", getErrorCode " + gc.getErrorCode() + ", isSupported " + gc.isSupported());

    ManorBilling.IBilling billing = ManorBilling.billing;
    billing.initAndRequestData(new String[] { "gems", "sword", "coins" });
    settle();
    print("isReady " + billing.isReady() + ", getStoreType " + billing.getStoreType());
    billing.requestPurchase("gems", "payload-1");
    settle();
    answerPurchaseScreen(activity);
    billing.consumeProduct("coins");
    settle();
    billing.requestData();

    gc.showAchievements();
    gc.setAchievementProgress("collector", 50);
    gc.setAchievementProgress("first_win", 100);
    gc.showLeaderboard("high_scores");
    gc.setLeaderboardScore("high_scores", 4200);
    settle();
    print("server: collector at " + Games.achievements.get("collector").steps + " steps, first_win unlocked "
      + Games.achievements.get("first_win").unlocked + ", scores " + Games.scores);
    print("player " + gc.getPlayerName() + ", " + gc.getPlayerId() + ", " + gc.getPlayerPicUrl());
    gc.loadUserPic(gc.getPlayerId());
    settle();
    // 10001 is the answer GameCenterTest shows leaves the player no longer authenticated.
    print("result 10001 from " + answerScreen(activity, 10001));
    print("isAuthenticated " + gc.isAuthenticated());
    gc.showAuth();
    settle();
    print("after showAuth: isAuthenticated " + gc.isAuthenticated());
    gc.signOutGC();
    print("after signOutGC: isAuthenticated " + gc.isAuthenticated() + ", player '" + gc.getPlayerName() + "'");
  }
}
