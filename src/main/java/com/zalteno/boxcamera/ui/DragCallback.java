/*
 * Drives dragging for a DraggableView through ViewDragHelper: any touched child is captured, kept
 * inside the parent's bounds, and each move is forwarded to the view. Capture records the child's
 * top-left position and the time, and release compares them with the final position to tell a
 * click from a drag. A release that moved less than the helper's touch slop within the sensitivity
 * window calls the view's onClickFloatButton callback, if one is set; otherwise triggerEvents gets
 * the final position.
 */
package com.zalteno.boxcamera.ui;

import android.graphics.PointF;
import android.view.View;

import androidx.customview.widget.ViewDragHelper;

public class DragCallback extends ViewDragHelper.Callback {
    private static float Y_MIN_VELOCITY = 300;
    private View mCapturedView;
    private DraggableView dView;
    private float mDownX;
    private float mDownY;
    /**
     * Click time window in milliseconds, measured from capture to release.
     */
    private long sensitivity = 300;
    private long mDownTime;


    public DragCallback(DraggableView draggableView){
        dView = draggableView;
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        dView.onViewPositionChanged(changedView,left,top,dx,dy);
    }
    @Override
    public void onViewCaptured(View capturedChild, int activePointerId) {

        super.onViewCaptured(capturedChild, activePointerId);
        // The child's own position, not the finger's, is saved so release can measure how far the
        // view actually moved.
        mDownX = capturedChild.getLeft();
        mDownY = capturedChild.getTop();
        mDownTime = System.currentTimeMillis();
    }

    @Override
    public void onViewDragStateChanged(int state) {

    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
        int nowY = releasedChild.getTop();
        int nowX = releasedChild.getLeft();
        long upTime = System.currentTimeMillis();
        // Example: captured at 1000 ms and released at 1200 ms gives 200, under the 300 ms window,
        // so a move under touch slop counts as a click.
        long diffTime = upTime - mDownTime;
        PointF down = new PointF(mDownX, mDownY);
        PointF up = new PointF(nowX, nowY);
        float distance = getDistanceBetween2Points(down, up);
        // A short, nearly stationary touch counts as a click on the float button
        if (distance < dView.getViewDragHelper().getTouchSlop() && diffTime < sensitivity) {
            if (dView.getmCallback() != null) dView.getmCallback().onClickFloatButton();
        } else {
            triggerEvents(nowX, nowY);
        }

    }


    private void triggerEvents(float nowX, float nowY) {
    }

    private void triggerOnReleaseActionsWhileVerticalDrag(float yVel) {
    }

    @Override
    public int getViewHorizontalDragRange(View child) {

        // Only the child stored by tryCaptureView reports its width as range; every other child
        // gets 0.
        return mCapturedView == child ? child.getWidth() : 0;
    }

    @Override
    public int getViewVerticalDragRange(View child) {

        return mCapturedView == child ? child.getHeight() : 0;
    }

    @Override
    public int getOrderedChildIndex(int index) {

        return index;
    }

    @Override
    public void onEdgeDragStarted(int edgeFlags, int pointerId) {

    }

    @Override
    public boolean onEdgeLock(int edgeFlags) {

        return false;
    }

    @Override
    public void onEdgeTouched(int edgeFlags, int pointerId) {

    }

    @Override
    public boolean tryCaptureView(View child, int pointerId) {

        // The touched child is captured, so it gets the drag ranges below.
        mCapturedView = child;
        return true;
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {



        final int leftBound = 0;
        // Example: a parent 1080 px wide and a child 200 px wide give rightBound 880, so left 950
        // becomes 880 and left -20 becomes 0.
        final int rightBound = dView.getWidth() - child.getWidth();


        final int newLeft;
        if (left <= 0) newLeft = leftBound;
        else if (rightBound < left) newLeft = rightBound;
        else newLeft = left;

        return newLeft;
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {


        // Same clamping as horizontally: a top at or below 0 snaps to 0, and one past bottomBound
        // snaps to it.
        final int bottomBound = dView.getHeight() - child.getHeight();


        final int topBound = 0;

        final int newTop;
        if (top <= 0) newTop = topBound;
        else if (bottomBound < top) newTop = bottomBound;
        else newTop = top;

        return newTop;
    }
    public static float getDistanceBetween2Points(PointF point0, PointF point1) {
        // Euclidean distance; points (0,0) and (3,4) give 5.
        return (float)Math.sqrt(Math.pow(point0.y - point1.y, 2) + Math.pow(point0.x - point1.x, 2));
    }
}
