package com.letv.recorder.bean;

import java.util.ArrayList;

/**
 * The cloud API's answer for an activity: its live status and its push positions.
 */
public class RecorderInfo {
    /** The activity has not started yet: nothing may be pushed. */
    public static final int LIVE_NOT_STARTED = 0;
    /** The activity has ended: nothing may be pushed. */
    public static final int LIVE_END = 2;

    public int liveStatus;
    public ArrayList<LivesInfo> livesInfos = new ArrayList<>();
}
