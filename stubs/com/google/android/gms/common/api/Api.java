// Stand-in for Google Play services: an API a client can add.
package com.google.android.gms.common.api;

public final class Api<O>
{
}
