/*
 * Mutable record for a game; packet loss defaults to 100 and average RTT to 0 until filled.
 */
package com.valvavia.fmspeed.EventBusData;

public class SpeedingInfo {
		public int ntype;
		public int nvalue;
		public int gameId;
		public int nAvgRtt = 0;
		public float fPacketLoss = 100;
		public String info;
		public String handleModal = "";
	}
