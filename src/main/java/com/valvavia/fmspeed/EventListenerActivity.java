/*
 * Holds one activity-result listener and forwards each onActivityResult to it; adding a listener
 * replaces the previous one. The field is read once into a local, so the null check and the call
 * see the same listener.
 */
package com.valvavia.fmspeed;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public class EventListenerActivity extends AppCompatActivity {

	private IActivityResult mActivityResultListener = null;

	public synchronized void addActivityEventListener(IActivityResult listener) {
		mActivityResultListener = listener;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		IActivityResult listener = mActivityResultListener;
		if (listener != null) {
			listener.onActivityResult(this, requestCode, resultCode, data);
		}
	}

}
