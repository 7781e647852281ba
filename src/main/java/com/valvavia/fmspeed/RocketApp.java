/*
 * Application class that keeps itself in a static field so any code can reach a global Context. At
 * startup it binds AlarmService, installs the crash handler and async logger, and passes channel
 * info to ConfigManager. Analytics start only if the privacy policy was accepted; otherwise the
 * Baidu stat service is marked unauthorised. initSensorsDataAPI is static and reads the static
 * field, so it can run later, for example once the user agrees, but only after onCreate has set
 * that field.
 */
package com.valvavia.fmspeed;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.baidu.mobstat.StatService;
import com.base.application.BaseApplication;
import com.telritra.update.BhuUpdateTool;
import com.valvavia.analytics.android.sdk.ValvaviaDataAPI;
import com.valvavia.fmspeed.Crash.CrashApphandler;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.DomainConfig;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.Service.AlarmService;
import com.valvavia.fmspeed.util.AsyncLogger;
import com.valvavia.fmspeed.util.DebuggerUtils;
import com.valvavia.fmspeed.util.MLog;

public class RocketApp extends BaseApplication {

    /**
     * 声明一个 静态的 私有的 全局上下文对象
     */
    private static Application _app;

    /**
     * 获取全局上下文对象
     */
    public static Context getAppContext() {
        // Null until onCreate has run.
        return _app;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set first: getAppContext on the next lines and initSensorsDataAPI both read it.
        _app = this;

        DebuggerUtils.checkDebuggableInNotDebugModel(this);

        Intent alarmServiceIntent = new Intent(getAppContext(), AlarmService.class);
        // BIND_AUTO_CREATE starts AlarmService if it is not running. The connection callbacks do
        // nothing, so the binding only ties the service to the application.
        bindService(alarmServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        CrashApphandler.getInstance().init(this);
        AsyncLogger.Init(this,"RocketApp");

        //init bhu
        BhuUpdateTool.setApp(this);
        ConfigManager.getIns().parseChannelInfo(getAppChannelInfo());

        // Until the policy is accepted no analytics SDK is initialised, and Baidu stats are
        // switched off explicitly.
        if(ConfigManager.getIns().isAgreePrivalityPolicy()){
            initSensorsDataAPI();
        }
        else{
            StatService.setAuthorizedState(_app, false);
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    public static void initSensorsDataAPI() {

        try {
            // Turns Baidu stats on, undoing the false set in onCreate.
            StatService.setAuthorizedState(_app, true);

            ValvaviaDataAPI.init(_app);

            ValvaviaDataAPI.sharedInstance().setDebug(DomainConfig.isDebug);

            ValvaviaDataAPI.sharedInstance().setChannel(UserDataManager.getIns().getChannelID());

            if(_app != null){

                // The cast holds because _app is only ever assigned this RocketApp instance.
                ValvaviaDataAPI.sharedInstance().setPID( ((RocketApp) _app).getAppPID() );
            }

            // The ids callback is empty; the device ids are requested but not used here.
            MiitHelper helper = new MiitHelper(new MiitHelper.AppIdsUpdater() {
                @Override
                public void OnIdsAvalid(String ids) {

                }
            });

            helper.getDeviceIds(_app);

            ValvaviaDataAPI.sharedInstance().setDebug(DomainConfig.isDebug);

        } catch (Exception e) {
            MLog.e("数据上报初始化失败"+e.getMessage());
            e.printStackTrace();
        }
    }

}
