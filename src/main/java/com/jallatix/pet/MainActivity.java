/*
 * Full-screen activity that hosts a GameCanvas and runs a voice echo loop. On resume, a background
 * thread reads 16-bit mono microphone frames and ignores them until one is loud enough. It then
 * writes frames to test.pcm until more than 100 quiet frames follow, or until about 4 MB has been
 * written. The take is then copied to test.wav and played on another thread through
 * SoundTouchPlayable, with a pitch shift taken from manifest meta-data, and the playback
 * amplitudes go to AmplitudeObserver. The volatile flags recording, playing and waiting pass state
 * between the UI thread, the recorder thread and the playback callbacks.
 */
package com.jallatix.pet;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.brilatra.soundtouchandroid.SoundTouchPlayable;
import com.jallatix.pet.game.GameCanvas;
import com.jallatix.pet.game.screen.FirstScreen;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class MainActivity extends Activity {

    private static final String TAG = MainActivity.class.getName();
    /**
     * A take ends when more than this many consecutive frames are quiet, that is at the 101st.
     */
    public static final int MAX_EMPTY_FRAMES = 100;
    /**
     * At the 1024-sample frame length, searchThreshold reaches 1000 only when the mean absolute
     * sample is about 4000.
     */
    public static final int RECORD_THRESHOLD = 1000;
    private AmplitudeObserver amplitudeObserver;
    /**
     * Written on the UI thread in onResume and onPause, and read by the recorder loop.
     */
    private volatile boolean recording;
    private Handler handler;
    private float pitchSemitones;
    /**
     * While this is true, the recorder thread keeps reading the microphone but drops every frame.
     */
    private volatile boolean playing;
    private volatile boolean waiting = true;
    private long bytesWritten = 0;
    int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int bufferSize;
    int frequency = 44100;
    /**
     * Bytes requested per read and scanned per frame: 1024 mono 16-bit samples, about 23.2 ms at
     * 44100 Hz.
     */
    private int frameByteSize = 2048;
    private GameCanvas gameCanvas;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        handler = new Handler();
        pitchSemitones = getPitchSemitones();
        Display d = getWindowManager().getDefaultDisplay();
        gameCanvas = new GameCanvas(this, d.getWidth(), d.getHeight());
        gameCanvas.setScreen(new FirstScreen(this));
        setContentView(R.layout.main);
        RelativeLayout mainLayout = findViewById(R.id.main);
        mainLayout.addView(gameCanvas);
        amplitudeObserver = AmplitudeObserver.getInstance();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a new recorder thread. The one from the previous session stops on its
        // own once onPause clears recording.
        startRecorderThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the flag is cleared. The loop sees it after its current read returns, then stops
        // and releases the recorder.
        recording = false;
    }


    private void startRecorderThread() {
        // Resetting these flags makes the new thread start by listening, even if the last session
        // paused in the middle of playback.
        waiting = true;
        setPlaying(false);
        recording = true;
        Thread recorderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                startRecord();
            }
        });
        recorderThread.start();
    }


    private void startRecord() {
        try {
            Log.d(TAG, "Starting recording");
            File testFile = new File(Environment.getExternalStorageDirectory(), "test.pcm");

            // Opening and truncating the file empties any take left from an earlier session.
            FileOutputStream pcmStream = new FileOutputStream(testFile);
            pcmStream.getChannel().truncate(0);
            BufferedOutputStream os = new BufferedOutputStream(pcmStream);
            bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize);
            audioRecord.startRecording();
            int readBytes;
            long emptyFrames = 0;
            byte[] buffer = new byte[bufferSize];
            while (recording) { // loop until recording is switched off in onPause()
                // The read comes before the playing check, so frames are still read and dropped
                // during playback.
                readBytes = audioRecord.read(buffer, 0, frameByteSize);
                if (!isPlaying()) {
                    // The result is either -1 or a level of at least RECORD_THRESHOLD.
                    float amplitude = searchThreshold(buffer, RECORD_THRESHOLD);
                    if (waiting) { // waiting until valid frame is received
                        if (amplitude > -1) {
                            waiting = false;
                            emptyFrames = 0; // reset empty frames counter
                        } else {
                            // A quiet frame while waiting is never written, so no silence before
                            // the first loud frame reaches the file.
                            continue;
                        }
                    } else { // not waiting for reaching threshold
                        // Any value below 20 here means -1, so every frame under the record
                        // threshold counts as empty. 101 such frames in a row, about 2.35 s, end
                        // the take.
                        if (amplitude < 20) {
                            emptyFrames++; // increase counter for frames below threshold
                        } else {
                            emptyFrames = 0; // reset when received valid frame
                        }
                    }
                    // Error results are negative: ERROR_INVALID_OPERATION and the others are skipped.
                    if (AudioRecord.ERROR_INVALID_OPERATION != readBytes && readBytes >= 0) { //if AudioRecord.ERROR_INVALID_OPERATION - skip writting to file
                        // os is null after the previous take was closed. Reopening truncates the
                        // file, so each take starts empty.
                        if (os == null) { // reopen the file after the previous recording was closed
                            pcmStream = new FileOutputStream(testFile);
                            pcmStream.getChannel().truncate(0);
                            os = new BufferedOutputStream(pcmStream);
                        }
                        os.write(buffer, 0, readBytes);
                        bytesWritten += readBytes;
                    }

                    if (emptyFrames > MAX_EMPTY_FRAMES) {
                        Log.d(TAG, "emptyFrames > 100");
                    }
                    // 4,000,000 bytes is 2,000,000 samples, about 45 s at 44100 Hz mono.
                    if ((bytesWritten > 4000000) || (emptyFrames > MAX_EMPTY_FRAMES)) {
                        // Closing before playback lets playRecord copy the whole recording, and
                        // makes the next frame over the threshold reopen and truncate test.pcm.
                        if (os != null) { // close the finished recording
                            os.close();
                            os = null;
                        }
                        waiting = true;
                        // playing is set before playRecord starts its thread, so the next loop
                        // pass already drops frames.
                        setPlaying(true);

                        emptyFrames = 0;
                        bytesWritten = 0;
                        // This returns as soon as the playback thread has started, and the loop
                        // goes on reading.
                        playRecord();
                    }
                }
            }
            Log.d(TAG, "Stopped recording");
            audioRecord.stop();
            audioRecord.release();
            if (os != null) {
                os.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies test.pcm to test.wav byte for byte. Errors are only printed, and both streams are
     * closed quietly whatever the outcome.
     */
    private void copyWaveFile() {
        Log.d(TAG, "Copying files");
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(new File(Environment.getExternalStorageDirectory(), "test.pcm"));
            out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "test.wav"));
            IOUtils.copy(in, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Level of the first frameByteSize bytes, read as little-endian 16-bit samples: the sum of
     * their absolute values divided by twice frameByteSize, a quarter of their mean (1024 samples
     * of 4000 give 1000). Returns -1 when that level is below thr.
     */
    private float searchThreshold(byte[] arr, int thr) {
        int i;
        // The largest possible sum, 1024 × 32768 = 33,554,432, fits in an int.
        int sum = 0;
        float average;
        for (i = 0; i < frameByteSize; i += 2) {
            // The signed high byte, shifted, joins the masked low byte to form a signed sample.
            // For example, bytes 0x30 then 0xF8 give -2048 | 48 = -2000, whose absolute value is
            // 2000.
            int val = arr[i + 1] << 8 | (arr[i] & 0xff);
            val = Math.abs(val);
            sum += val;
        }
        average = (float) sum / frameByteSize / 2;
        if (average < thr)
            return -1;
        return average;
    }

    /**
     * The copy, decoder setup and playback run on their own thread, so the recorder loop never
     * blocks on them.
     */
    void playRecord() {
        Thread playThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    copyWaveFile();
                    File file = new File(Environment.getExternalStorageDirectory(), "test.wav");
                    final SoundTouchPlayable st = new SoundTouchPlayable(file.getAbsolutePath(), 0, 1.0f, pitchSemitones);
                    new Thread(st).start();
                    st.setPlaybackListener(new SoundTouchPlayable.OnProgressChangedListener() {

                        @Override
                        public void onProgressChanged(int id, double playedRatio, long timeUs) {

                        }

                        @Override
                        public void onTrackEnd(int id) {
                            // The amplitude is set to zero so that readers see silence once
                            // playback ends.
                            amplitudeObserver.setAmplitude(0f);
                            // handler was created in onCreate, so this runnable runs on that
                            // thread 100 ms after the track ends. It lets listening start again
                            // and needs a new loud frame before the next take.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setPlaying(false);
                                    waiting = true;
                                    Log.d(TAG, "Track end");
                                }
                            }, 100);
                        }

                        @Override
                        public void onAmplitudeChanged(int id, float amp) {
                            amplitudeObserver.setAmplitude(amp);
                        }
                    });
                    // play is called only after the listener is registered.
                    st.play();

                } catch (IOException e) {
                    e.printStackTrace();
                    // Without this reset the recorder would drop frames for good, because
                    // onTrackEnd never fires.
                    setPlaying(false); // nothing plays, so listening resumes
                }
            }

        });
        playThread.start();
    }

    public void setPlaying(boolean playing) {
        Log.d(TAG, "Playing = " + playing);
        this.playing = playing;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Reads the integer meta-data key "shift" from the manifest's application entry. It returns 5
     * when there is no meta-data bundle, when the key is absent, or when the package lookup fails.
     */
    private int getPitchSemitones() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            if (aBundle != null)
                return aBundle.getInt("shift", 5);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return 5;
    }
}
