package com.letv.recorder.bean;

/**
 * One push position of an activity: its status (0 = free) and the URL to push to.
 */
public class LivesInfo {
    public int status;
    public String pushUrl;
}
