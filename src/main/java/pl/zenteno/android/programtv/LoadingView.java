/*
 * Draws a loading animation in which a colored fill rises from the bottom of a source image,
 * clipped to the image's opaque pixels. The bitmaps are created in onAttachedToWindow and recycled
 * on detach, so drawing depends on the view being attached. start() and stop() drive a handler
 * loop that invalidates every 25 ms while running.
 */
package pl.zenteno.android.programtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class LoadingView extends View implements Runnable {

	Bitmap sourceBitmap;
	Bitmap maskBitmap;
	Bitmap frameBitmap;
	Canvas maskCanvas;
	Canvas frameCanvas;

	private int width;
	private int height;
	
    Handler handler = new Handler();
    private boolean running = false;
    
    Paint maskPaint;
    /**
     * Height in pixels of the fill, grown by 3 on each draw.
     */
    float offset=0;
    
    Paint fillPaint;

    public LoadingView(Context context, AttributeSet attrs) {
            super(context, attrs);
            
            Utils.logEvent("LoadingView->", "LoadingView");
            
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            maskPaint.setDither(true);

            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(getContext().getResources().getColor(R.color.green));
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    }

    @Override
    public void onDraw(Canvas canvas) {
            // Wrap-around example: with a height of 90 the offset goes 87, then 90, then resets to
            // 0 and becomes 3, so the fill restarts from nearly empty.
            if (offset>=height) {
                offset = 0;
            }
            offset = offset + 3;

            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            maskCanvas.drawRect(0,height-offset,width, height, fillPaint);

            // SRC_IN keeps the mask's color only where the frame already has alpha from the source
            // image. The fill therefore follows the image's shape, and the rest of the frame turns
            // transparent.
            frameCanvas.drawBitmap(sourceBitmap, 0, 0, null);
            frameCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);

            canvas.drawBitmap(sourceBitmap, 0, 0, null);
            canvas.drawBitmap(frameBitmap, 0, 0, null);

    }

    @Override
    public void run() {
            // Reposting every 25 ms gives about 40 frames a second, which moves the fill about 120
            // px a second.
            invalidate();
            if (running) {
                    handler.postDelayed(this, 25);
            }
    }

    @Override
    public void onAttachedToWindow() {
            super.onAttachedToWindow();

            sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_tv_app);

            width = sourceBitmap.getWidth();
            height = sourceBitmap.getHeight();

            Utils.logEvent("LoadingView->", "LoadingView "+width+"x"+height);

            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(maskBitmap);
            // CLEAR mode ignores the color and leaves the new mask fully transparent.
            maskCanvas.drawColor(getResources().getColor(R.color.green), PorterDuff.Mode.CLEAR);
            frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frameCanvas = new Canvas(frameBitmap);

    }

    @Override
    public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Callbacks are removed before the bitmaps are recycled, so no queued run()
            // invalidates the view afterwards.
            handler.removeCallbacks(this);
            running = false;
            sourceBitmap.recycle();
            maskBitmap.recycle();
            frameBitmap.recycle();
    }
    public void start() {
        running = true;
        handler.postDelayed(this, 25);
    }
    public void stop() {
    	offset=0;
        running = false;
        handler.removeCallbacks(this);
    }
}
