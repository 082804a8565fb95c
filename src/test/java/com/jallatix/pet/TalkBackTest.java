/*
 * Plays one second of 440 Hz into the microphone and lets the pet record and reply. The reply must
 * be about as long as the recording and about five semitones higher. The amplitude must reach 50
 * and return to 0. Restarting the tone then shows the pet listens and replies again.
 */
package com.jallatix.pet;

import static com.jallatix.pet.RecorderTest.await;
import static com.jallatix.pet.RecorderTest.awaitReply;
import static com.jallatix.pet.RecorderTest.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TalkBackTest {

    /** Frames read from the microphone since the last restart: about a second of 440 Hz, then silence. */
    private final AtomicInteger frames = new AtomicInteger();
    private volatile float loudest;

    @Test
    public void repliesFiveSemitonesHigherWhileTheMouthFollows() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // size / 2 samples per read, so the tone fills the first 44100 samples, one second
                // at 44100 Hz.
                long position = (long) frames.getAndIncrement() * size / 2;
                for (int i = offset; i < offset + size; i += 2, position++) {
                    short sample = (short) (position < 44100 ? 24000 * Math.sin(2 * Math.PI * 440 * position / 44100) : 0);
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.write(data, 0, data.length);
            loudest = Math.max(loudest, AmplitudeObserver.getInstance().getAmplitude());
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        await(activity::isPlaying);
        // Read once playing starts, when recording is over, as RecorderTest does.
        long recorded = new File(Environment.getExternalStorageDirectory(), "test.pcm").length();
        awaitReply(activity);
        assertEquals(0f, AmplitudeObserver.getInstance().getAmplitude(), 0f);
        assertTrue(loudest >= 50);
        byte[] reply = played.toByteArray();
        // The reply may differ from the recording by at most a twentieth of its bytes.
        assertEquals(recorded, reply.length, recorded / 20);
        // Rising zero crossings of the reply's tone, 587 Hz for a 440 Hz tone five semitones up.
        int crossings = 0, first = 0, last = 0;
        boolean low = false;
        for (int i = 0; i < reply.length; i += 2) {
            int value = sample(reply, i);
            // The band of ±1000 keeps noise near zero from counting; a rise counts only after a
            // dip below -1000.
            if (value < -1000) low = true;
            if (low && value > 1000) {
                low = false;
                if (crossings++ == 0) first = i;
                last = i;
            }
        }
        // crossings - 1 cycles span (last - first) bytes, and 88200 bytes are one second of mono
        // 16-bit 44100 Hz; 440 * 2^(5/12) is about 587.3, with 3% allowed.
        assertEquals(587.3, (crossings - 1) * 88200.0 / (last - first), 587.3 * 0.03);

        // Restarts the tone so the second wait shows the pet hears it again.
        frames.set(0);
        await(activity::isPlaying);
        awaitReply(activity);
        controller.pause();
    }
}
