package com.letv.recorder.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * LeLog's file writer: each line goes, coloured by level, into an HTML file of this run under
 * external storage + {@link LeLog#logDir}. One background thread writes them, so lines keep their
 * order and the caller never waits for the disk.
 */
final class HtmlLogFile {
    static final String TAG = "HtmlLogFile";
    /** How many log files the folder keeps; the oldest go first. */
    private static final int MAX_FILES = 5;
    private static final String SUFFIX = ".html";

    int createFailCount = 0;
    volatile String logFilePath;
    File logDir;
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private File logFile;
    private volatile boolean banWrite = false;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    File getStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    /** Makes the folder LeLog.init named; false until init ran or when it can't be made. */
    boolean initLogDir() {
        if (LeLog.logDir == null) {
            return false;
        }
        File dir = new File(getStorageDir(), LeLog.logDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        logDir = dir;
        return true;
    }

    /** Before a file is made, drops the oldest files so that the new one makes MAX_FILES. */
    void checkLogFiles() {
        // A folder gone while running (storage cleared) is made again, with a new file.
        if (!logDir.isDirectory() && initLogDir()) {
            logFile = null;
        }
        if (logFile != null) {
            return;
        }
        File[] files = logDir.listFiles((dir, name) -> name.endsWith(SUFFIX));
        if (files == null || files.length < MAX_FILES) {
            return;
        }
        // The names are the creation times, so name order is age order.
        Arrays.sort(files);
        for (int i = 0; i <= files.length - MAX_FILES; i++) {
            files[i].delete();
        }
    }

    /** This run's file, named by the time of its first line. */
    File getLogFile() {
        if (logFile == null) {
            String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            logFile = new File(logDir, name + SUFFIX);
        }
        return logFile;
    }

    static void appendHeaderInfo(StringBuffer buffer) {
        buffer.append("<p>device: ").append(SystemUtils.getPhoneName()).append(' ')
                .append(SystemUtils.getPhoneType()).append(", Android SDK ")
                .append(SystemUtils.getSystemSDK()).append(", CPU ").append(SystemUtils.getCPUType())
                .append("<br>app: ").append(SystemUtils.getPackageName()).append(' ')
                .append(SystemUtils.getAPPVersion()).append(", push SDK ")
                .append(SystemUtils.getSDKVersion()).append("</p>");
    }

    void writeError(String tag, String msg) {
        write(tag, msg, "#ff0000");
    }

    void writeWarn(String tag, String msg) {
        write(tag, msg, "#ff8c00");
    }

    void writeInfo(String tag, String msg) {
        write(tag, msg, "#000000");
    }

    void writeVerbose(String tag, String msg) {
        write(tag, msg, "#808080");
    }

    private void write(String tag, String msg, String color) {
        if (!banWrite) {
            executor.execute(new LogLineWriter(this, tag + ": " + msg, color));
        }
    }

    String getPath() {
        return logFilePath;
    }

    void setBanWrite(boolean ban) {
        banWrite = ban;
    }

    /** Deletes the log files after the lines already queued; the next line starts a new file. */
    void freeLogFiles() {
        executor.execute(() -> {
            File[] files = logDir == null ? null : logDir.listFiles((dir, name) -> name.endsWith(SUFFIX));
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            logFile = null;
            logFilePath = null;
        });
    }
}
