// Stand-in for the Play Store's billing service (not to be had here): it sells from the catalog the host gives it
// and keeps what it sold. It answers unpaid (its purchase screen says the user did not pay) unless a test sets
// paid, and sends empty signatures, as it can't make the store's.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStore extends IInAppBillingService.Stub
{
  private final Context context;
  private final Map<String, String> catalog = new LinkedHashMap<>(), owned = new LinkedHashMap<>();
  private Intent buyScreen;
  public boolean paid;

  public PlayStore(Context context) { this.context = context; }

  public void addItem(String sku, String price, long micros, String currency, String title, String description) throws JSONException
  {
    catalog.put(sku, new JSONObject().put("productId", sku).put("price", price).put("price_amount_micros", micros)
      .put("price_currency_code", currency).put("title", title).put("description", description).toString());
  }

  public boolean owns(String sku) { return owned.containsKey(sku); }

  private static Bundle response(int code)
  {
    Bundle b = new Bundle();
    b.putInt("RESPONSE_CODE", code);
    return b;
  }

  @Override public int isBillingSupported(int apiVersion, String packageName, String type)
  {
    return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
  }

  @Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
  {
    ArrayList<String> details = new ArrayList<>();
    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
      if (catalog.containsKey(sku)) details.add(catalog.get(sku));
    Bundle b = response(0);
    b.putStringArrayList("DETAILS_LIST", details);
    return b;
  }

  @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
  {
    if (!catalog.containsKey(sku)) return response(4);
    if (owned.containsKey(sku)) return response(7);
    buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("payload", developerPayload)
      .putExtra("packageName", packageName);
    Bundle b = response(0);
    b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
    return b;
  }

  /** The purchase screen's answer, for the host to hand to the activity that started it. */
  public Intent answerBuyScreen() throws JSONException
  {
    if (!paid) return new Intent().putExtra("RESPONSE_CODE", 1);
    String sku = buyScreen.getStringExtra("sku");
    String json = new JSONObject().put("orderId", "order." + (owned.size() + 1) + "." + sku)
      .put("packageName", buyScreen.getStringExtra("packageName")).put("productId", sku)
      .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
      .put("developerPayload", buyScreen.getStringExtra("payload")).put("purchaseToken", sku).toString();
    owned.put(sku, json);
    return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "");
  }

  @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
  {
    Bundle b = response(0);
    b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
    b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(owned.size(), "")));
    return b;
  }

  /** The token is the SKU. */
  @Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
  {
    return owned.remove(purchaseToken) == null ? 8 : 0;
  }
}
