/*
 * Pairs an action string with a package name, both set once by the constructor.
 */
package com.valvavia.fmspeed.EventBusData;

public class AppStatusChange {
    public String _action = null;
    public String _package = null;
    public AppStatusChange(String action, String packagename) {
        this._action = action;
        this._package = packagename;
    }
}
