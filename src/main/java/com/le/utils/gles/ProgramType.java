package com.le.utils.gles;

public enum ProgramType {
    TEXTURE_2D, TEXTURE_EXT, TEXTURE_2D_UPDOWN_FLIP
}
