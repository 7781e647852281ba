/*
 * A horizontal swipe row, such as a list item with action views to the right. onLayout places the
 * children side by side, and a finger drag scrolls the content, clamped between the first child's
 * left edge and the right end of the last child. On release, a Scroller animates to the nearest
 * child edge. IDragEvent gets begin, end and cancel callbacks. DefaultDragEvent can be shared by
 * several rows so that at most one stays open.
 */
package com.valvavia.fmspeed.Control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class DragControl extends ViewGroup {

    private IDragEvent iDragEvent = null;

    private Scroller mScroller;
    // 手指按下时的屏幕坐标
    private float mXDown = 0;

    // 手指移动时的屏幕坐标
    private float mXMove;

    // 上次触发ACTION_MOVE事件时的屏幕坐标
    private float mXLastMove = 0;

    // 左边缘的值
    private int mLeftBorder = 0;

    // 右边缘的值
    private int mRightBorder = 0;


    /**
     * Paging slop: how far the finger must travel sideways before this view takes the gesture from
     * its children.
     */
    private int mTouchSlop = 0;

    public DragControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledPagingTouchSlop();
    }

    /**
     * Set on the first move handled in onTouchEvent, so onDragBegin fires only once per gesture.
     * It is cleared on each ACTION_DOWN.
     */
    private boolean mbDrag = false;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int childCount = getChildCount();
        for(int i=0;i<childCount;i++){
            View childAt = getChildAt(i);
            if(childAt.getVisibility()!=GONE){
                measureChild(childAt, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = 0;
        int childCount = getChildCount();
        for(int i=0;i<childCount;i++){
            View childAt = getChildAt(i);
            // Each child is placed at the running x offset and top 0, so the total width can
            // exceed this view's own width.
            childAt.layout(width,0,width+childAt.getMeasuredWidth(),childAt.getMeasuredHeight());
            width+=childAt.getMeasuredWidth();
        }
        if (childCount > 0) {
            // Scroll limits: mLeftBorder is the first child's left edge (0), and mRightBorder is
            // the summed width of all children.
            mLeftBorder = getChildAt(0).getLeft();
            mRightBorder = width;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Log.i("kcc", "onInterceptTouchEvent action:" + String.valueOf(event.getAction()));
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                mbDrag = false;
                // Raw screen coordinates, which are not shifted by this view's own scrolling.
                mXDown = event.getRawX();
                mXLastMove = mXDown;
                break;
            case MotionEvent.ACTION_MOVE:
                mXMove = event.getRawX();
                // Distance from the down point, not from the last move, so slow drags still add up
                // past the slop.
                float diff = Math.abs(mXMove - mXDown);
                // 当手指拖动值大于TouchSlop值时，认为应该进行滚动，拦截子控件的事件
                if (diff > mTouchSlop) {
                    // Returning true intercepts the gesture. Children get a cancel, and later
                    // moves go to onTouchEvent.
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if(iDragEvent != null)
                {
                    iDragEvent.onDragCancel(this);
                }
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("kcc", "onTouchEvent action:" + String.valueOf(event.getAction()));
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Keeps a scrolling parent, such as a list, from taking the gesture once a
                // horizontal drag is under way.
                getParent().requestDisallowInterceptTouchEvent(true);
                // 手指不断移动时，计算滚动距离，然后通过scrollBy方法对内容进行滚动
                if(!mbDrag)
                {
                    mbDrag = true;
                    if(iDragEvent != null)
                    {
                        iDragEvent.onDragBegin(this);
                    }
                }

                mXMove = event.getRawX();
                // A finger moving left gives a positive scrolledX, which reveals content further
                // right.
                int scrolledX = (int) (mXLastMove - mXMove);
                // Clamp at each end instead of scrolling past the borders. mXLastMove is not
                // updated in these branches.
                if (getScrollX() + scrolledX < mLeftBorder) {
                    scrollTo(mLeftBorder, 0);
                    return true;
                } else if (getScrollX() + getWidth() + scrolledX > mRightBorder) {
                    scrollTo(mRightBorder - getWidth(), 0);
                    return true;
                }
                // 注意scrollBy到的是相对位置
                scrollBy(scrolledX, 0);
                mXLastMove = mXMove;
                break;
            case MotionEvent.ACTION_UP:
                getParent();
                // Snap rule: find the child under the visible right edge, and if that edge is past
                // the child's midpoint, show the child fully. Example: width 300, children 300 and
                // 100, scrollX 60 gives visibleRight 360, past 350, so it scrolls to 100 and index
                // is 1. A scrollX of 40 gives 340, so it snaps back to 0.
                int scrollX = getScrollX();
                int visibleRight = Math.abs(scrollX) + getWidth();
                int scrollToLeftPosition = 0;
                int index = 0;
                int childCount = getChildCount();
                // 找到可见区域右边缘所在的子控件，按是否过半决定回弹位置
                for (int i = 0; i < childCount; i++) {
                    View childAt = getChildAt(i);
                    int currentChildRight = scrollToLeftPosition + childAt.getMeasuredWidth();
                    if (visibleRight > currentChildRight) {
                        scrollToLeftPosition = currentChildRight;
                    } else {
                        if (visibleRight <= scrollToLeftPosition + childAt.getMeasuredWidth() / 2) {
                            index = i - 1;
                            index = Math.max(0, index);
                        } else {
                            index = i;
                            scrollToLeftPosition = currentChildRight;
                        }
                        break;
                    }
                }
                // Convert the target right edge into a scrollX, then into the delta that
                // startScroll expects.
                int finalScrollToLeftPosition = scrollToLeftPosition - getWidth();
                int finalLeft = finalScrollToLeftPosition - getScrollX();
                mScroller.startScroll(getScrollX(), 0, finalLeft, 0);
                invalidate();
                if(iDragEvent != null)
                {
                    // Any index other than 0 means the row was left open past its first child.
                    iDragEvent.onDragEnd(this, index != 0);
                }
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // The Scroller drives the release animation. Each frame scrolls to its current position
        // and asks for another frame until it finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            invalidate();
        }
    }

    /**
     * Closes the row at once, without animation.
     */
    public void reset() {
        scrollTo(mLeftBorder, 0);
    }

    public interface IDragEvent
    {
        void onDragEnd(DragControl dragControl, boolean bRelease);
        void onDragBegin(DragControl dragControl);

        void onDragCancel(DragControl dragControl);

        /**
         * Reports whether the last drag ended with a row left open.
         */
        boolean isDrag();
    }

    public void setDragListener(IDragEvent dragListener)
    {
        iDragEvent = dragListener;
    }


    /**
     * Keeps at most one open row among the controls that share this instance. When a row ends
     * open, it is remembered. When a drag begins or is cancelled on any row, the remembered row is
     * closed first. This includes the same row, which snaps shut before being dragged again.
     */
    public static class DefaultDragEvent implements IDragEvent
    {

        @Override
        public boolean isDrag() {
            return isDrag;
        }

        private DragControl dragControl = null;

        private boolean isDrag = false;

        @Override
        public void onDragEnd(DragControl dragControl, boolean bKeepDrag) {
            isDrag = bKeepDrag;
            if(bKeepDrag)
            {
                this.dragControl =dragControl;
            }
            else
            {
                this.dragControl = null;
            }
        }

        @Override
        public void onDragBegin(DragControl dragControl) {
            if(this.dragControl != null)
            {
                this.dragControl.reset();
                this.dragControl = null;
            }
        }

        @Override
        public void onDragCancel(DragControl dragControl) {
            if(this.dragControl != null)
            {
                this.dragControl.reset();
                this.dragControl = null;
            }
        }
    }
}
