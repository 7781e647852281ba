/*
 * Base for frameless dialog fragments drawn over a dark translucent mask. onCreateView sets the
 * window background and animation, inflates the subclass layout, then calls initview and initData
 * in that order. show and dismissDialogFragment both allow state loss, so they also work after the
 * host has saved its state.
 */
package com.base.act;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.base.R;

public abstract class MaskDialogFragment extends DialogFragment {
	protected View dialogView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Alpha 0xe6 is 230 of 255, about 90% opaque black.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0xe6000000));
		getDialog().getWindow().getAttributes().windowAnimations = R.style.maskDialogAnim;
		dialogView = inflater.inflate(initLayout(),container);
		// Camera distance is in pixels, so scaling it by density keeps 3D rotations looking alike
		// on screens of different density.
		float d = getResources().getDisplayMetrics().density * 16000;  
        dialogView.setCameraDistance(d);
        initview(dialogView);
        initData();
		return dialogView;
	}
	
	protected abstract int initLayout();
	protected abstract void initview(View view);
	protected abstract void initData();
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {	
		return super.onCreateDialog(savedInstanceState);
	}
	
	public void dismissDialogFragment(){
		dismissAllowingStateLoss();	
	}
	@SuppressWarnings("unchecked")
	protected <T> T findView(int id){
		return (T)dialogView.findViewById(id);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(this, tag);
		transaction.commitAllowingStateLoss();
	}
}
