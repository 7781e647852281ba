/*
 * Holds upgrade information (version name, title, description lines, download URL, force flag) and
 * persists it in a CookieHelper key-value store under fixed keys. saveConfig writes the fields of
 * a given instance, with the description lines joined by '%'. read loads them back into this
 * instance, and getListDesc splits the joined text again. A description line that itself contains
 * '%' therefore comes back as several lines.
 */
package com.telritra.update.entity;

import com.base.util.CookieHelper;
import com.base.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpgradeConfig implements Serializable {
    private static final String TAG = "UpgradeConfig";

    /**
     * Version reported when nothing has been stored.
     */
    private static final String VERSION_ZERO = "0.0.0.0";

    private static final String KEY_UPGRADE_VERSION_NAME = "upgrade_version_name";
    private static final String KEY_UPGRADE_VERSION_TITLE = "upgrade_version_title";
    private static final String KEY_UPGRADE_VERSION_DESC = "upgrade_version_desc";
    private static final String KEY_UPGRADE_DOWNLOAD_URL = "upgrade_download_url";
    private static final String KEY_UPGRADE_FORCE_UPDATE = "upgrade_force_update";

    public String versionName = VERSION_ZERO;
    public String title = "";
    public List<String> descList = new ArrayList<>();
    public String downloadUrl = "";
    public boolean forceUpdate;

    /**
     * Writes the argument's fields, not this instance's; this instance only supplies the joining
     * helper.
     */
    public void saveConfig(CookieHelper cookie, UpgradeConfig upgradeConfig){
        cookie.putExtra(KEY_UPGRADE_VERSION_NAME, upgradeConfig.versionName);
        cookie.putExtra(KEY_UPGRADE_VERSION_TITLE, upgradeConfig.title);
        cookie.putExtra(KEY_UPGRADE_VERSION_DESC, getStringDesc(upgradeConfig.descList));
        cookie.putExtra(KEY_UPGRADE_DOWNLOAD_URL, upgradeConfig.downloadUrl);
        cookie.putExtra(KEY_UPGRADE_FORCE_UPDATE, upgradeConfig.forceUpdate);
    }

    public void read(CookieHelper cookie) {
        String value_name = cookie.getStringExtra(KEY_UPGRADE_VERSION_NAME);
        versionName = value_name == null ? VERSION_ZERO : value_name;
        title = cookie.getStringExtra(KEY_UPGRADE_VERSION_TITLE);
        // The return value is ignored because getListDesc replaces descList in place.
        getListDesc(cookie.getStringExtra(KEY_UPGRADE_VERSION_DESC));
        downloadUrl = cookie.getStringExtra(KEY_UPGRADE_DOWNLOAD_URL);
        // Passes false as the default for a missing flag.
        forceUpdate = cookie.getBooleanExtra(KEY_UPGRADE_FORCE_UPDATE, false);

    }

    /**
     * Joins descList with '%', e.g. [a, b, c] gives "a%b%c" and an empty list gives "".
     */
    public String getStringDesc() {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < descList.size(); i++) {
            if (i == 0) {
                sb.append(descList.get(i));
            } else {
                sb.append("%" + descList.get(i));
            }
        }

        return sb.toString();
    }
    /**
     * Same join as above, applied to the given list instead of descList.
     */
    public String getStringDesc(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < list.size(); i++) {
            if (i == 0) {
                sb.append(list.get(i));
            } else {
                sb.append("%" + list.get(i));
            }
        }

        return sb.toString();
    }

    /**
     * Replaces the contents of descList with the '%'-separated parts of desc, as saveConfig joins
     * them. On null the list is left unchanged. "a%b%" gives [a, b] because split drops trailing
     * empty parts, and "" gives one empty entry.
     */
    public List<String> getListDesc(String desc) {
        if (desc == null) {
            LogUtil.error(TAG, "<func: getListDesc> desc is null.");
            return descList;
        }
        String[] descArr = desc.split("%");

        if (descArr == null) {
            LogUtil.error(TAG, "<func: getListDesc> descArr is null.");
            return descList;
        }

        descList.clear();

        for(int i=0; i < descArr.length; i++) {
            descList.add(descArr[i]);
        }

        return descList;

    }
}
