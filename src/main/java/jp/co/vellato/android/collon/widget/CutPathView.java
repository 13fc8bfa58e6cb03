/*
 * Draws a translucent red outline path, or a bitmap through a matrix, on a transparent SurfaceView
 * that sits above the window's other content. Each drawing call locks the surface canvas, clears
 * it fully, draws and posts, so every call replaces the last frame. The stored path is redrawn
 * only when the surface is created; setPath alone does not repaint. While the surface does not
 * exist, lockCanvas yields null and every drawing call does nothing.
 */
package jp.co.vellato.android.collon.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CutPathView extends SurfaceView implements SurfaceHolder.Callback {

    float mStart_x;
    float mStart_y;

    /**
     * Path that surfaceCreated draws; replaced by setPath and handed out as-is by getPath.
     */
    private Path mPath = new Path();
    /**
     * Shared by both draw overloads, so the bitmap overload also draws with alpha 150.
     */
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SurfaceHolder mHolder;

    public CutPathView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CutPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CutPathView(Context context) {
        super(context);
        init();
    }

    /**
     * Paint is semi-transparent red (alpha 150 of 255), stroke-only and 3 px wide. The translucent
     * format together with setZOrderOnTop is what lets cleared pixels show the views beneath
     * instead of black.
     */
    public void init() {
        mPaint.setARGB(150, 255, 0, 0);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);

        mHolder = getHolder();
        mHolder.setFormat(PixelFormat.TRANSLUCENT);
        mHolder.addCallback(this);
        setZOrderOnTop(true);
        setFocusable(true);
        requestFocus();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Repaints the stored path whenever a new surface appears, e.g. after the view returns to
        // the screen.
        draw(mPath);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void draw(Path path) {
        Canvas canvas = mHolder.lockCanvas();
        if (canvas != null) {
            // Clearing with alpha 0 in CLEAR mode wipes the previous frame before the new content
            // is drawn.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            if (path != null) {
                canvas.drawPath(path, mPaint);
            }
            // Posting only inside the null check keeps every unlock paired with a successful lock.
            mHolder.unlockCanvasAndPost(canvas);
        }
    }

    public void draw(Bitmap bitmap, Matrix matrix) {
        Canvas canvas = mHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            if (mPath != null) {
                canvas.drawBitmap(bitmap, matrix, mPaint);
            }
            mHolder.unlockCanvasAndPost(canvas);
        }
    }

    public void clear() {
        Canvas canvas = mHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            mHolder.unlockCanvasAndPost(canvas);
        }
    }

    public Path getPath() {
        return this.mPath;
    }

    public void setPath(Path path) {
        this.mPath = path;
    }

    /**
     * Returning false leaves touches unconsumed, so they reach views below this overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return false;
    }
}
