package com.elnerio;

/**
 * Overrides a() only to call through to the superclass.
 */
class MenuActivityAdCallback extends com.google.android.gms.ads.k.a {
    @Override
    public void a() {
        super.a();
    }
}
