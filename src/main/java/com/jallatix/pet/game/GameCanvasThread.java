package com.jallatix.pet.game;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * Fixed-rate loop that updates and draws the GameCanvas on the surface, aiming for MAX_FPS frames
 * per second.
 */
public class GameCanvasThread extends Thread {

    private static final String TAG = GameCanvasThread.class.getSimpleName();
    private static int MAX_FPS = 40;
    /**
     * 1000 / 40 = 25 ms per frame. This is computed once at class load, so assigning MAX_FPS later
     * has no effect.
     */
    private static final int FRAME_PERIOD = 1000 / MAX_FPS;
    private static final int MAX_FRAME_SKIPS = 5;

    private volatile boolean running;
    private SurfaceHolder surfaceHolder;
    private GameCanvas gameCanvas;

    public void setRunning(boolean running) {
        this.running = running;
    }

    public GameCanvasThread(SurfaceHolder surfaceHolder, GameCanvas gameCanvas) {
        this.surfaceHolder = surfaceHolder;
        this.gameCanvas = gameCanvas;
    }

    @Override
    public void run() {
        Log.d(TAG, "Starting game loop");

        Canvas canvas;

        // The flag is checked only between frames, so a frame in progress always completes.
        while (running) {
            canvas = null;
            try {
                canvas = this.surfaceHolder.lockCanvas();
                synchronized (surfaceHolder) {
                    long beginTime = System.currentTimeMillis();
                    int framesSkipped = 0; // resetting the frames skipped

                    this.gameCanvas.update(); // update game state

                    this.gameCanvas.render(canvas); // render state to the screen

                    // calculate how long did the cycle take
                    long timeDiff = System.currentTimeMillis() - beginTime;
                    // calculate sleep time
                    int sleepTime = (int) (FRAME_PERIOD - timeDiff);

                    // Sleeping here keeps the canvas locked and the holder's monitor held, so code
                    // synchronizing on the holder waits.
                    if (sleepTime > 0) {
                        // if sleepTime > 0 we're OK
                        try {
                            // send the thread to sleep for a short period
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                        }
                    }

                    // After an overrun, extra updates without drawing let the game state catch up,
                    // capped at MAX_FRAME_SKIPS. For example, a 60 ms cycle gives -35, and two
                    // updates bring it to 15.
                    while (sleepTime < 0 && framesSkipped < MAX_FRAME_SKIPS) {

                        this.gameCanvas.update(); // update without rendering
                        sleepTime += FRAME_PERIOD; // add frame period to check
                        // if in next frame
                        framesSkipped++;
                        
                    }

                }
            } finally {
                // in case of an exception the surface is not left in
                // an inconsistent state
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            } // end finally
        }
        Log.d(TAG, "End of thread");
    }

}
