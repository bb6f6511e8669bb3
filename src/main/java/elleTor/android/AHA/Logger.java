/*
 * Static logging front that sends every message to Android's log under the application tag. Each
 * level method first asks Log.isLoggable whether that tag is enabled at that level. If it is, the
 * method writes to logcat. When enableFileLogging is on and logcat reports a positive result, the
 * same text is also appended to a text file on external storage. That file's handle is created on
 * the first file write and is shared by all later calls.
 */
package elleTor.android.AHA;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Logger {
	
	/**
	 * Null until logToFile first runs; after that it is reused for the life of the process.
	 */
	private static  File logFile;

	/**
	 * One switch that gates the file copy for every level at once.
	 */
	private static Boolean enableFileLogging = false; 

	public static void e(String logMessage) {
		// With no level configured for the tag, Android's isLoggable passes INFO and above, so the
		// v and d methods usually drop their messages.
		if (Log.isLoggable(AHAApplication.Tag, Log.ERROR)) {
			int logResult = Log.e(AHAApplication.Tag, logMessage);
			if (enableFileLogging && logResult > 0)
				logToFile(AHAApplication.Tag, logMessage);
		}
		 
	}

	public static void e(String logMessage, Throwable throwableException) {
		if (Log.isLoggable(AHAApplication.Tag, Log.ERROR)) {
			// The file copy puts the stack trace on its own line after a CRLF, below the message.
			int logResult = Log.e(AHAApplication.Tag, logMessage, throwableException);
			if (enableFileLogging && logResult > 0)
				logToFile(AHAApplication.Tag, logMessage + "\r\n" + Log.getStackTraceString(throwableException));			
		} 
	}

	public static void v(String logMessage) {
		if (Log.isLoggable(AHAApplication.Tag, Log.VERBOSE)) {
			int logResult = Log.v(AHAApplication.Tag, logMessage);
			if (enableFileLogging && logResult > 0)
				logToFile(AHAApplication.Tag, logMessage);
		} 
	}

	public static void i(String logMessage) {
		if (Log.isLoggable(AHAApplication.Tag, Log.INFO)) {
			int logResult = Log.i(AHAApplication.Tag, logMessage);
			if (enableFileLogging && logResult > 0)
				logToFile(AHAApplication.Tag, logMessage);
		} 
	}

	public static void d(String logMessage) {
		if (Log.isLoggable(AHAApplication.Tag, Log.DEBUG)) {
			int logResult = Log.d(AHAApplication.Tag, logMessage);
			if (enableFileLogging && logResult > 0)
				logToFile(AHAApplication.Tag, logMessage);
		} 
	}

	public static void w(String logMessage) {
		if (Log.isLoggable(AHAApplication.Tag, Log.WARN)) {
			int logResult = Log.w(AHAApplication.Tag, logMessage);
			if (enableFileLogging && logResult > 0)
				logToFile(AHAApplication.Tag, logMessage);
		} 
	}

	/**
	 * Uses the short date and time styles of the Canadian French locale, so the stamp layout does
	 * not follow the device locale.
	 */
	private static String getDateTimeStamp() {
		Date dateNow = Calendar.getInstance().getTime();
		return DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.SHORT, Locale.CANADA_FRENCH).format(dateNow);
	}

	private static void logToFile(String logMessageTag, String logMessage) {
	   try {
		   // The existence check runs only on the first write; later writes trust the cached File.
		   if(logFile == null) {
			   logFile = new File(Environment.getExternalStorageDirectory(), "AHALog.txt");
			   if(logFile.exists() == false)
			       logFile.createNewFile();
		   }
	       
		   // The writer opens in append mode and is closed after each message, so every line is
		   // flushed at once at the cost of reopening the file each time.
		   BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
		   writer.write(String.format("%1s [%2s]:%3s\r\n", getDateTimeStamp(), logMessageTag, logMessage));
		   writer.close();
	   }
	   catch (IOException e) {
		   // A failed file write is reported only to logcat and is not rethrown, so a logging call
		   // never passes an IOException to its caller.
		   Log.e(AHAApplication.Tag, "Unable to log exception to file.");
	   }
	}

}
