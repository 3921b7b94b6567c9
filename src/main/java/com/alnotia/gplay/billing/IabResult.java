/*
 * An immutable billing outcome: only the store's OK code 0 is success, and every other code,
 * including IabHelper's own error, counts as failure.
 */
package com.alnotia.gplay.billing;

//------------------------------------------------------------------------------
// IabResult
//------------------------------------------------------------------------------
public class IabResult
{
  private int mResponse;
  private String mMessage;

  // The store's response code (0 is success), or IabHelper.IABHELPER_ERROR.
  public IabResult(int response, String message)
  {
    mResponse = response;
    mMessage = message;
  }

  public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
  public boolean isFailure() { return !isSuccess(); }
  public String getMessage() { return mMessage; }
  public String toString() { return "IabResult: " + mMessage + " (response " + mResponse + ")"; }
}
