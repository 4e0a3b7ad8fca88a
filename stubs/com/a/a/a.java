// Stand-in for the audio visualizer view library: it attaches android.media.audiofx.Visualizer to
// the given audio session and draws the captured waveform as vertical bars.
package com.a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.view.View;

public class a extends View {
    private final Paint paint = new Paint();
    private float density = 50f;
    private byte[] bytes;
    private Visualizer visualizer;

    public a(Context context) {
        super(context);
        setMinimumHeight(120);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void setPlayer(int audioSessionId) {
        if (visualizer != null) {
            visualizer.release();
        }
        visualizer = new Visualizer(audioSessionId);
        visualizer.setCaptureSize(1024);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                bytes = waveform;
                postInvalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
            }
        }, 10000, true, false);
        visualizer.setEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bytes == null) {
            return;
        }
        float barWidth = getWidth() / density;
        paint.setStrokeWidth(barWidth * 0.8f);
        for (int i = 0; i < density; i++) {
            int level = Math.abs((bytes[(int) (i * bytes.length / density)] & 0xff) - 128) * 2;
            float x = i * barWidth + barWidth / 2;
            canvas.drawLine(x, getHeight(), x, getHeight() - getHeight() * level / 256f, paint);
        }
    }
}
