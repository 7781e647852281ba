/*
 * Logs messages to Android logcat and, when enabled, appends them to a ring of files named
 * dir/name0 up to dir/name(N-1). init chooses which file to continue from. btPadLog writes one
 * timestamped, level-tagged line per call and moves to the next index once the current file
 * exceeds the size limit, wrapping to 0 and emptying the reused file. All state is static and
 * shared by every caller, and btPadLog is synchronized so that a rollover and its append stay
 * together. Until init has set a file, file output is skipped and only logcat receives messages.
 */
package com.base.util;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class LogUtil {

	/**
	 * Gates debug() entirely, for both logcat and the file.
	 */
	public static boolean ISDEBUG = true;
	/**
	 * Turns file output off without affecting logcat.
	 */
	public static boolean WRITELOG = true;
	static String filePath;
	static String fileName;
	static int nFileNum;
	static int nMaxFileSize;
	static int nMaxFileNum;
	static File file;
	/**
	 * File threshold: a level numerically above it is not written, so while it stays at INFO_LOG,
	 * debug and dump lines reach no file.
	 */
	static int nLogLevel = LogUtil.INFO_LOG;
	private static final String TAG = "LogUtil";

	private static final int NULL_lOG = 0;
	private static final int ERROR_LOG = 1;
	private static final int WARN_LOG = 2;
	private static final int MAININFO_LOG = 3;
	private static final int INFO_LOG = 4;
	private static final int DEBUG_LOG = 5;
	private static final int DUMP_LOG = 6;
	
	static 
	{
		// Defaults are 5 MiB (5,242,880 bytes) per file and two files, replaced by whatever init
		// receives.
		nMaxFileSize = 5*1024*1024;
		nMaxFileNum = 2;
	}
	
	/**
	 * Creates the parent directories, deletes any existing file so the log restarts empty, and
	 * creates the file again; on IOException file becomes null and btPadLog then writes nothing.
	 */
	static void createLogFile(String filename)
	{
		try
		{
			file = new File(filename);
			if(	!file.getParentFile().exists() )
			{
				file.getParentFile().mkdirs();
			}

            if( file.exists() )
            {
			    file.delete();
            }
			file.createNewFile();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			file = null;
		}
	}
	
	/**
	 * Scans indices 0 to FileNum-1. The first index whose directory or file is missing is created
	 * and used; otherwise the first file still below fileSize is reopened. For example, with two
	 * files where name0 is full and name1 holds 3 MB, writing continues in name1.
	 */
	public static void init(int fileSize, int FileNum, String dir, String name)
	{
		nMaxFileSize = fileSize;
		nMaxFileNum = FileNum;
		filePath = dir;
		fileName = name;
		Log.i(TAG, "<func: init> enter, FileSize:"+fileSize+" FileNum:"+FileNum+" LogPath:"+dir);
		File checkfile = new File(filePath+File.separator+fileName+nFileNum);
		int i = 0;
		for( i=0;i<nMaxFileNum;i++ )
		{
			checkfile = new File(filePath+File.separator+fileName+i);
			if( !checkfile.getParentFile().exists() )
			{
				createLogFile(filePath+File.separator+fileName+i);
				nFileNum = i;
				Log.i(TAG, "<func: init> create directory and file, nFileNum:" + nFileNum);
				return;
			}
			if( !checkfile.exists() )
			{
				createLogFile(filePath+File.separator+fileName+i);
				nFileNum = i;
				Log.i(TAG, "<func: init> create new file, nFileNum:" + nFileNum);
				return;
			}
			if( checkfile.length() < nMaxFileSize )
			{
				break;
			}
		}
		// The loop ends without a break only when every file is full, which leaves i at
		// nMaxFileNum, so the last index is reused.
		nFileNum = ((i>=nMaxFileNum)?(nMaxFileNum-1):i);
		Log.i(TAG, "<func: init> reopen file, nFileNum:" + nFileNum + " fileSize:" + checkfile.length());
		// The file is opened, not recreated, so its existing lines are kept and new ones are
		// appended.
		file = new File(filePath+File.separator+fileName+nFileNum);
    }

	/**
	 * Each byte becomes two uppercase hex digits and a space, with a line break after every 16
	 * bytes; after the leading break, {-1, 10} gives "FF 0A ".
	 */
	public static String bytes2HexString(byte[] b) 
	{
		StringBuffer ret = new StringBuffer();

		final char[] HEX_CHAR_TABLE = { '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		ret.append("\r\n\t\t\t");
		for (int i = 0; i < b.length; i++) {
			int j = b[i];
			// Masking turns a negative byte such as -1 into 255, so j >>> 4 stays within the
			// 16-entry table.
			if (j < 0)
				j = (0x000000FF & j);
			ret.append(HEX_CHAR_TABLE[j >>> 4]);
			ret.append(HEX_CHAR_TABLE[j & 0x0f]);
			ret.append(' ');
            if( (i+1)%16 == 0 )
			    ret.append("\n\t\t\t");
		}

		return ret.toString();
	}


		
	public synchronized static void btPadLog(int level, String sName, String sMsg)
	{	
		if( !WRITELOG || level > nLogLevel )
		{
			return;
		}
		
		if( file == null  )
		{
			return;
		}
		
		// Rollover: once the file exceeds the limit, the index advances and wraps, so with two
		// files index 1 goes back to 0 and that file is recreated empty.
		if( file.length() > nMaxFileSize )
		{
			file = null;
			nFileNum++;
			nFileNum = (nFileNum >= nMaxFileNum ? 0 : nFileNum);
			createLogFile(filePath+File.separator+fileName+nFileNum);
		}

		BufferedWriter out = null;
		try
		{	
    		// The writer opens in append mode and is closed in finally on every call, so each line
    		// is written out before the method returns.
    		out = new BufferedWriter(new OutputStreamWriter(
    		        new FileOutputStream(file,true), "UTF-8"), 2048);
    		
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimeForString("yy-MM-dd HH:mm:ss.SSS")).append(" ")
					  .append(getLevelStr(level)).append(" ")
					  .append(sName + " " + sMsg+"\n");
			out.write(sb.toString());
		}
		catch(Exception e)
		{
			Log.e("BTPadLog", "log output exception,maybe the log file is not exists,"+e.toString());
		}
		finally
		{
			try
			{
				if(out != null)
					out.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/*打印模块之间跟踪信息*/
	public static void trace(String sName, String sMsg) {
		// Each level method prefixes the thread id and drops messages that StringUtil.isNull
		// accepts; trace goes to logcat as info and to the file at MAININFO_LOG.
		sName = getCurrTheadId() + sName;
		if (!StringUtil.isNull(sMsg)) {
			Log.i(sName, sMsg);
			btPadLog(MAININFO_LOG, sName, sMsg);
		}
	}

	/*打印模块内部跟踪信息*/
	public static void verbose(String sName, String sMsg) {
		sName = getCurrTheadId() + sName;
		if (!StringUtil.isNull(sMsg)) {
			Log.v(sName, sMsg);
			// Logcat gets verbose, but the file records INFO_LOG, which the default threshold
			// allows.
			btPadLog(INFO_LOG, sName, sMsg);
		}
	}
	
	/*打印错误信息*/
	public static void error(String sName, String sMsg) {
		sName = getCurrTheadId() + sName;
		if (!StringUtil.isNull(sMsg)) {
			Log.e(sName, sMsg);
			btPadLog(ERROR_LOG, sName, sMsg);
		}
	}

	/*打印警告信息*/
	public static void warn(String sName, String sMsg) {
		sName = getCurrTheadId() + sName;
		if (!StringUtil.isNull(sMsg)) {
			Log.w(sName, sMsg);
			btPadLog(WARN_LOG, sName, sMsg);
		}
	}

	/*调试信息，只会在Debug模式打印出来*/
	public static void debug(String sName, String sMsg) {
		sName = getCurrTheadId() + sName;
		// Needs ISDEBUG as well, and DEBUG_LOG is above the default file threshold.
		if (!StringUtil.isNull(sMsg) && ISDEBUG) {
			Log.d(sName, sMsg);
			btPadLog(DEBUG_LOG, sName, sMsg);
		}
	}
	
	private static String getCurrTheadId()
	{
		// Gives a prefix such as "[12] " for thread id 12.
		return "["+String.format("%d", Thread.currentThread().getId())+"] ";
	}

	public static void dump(String str, byte[] data)
	{
		// Unlike the other entry points, dump skips logcat and the thread prefix, and DUMP_LOG
		// passes the file threshold only once nLogLevel reaches DUMP_LOG.
		LogUtil.btPadLog(DUMP_LOG, str, bytes2HexString(data));
	}

	/**
	 * DEBUG_LOG and DUMP_LOG share "[D]", and any unknown value gives "[UN]".
	 */
	static String getLevelStr(int level)
	{
		String str = "[UN]";
		switch (level)
		{
			case NULL_lOG:
				str = "[N]";
				break;
			case ERROR_LOG:
				str = "[E]";
				break;
			case  WARN_LOG:
				str = "[W]";
				break;
			case MAININFO_LOG:
				str = "[M]";
				break;
			case  INFO_LOG:
				str = "[I]";
				break;
			case DEBUG_LOG:
			case DUMP_LOG:
				str = "[D]";
				break;
		}

		return str;
	}
}
