// Stand-in for Google Play services: a player of the game's server.
package com.google.android.gms.games;

import android.net.Uri;

public class Player
{
  private final String id, name;
  private final Uri icon;

  public Player(String id, String name, Uri icon)
  {
    this.id = id;
    this.name = name;
    this.icon = icon;
  }

  public String getPlayerId() { return id; }
  public String getDisplayName() { return name; }
  public Uri getIconImageUri() { return icon; }
}
