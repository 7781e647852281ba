/*
 * Field-less signal object; its type is the whole message.
 */
package com.valvavia.fmspeed.EventBusData;

public class UserTicked {
		public UserTicked() {
		}
	}
