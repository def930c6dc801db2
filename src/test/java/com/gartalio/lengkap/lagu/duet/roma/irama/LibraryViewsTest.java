/*
 * Exercises two custom views. A NestedScrollWebView inside a recording nested-scroll parent is fed
 * a down, a move and an up by hand, and the parent's log shows how the move was split between the
 * page and the parent. A MaxTextureSizeLinearLayout is drawn twice on canvases that report
 * different bitmap limits, and the static TextureLimits fields show that only the first draw's
 * limits were kept.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.NestedScrollingParent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryViewsTest {

    /** A parent that takes every vertical nested scroll, consumes nothing first, and notes what it is told. */
    static class RecordingParent extends FrameLayout implements NestedScrollingParent {
        /**
         * Entries are appended in callback order, so the assertion checks both which callbacks
         * came and their sequence.
         */
        final List<String> calls = new ArrayList<>();

        RecordingParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            calls.add("start " + axes);
            // Returns true only when the vertical bit is set in axes, refusing any other nested
            // scroll.
            return (axes & SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            calls.add("scroll consumed " + dyConsumed + " unconsumed " + dyUnconsumed);
        }

        @Override
        public void onStopNestedScroll(View target) {
            calls.add("stop");
        }
    }

    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, x stays at 100 and no meta keys are set,
        // so only y differs between events.
        return MotionEvent.obtain(now, now, action, 100, y, 0);
    }

    @Test
    public void nestedScrollWebViewHandsItsParentWhatItCouldNotScroll() {
        // A set-up activity gives the views a window to attach to once the parent becomes its
        // content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingParent parent = new RecordingParent(activity);
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        activity.setContentView(parent);
        webView.setScrollY(10);

        // The finger moves down 30 with the page 10 from its top: 10 scrolls the page, 20 goes to the parent.
        webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500));
        webView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 530));
        webView.onTouchEvent(touch(MotionEvent.ACTION_UP, 530));

        // The dy values are negative because the finger moves down, toward smaller scroll offsets:
        // the page took -10 and passed -20 on.
        assertEquals(List.of("start " + View.SCROLL_AXIS_VERTICAL, "scroll consumed -10 unconsumed -20", "stop"),
                parent.calls);
    }

    /** A canvas that says it is hardware-accelerated and takes bitmaps up to the given size. */
    static class HardwareCanvas extends Canvas {
        final int maxWidth;
        final int maxHeight;

        HardwareCanvas(int maxWidth, int maxHeight) {
            // The 100 by 100 bitmap only gives the canvas something to draw into; the reported
            // limits come from the fields.
            super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return maxWidth;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return maxHeight;
        }
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheLimitsOnItsFirstDrawOnly() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        parent.addView(new MaxTextureSizeLinearLayout(context, null), new FrameLayout.LayoutParams(50, 50));
        // Measure and layout give the 50 by 50 child real bounds inside the 100 by 100 parent
        // before any draw.
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 100, 100);

        parent.draw(new HardwareCanvas(4096, 8192));
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(8192, TextureLimits.maxHeight);

        // The smaller 1024 by 1024 limits of the second draw leave both fields at the first
        // values, 4096 and 8192.
        parent.draw(new HardwareCanvas(1024, 1024));
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(8192, TextureLimits.maxHeight);
    }
}
