package com.le.utils.gles;

/**
 * What a TextureProgram samples: a 2D texture, an external (camera) texture, or a 2D texture drawn
 * upside down (for frames read back with glReadPixels).
 */
public enum ProgramType {
    TEXTURE_2D, TEXTURE_EXT, TEXTURE_2D_UPDOWN_FLIP
}
