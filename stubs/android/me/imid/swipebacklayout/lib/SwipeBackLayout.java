/*
 * Stand-in for the SwipeBackLayout library: wraps an activity's window content. A drag that starts
 * within the edge (setEdgeDp) at the left moves the content with the finger; let go past a third
 * of the width, the activity finishes, else the content slides back. An edge of 0 switches it off.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
    private static final int DEFAULT_EDGE_DP = 20;
    private static final float FINISH_FRACTION = 1 / 3f;

    private final int touchSlop;
    private Activity activity;
    private View content;
    private int edgePx;
    private float downX;
    private boolean fromEdge;

    public SwipeBackLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setEdgeDp(DEFAULT_EDGE_DP);
    }

    public void setEdgeDp(int dp) {
        edgePx = Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** Moves the window's content into this layout, which takes its place. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            fromEdge = downX < edgePx;
            return false;
        }
        return fromEdge && event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getX() - downX > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (content == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                fromEdge = downX < edgePx;
                return fromEdge;
            case MotionEvent.ACTION_MOVE:
                if (fromEdge) {
                    content.setTranslationX(Math.max(0, event.getX() - downX));
                }
                return fromEdge;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (fromEdge && event.getActionMasked() == MotionEvent.ACTION_UP
                        && content.getTranslationX() > getWidth() * FINISH_FRACTION) {
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                } else {
                    content.setTranslationX(0);
                }
                fromEdge = false;
                return true;
            default:
                return fromEdge;
        }
    }
}
