/*
 * Provides a finger-drawing surface over a background photo and a previously saved scribble, and
 * saves the result as a PNG. Touch events build the live mPath through touch_start, touch_move and
 * touch_up. touch_up stores each finished stroke as an UndoItem with a snapshot of the paint and
 * registers an UndoActionDraw. Every onDraw replays all stored strokes into the scribble bitmap,
 * then layers white, the photo, the loaded scribble and the new strokes. ThumbnailSaver merges the
 * two scribble bitmaps into the sketch's scribble file; onSizeChanged must run before anything
 * renders, and setSketch before strokes are finished or saved.
 */
package de.brirazo.prexiso.android.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.util.AQUtility;

import de.brirazo.prexiso.android.classes.JQuery;
import de.brirazo.prexiso.android.classes.SketchFunctions;
import de.brirazo.prexiso.android.database.Sketch;
import de.brirazo.prexiso.android.undo.UndoManager;
import de.brirazo.prexiso.android.undo.actions.UndoActionDraw;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DrawingView extends ImageView implements View.OnTouchListener {
    /**
     * With zero tolerance the test in touch_move is always true, so every move event adds a curve
     * segment.
     */
    private static final float TOUCH_TOLERANCE = 0;
    /**
     * Finished strokes in drawing order; the bitmap is rebuilt from them on every onDraw, so
     * removing one, as undo does, removes it from view.
     */
    private ArrayList<UndoItem> paths = new ArrayList<UndoItem>();
    private ArrayList<Path> undonePaths = new ArrayList<Path>();
    private int viewHeight;
    private int viewWidth;
    /**
     * Draws into scribble, which holds only the strokes in paths plus the live one and is cleared
     * before each replay.
     */
    private Canvas mCacheCanvas;
    /**
     * Draws into originalScribble; eraser strokes are applied here as well, so they permanently
     * clear pixels of the loaded scribble.
     */
    private Canvas mOriginalScribbleCanvas;
    /**
     * Touch input and createThumbnail act only while this is null; when it is set, the saver's
     * final step finishes it.
     */
    private Activity activity;
    private boolean thumbnailSaverActive;
    /**
     * True while onDraw renders; ThumbnailSaver spins until it is false so it does not copy
     * scribble mid-frame, and volatile lets the background thread see the UI thread's writes.
     */
    private volatile boolean mCurrentlyDrawing;
    private Bitmap originalScribble;
    private Bitmap scribble;
    private Bitmap mBitmapImage;
    private RectF currentRect;
    /**
     * -1 marks that no stroke is in progress, so touch_up does nothing until touch_start has
     * stored real coordinates.
     */
    private float mX = -1;
    private float mY = -1;
    private Path mPath;
    private Paint mPaint;
    private Paint mEraserPaint;
    private Sketch sketch;
    public enum DashStyle {
        NORMAL,
        DASHED,
        DOTTED
    }
    private DashStyle dashStyle;
    private boolean eraser;
    public DrawingView(Context context) {
        super(context);
        setup();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public Paint getPaint() {
        return mPaint;
    }

    public DashStyle getDashStyle() {
        return this.dashStyle;
    }

    public void setup() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
        dashStyle = DashStyle.NORMAL;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The width is given in dip and converted to pixels for the screen density.
        mPaint.setStrokeWidth(AQUtility.dip2pixel(getContext(), 5));

        mEraserPaint = new Paint();
        mEraserPaint.setStyle(Paint.Style.STROKE);
        mEraserPaint.setAntiAlias(true);
        // The eraser width is 40 raw pixels, not converted from dip, and CLEAR mode makes the
        // touched pixels fully transparent instead of painting a color.
        mEraserPaint.setStrokeWidth(40);
        mEraserPaint.setAlpha(255);
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mPath = new Path();
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setSketch(Sketch sketch) {
        this.sketch = sketch;
        // Drops strokes and loaded bitmaps from any previous sketch before loading this one's
        // saved scribble, if its file exists.
        mPath.reset();
        paths.clear();
        originalScribble = null;
        mOriginalScribbleCanvas = null;
        mBitmapImage = null;
        JQuery.i("SCRIBKLLE EXISTS? " + this.sketch.getScribble(getContext()).exists());
        if(this.sketch.getScribble(getContext()).exists())
            SketchFunctions.loadSketch(DrawingView.this, this.sketch);
    }

    public void setDashStyle(DashStyle dashStyle) {
        this.dashStyle = dashStyle;
        switch(dashStyle) {
            case DASHED:
                // The gap scales with stroke width: at 14px the dashed pattern is 10 on and 40
                // off, and the dotted one below is 5 on and 20 off; because the width is read
                // here, a width change needs this method called again.
                mPaint.setPathEffect(new DashPathEffect(new float[]{10, 20 * (mPaint.getStrokeWidth() / 7)}, 0));
                mPaint.setStrokeJoin(Paint.Join.BEVEL);
                mPaint.setStrokeCap(Paint.Cap.SQUARE);
                break;
            case DOTTED:
                mPaint.setPathEffect(new DashPathEffect(new float[]{5, ((mPaint.getStrokeWidth() / 7) * 10)}, 0));
                mPaint.setStrokeJoin(Paint.Join.ROUND);
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                break;
            case NORMAL:
                mPaint.setPathEffect(null);
                mPaint.setStrokeJoin(Paint.Join.ROUND);
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                break;
        }
    }

    public void setWidth(int width) {
        mPaint.setStrokeWidth(AQUtility.dip2pixel(getContext(), width));
        // Reapplied so the dash gaps are recomputed from the new width.
        setDashStyle(dashStyle);
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
    }

    public boolean getEraser() {
        return this.eraser;
    }

    public void setScribble(Bitmap scribble) {
        // A null bitmap means reloading from the sketch file when it exists; otherwise nothing
        // changes.
        if(scribble == null) {
            if(sketch.getScribble(getContext()).exists())
                SketchFunctions.loadSketch(DrawingView.this, sketch);
        } else {
            JQuery.d("setting scribble: " + scribble.getByteCount());
            // A mutable ARGB_8888 copy is needed so mOriginalScribbleCanvas can erase into it
            // without touching the caller's bitmap.
            this.originalScribble = scribble.copy(Bitmap.Config.ARGB_8888, true);
            this.mOriginalScribbleCanvas = new Canvas(originalScribble);
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        currentRect = new RectF(0, 0, w, h);
        // A new, empty bitmap at the view size; stored strokes still appear because onDraw replays
        // paths into it.
        scribble = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCacheCanvas = new Canvas(scribble);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCurrentlyDrawing = true;
        // Nothing is drawn until onSizeChanged has created the cache canvas.
        if(mCacheCanvas != null) {
            canvas.drawColor(Color.WHITE);
            mCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Captures the live paint settings before the loop overwrites mPaint with each stored
            // stroke's settings; current.setPaint below restores them for mPath.
            UndoItem current = new UndoItem(null);
            for(UndoItem item : paths) {
                item.setPaint();
                // CLEAR on the cache canvas removes only strokes replayed earlier in this pass, so
                // the same path is also cleared from the loaded scribble.
                if(item.eraserMode && mOriginalScribbleCanvas != null)
                    mOriginalScribbleCanvas.drawPath(item.path, mEraserPaint);
                mCacheCanvas.drawPath(item.path, item.eraserMode ? mEraserPaint : mPaint);
            }
            current.setPaint();
            if(this.getEraser() && mOriginalScribbleCanvas != null)
                mOriginalScribbleCanvas.drawPath(mPath, mEraserPaint);
            mCacheCanvas.drawPath(mPath, eraser ? mEraserPaint : mPaint);
            if(mBitmapImage != null)
                canvas.drawBitmap(mBitmapImage, null, currentRect, null);
            if(originalScribble != null)
                canvas.drawBitmap(originalScribble, 0, 0, null);
            canvas.drawBitmap(scribble, 0, 0, null);
            mCurrentlyDrawing = false;
        }
    }

    public void createThumbnail() {
        if(activity == null)
            new ThumbnailSaver().execute();
    }

    private class ThumbnailSaver extends AsyncTask<Void, Void, Void> {
        private boolean doItAgain;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            while(mCurrentlyDrawing);

            if(scribble != null) {
                thumbnailSaverActive = true;
                Bitmap temp;

                // New strokes are drawn over a mutable copy of the loaded scribble so the saved
                // PNG contains both; without a loaded scribble only the new strokes are written.
                if(originalScribble != null) {
                    temp = originalScribble.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas tempCanvas = new Canvas(temp);
                    tempCanvas.drawBitmap(scribble, 0, 0, null);
                } else
                    temp = scribble.copy(Bitmap.Config.ARGB_8888, false);

                File realFile = sketch.getScribble(getContext());
                try {
                    if(!realFile.getParentFile().exists())
                        realFile.getParentFile().mkdirs();
                    if(!realFile.exists())
                        realFile.createNewFile();
                    FileOutputStream out = new FileOutputStream(realFile);
                    // PNG is lossless, so the quality value 90 has no effect on the output.
                    temp.compress(Bitmap.CompressFormat.PNG, 90, out);
                    JQuery.e("BITMAP SIZE WRITTEN: " + out.getChannel().size());
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    JQuery.e(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            //all done here
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    thumbnailSaverActive = false;
                    if(activity != null)
                        activity.finish();
                }
            }, 400);
        }

    }

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if(dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Uses the previous point as control point and the midpoint as end to smooth the line:
            // from (0,0) to a touch at (10,20), the curve ends at (5,10) and the next segment
            // continues from there.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        if(mX != -1 && mY != -1) {
            // Extends the path to the last recorded point, which the midpoint curves stopped short
            // of.
            mPath.lineTo(mX, mY);
            UndoManager.add(new UndoActionDraw(sketch._id));
            paths.add(new UndoItem(mPath));
            // A fresh Path is needed because the next touch_start would otherwise reset the stored
            // one.
            mPath = new Path();
            mX = -1;
            mY = -1;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bmp) {
        // Landscape bitmaps are turned 90 degrees to portrait, so 800x600 becomes 600x800.
        if(bmp.getWidth() > bmp.getHeight()) {
            Matrix mat = new Matrix();
            mat.postRotate(90);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
        }

        // Scaled with the size recorded in onSizeChanged, which is 0 before the first layout;
        // super.setImageBitmap is not called, so the image appears only through onDraw.
        mBitmapImage = JQuery.scaleCenterCrop(bmp, viewHeight, viewWidth);

        JQuery.d("view size: " + viewHeight + " w: " + viewWidth);
        invalidate();
    }

    public void handleBackPressed(Activity activity) {
        // Calls doInBackground directly, so the file is written synchronously on the calling
        // thread and onPostExecute never runs; the activity parameter is not used.
        new ThumbnailSaver().doInBackground();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if(this.activity == null)
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    // A second redraw 40 ms later repaints after the stroke has moved into paths.
                    this.postInvalidateDelayed(40);
                    break;
            }
        // Always consumes the event, even when activity is set and nothing is drawn.
        return true;
    }

    public void undo() {
        JQuery.e("Undo? " + paths.size());
        if(paths.size() > 0) {
            // Drops the last finished stroke, and the next onDraw replays the remaining ones;
            // pixels that eraser strokes already cleared from the loaded scribble stay cleared.
            paths.remove(paths.size() - 1);
            invalidate();
        }
    }

    class UndoItem {
        /**
         * Paint settings captured when the stroke was created, so each path is replayed with its
         * own width, dash style, color and eraser mode.
         */
        private final float strokeWidth;
        private final DashStyle dashStyle;
        private final int color;
        private final Path path;
        private final boolean eraserMode;
        public UndoItem(Path path) {
            this.path = path;
            this.strokeWidth = DrawingView.this.mPaint.getStrokeWidth();
            this.dashStyle = DrawingView.this.getDashStyle();
            this.color = DrawingView.this.mPaint.getColor();
            this.eraserMode = DrawingView.this.eraser;

        }
        public void setPaint() {
            // The width is restored before setDashStyle because the dash gaps are computed from
            // the current width.
            DrawingView.this.mPaint.setStrokeWidth(this.strokeWidth);
            DrawingView.this.setDashStyle(this.dashStyle);
            DrawingView.this.mPaint.setColor(this.color);
        }
    }
}
