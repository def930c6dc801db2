/*
 * WebView that acts as a nested-scrolling child, so a scrolling parent can take vertical drag
 * distance before and after the page scrolls itself. The NestedScrollingChild methods forward to
 * one NestedScrollingChildHelper using touch-type scrolling. onTouchEvent starts a nested scroll
 * on down, offers each move to the parent, and stops it on up, cancel or a pointer change. Between
 * those events it keeps lastY and nestedScrollOffsetY, so coordinates stay consistent while the
 * parent moves the view.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    private int lastY;
    /**
     * Total distance the parent has moved this view in the window since the last down. It is added
     * to every incoming event so the WebView sees stable positions.
     */
    private int nestedScrollOffsetY;
    /**
     * Output arrays reused on every move and filled by the helper; index 1 holds the vertical
     * value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildHelper();
    }

    private void initChildHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
                                           int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                        int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Copy used on the move path, where it is shifted by the parent's offsets before the
        // WebView sees it.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        int action = event.getActionMasked();
//between down and up nestedScrollOffsetY should remain same,so that it keeps track of events properly
        if (action == MotionEvent.ACTION_DOWN) nestedScrollOffsetY = 0;
        int y = (int) event.getY();
        event.offsetLocation(0, nestedScrollOffsetY);

        boolean retValue = false;
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //stops scrolling when any of above events occur
                stopNestedScroll();
                retValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_DOWN:
                lastY = y;//tracking position when down occurs
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                retValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive dy means the finger moved up: lastY 500 and y 480 give dy 20.
                int dy = lastY - y;
// Offset the location by any accumulated scroll offsets.
                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                    // If the parent took 8 of that 20, the view scrolls only the remaining 12.
                    dy -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedScrollOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                // Subtracting the window offset keeps the next move's delta from counting the
                // parent's movement as finger travel.
                lastY = y - scrollOffset[1];
                // Clamped at the top: at scrollY 0, a dy of -20 gives newScrollY 0, dyConsumed 0
                // and dyUnconsumed -20, which is then handed to the parent.
                int newScrollY = Math.max(0, oldY + dy);
                int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = dy - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0,
                        dyUnconsumed, scrollOffset)) {
                    lastY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedScrollOffsetY += scrollOffset[1];
                }
                // For moves, the shifted copy is passed to WebView, not the original event.
                retValue = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                break;
        }
        return retValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
