/*
 * Runs a GameCanvas with FirstScreen on a fake surface whose canvas draws into a bitmap. After
 * each of four amplitudes it checks the pet's pixel colour and the background. It then destroys
 * the surface and checks that no more frames are drawn.
 */
package com.jallatix.pet.game;

import static com.jallatix.pet.RecorderTest.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.jallatix.pet.AmplitudeObserver;
import com.jallatix.pet.game.screen.FirstScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GameCanvasTest {

    @Test
    public void loopDrawsThePetFrameThatTheAmplitudeSelectsUntilTheSurfaceGoes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Display display = context.getSystemService(WindowManager.class).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        Bitmap surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        AtomicInteger frames = new AtomicInteger();
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                frames.incrementAndGet();
                return new Canvas(surface);
            }
        };
        GameCanvas gameCanvas = new GameCanvas(context, width, height);
        gameCanvas.setScreen(new FirstScreen(context));
        gameCanvas.surfaceCreated(holder);

        // character_1 green, character_2 orange, character_3 red, on a sky blue background.
        float[] amplitudes = {9, 10, 49, 50};
        int[] colours = {0xff2e8b57, 0xffffa500, 0xffffa500, 0xffdc143c};
        for (int i = 0; i < amplitudes.length; i++) {
            AmplitudeObserver.getInstance().setAmplitude(amplitudes[i]);
            int seen = frames.get();
            // Two more frames let any frame begun under the old amplitude finish and one full
            // frame follow.
            await(() -> frames.get() > seen + 1);
            synchronized (holder) {
                assertEquals(colours[i], surface.getPixel(width / 2, (int) (height - 0.41f * width)));
                assertEquals(0xff87ceeb, surface.getPixel(1, 1));
            }
        }
        // AmplitudeObserver is a shared instance, so it is reset for later tests.
        AmplitudeObserver.getInstance().setAmplitude(0);

        // surfaceDestroyed joins the drawing thread, so the frame count must stay fixed
        // afterwards.
        gameCanvas.surfaceDestroyed(holder);
        int drawn = frames.get();
        Thread.sleep(100);
        assertEquals(drawn, frames.get());
    }
}
