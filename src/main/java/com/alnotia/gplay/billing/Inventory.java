/*
 * Holds a query's owned purchases and sku details, each keyed by sku in insertion order; adding
 * the same sku again replaces the entry but keeps its place.
 */
package com.alnotia.gplay.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//------------------------------------------------------------------------------
// Inventory
//------------------------------------------------------------------------------
public class Inventory
{
  private Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
  private Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

  public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
  public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
  public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
  /**
   * A new list each call, so changing it leaves the inventory untouched.
   */
  public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }

  void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
  void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
