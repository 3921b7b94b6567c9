// Stand-in for the engine's activity (com.alnotia.lib, the host): it hands its lifecycle and results to registered callbacks.
package com.alnotia.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class LifeCycleActivity extends Activity
{
  public interface ILifecycleCallbacks
  {
    void onActivityCreated(Activity activity, Bundle savedInstanceState);
    void onActivityDestroyed(Activity activity);
    void onActivityPaused(Activity activity);
    void onActivityResumed(Activity activity);
    void onActivitySaveInstanceState(Activity activity, Bundle outState);
    void onActivityStarted(Activity activity);
    void onActivityStopped(Activity activity);
    void onLowMemory();
    void onNewIntent(Intent intent);
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
  }

  private final List<ILifecycleCallbacks> callbacks = new ArrayList<>();

  public void registerLifecycleCallbacks(ILifecycleCallbacks c) { callbacks.add(c); }

  @Override protected void onCreate(Bundle state) { Manor.activity = this; super.onCreate(state); callbacks.forEach(c -> c.onActivityCreated(this, state)); }
  @Override protected void onStart() { super.onStart(); callbacks.forEach(c -> c.onActivityStarted(this)); }
  @Override protected void onResume() { super.onResume(); callbacks.forEach(c -> c.onActivityResumed(this)); }
  @Override protected void onPause() { super.onPause(); callbacks.forEach(c -> c.onActivityPaused(this)); }
  @Override protected void onStop() { super.onStop(); callbacks.forEach(c -> c.onActivityStopped(this)); }
  @Override protected void onDestroy() { super.onDestroy(); callbacks.forEach(c -> c.onActivityDestroyed(this)); }
  @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); callbacks.forEach(c -> c.onActivitySaveInstanceState(this, out)); }
  @Override public void onLowMemory() { super.onLowMemory(); callbacks.forEach(c -> c.onLowMemory()); }
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); callbacks.forEach(c -> c.onNewIntent(intent)); }
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { callbacks.forEach(c -> c.onActivityResult(requestCode, resultCode, data)); }
}
