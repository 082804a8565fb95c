/*
 * Feeds MainActivity's AudioRecord scripted reads and checks test.pcm. Recording must begin with
 * the first 4000-sample frame, skipping the 3000 ones, and end after MAX_EMPTY_FRAMES + 1 silent
 * frames. The test then pauses, waits for the record to stop and for the reply to end. await,
 * awaitReply and sample are shared with the other pet tests.
 */
package com.jallatix.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    private final AtomicInteger frames = new AtomicInteger();
    private volatile AudioRecord audioRecord;

    @Test
    public void recordsFromTheFirstLoudFrameUntilTheQuietEndsIt() throws Exception {
        // 20 frames of samples 3000 (level 750), 5 of samples 4000 (level 1000), then silence.
        ShadowAudioRecord.setSourceProvider(record -> {
            // Kept so the record's state can be polled after pause.
            audioRecord = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                    int frame = frames.getAndIncrement();
                    fill(data, offset, size, (short) (frame < 20 ? 3000 : frame < 25 ? 4000 : 0));
                    return size;
                }
            };
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        await(activity::isPlaying);
        byte[] recorded = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "test.pcm").toPath());
        // Each read fills its whole buffer, which these asserts take as 2048 bytes: 5 loud frames
        // plus the silent ones, none of the 3000 frames.
        assertEquals((5 + MainActivity.MAX_EMPTY_FRAMES + 1) * 2048, recorded.length);
        assertEquals(4000, sample(recorded, 0));
        // 5 * 2048 - 2 is the last sample of the fifth loud frame; 5 * 2048 is the first of the
        // silence.
        assertEquals(4000, sample(recorded, 5 * 2048 - 2));
        assertEquals(0, sample(recorded, 5 * 2048));

        controller.pause();
        await(() -> audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
        awaitReply(activity);
    }

    private static void fill(byte[] data, int offset, int size, short sample) {
        for (int i = offset; i < offset + size; i += 2) {
            data[i] = (byte) sample;
            data[i + 1] = (byte) (sample >> 8);
        }
    }

    public static int sample(byte[] data, int index) {
        // Masking the low byte keeps its sign from spreading; the cast restores the sign of the
        // 16-bit value.
        return (short) (data[index] & 0xff | data[index + 1] << 8);
    }

    /** Idles the main looper until the reply has played and listening has resumed. */
    public static void awaitReply(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 3000 && activity.isPlaying(); i++) {
            Thread.sleep(10);
            // Work posted to the main thread runs only when Robolectric's main looper is idled, so
            // each pass advances it 10 ms as well as sleeping.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertFalse(activity.isPlaying());
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 3000 times at 10 ms, about 30 seconds, then fails if the condition still
        // does not hold.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }
}
