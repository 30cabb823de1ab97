package com.letv.recorder.bean;

import java.io.Serializable;

/**
 * Microphone settings: whether the volume gain is applied, and the gain that scales the samples.
 */
public class AudioParams implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean enableVolumeGain = false;
    private float volumeGain = 1.0f;

    public boolean isEnableVolumeGain() {
        return this.enableVolumeGain;
    }

    public void setEnableVolumeGain(boolean enableVolumeGain) {
        this.enableVolumeGain = enableVolumeGain;
    }

    public float getVolumeGain() {
        return this.volumeGain;
    }

    public void setVolumeGain(float volumeGain) {
        this.volumeGain = volumeGain;
    }
}
