package com.letv.recorder.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class HtmlLogFile {
    static final String TAG = "HtmlLogFile";
    int createFailCount = 0;
    String logFilePath;
    File logDir;
    final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    File getStorageDir() { return null; }
    boolean initLogDir() { return false; }
    void checkLogFiles() { }
    File getLogFile() { return null; }
    static void appendHeaderInfo(StringBuffer buffer) { }
    void writeError(String tag, String msg) { }
    void writeWarn(String tag, String msg) { }
    void writeInfo(String tag, String msg) { }
    void writeVerbose(String tag, String msg) { }
    String getPath() { return logFilePath; }
    void setBanWrite(boolean ban) { }
    void freeLogFiles() { }
}
