package com.elnerio;

import com.google.android.gms.ads.VideoController;

/**
 * Overrides onVideoEnd() only to call through to the superclass.
 */
class MenuActivityAdCallback extends VideoController.VideoLifecycleCallbacks {
    @Override
    public void onVideoEnd() {
        super.onVideoEnd();
    }
}
