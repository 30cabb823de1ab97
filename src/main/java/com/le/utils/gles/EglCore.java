package com.le.utils.gles;

public final class EglCore {
    public EglCore(EglObject sharedContext, int flags) { }

    public void release() { }
}
