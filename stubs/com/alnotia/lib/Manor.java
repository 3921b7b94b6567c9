// Stand-in for the engine's Java side (com.alnotia.lib, the host): its activity, cache folder and GL thread.
package com.alnotia.lib;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Manor
{
  static Activity activity;
  private static final ExecutorService glThread = Executors.newSingleThreadExecutor();
  /** What the game's native side received, in order. */
  public static final List<String> received = new ArrayList<>();

  public static void runOnGLThread(Runnable r) { glThread.execute(r); }
  public static Activity getActivity() { return activity; }
  public static String getCachesPath() { return activity.getCacheDir().getPath(); }

  static synchronized void received(String call)
  {
    System.out.println("native <- " + call);
    received.add(call);
  }
}
