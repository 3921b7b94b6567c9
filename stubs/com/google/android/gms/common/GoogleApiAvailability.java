// Stand-in for Google Play services: the stand-in services are always there.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability
{
  private static final GoogleApiAvailability instance = new GoogleApiAvailability();

  public static GoogleApiAvailability getInstance() { return instance; }
  public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
