package com.le.utils.gles;

/**
 * Draws a texture over the whole viewport with a TextureProgram.
 */
public final class Renderer {
    private TextureProgram program;

    public Renderer(TextureProgram program) {
        this.program = program;
    }

    /**
     * A texture of the kind the program samples (external for TEXTURE_EXT, else 2D).
     */
    public int createTextureObject() {
        return program.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix, int width, int height) {
        program.draw(textureId, texMatrix, width, height);
    }

    /**
     * Deletes the program only with doEglCleanup: a context about to be destroyed takes it along.
     */
    public void release(boolean doEglCleanup) {
        if (program != null && doEglCleanup) {
            program.release();
        }
        program = null;
    }
}
