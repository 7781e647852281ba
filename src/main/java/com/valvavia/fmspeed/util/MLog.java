/*
 * A no-op logging facade: every e and i overload discards its arguments, so nothing passed to it
 * is logged.
 */
package com.valvavia.fmspeed.util;

public class MLog {
	
	 public static final String TAG = "STNT_SOCKET";
	    
	 public static void e(String tag, String str)
	 {
	 }
	 
	 public static void e(String str)
	 {
	 }
	 
	 public static void i(String tag, String str)
	 {
	 }
	 
	 public static void i(String str)
	 {
	 }
}
