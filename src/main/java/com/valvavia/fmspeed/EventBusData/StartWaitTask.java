/*
 * Bundles a list of game ids with a start size; the list is kept by reference.
 */
package com.valvavia.fmspeed.EventBusData;

import java.util.List;

/**
 * 等待下载提示
 */

public class StartWaitTask {
    public int startSize ;
    public List<Integer> gameList;
    public StartWaitTask(List<Integer> gameList, int startSize){
       this.startSize = startSize;
       this.gameList = gameList;
    }
}
