package stubs.screen;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.media.projection.MediaProjection;

/**
 * Stand-in for a screen-capture projection under Robolectric: its virtual display mirrors the
 * default display into the given surface; Robolectric draws nothing into it. The last display
 * made, with the size and density asked for, is kept for the host to look at.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    public static VirtualDisplay lastDisplay;
    public static int lastWidth;
    public static int lastHeight;
    public static int lastDensityDpi;
    public boolean stopped;

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        Display display = DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY);
        lastWidth = width;
        lastHeight = height;
        lastDensityDpi = dpi;
        lastDisplay = ReflectionHelpers.callConstructor(VirtualDisplay.class,
                ClassParameter.from(DisplayManagerGlobal.class, DisplayManagerGlobal.getInstance()),
                ClassParameter.from(Display.class, display),
                ClassParameter.from(android.hardware.display.IVirtualDisplayCallback.class, null),
                ClassParameter.from(Surface.class, surface));
        return lastDisplay;
    }

    @Implementation
    protected void stop() {
        stopped = true;
    }
}
