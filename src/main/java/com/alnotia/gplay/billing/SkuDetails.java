/*
 * Holds the display fields of one store item, parsed from its JSON; missing fields become empty
 * strings, and only malformed JSON throws.
 */
package com.alnotia.gplay.billing;

import org.json.JSONException;
import org.json.JSONObject;

//------------------------------------------------------------------------------
// SkuDetails
//------------------------------------------------------------------------------
public class SkuDetails
{
  private String mSku, mPrice, mPriceMicros, mTitle, mDescription, mCurrencyCode;

  public SkuDetails(String json) throws JSONException
  {
    JSONObject o = new JSONObject(json);
    mSku = o.optString("productId");
    mPrice = o.optString("price");
    // Millionths of the currency unit, kept as text, e.g. "1990000" for $1.99.
    mPriceMicros = o.optString("price_amount_micros");
    mTitle = o.optString("title");
    mDescription = o.optString("description");
    mCurrencyCode = o.optString("price_currency_code");
  }

  public String getSku() { return mSku; }
  public String getPrice() { return mPrice; }
  public String getPriceMicros() { return mPriceMicros; }
  public String getTitle() { return mTitle; }
  public String getDescription() { return mDescription; }
  public String getCurrencyCode() { return mCurrencyCode; }
}
