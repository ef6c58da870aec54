/*
 * Frame layout that turns two-finger pinch gestures into scaling of the cell table.
 * onInterceptTouchEvent claims every event that has more than one pointer, so child views stop
 * getting the gesture. onTouchEvent then feeds events to a ScaleGestureDetector, whose callbacks
 * pass each scale factor to the cell table's scalingView. All three constructors run init, which
 * needs the context to be MainActivity. The GestureDetector.OnGestureListener methods only return
 * false or do nothing.
 */
package me.galnelia.users.watanaby.qess;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

public class TableZoomFrameLayout extends FrameLayout implements GestureDetector.OnGestureListener {
    protected ScaleGestureDetector sgd;
    MainActivity act = null;

    public TableZoomFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public TableZoomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TableZoomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        // Inflating this layout under any context other than MainActivity throws
        // ClassCastException here.
        act = (MainActivity) context;
        sgd = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                act.view.cellTableView.scalingView(scaleFactor);
            }

            // Returning true lets the detector go on with the gesture, so onScale calls follow.
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            // getScaleFactor is the ratio since the previous scale event. Returning true makes
            // that event the new reference, so each call applies only the change since the last
            // call.
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                act.view.cellTableView.scalingView(scaleFactor);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        performClick();
        sgd.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    // 複数の指によるタッチはこのレイアウトで横取りする。
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When a second finger comes down, the rest of the gesture is taken from the children and
        // goes to this layout's onTouchEvent.
        if (ev.getPointerCount() > 1) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
