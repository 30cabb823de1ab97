package com.le.utils.gles;

public final class Renderer {
    public Renderer(TextureProgram program) { }

    public int createTextureObject() { return 0; }

    public void drawFrame(int textureId, float[] texMatrix, int width, int height) { }

    public void release(boolean doEglCleanup) { }
}
