// Stand-in for one of SpinKit's spinner sprites: a plain filled circle.
package com.github.b.a.a.c;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class o extends ShapeDrawable {
    public o() {
        super(new OvalShape());
        getPaint().setColor(0xff19eac5);
    }
}
