/*
 * Empty signal object; posting it carries no data.
 */
package com.valvavia.fmspeed.EventBusData;

public class UserAuthInfoUpdate {
		public UserAuthInfoUpdate() {
		}
	}
