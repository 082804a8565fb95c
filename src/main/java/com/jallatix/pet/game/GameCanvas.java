package com.jallatix.pet.game;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jallatix.pet.game.screen.Screen;

/**
 * Surface that the current Screen is drawn on by a GameCanvasThread while the surface lives.
 */
public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback {

    private Screen screen;
    private GameCanvasThread thread;

    public GameCanvas(Context context, int width, int height) {
        super(context);
        getHolder().addCallback(this);
        getHolder().setFixedSize(width, height);
    }

    /** The screen it replaces is disposed. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.dispose();
        this.screen = screen;
    }

    public void update() {
        screen.update();
    }

    public void render(Canvas canvas) {
        screen.render(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        thread = new GameCanvasThread(holder, this);
        thread.setRunning(true);
        thread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        thread.setRunning(false);
        // The thread may still be drawing on the surface; it must end before the surface goes.
        boolean retry = true;
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }
}
