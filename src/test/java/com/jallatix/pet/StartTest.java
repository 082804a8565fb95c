/*
 * Starts MainActivity and checks that the main layout holds only a GameCanvas and that the four
 * pet images load from the assets.
 */
package com.jallatix.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import com.jallatix.pet.game.BitmapUtils;
import com.jallatix.pet.game.GameCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithTheGameCanvasInTheMainLayout() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RelativeLayout main = activity.findViewById(R.id.main);
        assertEquals(1, main.getChildCount());
        assertTrue(main.getChildAt(0) instanceof GameCanvas);
        for (String asset : new String[]{"talk_background.png", "character_1.png", "character_2.png", "character_3.png"})
            assertNotNull(asset, BitmapUtils.loadAsset(activity, asset));
        // Ends as the other tests do; RecorderTest shows that pause stops the AudioRecord.
        controller.pause();
    }
}
