package com.le.filter.gles;

/**
 * Colour filters the camera view can draw with.
 */
public enum FilterType {
    DEFAULT, WARM, PEACE, ROMANTIC
}
