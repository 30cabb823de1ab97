package com.le.utils.gles;

public final class TextureProgram {
    public TextureProgram(ProgramType type) { }
}
