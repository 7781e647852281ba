/*
 * Runs the in-app update check. It asks the presenter for the server's package info, parses the
 * JSON reply and compares the server version with the installed one. When that comparison is true
 * and a check was requested or the server forces one, it hands an UpdateBean to BhuUpdateTool,
 * whose callbacks decide whether to show PanUpdateDialogFragment. After a successful parse, and
 * also when any exception is thrown while handling the reply, it posts a sticky VersionInfo event
 * carrying the installed version and the last known server version. The static mVersionName and
 * mServerVersionName fields keep that state between calls.
 */
package com.valvavia.fmspeed.UpdateModal;

import android.app.FragmentManager;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.view.View;

import com.base.util.LogUtil;
import com.base.util.StringUtil;
import com.base.util.VersionUtil;
import com.telritra.update.BhuUpdateTool;
import com.telritra.update.PanUpdateDialogFragment;
import com.telritra.update.UpdateCallback;
import com.telritra.update.entity.UpdateBean;
import com.valvavia.fmspeed.EventBusData.VersionInfo;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.NetModul.INetWork;
import com.valvavia.fmspeed.NetModul.NetWorkPresenter;
import com.valvavia.fmspeed.RocketApp;
import com.valvavia.fmspeed.util.Utils;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UpdateModal {

    private static  String TAG = "UpdateModal";

    public static String mVersionName = "";
    /**
     * Holds the last server version read from a reply; until a reply is parsed it keeps this
     * initial value, which the exception path still reports in VersionInfo.
     */
    private static String mServerVersionName = "1.0.0.1";

    static  NetWorkPresenter mPresener = new NetWorkPresenter(false);
    //检查版本
    public static void checkVersion(final boolean bcheckVersion, final FragmentManager update_fragment_manager, boolean bTip, boolean bCheckSkipVersion, boolean isNoRemindAgain) {

        // bcheckVersion gates non-forced updates, bTip is only passed through into VersionInfo,
        // and bCheckSkipVersion and isNoRemindAgain are forwarded unchanged to checkUpdate.
        mPresener.checkVersion(UserDataManager.getIns().getChannelID(), new INetWork.INetWorkListener() {
            @Override
            public void onResponse(String response, Map<String, Object> arry) {

                try {
                    JSONObject noticeJson = new JSONObject(response);
                    int iRet = noticeJson.getInt("code");
                    // A non-zero code ends the handler without a dialog and without posting any
                    // VersionInfo event.
                    if(0 == iRet) {
                        JSONObject data = noticeJson.getJSONObject("data");

                        String url = data.getString("url");

                        String version = data.getString("ver");
                        int iForce = data.getInt("forceUpdate");
                        UpdateBean updateBean = new UpdateBean();
                        updateBean.setUrl(url);
                        updateBean.setVersion_name(version);
                        updateBean.setForce_update(iForce);

                        PackageInfo versionInfo = Utils.getPackageInfo(RocketApp.getAppContext());

                        // Without installed package info there is nothing to compare against, so
                        // the handler returns before posting any event.
                        if(null == versionInfo)
                        {
                            LogUtil.trace("kcc", "<func: onResponse> packageInfo is null");
                            return;
                        }
                        mVersionName = versionInfo.versionName;
                        Log.i("kcc", "will be update..");
                        // Stored before the comparison so that the event below reports the server
                        // version whether or not an update is offered.
                        mServerVersionName = updateBean.getVersion_name();
                        //try to check version
                        if ((VersionUtil.compareVersion(updateBean.getVersion_name(), versionInfo.versionName))) {
                            // Even when the caller did not ask for a check, a forceUpdate above
                            // zero still goes on; for example bcheckVersion false with forceUpdate
                            // 1 reaches checkUpdate, while forceUpdate 0 does not.
                            if(bcheckVersion || iForce > 0)
                            {
                                UpdateModal.checkUpdate(updateBean, update_fragment_manager, bCheckSkipVersion, isNoRemindAgain);
                            }
                        }

                        // Posted as sticky so that a subscriber registering later still receives
                        // the most recent version info.
                        VersionInfo info = new VersionInfo(versionInfo.versionCode, versionInfo.versionName, mServerVersionName,bTip);
                        EventBus.getDefault().postSticky(info);

                    }

                } catch (Exception e) {
                    // Reached on malformed JSON, a missing key or any exception thrown further
                    // down; it still publishes VersionInfo, with mServerVersionName holding
                    // whatever value it had before.
                    PackageInfo versionInfo = Utils.getPackageInfo(RocketApp.getAppContext());
                    if(null == versionInfo)
                    {
                        LogUtil.trace(TAG, "<func: onResponse> packageInfo is null");
                        return;
                    }
                    mVersionName = versionInfo.versionName;

                    VersionInfo info = new VersionInfo(versionInfo.versionCode, versionInfo.versionName, mServerVersionName,bTip);
                    EventBus.getDefault().postSticky(info);

                    return;

                }
            }
        });
    }

    /**
     * BhuUpdateTool evaluates the bean and reports back through one of these callbacks; only
     * onNewVersion and onForceUpdate open a dialog, and the other callbacks just log or do
     * nothing.
     */
    private static void checkUpdate(final UpdateBean updateBean, final FragmentManager update_fragment_manager,
                                    final boolean bCheckSkipVersion, final boolean isNoRemindAgain) {
        BhuUpdateTool.checkUpdate(new UpdateCallback() {
            @Override
            public void onNewVersion() {
                LogUtil.trace(TAG,"<func: checkUpdate> on new version");
                String strIgnoreVersion = PanUpdateDialogFragment.getPanIgnoreVersion();
                // A stored ignored version suppresses the dialog only when bCheckSkipVersion is
                // set and it equals the offered version, ignoring case; for example, with 2.1.0
                // ignored, an offer of 2.1.0 shows nothing and an offer of 2.2.0 shows the dialog.
                if (!StringUtil.isNull(PanUpdateDialogFragment.getPanIgnoreVersion()))
                {
                    // 跳过用户已忽略的版本
                    if(bCheckSkipVersion && PanUpdateDialogFragment.getPanIgnoreVersion().equalsIgnoreCase(updateBean.getVersion_name())){

                    }else{
                        showUpdateDialog(updateBean.getVersion_name(), updateBean.getDescription(), false,update_fragment_manager, isNoRemindAgain);

                    }
                }else{
                    showUpdateDialog(updateBean.getVersion_name(), updateBean.getDescription(), false,update_fragment_manager, isNoRemindAgain);

                }

            }

            @Override
            public void onForceUpdate() {
                LogUtil.trace(TAG,"<func: checkUpdate> on force new version");
                // Forced updates bypass the ignored-version check and pass forceUpdate true to the
                // dialog.
                showUpdateDialog(updateBean.getVersion_name(), updateBean.getDescription(), true,update_fragment_manager, isNoRemindAgain);
            }

            @Override
            public void onSmallUpdate() {
                LogUtil.trace(TAG,"<func: checkUpdate> on onSmallUpate");

            }

            @Override
            public void onNoUpdate() {
                LogUtil.trace(TAG,"<func: checkUpdate> on no update");
            }

            @Override
            public void onError(int code) {
            }


        }, updateBean);
    }

    /**
     * With isNoRemindAgain the check panel is hidden; otherwise it is shown, and toggling it
     * stores the inverse of the box state as ConfigManager's check-version setting.
     */
    private static void showUpdateDialog(String versionName, String description, boolean forceUpdate, FragmentManager fragmentManager, boolean isNoRemindAgain) {
        LogUtil.trace(TAG,"<func : showUpdateDialog> enter.");
        PanUpdateDialogFragment dialogFragment = PanUpdateDialogFragment.newInstance(versionName, description, forceUpdate);
        if(isNoRemindAgain){
            dialogFragment.setCheckPannelVisibity(View.GONE);
        }else{
            dialogFragment.setCheckPannelVisibity(View.VISIBLE);
        }
        dialogFragment.setCheckChangeListener(new PanUpdateDialogFragment.ICheckChanged() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                ConfigManager.getIns().setCheckVersion(!isChecked);
            }
        });

        // Shown under the tag "update" on the FragmentManager supplied by the original
        // checkVersion caller.
        dialogFragment.show(fragmentManager, "update");
    }

}
