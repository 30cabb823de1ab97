package com.letv.recorder.bean;

import java.util.ArrayList;

/**
 * The cloud API's answer for an activity: its push positions.
 */
public class RecorderInfo {
    public ArrayList<LivesInfo> livesInfos = new ArrayList<>();
}
