/*
 * Carries no fields; subscribers react to its type alone.
 */
package com.valvavia.fmspeed.EventBusData;

public class GameTimeFreeUpdate {
		public GameTimeFreeUpdate() {
		}
	}
