package kz.soltavik.app.paybay;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that can be limited to one swipe direction: right lets the user swipe only towards
 * the next page, left only towards the previous one, all both.
 */
public class CustomViewPager extends ViewPager {
    /**
     * X of the ACTION_DOWN that started the gesture; each move is measured from it, not from the
     * previous move.
     */
    private float initialXValue;
    private SwipeDirection direction = SwipeDirection.all;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A blocked event is neither consumed nor intercepted, so a swipe the wrong way does not
        // move the page.
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    private boolean isSwipeAllowed(MotionEvent event) {
        if (direction == SwipeDirection.all) return true;

        // Always let the down event through, or the pager could never start any gesture, taps
        // included.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initialXValue = event.getX();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A finger moving left (negative difference) pulls in the next page.
            float diffX = event.getX() - initialXValue;
            if (diffX < 0 && direction == SwipeDirection.left) return false;
            if (diffX > 0 && direction == SwipeDirection.right) return false;
        }
        return true;
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.direction = direction;
    }

    public enum SwipeDirection {
        all, left, right
    }
}
