package br.com.ralratro.frameworkestacionamento.barcode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens the camera through android.hardware.Camera, shows its preview on a SurfaceHolder and hands
 * each preview frame (NV21) to the detector as a Vision Frame, off the UI thread.
 */
public class CameraSource {

    private final Context context;
    private final Detector<?> detector;
    private final Object cameraLock = new Object();

    private int facing;
    private int requestedWidth;
    private int requestedHeight;
    private String focusMode;
    private String flashMode;

    private Camera camera;
    private Camera.Size previewSize;
    private ExecutorService frameExecutor;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public static class CameraSourceBuilder {
        private final CameraSource cameraSource;

        public CameraSourceBuilder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        public CameraSourceBuilder setFacingBack() {
            cameraSource.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            return this;
        }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        /**
         * Asks for the "auto" focus mode; a later setFocusMode replaces it.
         */
        public CameraSourceBuilder setAutoFocusEnabled() {
            cameraSource.focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            return this;
        }

        /**
         * A null or unsupported mode leaves the camera's own default.
         */
        public CameraSourceBuilder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        /**
         * A null or unsupported mode leaves the camera's own default.
         */
        public CameraSourceBuilder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    /**
     * Opens the camera with the requested facing and starts its preview on holder. Does nothing
     * when already started. Throws IOException when there is no such camera or the preview display
     * cannot be set.
     */
    public void start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraId = -1;
            for (int i = 0; i < Camera.getNumberOfCameras() && cameraId == -1; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    cameraId = i;
                }
            }
            if (cameraId == -1) {
                throw new IOException("Câmera não encontrada");
            }

            final Camera openedCamera = Camera.open(cameraId);
            Camera.Parameters parameters = openedCamera.getParameters();
            previewSize = closestPreviewSize(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            }
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashMode != null && flashModes != null && flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            }
            openedCamera.setParameters(parameters);

            // The back camera's image is turned by its mounting angle less the display's rotation,
            // e.g. 90 - 0 = 90 degrees in portrait; the Frame rotation counts quarter turns.
            int displayDegrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation() * 90;
            int degrees = (info.orientation - displayDegrees + 360) % 360;
            openedCamera.setDisplayOrientation(degrees);

            try {
                openedCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                openedCamera.release();
                throw e;
            }

            // One buffer: the next frame arrives only after the detector is done with this one.
            final Camera.Size size = previewSize;
            final int frameRotation = degrees / 90;
            openedCamera.addCallbackBuffer(new byte[size.width * size.height
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
            openedCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(final byte[] data, Camera c) {
                    final Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21)
                            .setRotation(frameRotation)
                            .build();
                    synchronized (cameraLock) {
                        // A frame delivered after stop is dropped.
                        if (camera != openedCamera) {
                            return;
                        }
                        frameExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (cameraLock) {
                                    if (camera != openedCamera) {
                                        return;
                                    }
                                }
                                detector.receiveFrame(frame);
                                synchronized (cameraLock) {
                                    if (camera == openedCamera) {
                                        openedCamera.addCallbackBuffer(data);
                                    }
                                }
                            }
                        });
                    }
                }
            });

            frameExecutor = Executors.newSingleThreadExecutor();
            camera = openedCamera;
            camera.startPreview();
        }
    }

    /**
     * Stops the preview and frees the camera; start may be called again afterwards.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (camera != null) {
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                camera.release();
                camera = null;
                frameExecutor.shutdown();
            }
        }
    }

    /**
     * Stops the camera and releases the detector. The source is not used again afterwards.
     */
    public void release() {
        stop();
        detector.release();
    }

    /**
     * Size of the running preview, or null before the first start.
     */
    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * The supported size nearest the requested one, the requested width and height compared in
     * either order, since camera sizes are landscape and the request may be portrait.
     */
    private Camera.Size closestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.min(Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight),
                    Math.abs(size.width - requestedHeight) + Math.abs(size.height - requestedWidth));
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
