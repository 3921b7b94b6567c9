/*
 * Reads the signed-in Play Games player's name, id and icon URL from the current API client. It
 * can also load that player's icon into a PNG file under the engine caches path and report the
 * path to native code. initialize must run before any image load, and setClient and clear follow
 * sign-in and sign-out. Without a connected client, every getter returns an empty string.
 */
package com.alnotia.gplay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.alnotia.lib.Manor;
import com.alnotia.lib.ManorGameCenter;

import java.io.FileOutputStream;

//------------------------------------------------------------------------------
public class GooglePeople
{

  private static final String TAG = "ManorEngine (GPlay)";
  private Activity mActivity = null;
  private ImageManager imageManager = null;
  private GoogleApiClient googleClient = null;
  
  public void initialize(Activity activity_)
  {
    mActivity = activity_;
    imageManager = ImageManager.create(activity_);
  }
  
  public void setClient(GoogleApiClient googleClient_) { googleClient = googleClient_; }
  public void clear()
  {
    googleClient = null;
  }
  
  /**
   * A BitmapDrawable's own bitmap is returned; any other drawable is drawn into a new ARGB_8888
   * bitmap of its intrinsic size. A null drawable or a non-positive intrinsic size throws, and
   * loadImg catches and logs that.
   */
  private static Bitmap drawableToBitmap(Drawable drawable)
  {
    Bitmap bitmap = null;
    if (drawable instanceof BitmapDrawable)
    {
      bitmap = ((BitmapDrawable) drawable).getBitmap();
    }
    else
    {
      bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
    }
    return bitmap;
  }
  
  /**
   * ImageManager is called on the UI thread. The file is named after friendId, so a second load
   * for the same id overwrites it. Only a successful write triggers nativeUserPicLoaded; any
   * failure just logs, and native code gets no callback.
   */
  private void loadImg(final String friendId, final String uri)
  {
    mActivity.runOnUiThread(
        new Runnable() 
        {
          @Override
          public void run()
          {
              imageManager.loadImage(
                new ImageManager.OnImageLoadedListener()
                {
                  @Override
                  public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable)
                  {
                    try 
                    {
                      Bitmap b = drawableToBitmap(drawable);
                      if (b != null)
                      {
                        String path = Manor.getCachesPath() + "/" + friendId + ".png";
                        try (FileOutputStream fileOutput = new FileOutputStream(path))
                        {
                          // PNG is lossless, so the quality value 90 has no effect.
                          b.compress(Bitmap.CompressFormat.PNG, 90, fileOutput);
                        }
                        Manor.runOnGLThread(
                            new Runnable() 
                            { @Override public void run() 
                            { 
                                ManorGameCenter.nativeUserPicLoaded(friendId, path); 
                            } } );                          
                        return;
                      }
                    } catch (Exception e){}
                    Log.e(TAG, "loadImg failed");
                  }
                },
                Uri.parse(uri));
          }
        }
      );
  }


  
  /**
   * Only the signed-in player's own picture can be loaded; any other id, or a player with no icon
   * URL, does nothing. When no client is connected, the id and URL both read as empty, so nothing
   * loads either.
   */
  public void loadUserPic(final String userId)
  {
    String uri = null;
    if (userId.equals(getPlayerId()))
      uri = getPlayerImageUrl();
    if(uri != null && !uri.isEmpty())
      loadImg(userId, uri);
  }
  
  private Player getPlayer()
  {
    // Null unless a client is set and connected. Read once: sign-out clears it on the UI thread.
    GoogleApiClient client = googleClient;
    if (client != null && client.isConnected())
      return Games.Players.getCurrentPlayer(client);
    return null;
  }
  
  public String getPlayerName()
  {
    Player currentUser = getPlayer();   
    if (currentUser != null) 
    {
      return currentUser.getDisplayName();
    }
    return "";
  }
    
  public String getPlayerId()
  {
    // Reads the field once, like getPlayer, and asks for the id directly without loading the
    // Player object.
    GoogleApiClient client = googleClient;
    if (client != null && client.isConnected())
      return Games.Players.getCurrentPlayerId(client);
    return "";
  }

  public String getPlayerImageUrl()
  {
    String result = "";
    Player currentUser = getPlayer();
    if (currentUser != null) 
    {
      Uri uri = currentUser.getIconImageUri();
      if (uri != null)
        result = uri.toString();
    }
    return result;
  }
}
