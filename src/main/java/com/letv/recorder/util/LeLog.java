/*
 * A static logging facade that sends each message to the Android console, to an HtmlLogFile
 * writer, or to both. The LogLevel decides the route: KLogConsoleFile writes to both, KLogFileOnly
 * writes only to the file, and any other level goes only to the console. The warning, info, debug
 * and verbose paths print nothing while isDeveloper is false, but error messages are always
 * emitted. Each message gets a thread prefix first, and the error path also adds logPrefix.
 */
package com.letv.recorder.util;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public class LeLog {
	
	/**
	 * When false, only the error methods produce output, and getPrefix returns no thread tag.
	 */
	public static boolean isDeveloper = true;

	static String logDir = null;
	static boolean initialized = false;

	private static HtmlLogFile logWriter = new HtmlLogFile();

	private static String logPrefix = "";

	private static String url;

	public static long timer;

	public static String getPrefix() {
		
		if(LeLog.isDeveloper){
			// For the main thread this gives a tag such as "[main-1]".
			return "["+Thread.currentThread().getName()+"-"+Thread.currentThread().getId() +  "]";
		}else{
			return "";
		}
	}
	public static void init(Context context) {
		initialized = true;
		// The path uses SystemUtils' cached package name, so SystemUtils.setContext should run
		// first for that segment to be filled in.
		logDir = "/Android/data/" + SystemUtils.getPackageName() + "/push_stream" ;
	}
	
	public static String getPath(){
		return logWriter.getPath();
	}
	
	public static void setBanWrite(boolean ban){
		logWriter.setBanWrite(ban);
	}
	public static void release() {
		initialized = false;
	}
	public static void setUrl(String url){
		LeLog.url = url;
	}
	
	public static String getUrl(){
		return url;
	}
	
	public static String getStackTraceString(Throwable exception) {
		if (exception == null) {
			return "";
		}

		// No trace is logged when an unknown host caused the error
		for (Throwable t = exception; t != null; t = t.getCause()) {
			if (t instanceof UnknownHostException) {
				return "";
			}
		}

		StringWriter sw = new StringWriter();
		// Autoflush is off, so the explicit flush below is needed before the buffer is read.
		PrintWriter pw = new PrintWriter(sw, false);
		exception.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	public static void e(LogLevel level, String TAG, String msg,
			Throwable e) {
		e(level, TAG, msg + "\n" + LeLog.getStackTraceString(e));
	}

	public static void e(LogLevel level, String TAG, String msg) {
		msg = logPrefix + LeLog.getPrefix() + msg;

		// The default branch covers KLogConsoleOnly and any other level. The console copy turns
		// <br> into newlines, while the file copy keeps the <br> tags.
		switch (level) {
		default:
			Log.e(TAG, msg.replaceAll("<br>", "\n"));
			break;
		case KLogConsoleFile:
			Log.e(TAG, msg.replaceAll("<br>", "\n"));
			logWriter.writeError(TAG, msg);
			break;
		case KLogFileOnly:
			logWriter.writeError(TAG, msg);
			break;
		}

	}

	public static void w(String msg) {
		w("push_stream", msg);
	}

	public static void w(String TAG, String msg) {
		w(LogLevel.KLogConsoleFile, TAG, msg );
	}

	public static void w(LogLevel level, String TAG, String msg) {
		// Returning here skips both the console and the file output.
		if(!LeLog.isDeveloper) return;

		msg = LeLog.getPrefix() + msg;
		switch (level) {
		default:
			Log.w(TAG, msg);
			break;
		case KLogConsoleFile:
			Log.w(TAG, msg);
			logWriter.writeWarn(TAG, msg);
			break;
		case KLogFileOnly:
			logWriter.writeWarn(TAG, msg);
			break;
		}

	}

	public static void i(LogLevel level, String TAG, String msg) {
		if(!LeLog.isDeveloper) return;

		msg = LeLog.getPrefix() + msg;
		switch (level) {
		default:
			Log.i(TAG, msg);
			break;
		case KLogConsoleFile:
			Log.i(TAG, msg);
			logWriter.writeInfo(TAG, msg);
			break;
		case KLogFileOnly:
			logWriter.writeInfo(TAG, msg);
			break;
		}

	}

	public static void d(String TAG, String msg) {
		d(LogLevel.KLogConsoleOnly, TAG, msg);
	}

	/**
	 * Debug messages go through Log.i and writeInfo, so they show up at info level in both sinks.
	 */
	public static void d(LogLevel level, String TAG, String msg) {
		if(!LeLog.isDeveloper) return;

		msg = LeLog.getPrefix() + msg;
		switch (level) {
		default:
			Log.i(TAG, msg);
			break;
		case KLogConsoleFile:
			Log.i(TAG, msg);
			logWriter.writeInfo(TAG, msg);
			break;
		case KLogFileOnly:
			logWriter.writeInfo(TAG, msg);
			break;
		}

	}

	/**
	 * Unlike d(TAG, msg), which is console only, this overload also writes to the file under the
	 * "push_stream" tag.
	 */
	public static void d(String msg) {
		d(LogLevel.KLogConsoleFile, "push_stream", msg);
	}

	public static void e(String msg, Throwable e) {
		// With a null throwable, no "\n" and empty trace are appended.
		if (e == null)
			e(LogLevel.KLogConsoleFile, "push_stream", msg);
		else
			e(LogLevel.KLogConsoleFile, "push_stream", msg, e);
	}
	
	public static void v(LogLevel level, String TAG, String msg) {
		if(!LeLog.isDeveloper) return;
		
		msg = LeLog.getPrefix() + msg;
		switch (level) {
		default:
			Log.v(TAG, msg);
			break;
		case KLogConsoleFile:
			Log.v(TAG, msg);
			logWriter.writeVerbose(TAG, msg);
			break;
		case KLogFileOnly:
			logWriter.writeVerbose(TAG, msg);
			break;
		}
	}

	public static void logStackTrace(LogLevel level, String TAG, String msg) {
		if(!LeLog.isDeveloper) return;
		
		StringBuilder stackbuilder = new StringBuilder(getPrefix() + msg
				+ " stacktrace:\n");
		// The captured array also contains the frames of this logging call itself.
		final StackTraceElement[] stack = Thread.currentThread()
				.getStackTrace();
		for (final StackTraceElement element : stack) {
			stackbuilder.append("    " + element + "\n");
		}
		v(level, TAG, stackbuilder.toString());

	}
	public static void freeLogFiles() {
		logWriter.freeLogFiles();
	}
}
