/*
 * Robolectric tests of billing as native code sees it. Each test builds the device through
 * Example, starts the game activity, drives ManorBilling.billing and compares the calls native
 * received, in order. received() settles the threads and drains the list, so a bare call discards
 * earlier output before the step under test.
 */
package com.alnotia.gplay;

import static com.alnotia.gplay.Example.received;
import static com.alnotia.gplay.Example.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnotia.lib.ManorBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
  /**
   * Each item lists its sku, shown price, price from micros (1990000 becomes 1.99), currency, then
   * title and description joined by a slash.
   */
  static final String GEMS = "gems $1.99 1.99 USD Gems/A bag of gems", COINS = "coins $0.99 0.99 USD Coins/A pile of coins";
  /**
   * Gives sku, order id and the payload passed to requestPurchase.
   */
  static final String BOUGHT = "gems order.1.gems payload true";
  Example.GameActivity activity;
  ManorBilling.IBilling billing;

  @Before
  public void device() throws Exception
  {
    Example.device(true);
  }

  void start(String... skus) throws Exception
  {
    activity = Example.start();
    received();
    billing = ManorBilling.billing;
    billing.initAndRequestData(skus);
  }

  void buyGems() throws Exception
  {
    // Drops earlier output, so the caller's next received() holds only this purchase.
    received();
    billing.requestPurchase("gems", "payload");
    // Waits for the buy intent so that the purchase screen exists before it is answered.
    Example.settle();
    Example.answerPurchaseScreen(activity);
  }

  @Test
  public void itemsFollowTheRequestWithUnknownSkusSkipped() throws Exception
  {
    start("coins", "sword", "gems");
    // Items follow the requested order, coins before gems, and sword, which the store lacks, is
    // left out.
    assertEquals(List.of("nativeOnDataResponse [" + COINS + ", " + GEMS + "]"), received());
    assertTrue(billing.isReady());
  }

  @Test
  public void noStoreBoundGivesNullData() throws Exception
  {
    Example.bindStore(null);
    start("gems");
    assertEquals(List.of("nativeOnDataResponse null"), received());
    assertFalse(billing.isReady());
  }

  @Test
  public void unpaidPurchaseFailsAndPaidOneIsConsumed() throws Exception
  {
    start("gems");
    buyGems();
    // The store is unpaid, so the screen's answer yields no purchase.
    assertEquals(List.of("nativeOnPurchaseResponse null false"), received());
    store.paid = true;
    buyGems();
    assertEquals(List.of("nativeOnPurchaseResponse " + BOUGHT, "nativeOnConsumeResponse " + BOUGHT + " true"), received());
    assertFalse(store.owns("gems"));
  }

  @Test
  public void refusedPurchaseStaysOwnedUntilConsumed() throws Exception
  {
    store.paid = true;
    // Turning off acceptance leaves the bought gems unconsumed and owned.
    ManorBilling.acceptPurchases = false;
    start("gems");
    buyGems();
    received();
    billing.requestData();
    assertEquals(List.of("nativeOnDataResponse [" + GEMS + " owned]", "nativeOnPurchaseResponse " + BOUGHT), received());
    billing.consumeProduct("gems");
    assertEquals(List.of("nativeOnConsumeResponse " + BOUGHT + " true"), received());
    assertFalse(store.owns("gems"));
  }

  @Test
  public void ownedPurchasesAreConsumedAsOneBatch() throws Exception
  {
    store.paid = true;
    for (String sku : new String[] { "gems", "coins" })
    {
      // Bought straight from the store before the game starts, so both are owned at startup.
      store.getBuyIntent(3, "game", sku, "inapp", "old");
      store.answerBuyScreen();
    }
    start("gems", "coins");
    assertEquals(List.of("nativeOnDataResponse [" + GEMS + " owned, " + COINS + " owned]",
      "nativeOnPurchaseResponse gems order.1.gems old true", "nativeOnPurchaseResponse coins order.2.coins old true",
      "nativeOnStartMultipleConsuming",
      "nativeOnConsumeResponse gems order.1.gems old true false", "nativeOnConsumeResponse coins order.2.coins old true true"), received());
  }

  @Test
  public void consumingWhatIsNotOwnedFailsWithTheSku() throws Exception
  {
    start("gems");
    received();
    billing.consumeProduct("coins");
    // Coins is not owned, so its purchase fields are empty, but the sku is still reported.
    assertEquals(List.of("nativeOnConsumeResponse coins   false true"), received());
  }
}
