package com.le.share.streaming.rtmp;

/**
 * States of the RTMP connection.
 */
public final class RtmpStatus {
    public static final int RTMP_STATUS_CLOSED = 0;
    public static final int RTMP_STATUS_CONNECTED = 1;
    public static final int RTMP_STATUS_STREAMING = 2;
}
