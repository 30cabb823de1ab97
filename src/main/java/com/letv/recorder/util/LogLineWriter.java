/*
 * Appends one message to the logger's current log file as a timestamped, color-tagged HTML
 * paragraph, run as a Runnable. It reads and updates state shared with HtmlLogFile
 * (createFailCount, logFilePath, logDir), initializing the log directory on demand. If the file is
 * newly created, an HTML header is written first. It returns silently when storage is unavailable
 * or when file creation has failed more than 20 times after a path was recorded.
 */
package com.letv.recorder.util;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 将一条日志以HTML格式追加写入日志文件
 */
final class LogLineWriter implements Runnable {
	final String message;
	final String color;
	final HtmlLogFile logger;

	LogLineWriter(HtmlLogFile logger, String message, String color) {
		this.logger = logger;
		this.message = message;
		this.color = color;
	}

	@Override
	public final void run() {
		try {
			// 20次日志文件都未分配成功,返回
			if ((logger.createFailCount > 20) && logger.logFilePath != null) {
				Log.e(HtmlLogFile.TAG, "创建20次日志文件,还没有创建上.....");
				return;
			}
			File storageDir = logger.getStorageDir();
			if (storageDir == null) {
				return;
			}
			if (!storageDir.exists()) {
				return;
			}
			if ((logger.logDir == null)) {
				if (!logger.initLogDir()) {
					return;
				}
			}
			boolean isNewCreated = false;
			logger.checkLogFiles();
			File logFile = logger.getLogFile();
			if (logFile == null) {
				return;
			}
			// The path is stored before the existence check, so the fail-count guard at the start
			// of run can trigger even if this file is never created.
			logger.logFilePath = logFile.getPath();
			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
					isNewCreated = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// This is also reached when createNewFile threw. Each failure adds one to
			// createFailCount.
			if (!logFile.exists()) {
				logger.createFailCount++;
				return;
			}
			FileOutputStream fos = null;
			try {
				// Append mode keeps earlier entries; each run adds one paragraph.
				fos = new FileOutputStream(logFile, true);
				// 新建的文件先写入HTML头
				if (isNewCreated) {
					StringBuffer headerEl = new StringBuffer();
					headerEl.append("<header>");
					headerEl.append("<meta http-equiv= Content-Type content= text/html; charset=UTF-8>");
					headerEl.append("</header>");
					HtmlLogFile.appendHeaderInfo(headerEl);
					fos.write(headerEl.toString().getBytes());
				}
				Date date = new Date();
				String time = logger.dateFormat.format(date);
				// Angle brackets are escaped, then literal br tags are restored so they still
				// break lines, and spaces become non-breaking. For example, "a<br>b c" becomes
				// "a<br>b&nbsp;c".
				String noHtmlMessage = message.replaceAll(">", "&gt;")
						.replaceAll("<", "&lt;").replaceAll("&lt;br&gt;", "<br>")
						.replaceAll(" ", "&nbsp;");
				fos.write(("<p><font color =\"" + color + "\">" + time
						+ " " + noHtmlMessage + "</p>").getBytes());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (NullPointerException e) {
			// Runtime errors are logged and swallowed rather than propagated to the executing
			// thread.
			e.printStackTrace();
			Log.e(HtmlLogFile.TAG, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(HtmlLogFile.TAG, e.getMessage());
		}
	}
}
