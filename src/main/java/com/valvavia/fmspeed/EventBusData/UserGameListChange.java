/*
 * Data-free signal object identified only by its type.
 */
package com.valvavia.fmspeed.EventBusData;

public class UserGameListChange {
		public UserGameListChange() {
		}
	}
