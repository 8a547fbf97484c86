package br.com.ralratro.frameworkestacionamento.barcode;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a CameraSource's preview on a SurfaceView that fills this view. The source starts once both
 * start has been called and the surface exists, whichever comes last.
 */
public class CameraSourcePreview extends ViewGroup {

    /**
     * The source given to the last start; the owner releases it.
     */
    public CameraSource cameraSource;

    private final SurfaceView surfaceView;
    private GraphicOverlay<?> overlay;
    private boolean startRequested;
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    Log.e("CameraSourcePreview", "Não foi possível iniciar a câmera", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * Tells the overlay the preview size as seen on screen: the camera's landscape size is turned
     * to portrait when the screen is, e.g. 640x480 becomes 480x640.
     */
    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            Camera.Size size = cameraSource.getPreviewSize();
            int min = Math.min(size.width, size.height);
            int max = Math.max(size.width, size.height);
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
            } else {
                overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
            }
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
