/*
 * Carries an ad URL and a charge-ad URL, plus a flag that gates whether the charge ad is shown.
 */
package com.valvavia.fmspeed.EventBusData;

public class RefreshAdUrl {
		
		String adUrl;
		String showChargeAdUrl;
		boolean isShowChargeAd;
		public RefreshAdUrl(String url, String chargeurl, boolean bshow) {
			isShowChargeAd = bshow;
			showChargeAdUrl = chargeurl;
			adUrl = url;
		}
		
		public String getAdUrl() {
			return adUrl;
		}
		
		public String getChargeAdUrl() {
			return showChargeAdUrl;
		}
		
		/**
		 * True only when the flag is set and the charge URL is non-empty; the URL must be non-null
		 * whenever the flag is set, because isEmpty is called on it.
		 */
		public boolean isShowChargeAd() {
			if (isShowChargeAd && !showChargeAdUrl.isEmpty())
				return true;
			else
				return false;
		}
	}
