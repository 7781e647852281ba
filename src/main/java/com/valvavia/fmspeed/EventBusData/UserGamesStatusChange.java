/*
 * Lists the game ids whose status changed, plus a custom status code that defaults to zero.
 */
package com.valvavia.fmspeed.EventBusData;

import java.util.List;

public class UserGamesStatusChange {
		public List<Integer> mChangList;
		public int ncustomStatus = 0;
		
		public UserGamesStatusChange(List<Integer> changelist, int custom) {
			this.mChangList = changelist;
			this.ncustomStatus = custom;
		}
	}
