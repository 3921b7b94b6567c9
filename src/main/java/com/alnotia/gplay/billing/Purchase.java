/*
 * Holds a purchase's fields, parsed from the store's JSON, next to that JSON and its signature.
 * Only malformed JSON throws; missing fields read as empty strings.
 */
package com.alnotia.gplay.billing;

import org.json.JSONException;
import org.json.JSONObject;

//------------------------------------------------------------------------------
// Purchase
//------------------------------------------------------------------------------
public class Purchase
{
  private String mOrderId, mSku, mDeveloperPayload, mToken, mOriginalJson, mSignature;

  public Purchase(String json, String signature) throws JSONException
  {
    JSONObject o = new JSONObject(json);
    mOrderId = o.optString("orderId");
    mSku = o.optString("productId");
    mDeveloperPayload = o.optString("developerPayload");
    mToken = o.optString("purchaseToken");
    // Kept exactly as received, since the signature covers this text and not the parsed fields.
    mOriginalJson = json;
    mSignature = signature;
  }

  public String getOrderId() { return mOrderId; }
  public String getSku() { return mSku; }
  public String getDeveloperPayload() { return mDeveloperPayload; }
  public String getToken() { return mToken; }
  public String getOriginalJson() { return mOriginalJson; }
  public String getSignature() { return mSignature; }
  public String toString() { return mOriginalJson; }
}
