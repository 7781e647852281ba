/*
 * Signal object with no fields; its type alone is the message.
 */
package com.valvavia.fmspeed.EventBusData;

public class TopGameListOk {
		public TopGameListOk() {
		}
	}
