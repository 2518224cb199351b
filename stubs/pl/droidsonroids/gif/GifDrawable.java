// Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif), whose native decoder does not load here:
// the frames are decoded with Glide's gifdecoder and stepped through on the main thread.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Draws the current frame of the GIF in the buffer and, while running, moves to the next frame
 * after each frame's delay, looping. It starts running when made. A frame with no usable delay (none,
 * or under 20 ms) waits 100 ms, as Glide's GifHeaderParser does for a delay that is too short.
 */
public class GifDrawable extends Drawable implements Animatable, Runnable {

    private final StandardGifDecoder decoder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap frame;
    private boolean running;

    public GifDrawable(ByteBuffer buffer) throws IOException {
        GifHeader header = new GifHeaderParser().setData(buffer).parseHeader();
        if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() == 0) {
            throw new IOException("Not a GIF (status " + header.getStatus() + ")");
        }
        decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()), header, buffer);
        decoder.advance();
        frame = decoder.getNextFrame();
        start();
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(this, nextDelay());
        }
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private int nextDelay() {
        int delay = decoder.getNextDelay();
        return delay < 20 ? 100 : delay;
    }

    /** Shows the next frame and schedules the one after it. */
    @Override
    public void run() {
        decoder.advance();
        Bitmap next = decoder.getNextFrame();
        if (next != null) {
            frame = next;
            invalidateSelf();
        }
        handler.postDelayed(this, nextDelay());
    }

    @Override
    public void draw(Canvas canvas) {
        if (frame != null) {
            canvas.drawBitmap(frame, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return decoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return decoder.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
