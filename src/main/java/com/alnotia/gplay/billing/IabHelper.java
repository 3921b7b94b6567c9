/*
 * Wraps the Play Store in-app billing service for version 3 "inapp" items, bound through AIDL.
 * startSetup must bind and pass the support check before the other operations can succeed, because
 * each store call goes through call(), which turns a null mService into a "No store bound" result.
 * Each operation's StoreCall runs on a new thread and its result is posted to the main looper,
 * where runAsync clears the async flag before the listener runs. A purchase spans two calls:
 * launchPurchaseFlow records the request code and listener, and handleActivityResult later matches
 * them and clears the listener.
 */
package com.alnotia.gplay.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

//------------------------------------------------------------------------------
// IabHelper
//------------------------------------------------------------------------------
public class IabHelper
{
  /**
   * Store calls run on a worker thread; listeners are called on the UI thread, after flagEndAsync,
   * so that they may start the next operation. Purchases are not verified here: native gets each
   * receipt with its signature, and keeps the key.
   */
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  /**
   * Code for failures found on this side rather than reported by the store: no bound service, a
   * thrown exception, unparsable JSON, or a screen that did not return RESULT_OK.
   */
  public static final int IABHELPER_ERROR = -1000;
  private static final int API = 3;
  private static final String INAPP = "inapp";

  /**
   * Set on the setup worker from the support check and read by isReadyForPurchases; a failed bind
   * leaves it false.
   */
  protected boolean mSetupDone = false;
  protected boolean mDisposed = false;
  protected boolean mAsyncInProgress = false;

  private Context mContext;
  /**
   * Null until onServiceConnected and again after onServiceDisconnected.
   */
  private IInAppBillingService mService;
  /**
   * Bound to the main looper whatever thread builds the helper, so posted results reach listeners
   * on the UI thread.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * Belong to the one purchase screen in flight; a new launchPurchaseFlow overwrites both.
   */
  private int mRequestCode;
  private OnIabPurchaseFinishedListener mPurchaseListener;

  public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
  public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
  public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
  public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
  public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

  /**
   * May throw anything; call() turns each exception into an error result, so nothing escapes the
   * worker thread.
   */
  private interface StoreCall { IabResult call() throws Exception; }
  private interface Done { void run(IabResult result); }

  public IabHelper(Context ctx, String base64PublicKey)
  {
    // The application context serves both binding and getPackageName, so the helper does not hold
    // the Activity.
    mContext = ctx.getApplicationContext();
  }

