/*
 * Decodes a raw GIF resource into a Movie and draws it each frame at the time elapsed since the
 * first draw, looping by the movie's duration and rescheduling itself while visible.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF resource in a loop, scaled to fill the view.
 */
public class GifView extends View {
    private Movie movie;
    /**
     * Uptime of the first draw; 0 means playback has not started yet.
     */
    private long movieStart;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws only in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieGifResource(int resId) {
        try (InputStream stream = getResources().openRawResource(resId)) {
            movie = Movie.decodeStream(stream);
        } catch (IOException ignored) {
        }
        // Clearing it makes a newly set GIF begin at its first frame.
        movieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = movie != null ? movie.width() : 0;
        int height = movie != null ? movie.height() : 0;
        // The movie's own size is the wish; with no movie the view asks for 0 by 0.
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        // With a 1000 ms duration and 2500 ms elapsed, the frame time is 500; a zero duration
        // shows the first frame.
        movie.setTime(duration > 0 ? (int)((now - movieStart) % duration) : 0);
        canvas.save();
        // Width and height scale separately, so a 100x100 movie in a 200x100 view is stretched
        // twice as wide.
        canvas.scale(getWidth() / (float)movie.width(), getHeight() / (float)movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Redraws are requested only while visible; movieStart is kept, so playback time keeps
        // counting from the first draw.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
