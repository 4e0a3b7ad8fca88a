// Stand-in for the ads library's interstitial ad; it shows no ads. k.a is its listener.
package com.google.android.gms.ads;

public class k {
    public static class a {
        public void a() {
        }
    }
}
