/*
 * Process-wide table from game id to install state, written by InstallModal: INSTALLING while a
 * task is queued or running, and INSTALL once the task has finished or failed.
 */
package com.valvavia.fmspeed.Install;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstallData {

    private static InstallData installData;

    /**
     * Static and concurrent, so every instance and thread shares one table; an unknown id makes
     * get return null.
     */
    private static Map<Integer, Integer> installing = new ConcurrentHashMap<Integer, Integer>();

    public static final  int INSTALL = 1; // 安装完成

    public static final int INSTALLING = 2; // 安装中

    /**
     * Created lazily without locking; because the state lives in the static map, a second instance
     * would still share it.
     */
    public static InstallData getInstance(){
        if (installData == null){
            installData = new InstallData();
        }
        return installData;
    }

    public Integer get(Integer id){
        return installing.get(id);
    }

    public void put(Integer key, Integer value){
        installing.put(key,value);
    }


}
