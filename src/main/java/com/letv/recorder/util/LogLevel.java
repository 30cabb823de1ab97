package com.letv.recorder.util;

/**
 * Where a LeLog line goes: the console only, the console and the log file, or the file only.
 */
public enum LogLevel {
    KLogConsoleOnly, KLogConsoleFile, KLogFileOnly
}
