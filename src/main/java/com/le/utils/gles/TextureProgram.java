/*
 * Builds one GLES 2 program per ProgramType by filling the shader templates with String.format,
 * then draws a quad over the whole viewport with it. The constructor compiles, links and looks up
 * the attribute and uniform locations once. setFilter only stores the colour matrix and smoothing,
 * and each later draw uploads them together with the caller's texture matrix. The constructor,
 * draw and release make GL calls, so they need a current context on the calling thread.
 */
package com.le.utils.gles;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A GLES 2 program that draws one texture over the viewport through a texture matrix, then a
 * colour matrix and an edge-keeping smoothing of 0..1 (the camera view's filter and beauty level;
 * the identity and 0 unless set).
 */
public final class TextureProgram {
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    /**
     * The %s takes the sampled y: t.y, or 1.0 - t.y for TEXTURE_2D_UPDOWN_FLIP, so a y of 0.2 then
     * reads 0.8.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vec2 t = (uTexMatrix * aTexCoord).xy;\n"
            + "  vTexCoord = vec2(t.x, %s);\n"
            + "}\n";
    /**
     * The first %s is the external-image extension line, empty for 2D and placed first because
     * extension directives must come before any code; the second %s is the sampler type. With
     * uSmooth above 0 the pixel is blended toward the mean of its 3x3 neighbourhood, and the
     * weight falls as the colours differ: an RGB distance of 0.1 gives uSmooth * 0.6, and 0.25 or
     * more gives 0, so edges stay sharp.
     */
    private static final String FRAGMENT_SHADER =
            "%sprecision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform %s sTexture;\n"
            + "uniform mat4 uColorMatrix;\n"
            + "uniform float uSmooth;\n"
            + "uniform vec2 uStep;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  if (uSmooth > 0.0) {\n"
            + "    vec4 s = vec4(0.0);\n"
            + "    for (int i = -1; i <= 1; i++) {\n"
            + "      for (int j = -1; j <= 1; j++) {\n"
            + "        s += texture2D(sTexture, vTexCoord + vec2(float(i), float(j)) * uStep);\n"
            + "      }\n"
            + "    }\n"
            + "    s /= 9.0;\n"
            + "    c = mix(c, s, uSmooth * (1.0 - clamp(distance(s.rgb, c.rgb) * 4.0, 0.0, 1.0)));\n"
            + "  }\n"
            + "  gl_FragColor = uColorMatrix * c;\n"
            + "}\n";
    /**
     * Four corners in triangle-strip order covering clip space, paired index by index with
     * TEX_COORDS, so (-1,-1) samples (0,0) before the texture matrix applies.
     */
    private static final FloatBuffer QUAD = floats(-1, -1, 1, -1, -1, 1, 1, 1);
    private static final FloatBuffer TEX_COORDS = floats(0, 0, 1, 0, 0, 1, 1, 1);

    private final int target;
    private final int program;
    private final int aPosition;
    private final int aTexCoord;
    private final int uTexMatrix;
    private final int uColorMatrix;
    private final int uSmooth;
    private final int uStep;
    private float[] colorMatrix = GlUtil.IDENTITY_MATRIX;
    private float smoothing;

    public TextureProgram(ProgramType type) {
        boolean external = type == ProgramType.TEXTURE_EXT;
        target = external ? GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, String.format(VERTEX_SHADER,
                type == ProgramType.TEXTURE_2D_UPDOWN_FLIP ? "1.0 - t.y" : "t.y")));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, String.format(FRAGMENT_SHADER,
                external ? "#extension GL_OES_EGL_image_external : require\n" : "",
                external ? "samplerExternalOES" : "sampler2D")));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The log is read before the delete because it belongs to the program object.
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("program link: " + log);
        }
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
        uColorMatrix = GLES20.glGetUniformLocation(program, "uColorMatrix");
        uSmooth = GLES20.glGetUniformLocation(program, "uSmooth");
        uStep = GLES20.glGetUniformLocation(program, "uStep");
        GlUtil.checkGlError("TextureProgram");
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("shader compile: " + log);
        }
        return shader;
    }

    /**
     * Direct and in native byte order so GL can read it through glVertexAttribPointer; position(0)
     * rewinds after put, or GL would start reading past the data.
     */
    private static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Colour matrix (column-major 4x4, applied to RGBA) and smoothing strength 0..1.
     */
    public void setFilter(float[] colorMatrix, float smoothing) {
        // The array is kept by reference, so later changes to it show in the next draw.
        this.colorMatrix = colorMatrix;
        this.smoothing = smoothing;
    }

    int createTextureObject() {
        return GlUtil.createTexture(target);
    }

    void draw(int textureId, float[] texMatrix, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        // sTexture is never set, so it keeps the default unit 0, which is why the texture must be
        // bound on GL_TEXTURE0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0);
        GLES20.glUniformMatrix4fv(uColorMatrix, 1, false, colorMatrix, 0);
        GLES20.glUniform1f(uSmooth, smoothing);
        // Neighbours are sampled two pixels apart: for a width of 720 the step is 2/720 in texture
        // units.
        GLES20.glUniform2f(uStep, 2f / width, 2f / height);
        GLES20.glEnableVertexAttribArray(aPosition);
        // Two floats per vertex, so the stride is 8 bytes (2 x 4).
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 8, QUAD);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 8, TEX_COORDS);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
        GlUtil.checkGlError("draw");
    }

    void release() {
        GLES20.glDeleteProgram(program);
    }
}
