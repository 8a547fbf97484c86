/*
 * A view that draws a set of graphics over a camera preview and maps preview coordinates to its
 * own. setCameraInfo records preview size and camera facing; each onDraw turns those into scale
 * factors and then has every graphic in the set draw, all under one lock. Graphics convert
 * coordinates through translateX and scaleY, which read the factors from the latest onDraw.
 */
package br.com.ralratro.frameworkestacionamento.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View
{

    /**
     * Guards the graphic set, the first graphic, the preview size and the facing; clear and
     * setCameraInfo write under it and onDraw reads under it.
     */
    private final Object lock = new Object();
    private int previewWidth;
    private float scaleX = 1.0F;
    private int previewHeight;
    private float scaleY = 1.0F;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private T firstGraphic;
    private Set<T> graphics = new HashSet<>();

    public GraphicOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public final void clear()
    {
        synchronized (lock)
        {
            graphics.clear();
            firstGraphic = null;
        }

        postInvalidate();
    }

    public T getFirstGraphic()
    {
        synchronized (lock)
        {
            return firstGraphic;
        }
    }

    public final void setCameraInfo(int width, int height, int facing)
    {
        synchronized (lock)
        {
            previewWidth = width;
            previewHeight = height;
            this.facing = facing;
        }
        // postInvalidate may be called off the UI thread, so these setters can run on a camera
        // thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        synchronized (lock)
        {

            // With no preview size yet the previous factors stay, 1.0 at first; e.g. a 640x480
            // preview on a 1280x960 canvas gives 2.0 on both axes.
            if ((previewWidth != 0) && (previewHeight != 0))
            {
                scaleX = (canvas.getWidth() / (float) previewWidth);
                scaleY = (canvas.getHeight() / (float) previewHeight);
            }

            for (T graphic : graphics)
            {
                graphic.draw(canvas);
            }
        }
    }

    public abstract static class Graphic
    {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay)
        {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        private float scaleX(float horizontal)
        {
            return horizontal * overlay.scaleX;
        }

        // Mirrors horizontally for the front camera
        public final float translateX(float x)
        {
            return (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? (overlay.getWidth() - scaleX(x)) : scaleX(x);
        }

        public final float scaleY(float vertical)
        {
            return vertical * overlay.scaleY;
        }

    }
}
