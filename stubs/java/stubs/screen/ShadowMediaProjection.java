package stubs.screen;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.media.projection.MediaProjection;

/**
 * Stand-in for a screen-capture projection under Robolectric: its virtual display is a display of
 * the requested size that takes the given surface; Robolectric draws nothing into it. The last
 * display made and its density are kept for the host to look at.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    public static VirtualDisplay lastDisplay;
    public static int lastDensityDpi;
    public boolean stopped;

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        int id = ShadowDisplayManager.addDisplay("w" + width + "dp-h" + height + "dp");
        Display display = DisplayManagerGlobal.getInstance().getRealDisplay(id);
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
