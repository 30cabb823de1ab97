/*
 * Declares no methods; the frame path shown here uses FrameCallback.
 */
package com.le.utils.common;

public interface RawFrameListener {
}
