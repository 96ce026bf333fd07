/*
 * Passes a touch to the web view only where the page is drawn visibly at the touch point, so
 * touches on transparent areas return false and go to views behind it. Each touch event redraws
 * the view into a small offscreen bitmap centred on the touch point, and the average alpha of that
 * bitmap decides.
 */
package com.elravo.fzmobile.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TransparentWebView extends JSWebView {

    private static final int RENDER_SIZE = 10;

    private Canvas mRenderCanvas;
    private Bitmap mRenderBitmap;


    public TransparentWebView(Context context) {
        super(context);
        innerCreate(context);
    }

    public TransparentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        innerCreate(context);
    }

    public TransparentWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        innerCreate(context);
    }

    private boolean hitTest(float x, float y) {
        mRenderBitmap.eraseColor(Color.TRANSPARENT);
        mRenderCanvas.save();
        // Shifts the drawing so the touched point lands at pixel (5, 5) of the 10 by 10 bitmap.
        // The bitmap is cleared first so earlier tests leave no pixels behind.
        mRenderCanvas.translate(RENDER_SIZE / 2 - x, RENDER_SIZE / 2 - y);
        super.draw(mRenderCanvas);
        mRenderCanvas.restore();

        return !isTransparent();
    }

    private void innerCreate(Context context) {
        mRenderBitmap = Bitmap.createBitmap(RENDER_SIZE, RENDER_SIZE, Bitmap.Config.ARGB_8888);
        mRenderCanvas = new Canvas(mRenderBitmap);
    }

    private boolean isTransparent() {
        int sum = 0;
        for (int i = 0; i < RENDER_SIZE; i++) {
            for (int j = 0; j < RENDER_SIZE; j++) {
                int pixel = mRenderBitmap.getPixel(i, j);
                sum += Color.alpha(pixel);
            }
        }

        // Averages the alpha of all 100 pixels with integer division and counts the area as
        // transparent below 15. Fully opaque pixels average 255, while a sum of 1499 gives 14 and
        // counts as transparent.
        return ((sum / RENDER_SIZE) / RENDER_SIZE) < RENDER_SIZE + 5;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super.onTouchEvent runs only on a hit, so transparent areas never scroll or click the
        // page.
        return hitTest(event.getX(), event.getY()) && super.onTouchEvent(event);
    }
}
