/*
 * Loading dialog whose icon depends on a state code given at construction. onCreate inflates the
 * layout, sizes the window, finds the views and starts the waiting animation, then applies the
 * cancelable flag and picks the icon. STATE_PLAY also makes the background transparent and gives
 * the window the full screen height. Other states subtract the top of the activity's visible
 * display frame.
 */
package com.base.act;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.base.R;
import com.base.ext.BhuWattingView;

public class BhuLoadingDialog extends Dialog {
	private final String TAG="BhuLoadingDialog";

	public static final int STATE_ALIPAY = 0;//支付宝支付
	public static final int STATE_WXPAY = 1;//微信支付
	public static final int STATE_PLAY = 2;//播放器
	public static final int STATE_NONE = 3;

	/**
	 * One of the STATE_ constants; any other value is treated like STATE_NONE and shows the logo.
	 */
	private int mState;
	private Context mContext;
	private boolean mCancelAble;

	private BhuWattingView mWattingView;
	private FrameLayout mBg;
	private ImageView mStateIv;
	
	public BhuLoadingDialog(Context paramContext, int currentState,boolean cancelAble) {
		super(paramContext, R.style.loading_dialog);
		mState = currentState;
		mContext = paramContext;
		mCancelAble = cancelAble;
	}

	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.dialog_waiting);
		setParams(getWindow().getAttributes());

		// Must run before updateView, which uses the views found here.
		initView();
		setCancelable(mCancelAble);
		updateView();
	}

	private void initView() {
		mBg = (FrameLayout) findViewById(R.id.dialog_view);
		mStateIv = (ImageView) findViewById(R.id.ivState);
		mWattingView = (BhuWattingView) findViewById(R.id.waiting);
		mWattingView.startAnim();
	}

	private void updateView() {
		if (STATE_ALIPAY == mState) {
			mStateIv.setImageResource(R.drawable.ic_loading_zhifubao);
		} else if (STATE_WXPAY == mState) {
			mStateIv.setImageResource(R.drawable.ic_loading_weixin);
		} else if (STATE_PLAY == mState) {
			mBg.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
			mStateIv.setImageResource(R.drawable.ic_loading_play);
		} else {
			mStateIv.setImageResource(R.drawable.ic_loading_logo);
		}
	}

	private void setParams(WindowManager.LayoutParams lp) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect rect = new Rect();
		// This dialog's own window is not attached yet in onCreate, so the frame is read from the
		// activity's window, which is.
		View view = mContext instanceof Activity ? ((Activity) mContext).getWindow().getDecorView() : getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);

		if (STATE_PLAY == mState) {
			// Playback keeps the full height, for example 1920 px.
			lp.height = dm.heightPixels;
		} else {
			// Example: a 1920 px screen with a frame top of 72 gives a window 1848 px high.
			lp.height = dm.heightPixels - rect.top;// 减去状态栏
		}
		lp.width = dm.widthPixels;
	}
}
