// Stand-in for Google Play Billing's billing result (shrunk name a_2); billing is not rebuilt here.
package com.android.billingclient.api;

public final class a_2 {
    public int responseCode;
    public String debugMessage = "";
}
