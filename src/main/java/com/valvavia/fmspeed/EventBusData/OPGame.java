/*
 * Describes one operation on a game, which is refresh, download, unzip or install, together with
 * its id, a file path and an Activity reference.
 */
package com.valvavia.fmspeed.EventBusData;

import android.app.Activity;

public class OPGame {
		
		public int nGameId;
		public String sPath;
		public OpGameType opGameType;
    /**
     * Holding the Activity keeps it reachable for as long as this object lives.
     */
    public Activity ctx;

    public  static enum OpGameType {
    	OPGAME_TYPE_REFRESH,
    	OPGAME_TYPE_DOWNLOAD,
    	OPGAME_TYPE_UNZIP,
    	OPGAME_TYPE_INSTALL
    }
		public OPGame(Activity context, int gameid, String path, OpGameType gametype) {
			nGameId = gameid;
			sPath = path;
			opGameType = gametype;
			ctx = context;
		}
	}
