package com.le.utils.gles;

public class EglObject {
    public static native void eglUtilInit();
}
