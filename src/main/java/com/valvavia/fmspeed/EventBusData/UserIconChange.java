/*
 * Carries an image URL that is set by assigning the public field after construction.
 */
package com.valvavia.fmspeed.EventBusData;

public class UserIconChange {
		public String imgUrl;
		public UserIconChange() {
		}
	}
