package stubs.host;

import android.hardware.Camera;
import android.media.MediaFormat;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the phone's hardware under Robolectric, the host's part of every run: a back camera
 * with flash and zoom, a front camera without flash, a microphone playing {@link #MICROPHONE} in
 * real time, and an H.264 and an AAC encoder. Robolectric's codecs copy their input to their
 * output; the H.264 one is fed by a GL surface, which Robolectric never draws, so it yields nothing.
 */
public final class DeviceHost {
    public static final int MAX_ZOOM = 30;
    public static final short[] MICROPHONE = {1000, 20000};

    public static void declareDevices() {
        declareCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90, true);
        declareCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270, false);
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, copy));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8 * 1024, 8 * 1024, copy));
        declareMicrophone(MICROPHONE);
    }

    /**
     * Robolectric's microphone plays these samples over and over; each read takes as long as the
     * samples it returns last, as on a device.
     */
    public static void declareMicrophone(short... pattern) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long played;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = pattern[(int) (played++ % pattern.length)];
                }
                try {
                    Thread.sleep(size * 1000L / (record.getSampleRate() * record.getChannelCount()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private static void declareCamera(int id, int orientation, boolean flash) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = id;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
        shadow.addSupportedPreviewSize(1280, 720);
        shadow.addSupportedPreviewSize(640, 480);
        shadow.setMaxNumFocusAreas(1);
        shadow.setMaxNumMeteringAreas(1);
        if (flash) {
            shadow.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            parameters.remove("flash-mode-values");
        }
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", MAX_ZOOM);
        parameters.setZoom(0);
        camera.setParameters(parameters);
        camera.release();
    }
}
