package stubs.screen;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the system's screen-capture service under Robolectric, which has none: a granted
 * capture request (RESULT_OK) gives a projection (see ShadowMediaProjection), any other gives none.
 */
@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        return resultCode == Activity.RESULT_OK ? Shadow.newInstanceOf(MediaProjection.class) : null;
    }
}
