/*
 * Draws whole bitmaps stretched into screen rectangles given as fractions of the display, where 0
 * is the left or top edge and 1 the right or bottom. The constructor reads the default display
 * size once, and render scales each fractional rectangle by it.
 */
package com.jallatix.pet.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

public class BitmapRenderer {

    private final Context context;
    private final Rect displayRect;
    private final int displayWidth;
    private final int displayHeight;

    private Rect sourceRectangle = new Rect();
    private Rect destinationRectangle = new Rect();

    public BitmapRenderer(Context context) {
        this.context = context;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        displayHeight = display.getHeight();
        displayWidth = display.getWidth();

        displayRect = new Rect(0, 0, displayWidth, displayHeight);
    }

    public void render(Canvas canvas, Bitmap bitmap,
                       float x, float y, float width, float height) {
        sourceRectangle.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Fractions become pixels by multiplying by the display size and truncating. On a
        // 1080-pixel-wide display, x 0.09 and width 0.82 give left 97 and right 982.
        destinationRectangle.set((int) (x * displayWidth), (int) (y * displayHeight),
                (int) ((x + width) * displayWidth), (int) ((y + height) * displayHeight));
        canvas.drawBitmap(bitmap, sourceRectangle, destinationRectangle, null);
    }
}
