package com.letv.recorder.callback;

/**
 * Hears pinch zoom on the camera view: state 2 when the pinch starts, 3 for each zoom step
 * applied, 1 when a finger lifts.
 */
public interface ZoomListener {
    void zoomOnTouch(int state, int zoom, int maxZoom);
}
