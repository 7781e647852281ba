/*
 * Tries to open a vendor-specific screen for background running or auto-start, chosen by the ROM
 * name that RomChecker reports. For each vendor it tries a fixed list of components in order and
 * stops at the first one whose launch does not throw, returning true. If every candidate fails, it
 * returns the result of the last attempt. An unrecognised ROM name returns false without launching
 * anything. Both GoToActivity overloads use the stored Context and add FLAG_ACTIVITY_NEW_TASK,
 * which a launch from a non-Activity Context requires.
 */
package com.valvavia.fmspeed.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 跳转到各厂商系统的后台运行/自启动管理页面
 */

public class BGRunPermisionUtil {

    /**
     * The Context used for every launch attempt and for reading the package name in the Xiaomi
     * branch.
     */
    Context ctx;

    public BGRunPermisionUtil(Context context) {
        ctx = context;
    }

    //去询问
    public boolean QueryPermision()
    {
        // Only the Xiaomi branch changes this; every other vendor branch returns directly.
        boolean bRet = false;
        // equals is called on the returned name, so GetRomName must not return null here.
        String romName = RomChecker.GetRomName();
        if (romName.equals("OPPO")) {
            boolean doesGo = false;

            // Strings containing a slash go through unflattenFromString, where a class part
            // starting with a dot is appended to the package, so "pkg/.Cls" names pkg.Cls.
            doesGo = this.GoToActivity("com.coloros.safecenter/.appfrozen.activity.AppFrozenSettingsActivity");
            if (doesGo) {
                return doesGo;
            }
            doesGo = this.GoToActivity("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");
            if (doesGo) {
                return doesGo;
            }
            doesGo = this.GoToActivity("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerSaverModeActivity");
            if (doesGo) {
                return doesGo;
            }
            doesGo = this.GoToActivity("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity");
            if (doesGo) {
                return doesGo;
            }
            doesGo = this.GoToActivity("com.oppo.safe/.SecureSafeMainActivity");
            if (doesGo) {
                return doesGo;
            }
            doesGo = this.GoToActivity("com.coloros.safecenter", "com.coloros.safecenter.permission.startupapp.StartupAppListActivity");
            if (doesGo) {
                return doesGo;
            }
            doesGo = this.GoToActivity("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
            if (doesGo) {
                return doesGo;
            }
            doesGo = this.GoToActivity("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity");
            if (doesGo) {
                return doesGo;
            }
            doesGo = this.GoToActivity("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
            if (doesGo) {
                return doesGo;
            }
            // The outcome of this final candidate is returned as is, so a failure here makes the
            // whole OPPO search return false.
            return this.GoToActivity("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");
        }
        if (romName.equals("HUAWEI")) {
            // Huawei has two candidates, tried in this order.
            boolean doesGo = this.GoToActivity("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            if (doesGo) {
                return doesGo;
            }
            return this.GoToActivity("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
        }
        if (romName.equals("VIVO")) {
            // Vivo candidates are tried in this order, and the last one's result is returned
            // whether it succeeds or not.
            boolean doesGo = this.GoToActivity("com.iqoo.powersaving/.PowerSavingManagerActivity");
            if (doesGo) {
                return doesGo;
            }
            doesGo = this.GoToActivity("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
            if (doesGo) {
                return doesGo;
            }
            doesGo = this.GoToActivity("com.coloros.safecenter", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
            if (doesGo) {
                return doesGo;
            }
            doesGo = this.GoToActivity("com.iqoo.secure/.phoneoptimize.BgStartUpManager");
            if (doesGo) {
                return doesGo;
            }
            doesGo = this.GoToActivity("com.vivo.permissionmanager/.activity.PurviewTabActivity");
            if (doesGo) {
                return doesGo;
            }
            doesGo = this.GoToActivity("com.iqoo.secure/.ui.phoneoptimize.SoftwareManagerActivity");
            if (doesGo) {
                return doesGo;
            }
            return this.GoToActivity("com.vivo.permissionmanager/.activity.BgStartUpManagerActivity");
        }
        if (romName.equals("XIAOMI")) {
            // Xiaomi gets a single screen, opened with this app's package name and a display label
            // as extras; a launch failure returns false at once.
            ComponentName componentName = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
            try {
                Intent intent = new Intent();
                intent.setComponent(componentName);
                intent.putExtra("package_name", ctx.getPackageName());
                intent.putExtra("package_label", "风喵加速器运行管理");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                bRet = true;

            }catch (Exception e)
            {
                return false;
            }


        }
        // Reached only after a Xiaomi launch succeeded (true) or when no vendor name matched
        // (false).
        return bRet;


    }

    /**
     * Returns false when the string cannot be parsed into a component (for example, it has no
     * slash) or when startActivity throws, such as when the vendor app is not installed.
     */
    private boolean GoToActivity(String str) {
        ComponentName componetName = null;

        componetName = ComponentName.unflattenFromString(str);
        if(componetName == null){
            return false;
        }

        try {
            Intent intent = new Intent();
            intent.setComponent(componetName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);

        }catch (Exception e)
        {
            return false;
        }

        return true;

    }

    /**
     * Same as the one-string form, except that the component is built directly from package and
     * class, so only the launch itself can fail.
     */
    private boolean GoToActivity(String pkg, String calz) {
        ComponentName componetName = new ComponentName(pkg, calz);

        try {
            Intent intent = new Intent();
            intent.setComponent(componetName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);

        }catch (Exception e)
        {
            return false;
        }

        return true;

    }

}
