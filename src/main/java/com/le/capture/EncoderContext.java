package com.le.capture;

public final class EncoderContext {
}
