/*
 * Keeps a capped, newest-first list of search keywords and saves it through ConfigManager as a
 * count plus one entry per index. The single instance loads the saved list once when it is built.
 * Every change is written back at once.
 */
package com.valvavia.fmspeed.Manager;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryKeyManager {

    /**
     * Index 0 holds the newest keyword.
     */
    List<String> mHistoryData = new ArrayList<>();
    private int MAX_COUNT = 15;
    private static class HistoryKeyManagerInstance {
        private static HistoryKeyManager sInstance = new HistoryKeyManager();
    }

    public static HistoryKeyManager getIns() {
        return HistoryKeyManagerInstance.sInstance;
    }

    /**
     * A failed read is only printed. The list keeps whatever was loaded before the failure.
     */
    HistoryKeyManager(){
        try {
            ReadFile();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Returns the live list, so callers see later additions.
     */
    public List<String> getData(){
        return mHistoryData;
    }

    public void clear(){
        mHistoryData.clear();
        // Writes a count of 0. Older indexed entries stay stored but are never read back.
        WriteFile();
    }

    public void addKey(String keyWord){
        if (TextUtils.isEmpty(keyWord)){
            return;
        }

        // A repeated keyword moves to the front, and the size does not change.
        if( mHistoryData.contains(keyWord)){
            mHistoryData.remove(keyWord);
            mHistoryData.add(0, keyWord);
        }else {
            mHistoryData.add(0, keyWord);
            // Example: at 14 entries, a new keyword makes 15, which meets MAX_COUNT, so the last
            // entry is dropped and 14 remain.
            if (mHistoryData.size() >= MAX_COUNT){
                mHistoryData.remove(mHistoryData.size()-1);
            }
        }

        WriteFile();
    }

    private void WriteFile(){
        // The count is written first. Entries past it are ignored by ReadFile even though they
        // stay stored.
        ConfigManager.getIns().setHistoryKeySize(mHistoryData.size());
        for (int i=0;i<mHistoryData.size(); i++){
            ConfigManager.getIns().setHistoryKey(i,mHistoryData.get(i));
        }
    }

    private void ReadFile(){
        // MAX_COUNT is passed as the default count, and any stored count above 15 is cut to 15.
        int nCount = ConfigManager.getIns().getHistoryKeySize(MAX_COUNT);
        if (nCount  >= MAX_COUNT ){
            nCount = MAX_COUNT;
        }
        int nLoop = 0;
        for (int i=0; i<nCount; i++){
            String key = ConfigManager.getIns().getHistoryKey(i);
            // Empty entries are skipped. nLoop keeps the loaded keys contiguous and in their saved
            // order.
            if (TextUtils.isEmpty(key)){
                continue;
            }
            mHistoryData.add(nLoop,key);
            nLoop +=1;
        }
    }
}
