/*
 * Shows a background with a character whose picture follows the amplitude from AmplitudeObserver.
 * The constructor loads four assets and fixes the character's fractional size and position. update
 * samples the amplitude, and render picks one of three character bitmaps from it and draws it over
 * the background. dispose recycles all four bitmaps, so render must not follow it.
 */
package com.jallatix.pet.game.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Display;
import android.view.WindowManager;

import com.jallatix.pet.AmplitudeObserver;
import com.jallatix.pet.game.BitmapRenderer;
import com.jallatix.pet.game.BitmapUtils;

public class FirstScreen implements Screen {

    private final Bitmap background;
    private final Bitmap character1;
    private final Bitmap character2;
    private final Bitmap character3;
    private final BitmapRenderer bitmapRenderer;
    private final float characterWidth;
    private float characterHeight;
    private float characterX;
    private float characterY;
    private final AmplitudeObserver amplitudeObserver;
    private float amplitude;

    public FirstScreen(Context context) {
        background = BitmapUtils.loadAsset(context, "talk_background.png");
        character3 = BitmapUtils.loadAsset(context, "character_3.png");
        character2 = BitmapUtils.loadAsset(context, "character_2.png");
        character1 = BitmapUtils.loadAsset(context, "character_1.png");

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        float displayHeight = display.getHeight();
        float displayWidth = display.getWidth();
        characterWidth = 0.82f;
        // The height keeps character_1's aspect ratio on screen, because a fraction of the width
        // and a fraction of the height are different pixel lengths. For a 400x500 bitmap on a
        // 1080x1920 display, this gives 0.82 * 1.25 * 0.5625 ≈ 0.577.
        characterHeight = characterWidth * character1.getHeight() / character1.getWidth() *
                displayWidth / displayHeight;
        // This centres the character horizontally and rests it on the bottom edge. With width
        // 0.82, x is 0.09.
        characterX = (1 - characterWidth) / 2;
        characterY = 1 - characterHeight;

        bitmapRenderer = new BitmapRenderer(context);

        amplitudeObserver = AmplitudeObserver.getInstance();
    }

    @Override
    public void update() {
        amplitude = amplitudeObserver.getAmplitude();
    }

    @Override
    public void render(Canvas canvas) {
        bitmapRenderer.render(canvas, background, 0, 0, 1, 1);
        Bitmap character;
        // The thresholds split the amplitude into three bands: below 10, from 10 to under 50, and
        // 50 or more.
        if (amplitude < 10) {
            character = character1;
        } else if (amplitude < 50) {
            character = character2;
        } else {
            character = character3;
        }
        if (character == null) character = character1;
        bitmapRenderer.render(canvas, character,
                characterX, characterY, characterWidth, characterHeight);
    }

    @Override
    public void dispose() {
        background.recycle();
        character3.recycle();
        character2.recycle();
        character1.recycle();
    }
}
