/*
 * Keeps a rolling list of amplitudes, trimmed to as many bars as fit the width, and redraws on
 * each new value; bars are vertical lines centred on the view's middle.
 */
package com.elnerio.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the latest microphone amplitudes as bars from right to left, the newest at the right; each
 * bar's height is its share of the largest amplitude MediaRecorder reports.
 */
public class AmplitudeView extends View {
    private static final int MAX_AMPLITUDE = 32767;
    private static final int BAR_WIDTH = 6;
    private final ArrayList<Integer> amplitudes = new ArrayList<Integer>();
    private final Paint paint = new Paint();

    public AmplitudeView(Context context) {
        super(context);
        paint.setColor(Color.parseColor("#fa1581"));
        // Lines are 4 pixels wide in 6-pixel steps, which leaves a gap between bars.
        paint.setStrokeWidth(BAR_WIDTH - 2);
        setVisibility(INVISIBLE);
    }

    public void addAmplitude(int amplitude) {
        amplitudes.add(amplitude);
        // A 600-pixel-wide view keeps 101 values; before layout the width is 0, so only the newest
        // value is kept.
        int max = getWidth() / BAR_WIDTH + 1;
        while (amplitudes.size() > max) {
            amplitudes.remove(0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float middle = getHeight() / 2f;
        float x = getWidth() - BAR_WIDTH / 2f;
        for (int i = amplitudes.size() - 1; i >= 0 && x > 0; i--, x -= BAR_WIDTH) {
            // Values above the cap are clamped; on a 200-pixel-tall view, 16383 draws about 50
            // pixels above and below the middle.
            float half = middle * Math.min(amplitudes.get(i), MAX_AMPLITUDE) / MAX_AMPLITUDE;
            canvas.drawLine(x, middle - half, x, middle + half, paint);
        }
    }
}
