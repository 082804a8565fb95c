package com.jallatix.pet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Display;
import android.view.ViewGroup;

import com.jallatix.pet.game.GameCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Starts the app with Robolectric as its Android host, not a test: the microphone plays the raw
 * 44100 Hz mono 16-bit PCM file named by -Dvoice, then silence. What the speaker plays goes to
 * target/pet/reply.pcm, and the pet's screen to loud.png (while the reply is loud) and quiet.png
 * (after it) there. Run: mvn -q test -Dtest=PetLauncher -Dvoice=voice.raw
 */
@RunWith(RobolectricTestRunner.class)
public class PetLauncher {

    /** Bytes of silence read after the voice before the pet is taken to have heard nothing. */
    private static final long SILENCE = 5 * 88200;
    private final File out = new File("target/pet");
    private volatile long read;
    /** The voice starts once the speaker is listened to; before that the microphone hears silence. */
    private volatile boolean speaking;
    private volatile boolean loudSaved;

    @Test
    public void start() throws Exception {
        byte[] voice = Files.readAllBytes(new File(System.getProperty("voice")).toPath());
        out.mkdirs();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                Arrays.fill(data, offset, offset + size, (byte) 0);
                if (!speaking) return size;
                if (read < voice.length)
                    System.arraycopy(voice, (int) read, data, offset, (int) Math.min(size, voice.length - read));
                read += size;
                return size;
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        GameCanvas gameCanvas = (GameCanvas) ((ViewGroup) activity.findViewById(R.id.main)).getChildAt(0);
        Display display = activity.getWindowManager().getDefaultDisplay();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            reply.write(data, 0, data.length);
            if (!loudSaved && AmplitudeObserver.getInstance().getAmplitude() >= 50) {
                loudSaved = true;
                save(gameCanvas, display, "loud.png");
            }
        });
        speaking = true;

        while (!activity.isPlaying() && read < voice.length + SILENCE) Thread.sleep(10);
        if (!activity.isPlaying()) {
            controller.pause();
            System.out.println("The pet heard nothing: no frame of " + System.getProperty("voice")
                    + " reached RECORD_THRESHOLD " + MainActivity.RECORD_THRESHOLD);
            return;
        }
        RecorderTest.awaitReply(activity);
        save(gameCanvas, display, "quiet.png");
        controller.pause();
        Files.write(new File(out, "reply.pcm").toPath(), reply.toByteArray());
        for (String name : new String[]{"reply.pcm", "loud.png", "quiet.png"}) {
            File file = new File(out, name);
            if (file.exists()) System.out.println(file + ": " + file.length() + " bytes");
        }
    }

    private void save(GameCanvas gameCanvas, Display display, String name) {
        Bitmap bitmap = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
        gameCanvas.update();
        gameCanvas.render(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
