/*
 * Draws a circular gauge. The first layer is a ring of tick marks along the view's edge. Inside
 * it, a grey full circle forms the track, and over the track a yellow sweep-gradient arc grows
 * clockwise from the top in proportion to a 0..100 progress value. setProgress stores the value
 * and asks for a redraw. onDraw paints the three layers in that order, and every size is taken
 * from getWidth(), so the drawing assumes a square view.
 */
package com.valvavia.fmspeed.Control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

    //圆环宽度
    private int mCircleWidth = 5;

    //刻度画笔
    private Paint mSharpLinePaint;
    /**
     * Length in pixels of each tick, measured inward from the outer radius.
     */
    private int mSharpLineHeight = 15;

    Paint mForeignBk;//速度条的前景背景，一个渐变


    //背景画笔
    private Paint mCirclePaintBk;

    //边距
    int mSharpPadding = 20;

    //当前值
    private float mCcurrentProgress = 100;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttrs(context, attrs);

        initVariable();
    }

    private void initVariable() {
        mSharpLinePaint = new Paint();
        mSharpLinePaint.setARGB(255, 85, 85, 93);
        mSharpLinePaint.setAntiAlias(true);
        mSharpLinePaint.setStyle(Paint.Style.STROKE);
        mSharpLinePaint.setStrokeWidth(2);

        mCirclePaintBk = new Paint();
        mCirclePaintBk.setARGB(255, 85, 85, 93);
        mCirclePaintBk.setAntiAlias(true);
        mCirclePaintBk.setStyle(Paint.Style.STROKE);
        mCirclePaintBk.setStrokeWidth(mCircleWidth);

        mForeignBk = new Paint();
        mForeignBk.setAntiAlias(true);
        mForeignBk.setStyle(Paint.Style.STROKE);
        mForeignBk.setStrokeWidth(mCircleWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        //刻度
        drawSharp(canvas);

        //背景
        drawBk(canvas);

        drawForeignBk(canvas);
    }

    public void setProgress(float fCurrent)
    {
        mCcurrentProgress = fCurrent;

        // postInvalidate rather than invalidate, so progress may be set from a non-UI thread.
        postInvalidate();
    }
    private void drawSharp(Canvas canvas)
    {
        // Integer division: a width of 200 gives a radius of 98. The 3 pixels keep the tick ends
        // inside the edge.
        float radius = (getWidth() - 3) / 2;
        int center = getWidth() / 2;
        // A tick every 3.6 degrees, about one per percent. Because x uses sin and y uses cos, 0
        // degrees points straight down.
        for(float i = 0; i < 360; i+= 3.6)
        {
            double dPi = (i) * Math.PI / 180;
            float startX = (float)(center + (radius - mSharpLineHeight) * Math.sin(dPi));
            float startY = (float)(center + (radius - mSharpLineHeight) * Math.cos(dPi));

            float stopX = (float)(center + radius * Math.sin(dPi) + 1);
            float stopY = (float)(center + radius * Math.cos(dPi) + 1);
            canvas.drawLine(startX, startY, stopX, stopY, mSharpLinePaint);
        }
    }

    private void drawBk(Canvas canvas)
    {
        // The ring is inset by the tick length plus padding, so it clears the ticks. Width is used
        // for both axes of the bounds.
        canvas.drawArc(new RectF(mSharpLineHeight + mSharpPadding, mSharpLineHeight + mSharpPadding,
                getWidth() - mSharpLineHeight - mSharpPadding, getWidth() - mSharpLineHeight - mSharpPadding), -90, 360, false, mCirclePaintBk);
    }

    private void drawForeignBk(Canvas canvas) {
        int[] mColors ={Color.parseColor("#fff600"),Color.parseColor("#f7c000")};
        SweepGradient mSweeper =
                new SweepGradient(getWidth()/2, getWidth()/2,mColors, null);
        Matrix mMatrix = new Matrix();
        // Rotate the gradient by -90 degrees so its colour seam sits at the top, where the arc
        // starts.
        mMatrix.setRotate(-90, getWidth()/2, getWidth()/2);
        mSweeper.setLocalMatrix(mMatrix);
        mForeignBk.setShader(mSweeper);
        // Sweep angle is progress/100*360. For example, 25 gives a 90 degree arc from the top,
        // clockwise to the right side.
        canvas.drawArc(new RectF(mSharpLineHeight + mSharpPadding, mSharpLineHeight + mSharpPadding,
                getWidth() - mSharpLineHeight - mSharpPadding, getWidth() - mSharpLineHeight - mSharpPadding), -90, mCcurrentProgress / 100  * 360, false, mForeignBk);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
    }
}
