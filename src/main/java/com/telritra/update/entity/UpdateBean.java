/*
 * Plain serializable data holder for one new-version record, with no logic of its own; the
 * snake_case field names are kept as they stand.
 */
package com.telritra.update.entity;

import java.io.Serializable;

/**
 * 服务器返回的新版本信息：版本名、安装包地址、是否强制更新（大于 0 为强制）、更新说明
 */
public class UpdateBean implements Serializable {
    private String version_name;
    private String url;
    /**
     * Stays 0 when never set, which counts as not forced under the greater-than-zero rule.
     */
    private int force_update;
    /**
     * description has a getter but no setter in this class.
     */
    private String description;

    public String getVersion_name() {
        return version_name;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getForce_update() {
        return force_update;
    }

    public void setForce_update(int force_update) {
        this.force_update = force_update;
    }

    public String getDescription() {
        return description;
    }
}
