/*
 * Lets the user draw freehand strokes over an optional background image and export the result as a
 * JPEG. Each touch-down starts a new Path, stored in a history list with the current pen color and
 * width; move events extend it with curves, and touch-up finishes it. Every onDraw repaints the
 * background image and all recorded strokes both to the screen and to an off-screen white bitmap,
 * so undo and clear only edit the history and invalidate, and saveBitmap writes that off-screen
 * bitmap. The background is decoded only once the view has its size, because fitting it depends on
 * getWidth and getHeight.
 */
package me.galnelia.users.watanaby.qess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class HandWriteCanvasView extends View implements View.OnTouchListener {
    private static final String logTag = "QESS-HandWriteCanvas";

    private final Paint paint;
    private Bitmap loadedBitmap = null;
    /**
     * Off-screen copy of what is shown, created at the view size seen by the first draw and then
     * reused; saveBitmap writes this bitmap.
     */
    private Bitmap drawingBitmap = null;
    private int penColor;
    private int penWidth;
    private Canvas canvasForBitmap;
    /**
     * Strokes in drawing order, each with the pen it began with, so later pen changes do not
     * recolor earlier strokes; undo removes from the end.
     */
    private final ArrayList<PathAndPen> pathAndPenHistory = new ArrayList<>();
    private Path path;
    /**
     * Last point accepted into the current path; the midpoint curves and the closing lineTo both
     * start from it.
     */
    private float mX;
    private float mY;
    /**
     * Minimum movement in pixels along either axis before a move event extends the path; smaller
     * jitter is ignored.
     */
    private static final float TOUCH_TOLERANCE = 4;

    public HandWriteCanvasView(Context context) {
        super(context);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setOnTouchListener(this);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // penColor and penWidth still hold their default of zero here; the paint takes real values
        // once setPenColor and setPenWidth are called.
        paint.setColor(penColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(penWidth);
    }

    /**
     * Creates the bitmap and its canvas on the first call, sized to the view at that moment, then
     * on every call fills it with white so the redraw that follows starts from a blank page.
     */
    private void initDrawingBitmap() {
        if (drawingBitmap == null) {
            drawingBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        if (canvasForBitmap == null) {
            canvasForBitmap = new Canvas(drawingBitmap);
        }
        canvasForBitmap.drawColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The off-screen copy is wiped first, then rebuilt in the same order as the screen: the
        // image at the origin, then each stroke.
        initDrawingBitmap();
        if (loadedBitmap != null) {
            canvas.drawBitmap(loadedBitmap, 0, 0, null);
            canvasForBitmap.drawBitmap(loadedBitmap, 0, 0, null);
        }
        for (PathAndPen pathAndPen : pathAndPenHistory) {
            // Each stroke is drawn with the color and width captured when it began, not the
            // current pen.
            paint.setColor(pathAndPen.penColor);
            paint.setStrokeWidth(pathAndPen.penWidth);
            canvas.drawPath(pathAndPen.path, paint);
            canvasForBitmap.drawPath(pathAndPen.path, paint);
        }
    }

    private void onTouchDown(float x, float y) {
        path = new Path();
        // The path joins the history before it has any points, so it shows on screen while still
        // being drawn, because onDraw replays the list.
        pathAndPenHistory.add(new PathAndPen(path, penColor, penWidth));
        path.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void onTouchMove(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves to the midpoint between the last accepted point and this one, with the last
            // point as control, which smooths the line; e.g. from (0,0) a move to (10,0) ends this
            // segment at (5,0).
            path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void onTouchUp() {
        // Carries the path on to the last accepted point, which the midpoint curves stop short of.
        path.lineTo(mX, mY);
        // commit the path to canvas
        canvasForBitmap.drawPath(path, paint);
    }

    /**
     * Removes only the latest stroke; a loaded background image stays.
     */
    public void undo() {
        if (pathAndPenHistory.size() > 0) {
            pathAndPenHistory.remove(pathAndPenHistory.size() - 1);
            invalidate();
        }
    }

    /**
     * Drops the strokes and the background image, then blanks the off-screen bitmap, so a save
     * after this writes a white page.
     */
    public void clear() {
        pathAndPenHistory.clear();
        loadedBitmap = null;
        initDrawingBitmap();
        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp();
                invalidate();
                break;
        }
        // Consumes every event; the view needs this to go on receiving the move and up events of a
        // gesture.
        return true;
    }

    /**
     * The paint changes at once, while strokes already in the history keep the color they
     * recorded.
     */
    void setPenColor(int color) {
        penColor = color;
        if (paint != null) {
            paint.setColor(color);
        }
    }

    void setPenWidth(int width) {
        penWidth = width;
        if (paint != null) {
            paint.setStrokeWidth(width);
        }
    }

    // Load bitmap after measurement
    void measureViewAndLoadBitmap(final String absPath) {
        // Defers decoding until just before the next draw, when the view has its laid-out size;
        // the listener removes itself so this runs once, and returning false cancels that draw
        // pass.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                // If decoding fails, loadedBitmap stays null and only strokes are shown.
                loadedBitmap = BitmapFactory.decodeFile(absPath, options);
                if (loadedBitmap != null) {
                    loadedBitmap = resizeAndRotateBitmap(loadedBitmap);
                }
                return false;
            }
        });
    }

    void saveBitmap(String filePath) throws Exception {
        // A loaded image with no strokes is left as it is on disk; with no image, even an empty
        // white page is written.
        if (loadedBitmap != null &&  pathAndPenHistory.isEmpty()) {
            return; // no modification
        }
        if (drawingBitmap != null) {
            OutputStream oStream = new FileOutputStream(filePath);
            // 100 is the highest JPEG quality; nothing is written before the first draw, because
            // drawingBitmap is created in onDraw.
            drawingBitmap.compress(Bitmap.CompressFormat.JPEG, 100, oStream);
            oStream.close();
        }
    }

    /**
     * Set by the latest resizeAndRotateBitmap call that got past its early returns.
     */
    boolean needToRotate = false;
    /**
     * Scales the image to fit inside the view while keeping its aspect ratio, first planning a
     * quarter turn when its orientation differs from the view's; it returns the input unchanged
     * when sizes already match or any dimension is zero.
     */
    Bitmap resizeAndRotateBitmap(Bitmap bitmap) {
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if (canvasWidth == bitmapWidth && canvasHeight == bitmapHeight) {
            return bitmap;
        }
        if (canvasWidth == 0 || canvasHeight == 0 || bitmapWidth == 0 || bitmapHeight == 0) {
            return bitmap; // Do nothing
        }
        boolean canvasPortrait = canvasWidth < canvasHeight;
        boolean bitmapPortrait = bitmapWidth < bitmapHeight;
        // True when exactly one of the two is portrait; a square counts as landscape, since the
        // test is strictly less than.
        needToRotate = (canvasPortrait && !bitmapPortrait) || (!canvasPortrait && bitmapPortrait);
        double scale;
        if (needToRotate) {
            // With a turn planned, the bitmap's width ends up along the view's height; e.g. a
            // 1000x600 image for a 500x800 view scales by min(800/1000, 500/600) = 0.8 to 800x480,
            // then turns to 480x800.
            scale = Math.min((double)canvasHeight / bitmapWidth, canvasWidth / (double)bitmapHeight);
        } else {
            scale = Math.min((double)canvasWidth / bitmapWidth, canvasHeight / (double)bitmapHeight);
        }
        // The int casts truncate, so the result can be a pixel short of the view.
        bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmapWidth * scale), (int)(bitmapHeight * scale), true);
        if (needToRotate) {
            bitmap = rotateBitmap(bitmap, 90);
        }
        return bitmap;
    }

    Bitmap rotateBitmap(Bitmap bitmap, int rotateDegree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateDegree);
        // Creates a new bitmap through the matrix; at 90 degrees, width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Pairs a stroke's path with the pen color and width it began with.
     */
    static class PathAndPen {
        Path path;
        int penColor;
        int penWidth;
        PathAndPen(Path path, int color, int width) {
            this.path = path;
            this.penColor = color;
            this.penWidth = width;
        }
    }
}
