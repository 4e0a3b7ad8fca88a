// Stand-in for the SpinKit library's SpinKitView: a plain indeterminate progress bar.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
    /**
     * Only the Context constructor exists here, while the library's view also takes an
     * AttributeSet, which layout inflation needs.
     */
    public SpinKitView(Context context) {
        super(context);
    }
}
