/*
 * Signal object with no data; only its type carries meaning.
 */
package com.valvavia.fmspeed.EventBusData;

public class GameListOK {
		public GameListOK() {
		}
	}
