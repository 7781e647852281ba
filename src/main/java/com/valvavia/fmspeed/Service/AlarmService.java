/*
 * Runs as a started service that checks twice a second whether this app's own process is in the
 * foreground, and shows a long toast with the app's label once each time the app drops to the
 * background. A self-rescheduling handler message drives the loop: onCreate posts the first one
 * after one second, each handled message posts the next after 500 ms, and onDestroy removes any
 * pending one so the loop ends.
 */
package com.valvavia.fmspeed.Service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

public class AlarmService extends Service {
	/**
	 * True while the app was last seen in the foreground; it makes the toast fire once per move to
	 * the background rather than on every poll.
	 */
	public boolean mStatusChange = true;
	Handler mTimerHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == 0x101) {
				ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
				for(ActivityManager.RunningAppProcessInfo procInfo : procList){
					String strPkg = AlarmService.this.getPackageName();
					String title = getResources().getString(getApplicationInfo().labelRes);
					if(procInfo.processName.equals(strPkg)){
						if(procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
							mStatusChange = true;
						}else if(procInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE){
							if(mStatusChange)
								Toast.makeText(AlarmService.this, title + "已进入后台运行", Toast.LENGTH_LONG).show();
							mStatusChange = false;
						}

						Log.i("AlarmService", String.format("status:%d", procInfo.importance));
						break;
					}
				}
				mTimerHandler.sendEmptyMessageDelayed(0x101, 500);
			}
			return true;
		}
	});
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("AlarmService", "onCreate");
		// 启动前后台状态的定时检测
		mTimerHandler.sendEmptyMessageDelayed(0x101, 1000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this the message keeps reposting itself after the service is gone.
		mTimerHandler.removeMessages(0x101);
		Log.i("AlarmService", "onDestroy");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.i("AlarmService", "onStartCommand");
		
		// START_STICKY asks the system to recreate the service after it is killed, which restarts
		// the polling through onCreate.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	
}
