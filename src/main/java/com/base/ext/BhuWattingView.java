/*
 * Draws a loading spinner of 20 dots spaced evenly on a circle, each painted with one of two
 * paints, and animates it by advancing a count on a 100 ms repeating callback. The diameter and
 * dot radius come from the LoadingDiloag styleable attributes; onMeasure fixes the centre, onDraw
 * lights the first mCount dots, and the runnable raises that count and repaints. When every dot is
 * lit, the two paints swap roles, so the ring alternately fills white and then grey. startAnim
 * must be called to begin, and detaching cancels the loop.
 */
package com.base.ext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import com.base.R;

public class BhuWattingView extends View {
	private int diameter;
	private int radius;

	private int centerX;
	private int centerY;

	private Paint mNormalPaint;// 底层paint
	private Paint mHighPaint;// 高层paint
	private final int MAX_COUNT = 20;
	/**
	 * Number of leading dots drawn with mHighPaint; the runnable keeps it between 1 and 21, and
	 * startAnim resets it to 0.
	 */
	private int mCount = 0;

	public BhuWattingView(Context context) {
		// This constructor skips initConfig, so diameter and radius stay 0 and every dot is drawn
		// at the centre with zero size.
		super(context, null, 0);
		initView();
	}

	public BhuWattingView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		initConfig(context, attrs);
		initView();
	}

	public BhuWattingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initConfig(context, attrs);
		initView();
	}

	private void initConfig(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.LoadingDiloag);
		diameter = array.getDimensionPixelSize(
				R.styleable.LoadingDiloag_diameter, 100);
		radius = array.getDimensionPixelSize(
				R.styleable.LoadingDiloag_circleRadius, 10);
		array.recycle();
	}

	private void initView() {
		mNormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mNormalPaint.setStyle(Style.FILL);
		mNormalPaint.setStrokeCap(Cap.ROUND);
		mNormalPaint.setStrokeWidth(1);
		mNormalPaint.setColor(Color.GRAY);
		mHighPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mHighPaint.setStyle(Style.FILL);
		mHighPaint.setStrokeCap(Cap.ROUND);
		mHighPaint.setStrokeWidth(1);
		mHighPaint.setColor(Color.WHITE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The measure-spec size is taken whatever its mode, so the ring centres in the full space
		// offered.
		centerX = width / 2;
		centerY = height / 2;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < MAX_COUNT; i++) {
			// Angles start at -90 degrees (top) and step 18 degrees, 20 steps covering 360; screen
			// y grows downward, so the dots run clockwise. diameter / 2 is integer division: a
			// diameter of 100 puts each dot 50 px from the centre.
			float startX = (float) (centerX + diameter / 2
					* Math.cos(Math.toRadians((-90 + i * 18))));
			float startY = (float) (centerY + diameter / 2
					* Math.sin(Math.toRadians(-90 + i * 18)));
			// With mCount 21, i < 21 holds for all 20 dots, so the whole ring shows the high
			// colour for one frame before the swap.
			if (i < mCount) {
				canvas.drawCircle(startX, startY, radius, mHighPaint);
			} else {
				canvas.drawCircle(startX, startY, radius, mNormalPaint);
			}
		}
		super.onDraw(canvas);
	}

	public void startAnim() {
		mCount = 0;
		// Removing any pending callback first keeps repeated calls from running two loops at
		// double speed.
		removeCallbacks(run);
		postDelayed(run, 100);
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Without this, the runnable would keep reposting itself after the view leaves the window.
		removeCallbacks(run);
		super.onDetachedFromWindow();
	}

	/**
	 * 详情:执行显示进度圆点
	 */
	private Runnable run = new Runnable() {
		@Override
		public void run() {
			invalidate();
			// The count runs 1..21; past 20 it restarts at 1 and the paints trade places, so the
			// next cycle paints the former high colour over the full ring.
			if (mCount > MAX_COUNT) {
				mCount = 1;
				// 交换paint
				Paint paint = mNormalPaint;
				mNormalPaint = mHighPaint;
				mHighPaint = paint;
			} else {
				mCount++;
			}
			postDelayed(run, 100);
		}
	};

}