  /**
   * The listener is called synchronously with "No store bound" when bindService returns false;
   * otherwise it is called on the UI thread each time the service connects. Setup bypasses
   * runAsync, so it leaves mAsyncInProgress alone.
   */
  public void startSetup(final OnIabSetupFinishedListener listener)
  {
    ServiceConnection connection = new ServiceConnection()
    {
      public void onServiceDisconnected(ComponentName name) { mService = null; }

      public void onServiceConnected(ComponentName name, IBinder binder)
      {
        mService = IInAppBillingService.Stub.asInterface(binder);
        // isBillingSupported is a binder call, so it runs on a worker and not on the main thread
        // that delivers onServiceConnected.
        background(() ->
        {
          IabResult result = response(mService.isBillingSupported(API, mContext.getPackageName(), INAPP), "Billing unsupported");
          // Assigned before the result is posted, so the listener already sees isReadyForPurchases
          // agree with the result.
          mSetupDone = result.isSuccess();
          return result;
        }, result -> listener.onIabSetupFinished(result));
      }
    };
    // Naming the package makes the intent explicit, which newer Android requires for bindService.
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
      listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR, "No store bound"));
  }

  public boolean isReadyForPurchases() { return mSetupDone; }

  /**
   * Owned purchases (all pages), then the details of skus if asked. A failure gives no inventory.
   */
  public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener)
  {
    // Filled on the worker and handed over only on success, so a failure on a later page or in the
    // details query drops everything collected so far.
    final Inventory inv = new Inventory();
    runAsync("refresh inventory", () ->
    {
      // A null token asks for the first page, and each answer's continuation token asks for the
      // next. A null or empty token ends the loop: pages answering "t1" and then null cost two
      // getPurchases calls.
      String token = null;
      do
      {
        Bundle owned = mService.getPurchases(API, mContext.getPackageName(), INAPP, token);
        IabResult result = response(owned, "Error querying owned items");
        if (result.isFailure()) return result;
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are parallel, entry i to entry i; a later purchase of the same sku
        // replaces the earlier one.
        for (int i = 0; i < data.size(); ++i)
          inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
        token = owned.getString("INAPP_CONTINUATION_TOKEN");
      }
      while (token != null && !token.isEmpty());
      if (!querySkuDetails) return ok();

      Bundle query = new Bundle();
      // A null skus makes this copy throw, and call() reports that as a "Store call failed"
      // result.
      query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
      Bundle details = mService.getSkuDetails(API, mContext.getPackageName(), INAPP, query);
      IabResult result = response(details, "Error querying SKU details");
      // Only skus the store returns get details, so getSkuDetails gives null for the rest.
      if (result.isSuccess())
        for (String json : details.getStringArrayList("DETAILS_LIST"))
          inv.addSkuDetails(new SkuDetails(json));
      return result;
    }, result -> listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null));
  }

  /**
   * Starts the store's purchase screen, whose answer comes to handleActivityResult.
   */
  public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener, final String payload)
  {
    // A one-slot array lets the worker hand the buy bundle to the UI callback; it is written
    // before the result is posted.
    final Bundle[] buy = new Bundle[1];
    runAsync("launchPurchaseFlow", () ->
    {
      buy[0] = mService.getBuyIntent(API, mContext.getPackageName(), sku, INAPP, payload);
      return response(buy[0], "Unable to buy " + sku);
    }, result ->
    {
      if (result.isSuccess())
      {
        try
        {
          PendingIntent buyIntent = buy[0].getParcelable("BUY_INTENT");
          // Set only once the screen is about to start, so results arriving before then are not
          // claimed.
          mRequestCode = requestCode;
          mPurchaseListener = listener;
          act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
          return;
        }
        catch (IntentSender.SendIntentException e)
        {
          mPurchaseListener = null;
          result = new IabResult(IABHELPER_ERROR, "Purchase screen failed: " + e);
        }
      }
      // Reached on every failure, with no purchase; on success the listener hears from
      // handleActivityResult instead.
      listener.onIabPurchaseFinished(result, null);
    });
  }

  /**
   * False unless this is the answer of the purchase screen that launchPurchaseFlow started.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Read and cleared before calling out, so one screen's answer reaches the listener at most
    // once, even if that listener starts a new purchase.
    OnIabPurchaseFinishedListener listener = mPurchaseListener;
    if (requestCode != mRequestCode || listener == null) return false;
    mPurchaseListener = null;

    Purchase purchase = null;
    // A missing RESPONSE_CODE reads as 0, so a cancelled screen is caught by resultCode. For
    // example, RESULT_CANCELED with no code becomes "Purchase failed (result 0)".
    IabResult result = data == null ? new IabResult(IABHELPER_ERROR, "Purchase: no data")
                                    : response(data.getIntExtra("RESPONSE_CODE", 0), "Purchase failed");
    if (result.isSuccess() && resultCode != Activity.RESULT_OK)
      result = new IabResult(IABHELPER_ERROR, "Purchase failed (result " + resultCode + ")");
    if (result.isSuccess())
    {
      try
      {
        purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
      }
      catch (Exception e)
      {
        result = new IabResult(IABHELPER_ERROR, "Purchase JSON doesn't parse: " + e);
      }
    }
    listener.onIabPurchaseFinished(result, purchase);
    return true;
  }

  public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
  {
    runAsync("consume", () -> consume(purchase), result -> listener.onConsumeFinished(purchase, result));
  }

  public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
  {
    // One result per purchase, in order; the batch itself reports OK, so callers judge each entry.
    final List<IabResult> results = new ArrayList<IabResult>();
    runAsync("consume", () ->
    {
      for (Purchase purchase : purchases)
        results.add(call(() -> consume(purchase)));
      return ok();
    }, result -> listener.onConsumeMultiFinished(purchases, results));
  }

  protected void flagStartAsync(String operation)
  {
    mAsyncInProgress = true;
  }

  protected void flagEndAsync()
  {
    mAsyncInProgress = false;
  }

  private IabResult consume(Purchase purchase) throws Exception
  {
    return response(mService.consumePurchase(API, mContext.getPackageName(), purchase.getToken()), "Error consuming " + purchase.getSku());
  }

  private static IabResult ok() { return new IabResult(BILLING_RESPONSE_RESULT_OK, "OK"); }

  /**
   * A missing RESPONSE_CODE key reads as 0, which counts as success.
   */
  private static IabResult response(Bundle b, String failure) { return response(b.getInt("RESPONSE_CODE"), failure); }

  private static IabResult response(int response, String failure)
  {
    // A non-zero code is kept and added to the message: 7 on a buy gives "Unable to buy gems
    // (store response 7)".
    return response == BILLING_RESPONSE_RESULT_OK ? ok() : new IabResult(response, failure + " (store response " + response + ")");
  }

  private IabResult call(StoreCall work)
  {
    if (mService == null) return new IabResult(IABHELPER_ERROR, "No store bound");
    try
    {
      return work.call();
    }
    catch (JSONException e)
    {
      return new IabResult(IABHELPER_ERROR, "Store JSON doesn't parse: " + e.getMessage());
    }
    catch (Exception e)
    {
      return new IabResult(IABHELPER_ERROR, "Store call failed: " + e);
    }
  }

  private void background(final StoreCall work, final Done done)
  {
    // A fresh thread per operation, with no queue, so two operations started together may overlap.
    new Thread(() ->
    {
      final IabResult result = call(work);
      mHandler.post(() -> done.run(result));
    }).start();
  }

  private void runAsync(String operation, StoreCall work, final Done done)
  {
    flagStartAsync(operation);
    background(work, result ->
    {
      flagEndAsync();
      done.run(result);
    });
  }
}
