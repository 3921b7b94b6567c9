/*
 * Bridges Google Play in-app billing to the native engine. Engine calls arrive through
 * ManorBilling.IBilling (initAndRequestData, requestData, requestPurchase, consumeProduct) and are
 * posted to the UI thread, where they start an IabHelper async operation. Its listeners then post
 * results back to the GL thread through ManorBilling native callbacks. initAndRequestData must run
 * first, because it stores the static SKU list that setup and every full inventory query iterate.
 * A new or restored purchase is consumed only after native code reports it processed. Most steps
 * return early when the inherited mDisposed or mAsyncInProgress flags are set, and then no native
 * response is sent.
 */
package com.alnotia.gplay;

import android.app.Activity;
import android.util.Log;

import com.alnotia.gplay.billing.IabHelper;
import com.alnotia.gplay.billing.IabResult;
import com.alnotia.gplay.billing.Inventory;
import com.alnotia.gplay.billing.Purchase;
import com.alnotia.gplay.billing.SkuDetails;
import com.alnotia.lib.Manor;
import com.alnotia.lib.ManorBilling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//------------------------------------------------------------------------------
// Billing
//------------------------------------------------------------------------------
public class Billing extends IabHelper implements ManorBilling.IBilling
{

private static final String TAG = "ManorEngine (GPlay)";

/**
 * Request code passed to launchPurchaseFlow for the purchase activity.
 */
public static final int RC_REQUEST = 9051; 

private Activity
  mActivity;
/**
 * Product ids from the last initAndRequestData call. The field is static, so it is shared by all
 * instances, and it is read by every full inventory query and by mInventoryListener when it builds
 * item details.
 */
private static List<String>
  skus;
/**
 * Rebuilt by each successful full inventory query; the GL-thread runnable turns it into the array
 * passed to nativeOnDataResponse.
 */
private ArrayList<ManorBilling.ItemDetails>
  mItems;

/**
 * Handles full inventory queries started by Setup and requestData. On failure it sends null to
 * nativeOnDataResponse. On success it reports one ItemDetails per SKU found, then hands every
 * owned purchase to processMultiplePurchases, which may consume it.
 */
private QueryInventoryFinishedListener
  mInventoryListener = new QueryInventoryFinishedListener()
  {
    public void onQueryInventoryFinished(IabResult result, Inventory inv)
    {
      if (mDisposed) return;
      
      if(result.isFailure())
      {
        Log.e(TAG, "Billing - Query inventory: fail (" + result.toString() +")");
        Manor.runOnGLThread(
          new Runnable () 
          {
            @Override public void run ()
            {
              ManorBilling.nativeOnDataResponse(null);
            }
          }
        );
        return;
      }
      
      Log.d(TAG, "Billing - Query inventory: success");

      mItems = new ArrayList<ManorBilling.ItemDetails>();      
      // SKUs missing from the inventory are logged and skipped, so the reported array can be
      // shorter than the requested list, or empty if none match.
      for(String sku : skus)
      {
        SkuDetails sd = inv.getSkuDetails(sku);
        if (sd==null) 
        {
          Log.e(TAG, "Billing - getSkuDetails returns null. Sku=" + sku + " not found.");
          continue;
        }
        boolean purchased = inv.hasPurchase(sku);
        float priceNumeric = 0.0f;
        try
        {
          // The price is given in micros, so "1990000" becomes 1.99; an unparsable value leaves
          // 0.0.
          priceNumeric = (float)(0.000001 * Double.parseDouble(sd.getPriceMicros()));
        }
        catch (Exception e)
        {
        }  
        ManorBilling.ItemDetails item = new ManorBilling.ItemDetails(
              sku,
              sd.getPrice(),
              priceNumeric,
              sd.getTitle(),
              sd.getDescription(),
              sd.getCurrencyCode(),
              purchased);
        mItems.add(item);
      }
              
      Manor.runOnGLThread(
        new Runnable()
        {          
          @Override public void run ()
          {
            ManorBilling.nativeOnDataResponse(mItems.toArray(new ManorBilling.ItemDetails[mItems.size()]));
          }
        }
      );
      
      // Every purchase still owned is reported again here, so purchases that were never consumed
      // are restored on each full query.
      processMultiplePurchases(inv.getAllPurchases());
    }
  };

/**
 * Ends launchPurchaseFlow. A failure sends null with false to nativeOnPurchaseResponse; a success
 * goes to processSinglePurchase, which consumes the item only if native code accepts it.
 */
private IabHelper.OnIabPurchaseFinishedListener 
  mPurchaseFinishedListener = new OnIabPurchaseFinishedListener()
  {
    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
    {
      if (mDisposed) return;
        
      if (result.isFailure())
      {
        Log.e(TAG, "Billing - Purchase item: fail, " + result.toString());
        Manor.runOnGLThread(
          new Runnable () 
          {
            @Override public void run ()
            {
              ManorBilling.nativeOnPurchaseResponse(null, false);
            }
          }
        ); 
        return;
      }
     
      Log.d(TAG, "Billing - Purchase success: " + purchase);
      processSinglePurchase(purchase);
    }
  };

/**
 * Receives the result of consuming one purchase, started from processSinglePurchase or
 * consumeProduct. Both branches pass last=true, because a single consume is its own whole batch.
 */
private OnConsumeFinishedListener mConsumeFinishedListener = new OnConsumeFinishedListener()
{
  public void onConsumeFinished(Purchase purchase, final IabResult result) 
  {
    if (mDisposed) return;
      
    // Quantity is fixed at 1, and the details are built here, before the hop to the GL thread.
    final ManorBilling.PurchaseDetails p = new ManorBilling.PurchaseDetails(
        purchase.getSku(), purchase.getOrderId(), 1, purchase.getOriginalJson(), purchase.getSignature(), purchase.getDeveloperPayload());
      
    Manor.runOnGLThread(
      new Runnable () 
      {
        @Override public void run ()
        {
          if (result.isFailure())
          {
            Log.d(TAG, "Billing - Consummation failed");
            ManorBilling.nativeOnConsumeResponse(p, false, true);
          }
          else
          { 
            Log.d(TAG, "Billing - Consummation successful");
            ManorBilling.nativeOnConsumeResponse(p, true, true);
          }
        }
      }
    );
  }
};
            
/**
 * Receives the result of the batch consume started by processMultiplePurchases; purchases and
 * results are paired by index.
 */
private IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener()
{
  public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
  {
     if (mDisposed) return;

     for (int i = 0; i<purchases.size(); ++i)
     {    
       Purchase purchase = purchases.get(i);
       final ManorBilling.PurchaseDetails p = new ManorBilling.PurchaseDetails(
          purchase.getSku(), purchase.getOrderId(), 1, purchase.getOriginalJson(), purchase.getSignature(), purchase.getDeveloperPayload());      
       final IabResult result = results.get(i);
       // True only for the final entry, so the batch's last callback is marked. With 3 purchases,
       // indexes 0 and 1 pass false and index 2 passes true. An empty list sends no callback at
       // all.
       final boolean last = i == purchases.size()-1;
       
       Manor.runOnGLThread(
         new Runnable () 
         {
           @Override public void run ()
           {
             if (result.isFailure())
             {
               Log.d(TAG, "Billing - Consummation failed");
               ManorBilling.nativeOnConsumeResponse(p, false, last);
             }
             else
             { 
               Log.d(TAG, "Billing - Consummation successful");
               ManorBilling.nativeOnConsumeResponse(p, true, last);
             }
           }
         }
       );
     }
  }
};




/**
 * Passes the activity and key to IabHelper and gives this instance to ManorBilling.init. No setup
 * starts until initAndRequestData or requestData is called.
 */
public Billing(Activity act, String base64key)
{
  super(act, base64key);
  mActivity = act;
  ManorBilling.init(this);
}

/**
 * A setup failure is reported as nativeOnDataResponse(null), the same signal as a failed inventory
 * query. Success chains straight into a full inventory query unless another async operation is
 * running.
 */
private void Setup()
{
  if (mDisposed) return;
  
  startSetup(
    new IabHelper.OnIabSetupFinishedListener() 
    { 
      public void onIabSetupFinished(IabResult result) 
      {
        if (!result.isSuccess()) 
        {
          Log.e(TAG, "Billing - onIabSetupFinished(): fail");
          Log.e(TAG, "Billing - " +  result.getMessage());
          Manor.runOnGLThread(
            new Runnable () 
            {
              @Override public void run ()
              {
                ManorBilling.nativeOnDataResponse(null);
              }
            }
          );
          return;
        }
        
        Log.d(TAG, "Billing - onIabSetupFinished(): success");
        if (!mDisposed && !mAsyncInProgress)
          queryInventoryAsync(true, skus, mInventoryListener);
      }
    }
  );
}


@Override
public int getStoreType()
{
  return 1;
}

@Override
public void initAndRequestData(final String[] itemIds)
{
  mActivity.runOnUiThread(
    new Runnable() 
    {
      public void run()
      {        
        // Set on the UI thread just before Setup, so the inventory query started when setup
        // succeeds sees this list.
        skus = Arrays.asList(itemIds);
        Setup();
      }
    }
  );
}

@Override
public boolean isReady()
{
  return isReadyForPurchases(); 
}

@Override
protected void flagStartAsync(String operation) 
{
  super.flagStartAsync(operation);
  Manor.runOnGLThread(
    new Runnable()
    {
      public void run()
      {
      }
    }
  );
}

@Override
protected void flagEndAsync () 
{
  super.flagEndAsync();
  Manor.runOnGLThread(
    new Runnable()
    {
      public void run()
      {
      }
    }
  );
}

@Override
public void requestPurchase(final String sku, final String verifStr)
{
  mActivity.runOnUiThread(
    new Runnable() 
    {
      public void run()
      {
        // While disposed, or while another async operation runs, the request is dropped with no
        // native response.
        if (mDisposed || mAsyncInProgress) return;  
        Billing.this.launchPurchaseFlow (mActivity, sku, RC_REQUEST, mPurchaseFinishedListener, verifStr);
      }
    }
  );
}

/**
 * Consumes one SKU in two steps. It first queries the inventory without SKU details to find the
 * SKU's Purchase, then calls consumeAsync with mConsumeFinishedListener.
 */
@Override
public void consumeProduct(final String sku)
{
  mActivity.runOnUiThread(
    new Runnable() 
    {
      public void run()
      {
        if (mDisposed || mAsyncInProgress) return;
    
        List<String> skusList = new ArrayList<String>();
        skusList.add(sku);
    
           
        QueryInventoryFinishedListener handler = new QueryInventoryFinishedListener()
        {
          @Override
          public void onQueryInventoryFinished(IabResult result, Inventory inventory)
          {
            if (mDisposed) return;
            
            Purchase purchase = null;
            if (inventory!=null)
              purchase = inventory.getPurchase(sku);
          
            String orderID = "";
            String developerPayload = "";
            String receipt = "";          
            String signature = "";
              
            if (purchase != null)
            {
              orderID = purchase.getOrderId();
              developerPayload = purchase.getDeveloperPayload();
              receipt = purchase.getOriginalJson();
              signature = purchase.getSignature();
            }
            // A failed query or an unowned SKU is reported as a failed consume with last=true.
            // When no purchase was found, the order id, payload, receipt and signature stay empty
            // strings.
            if(result.isFailure() || purchase == null)
            {
              Log.e(TAG, "Billing - Consuming of sku=" + sku + " failed");
              final ManorBilling.PurchaseDetails pDetails = new ManorBilling.PurchaseDetails(
                    sku, orderID, 1, receipt, signature, developerPayload);
              Manor.runOnGLThread(
                new Runnable() 
                {
                  public void run()
                  {
          
                    ManorBilling.nativeOnConsumeResponse(pDetails, false, true);
                  }
                }
              );
              return;
            }
      
            consumeAsync(purchase, mConsumeFinishedListener);
          }
        };
    
        queryInventoryAsync(false, skusList, handler);
      }
    }
  );
}

@Override
public void finishPendingPurchase(String vrfJson) 
{
}

/**
 * Before setup completes this runs Setup, which queries the inventory on success; afterwards it
 * queries directly. If another async operation is running, the call does nothing.
 */
@Override
public void requestData()
{
  mActivity.runOnUiThread(
    new Runnable()
    {
      @Override
      public void run()
      {
        if (mDisposed) return;
      
        if (!mSetupDone)
          Setup();
        else if (!mAsyncInProgress)
          queryInventoryAsync(true, skus, mInventoryListener);
      }
    }
  );
}

/**
 * Reports a completed purchase to nativeOnPurchaseResponse on the GL thread. Only when that
 * returns true is the purchase consumed, back on the UI thread, so a purchase native code rejects
 * stays owned.
 */
private void processSinglePurchase(final Purchase purchase)
{
  int quantity = 1;
  final ManorBilling.PurchaseDetails p = new ManorBilling.PurchaseDetails(
      purchase.getSku(), purchase.getOrderId(), quantity, purchase.getOriginalJson(), purchase.getSignature(), purchase.getDeveloperPayload());
   
  Manor.runOnGLThread(
    new Runnable () 
    {
      @Override public void run()
      {
        boolean processed = ManorBilling.nativeOnPurchaseResponse(p, true);
        if(processed)
        {
          mActivity.runOnUiThread(
            new Runnable() 
            {
              public void run()
              {
                // Checked again because the state can change while the GL thread runs. If the
                // consume is skipped, the purchase stays owned and is reported again by the next
                // full inventory query.
                if (mDisposed || mAsyncInProgress) return;
                consumeAsync(purchase, mConsumeFinishedListener); 
              }  
            }
          );
        }
      }
    }
  );
}

/**
 * Details are built on the calling thread and paired with their Purchase. The GL thread can then
 * decide item by item and consume only the accepted ones in one batch.
 */
private void processMultiplePurchases(List<Purchase> purchases)
{
  Log.d(TAG, "Billing - restore purchases");
  List<PurchaseAndPurchaseDetails> info = new ArrayList<PurchaseAndPurchaseDetails>();
  for (Purchase purchase : purchases)
  {
    ManorBilling.PurchaseDetails p = new ManorBilling.PurchaseDetails(
      purchase.getSku(), purchase.getOrderId(), 1, purchase.getOriginalJson(), purchase.getSignature(), purchase.getDeveloperPayload());
    info.add(new PurchaseAndPurchaseDetails(purchase, p));
  }
   
  Manor.runOnGLThread(
    new Runnable () 
    {
      @Override public void run()
      {
        List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
        for (PurchaseAndPurchaseDetails i : info)
        {
          boolean processed = ManorBilling.nativeOnPurchaseResponse(i.details, true);
          if(processed)
            purchasesToConsume.add(i.purchase);
        }
       
        if (!purchasesToConsume.isEmpty())
        {
          mActivity.runOnUiThread(
            new Runnable() 
            {
              public void run()
              {
                if (mDisposed || mAsyncInProgress) return;
                // Native code is told a batch is starting before consumeAsync begins it.
                Manor.runOnGLThread(() -> ManorBilling.nativeOnStartMultipleConsuming());
                consumeAsync(purchasesToConsume, mConsumeMultiFinishedListener);
              }  
            }
          );
        }
      }
    }
  );
}

/**
 * Pairs an IabHelper Purchase with the details sent to native code, so accepted entries can be
 * mapped back to Purchases for consumption.
 */
private static class PurchaseAndPurchaseDetails
{
  public Purchase purchase;
  public ManorBilling.PurchaseDetails details;
  
  public PurchaseAndPurchaseDetails(Purchase p, ManorBilling.PurchaseDetails d)
  {
    purchase = p;
    details = d;
  }
}

} // closing class
