/*
 * Debug-only logger that appends timestamped lines to a per-day file on device storage and mirrors
 * them to logcat; nothing is written or printed unless LPS.isDebug() is true. info and warn prefix
 * the message with the caller's method and line, while log appends a throwable's stack trace and
 * picks the logcat level from the priority. Every file write goes through writeToFile, which opens
 * the day's file on first use, keeps the stream in static state, and on a write error closes it
 * and clears logOpened so the next call reopens it. All these methods are static synchronized, so
 * the stream, flag and shared formatter are used by one thread at a time.
 */
package com.calvodor.android.lps.log;

import android.os.Environment;
import android.util.Log;

import com.calvodor.android.lps.LPS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class FileLogger
{
    // 写日志文件
    private static FileOutputStream logStream = null;
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside synchronized methods.
     */
    private static SimpleDateFormat timeFormat    = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private static boolean logOpened = false;
    
	public static synchronized void info(String tag, String message)
	{
		if (!LPS.isDebug())
			return;

		message = callerTag() + " : " + message;

		writeEntry(tag, message);

		Log.i(tag, message);
	}

	public static synchronized void warn(String tag, String message)
	{
		if (!LPS.isDebug())
			return;

		message = callerTag() + " : " + message;

		writeEntry(tag, message);

		Log.w(tag, message);
	}

	// 取调用 info/warn 的方法名及行号
	private static String callerTag()
	{
		// Index 4 skips the stack-walking frames, callerTag and info or warn to land on their
		// caller, giving for example "onCreate[42]"; adding another wrapper in between would shift
		// it.
		return Thread.currentThread().getStackTrace()[4].getMethodName() + "["
				+ Thread.currentThread().getStackTrace()[4].getLineNumber() + "]";
	}

	/**
	 * 将Exception抛出的堆栈转成文字
	 */
	private static String stackTraceToString(Throwable t)
	{
		if (t == null)
		{
			return "";
		}

		// Any UnknownHostException in the cause chain suppresses the whole trace, leaving only the
		// message.
		for (Throwable tmp = t; tmp != null; tmp = tmp.getCause())
		{
			if (tmp instanceof UnknownHostException)
			{
				return "";
			}
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * 写入自定义的日志文件
	 */
	public static synchronized void log(int priority, String tag, String msg, Throwable throwable)
	{
		if (throwable != null)
		{
			// The trace is appended with no separator after the message.
			msg = msg + stackTraceToString(throwable);
		}

		// Produces "[MM-dd HH:mm:ss.SSS] (tag): msg" followed by a newline.
		String logStr = String.format("[%s] (%s): %s\n", timeFormat.format(new Date()), tag, msg);

		// getBytes uses the platform default charset.
		writeToFile(logStr.getBytes());
		
		// Unknown priorities fall through to the debug level.
		switch (priority)
		{
		case Log.DEBUG:
			if (LPS.isDebug())
				Log.d(tag, msg, throwable);
			break;
		case Log.INFO:
			if (LPS.isDebug())
				Log.i(tag, msg, throwable);
			break;
		case Log.WARN:
			if (LPS.isDebug())
				Log.w(tag, msg, throwable);
			break;
		case Log.ERROR:
			if (LPS.isDebug())
				Log.e(tag, msg, throwable);
			break;
		case Log.VERBOSE:
			if (LPS.isDebug())
				Log.v(tag, msg, throwable);
			break;
		default:
			if (LPS.isDebug())
				Log.d(tag, msg, throwable);
			break;
		}
	}

	public static synchronized void logMessage(int priority, String tag, String msg)
	{
		log(priority, tag, msg, null);
	}
    
    private static synchronized void writeEntry(String tag, String message)
    {
    	String logStr = String.format("[%s] (%s): %s\n", timeFormat.format(new Date()), tag, message);
        
        byte[] bytes = logStr.getBytes();
        
        writeToFile(bytes);
    }
    
    private static synchronized void writeToFile(byte[] bytes)
    {
    	// The context is needed for the package name in the path, so without it nothing is opened.
    	if (!LPS.isDebug() || LPS.getContext() == null )
            return;
    	
        //Open log file
        if(!logOpened)
        {
            try
            {
                final File root;
                
                // Falls back to the system root directory when external storage is not mounted; if
                // mkdirs fails there, the entry is dropped quietly.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                     root = Environment.getExternalStorageDirectory();
                }
                else
                {
                    root = Environment.getRootDirectory();
                }
                
                File logDir = new File(String.format("%s/Android/data/%s/com.rongkeservice.sdk/log/nps/", root.getAbsolutePath(), LPS.getContext().getPackageName()));
                if(!logDir.exists())
                {
                    if(!logDir.mkdirs())
                    {
                        return;
                    }
                }
                else
				{
                	// Pruning runs only when the directory already existed, since a new one holds
                	// no logs.
                	pruneOldLogs(logDir);
				}
                
                // 当前日期
                String currentDate = new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(System.currentTimeMillis());
                
                // The file is named date plus ".log"; the date is read only here when the stream
                // opens, not on each write.
                File logFile = new File(String.format("%s/%s%s.log", logDir.getAbsolutePath(), "", currentDate));
                if(logFile.exists() || logFile.createNewFile())
                {
                    logStream = new FileOutputStream(logFile, true);
                    logOpened = true;
                }
                
            }catch(Exception e){}
        }
        
        // A failed open leaves the stream null, so the entry is dropped and the next call tries to
        // open again.
        if(logStream == null)
        {
            logOpened = false;
            return ;
        }
        
        FileLock fl = null;
        try
        {
        	if(logStream == null)
        	{
        		logOpened = false;
        		return ;
        	}
        	// tryLock returns null without waiting if another process holds the lock; the write
        	// still goes ahead, and a lock that was taken is released in finally.
        	fl = logStream.getChannel().tryLock();
            logStream.write(bytes);
        }
        catch(Exception ignored)
        {
            // Closing and resetting on any failure makes the next call reopen the file.
            logOpened = false;
            if(null != logStream)
            {
                try
                {
                    logStream.close();
                }
                catch(IOException ignored2)
                {
                }
            }
            logStream = null;
        }
        finally
        {
        	if(null != fl)
        	{
        		try
        		{
        			fl.release();
        		}
        		catch(IOException ignored3)
        		{
        		}
        	}
        }
    }
    
    /**
     * 删除超过十天前的日志
     */
    private static void pruneOldLogs(File logDir)
    {
        File[] files;
        // listFiles returns null if the path is not a directory or cannot be read.
        if((files=logDir.listFiles()) != null && files.length > 0)
        {
        	Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -10);
            
            // 十天前的日期
            Date date = calendar.getTime();
            String tenBackDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
                   
            // Names of the form yyyy-MM-dd.log sort by date, so a file from eleven days back
            // compares at or before this cutoff and is deleted, while one from nine days back
            // sorts after it and stays.
            String filePre = String.format("%s%s.log", "", tenBackDate);
            for(File file : files)
            {
                if(file.isFile() && (file.getName().compareToIgnoreCase(filePre) <= 0))
                {
                    file.delete();
                }
            }
        }
    }
}
