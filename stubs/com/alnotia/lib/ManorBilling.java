// Stand-in for the engine's billing bridge (com.alnotia.lib, the host); the native callbacks stand in for the game.
package com.alnotia.lib;

import java.util.Arrays;

public class ManorBilling
{
  public interface IBilling
  {
    int getStoreType();
    void initAndRequestData(String[] itemIds);
    boolean isReady();
    void requestPurchase(String sku, String verifStr);
    void consumeProduct(String sku);
    void finishPendingPurchase(String vrfJson);
    void requestData();
  }

  public static class ItemDetails
  {
    final String text;
    public ItemDetails(String sku, String price, float priceNumeric, String title, String description, String currencyCode, boolean purchased)
    {
      text = sku + " " + price + " " + priceNumeric + " " + currencyCode + " " + title + "/" + description + (purchased ? " owned" : "");
    }
    @Override public String toString() { return text; }
  }

  public static class PurchaseDetails
  {
    final String text;
    public PurchaseDetails(String sku, String orderId, int quantity, String receipt, String signature, String developerPayload)
    {
      text = sku + " " + orderId + " " + developerPayload;
    }
    @Override public String toString() { return text; }
  }

  public static IBilling billing;
  /** What the game answers to nativeOnPurchaseResponse. */
  public static boolean acceptPurchases = true;

  public static void init(IBilling b) { billing = b; }

  public static void nativeOnDataResponse(ItemDetails[] items)
  {
    Manor.received("nativeOnDataResponse " + (items == null ? null : Arrays.asList(items)));
  }

  public static boolean nativeOnPurchaseResponse(PurchaseDetails p, boolean success)
  {
    Manor.received("nativeOnPurchaseResponse " + p + " " + success);
    return acceptPurchases;
  }

  public static void nativeOnStartMultipleConsuming() { Manor.received("nativeOnStartMultipleConsuming"); }

  public static void nativeOnConsumeResponse(PurchaseDetails p, boolean success, boolean last)
  {
    Manor.received("nativeOnConsumeResponse " + p + " " + success + " " + last);
  }
}
