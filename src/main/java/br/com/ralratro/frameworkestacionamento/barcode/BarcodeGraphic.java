/*
 * Draws one detected barcode on a GraphicOverlay: a stroked box around the code, mapped from
 * preview to view coordinates, with the raw value written at the box's lower-left corner, in a
 * colour picked when the graphic is created.
 */
package br.com.ralratro.frameworkestacionamento.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

public final class BarcodeGraphic extends GraphicOverlay.Graphic
{
    private static final int[] COLORS = {Color.BLUE, Color.CYAN, Color.GREEN};
    private static int colorIndex = 0;

    private Paint boxPaint;
    private Paint textPaint;

    private volatile Barcode barcode;

    public BarcodeGraphic(GraphicOverlay overlay)
    {
        super(overlay);
        // The index is static, so each new graphic takes the next colour in the cycle; the first
        // one created gets cyan, index 1.
        colorIndex = (colorIndex + 1) % COLORS.length;
        int selectedColor = COLORS[colorIndex];
        boxPaint = new Paint();
        boxPaint.setColor(selectedColor);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0F);
        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(36.0F);
    }

    @Override
    public final void draw(Canvas canvas)
    {
        // Read the volatile field once so the whole frame uses one barcode; null draws nothing.
        Barcode barcode = this.barcode;
        if (barcode == null)
        {
            return;
        }

        RectF rect = new RectF(barcode.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = scaleY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = scaleY(rect.bottom);
        canvas.drawRect(rect, boxPaint);

        canvas.drawText(barcode.rawValue, rect.left, rect.bottom, textPaint);
    }
}
