/*
 * Carries a page number, readable outside the package only through getPageNo.
 */
package com.valvavia.fmspeed.EventBusData;

public class SwitchPager {

		int pageNo;
		public SwitchPager(int pageno) {
			pageNo = pageno;
		}
		
		public int getPageNo() {
			return pageNo;
		}
	}
