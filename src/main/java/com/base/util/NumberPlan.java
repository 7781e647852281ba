/*
 * Rounds doubles half-up through BigDecimal and builds display strings: sizes scaled by 1024 with
 * B, KB, MB or GB, speeds, padded percentages, durations and h:mm:ss times. new BigDecimal(double)
 * keeps the exact binary value, so 2.675 rounds to 2.67 at scale 2 because its stored value lies
 * just below 2.675. NaN or infinite input makes the BigDecimal-based methods throw
 * NumberFormatException.
 */
package com.base.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class NumberPlan
{
	final static String TAG="NumberPlan";

	public static double round(double value, int scale, int roundingMode)
	{
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(scale, roundingMode);
		return bd.doubleValue();
	}

	public static int roundInt(double value)
	{
		// Rounding half-up at scale 0 rounds away from zero, so 2.5 gives 3 and -2.5 gives -3;
		// results outside the int range make parseInt throw.
		return Integer.parseInt(new BigDecimal(value).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
	}

	public static double round(double value)
	{
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

	public static double round3(double value)
	{
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

	public static String round13(double value)
	{
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(13, BigDecimal.ROUND_HALF_UP);
		double f1 = bd.doubleValue();
		DecimalFormat df = new DecimalFormat("0.0000000000000");
		// Setting the minimum fraction digits to 0 overrides the pattern, so trailing zeros drop
		// and 0.5 formats as "0.5".
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(13);
		return df.format(f1);
	}

	public static String formatRound(double value, int scale, int roundingMode)
	{
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(scale, roundingMode);
		double d = bd.doubleValue();
		// Always shows two decimals, so 1.5 gives "1.50".
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(d);
	}

	public static String format0Round(double value)
	{
		// DecimalFormat rounds half-even by default, so 2.5 gives "2" and 3.5 gives "4".
		DecimalFormat df = new DecimalFormat("0");
		return df.format(value);
	}

	public static String formatLeast0Round(double value)
	{
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		double f1 = bd.doubleValue();
		DecimalFormat df = new DecimalFormat("0.00");
		// Shows at most two decimals without padding, so 2.0 gives "2" and 2.456 gives "2.46".
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(2);
		return df.format(f1);
	}

	public static String formatRound(double value)
	{
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(value);
	}

	/**
	 * Each step up needs strictly more than 1024, so 1024 stays 1024 bytes, 1536 becomes 1.5 and
	 * 3,145,728 becomes 3.0; the GB step works from the unrounded KB value.
	 */
	public static double getFileLen(long value)
	{
		double dValue = value;
		if( dValue > 1024 )
		{
			double kbValue = dValue / 1024;
			dValue = round(kbValue, 1, BigDecimal.ROUND_HALF_UP);
			if( dValue > 1024 )
			{
				dValue = round(dValue / 1024, 2, BigDecimal.ROUND_HALF_UP);
				if( dValue > 1024 )
				{
					dValue = round(kbValue / 1024 / 1024, 3, BigDecimal.ROUND_HALF_UP);
				}
			}
		}
		return dValue;
	}

	public static double getFileLen(double value)
	{
		if( value > 1024 )
		{
			value /= 1024;
			value = round(value, 1, BigDecimal.ROUND_HALF_UP);
			if( value > 1024 )
			{
				value /= 1024;
				value = round(value, 2, BigDecimal.ROUND_HALF_UP);
				if( value > 1024 )
				{
					value /= 1024;
					value = round(value, 3, BigDecimal.ROUND_HALF_UP);
				}
			}
		}
		return value;
	}
        
	public static String getUnit(long value)
	{
		// Uses the same strict thresholds as getFileLen so that number and unit match: 1024 gives
		// "B" and 1025 gives "KB".
		String str = "B";
		double dValue = value;
		if( dValue > 1024 )
		{
			dValue /= 1024;
			double value2 = round(dValue, 1, BigDecimal.ROUND_HALF_UP);
			str = "KB";
			if( value2 > 1024 )
			{
				value2 = round(value2 / 1024, 2, BigDecimal.ROUND_HALF_UP);
				str = "MB";
				if( value2 > 1024 )
				{
					value2 = round(dValue / 1024 / 1024, 3, BigDecimal.ROUND_HALF_UP);
					str = "GB";
				}
			}
		}
		return str;
	}

	public static String getUnit(double value)
	{
		String str = "B";
		if( value > 1024 )
		{
			double value2 = round(value / 1024, 1, BigDecimal.ROUND_HALF_UP);
			str = "KB";
			if( value2 > 1024 )
			{
				value2 = round(value2 / 1024, 2, BigDecimal.ROUND_HALF_UP);
				str = "MB";
				if( value2 > 1024 )
				{
					value2 = round(value2 / 1024, 3, BigDecimal.ROUND_HALF_UP);
					str = "GB";
				}
			}
		}
		return str;
	}

	public static String getShowSpeed(double value)
	{
		// 1536 gives "1.5KB/s"; the number keeps Java's default double text, so 2048 gives
		// "2.0KB/s".
		return getFileLen(value)+getUnit(value)+"/s";
	}
        
	public static String getPercentInFormatString(int nPercent)
	{
		if( nPercent < 0 )
		{
			LogUtil.error(TAG, "<func: getPercentInFormatString> failed to format, nPercent:"+nPercent);
			return null;
		}
		
		String percentStr = null;
		// Pads to four characters: 5 gives " 5% ", 42 gives " 42%" and 100 gives "100%"; negative
		// input logs an error and returns null.
		if( nPercent < 10 )
		{
			percentStr = " "+nPercent+"% ";
		}
		else if( nPercent >= 10 && nPercent < 100  )
		{
			percentStr = " "+nPercent+"%";
		}
		else
		{
			percentStr = nPercent+"%";
		}
		return percentStr;
	}

	public static String getTimeInFormatString(int nMillSeconds)
	{
		if( nMillSeconds < 0 )
		{
			LogUtil.error(TAG, "<func: getTimeInString> failed to format, nMillSeconds:"+nMillSeconds);
			return null;
		}
		
		String timeStr = null;
		// Only values strictly over one second switch to seconds: 1500 gives "  1.50 s", while
		// 1000 stays "  1000ms".
		if( nMillSeconds > 1000 )
		{
			timeStr = "  "+String.format("%3.2f", nMillSeconds/1000.0d)+" s";
		}
		else
		{
			timeStr = "  "+nMillSeconds+"ms";
		}
		
		return timeStr;
	}

	public static String getTransferSpeedInString(int nBytesPerSecond)
	{
		String speedStr = null;
		// Divides bytes by 1024 or by 1024*1024 using strict thresholds: 2048 gives "2.00Kb/s" and
		// 500 gives "500b/s".
		if( nBytesPerSecond > 1024*1024 )
		{
			speedStr = String.format("%3.2fMb/s", nBytesPerSecond/(1024*1024.0d));
		}
		else if( nBytesPerSecond > 1024 )
		{
			speedStr = String.format("%3.2fKb/s", nBytesPerSecond/(1024.0d));	
		}
		else
		{			
			speedStr = String.format("%db/s", nBytesPerSecond);
		}
		
		return speedStr;
	}
	
	public static String buildOnlineTime(int nTimeLen)
	{
		// Converts seconds to h:mm:ss with uncapped hours, so 3725 gives "1:02:05".
		return String.format("%d:%02d:%02d", nTimeLen/3600, (nTimeLen%3600)/60, nTimeLen%60);	
	}

	/**
	 * double型数值，保留小数点后两位数字
	 */
	public static double changeDoubleValue(double value)
	{
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}
}
