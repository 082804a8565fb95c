/*
 * Writes a 3000-byte sine file and plays it through SoundTouchPlayable at tempo 1 and 0 semitones.
 * It checks that the shadow AudioTrack got exactly the file's byte count and that the loudest
 * reported peak is 50.
 */
package com.brilatra.soundtouchandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundTouchPlayableTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playsEachByteOnceAndReportsPeaksOfFullScale() throws Exception {
        // 1500 samples: a short final chunk after one whole one. The peak is half of full scale.
        byte[] input = new byte[3000];
        for (int i = 0; i < input.length; i += 2) {
            // Samples i / 2 run 0 to 1499 with a period of 100 samples; at i = 50 the sine is 1,
            // giving 16384.
            short sample = (short) (16384 * Math.sin(i * Math.PI / 100));
            // Low byte first, the little-endian order peakLevel reads.
            input[i] = (byte) sample;
            input[i + 1] = (byte) (sample >> 8);
        }
        File file = folder.newFile("in.pcm");
        Files.write(file.toPath(), input);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        List<Float> amplitudes = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch ended = new CountDownLatch(1);

        SoundTouchPlayable playable = new SoundTouchPlayable(file.getPath(), 7, 1.0f, 0f);
        new Thread(playable).start();
        // Setting the listener after the thread starts still works, since run blocks in wait until
        // play().
        playable.setPlaybackListener(new SoundTouchPlayable.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int id, double playedRatio, long timeUs) {
            }

            @Override
            public void onTrackEnd(int id) {
                ended.countDown();
            }

            @Override
            public void onAmplitudeChanged(int id, float amplitude) {
                amplitudes.add(amplitude);
            }
        });
        playable.play();

        // Only onTrackEnd counts the latch down, after run's last write, so played holds the whole
        // output once await returns.
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertEquals(input.length, played.size());
        // 16384 * 100 / 32768 = 50.
        assertEquals(50f, Collections.max(amplitudes), 0.1f);
    }
}
