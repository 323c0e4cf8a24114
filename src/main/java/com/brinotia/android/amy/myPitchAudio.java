/*
 * Applies volume, speed and pitch changes to a 16-bit audio file through the native library,
 * writes the result as a WAV file and can also play it, while showing an image only during loud
 * passages. processFile reads the input twice: first to compute an average loudness from which two
 * thresholds are derived, then to push 1024-byte chunks into the native processor and drain
 * whatever output it has into a WavPlayer. After the input ends it keeps feeding zero-filled
 * chunks to drain the rest, then finishes the file, releases the player and the native handle, and
 * reports through the listener. Every native call goes through nativeHandle, which init creates
 * and releaseHandle closes.
 */
package com.brinotia.android.amy;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

public class myPitchAudio extends Activity {
    private CompletionCallback listener;
    /**
     * 0 means there is no native instance; releaseHandle sets it back to 0 after closing.
     */
    long nativeHandle = 0;
    static {
        // Loaded when the class initializes, so the library is present before any native method
        // runs.
        System.loadLibrary("amy");
    }
    private native long init(int hertz, int channels);
    private native void close(long handle);
    private native void setVolume(long handle, float val);
    private native void setPitch(long handle, float val);
    private native void setSpeed(long handle, float val);
    private native void setRate(long handle, float val);
    private native void flush(long handle);
    private native boolean putBytes(long handle, byte[] data, int count);
    private native int receiveBytes(long handle, byte[] data, int count);
    private native int availableBytes(long handle);
    public myPitchAudio() {
        releaseHandle();
    }

    public interface CompletionCallback {
        void onFinished(boolean success);
    }

    public void setListener(CompletionCallback cb) {
        listener = cb;
    }

    public int overflowCount;

    /**
     * Runs synchronously on the calling thread; only the image visibility changes are posted to
     * the UI thread, and the listener must be set before the call. A missing input file reports
     * false before any handle is created.
     */
    public void processFile(final int sampleRate, final int channelMode, float speed, float speedAdjust, float pitch, float pitchAdjust, float volume, String inputPath, String outputPath, boolean playToTrack, final ImageView talkImage) {
        try {
            final File inputFile = new File(inputPath);
            if (!inputFile.exists()) {
                listener.onFinished(false);
                return;
            }

            nativeHandle = init(sampleRate, channelMode);
            // With writeToFile true, WavPlayer writes the output header right away; WavPlayer does
            // not read saveFolder.
            final WavPlayer player = new WavPlayer(sampleRate, channelMode, playToTrack, null, outputPath, true);

            speed += speedAdjust;
            pitch += pitchAdjust;

            byte[] bytes = new byte[1024];
            InputStream byteStream = new FileInputStream(inputFile);

            // The adjusted values are floored at 0.1: speed 1.0 with speedAdjust -1.2 gives -0.2,
            // which is clamped to 0.1.
            if (speed < 0.1) {
                speed = (float)0.1;
            }

            if (pitch < 0.1) {
                pitch = (float)0.1;
            }

            applyVolume(volume);
            applySpeed(speed);
            applyPitch(pitch);

            // With constantRate at 0, the rate applied is 1.
            float constantRate = 0;

            applyRate(1 + constantRate);

            int read = 1;
            overflowCount = 0;
            int frameCount = 0;
            int emptyResponsePadding = 0;

            // amplitude thresholds used to toggle the talking indicator
            float averageAmplitude = 0;
            float amplitudeSum = 0;
            float signalThresh = 0;
            float trigerThresh = 0;


            // First pass: sums the magnitudes of the first 350 samples of each chunk; frameCount
            // includes the final read that returns -1, during which bytes still holds the previous
            // chunk.
            while (read > 0) {

                read = byteStream.read(bytes, 0, bytes.length);
                float filled = 0;
                for (int x = 0; x < 700; x += 2) {
                    filled = filled + Math.abs((short)((bytes[x] & 0xff | bytes[x+1] << 0x08)));
                }
                amplitudeSum = amplitudeSum + filled;
                frameCount++;
            }
            byteStream.close();

            // Example: an average of 10000 gives signalThresh 9000 and trigerThresh 8550; the
            // image appears above the first and hides below the second, so values in between do
            // not toggle it.
            averageAmplitude = amplitudeSum / frameCount;
            signalThresh = averageAmplitude - averageAmplitude/10;
            trigerThresh = signalThresh - signalThresh/20;

            byteStream = new FileInputStream(inputFile);
            read = 1;
            frameCount = 0;
            emptyResponsePadding = 0;
            // whether the indicator is currently shown
            boolean talkingFlag = false;
            // After the input ends, each pass feeds a zeroed 1024-byte chunk instead; the loop
            // stops once 41 such chunks have been fed, or at the overflow break.
            while (read > 0 && emptyResponsePadding <= 40) {
                read = byteStream.read(bytes, 0, bytes.length);

                if (read <= 0) {
                    // no bytes from the input stream, we've reached the end
                    // write out the last of the buffer
                    Arrays.fill(bytes, (byte)0);
                    read = 1024;
                    emptyResponsePadding++;
                }

                if (read > 0) {
                    writeBytes(bytes, read);
                } else {
                    flushBuffer();
                }

                int availableData = bytesAvailable();

                if (availableData <= 0) {
                    // no new data from pitch shift core
                    continue;
                } else {
                    // The array is sized to what the processor reports, so each read drains
                    // everything available.
                    byte[] data = new byte[availableData];
                    readBytes(data, availableData);

                    frameCount++;
                    // The first output chunk is dropped, and nothing is written while
                    // overflowCount is non-zero; overflowCount is public and this method only
                    // resets it, and reaching 2 ends the run with onFinished(false).
                    if (frameCount > 1 && overflowCount == 0) {
                        player.write(data, availableData);
                    }

                    if (overflowCount >= 2) {
                        listener.onFinished(false);
                        break;
                    }

                    // Loudness is measured on the input chunk just fed in (zeros once padding
                    // starts), not on the processed output.
                    float amplitude = 0;
                    for (int x = 0; x < 700; x+=2) {
                        amplitude = amplitude + Math.abs((short)((bytes[x] & 0xff | bytes[x+1] << 0x08)));
                    }

                    if (!talkingFlag && amplitude > signalThresh) {
                        talkingFlag = true;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                talkImage.setVisibility(View.VISIBLE);
                            }
                        });

                    } else if (talkingFlag && amplitude < trigerThresh) {
                        talkingFlag = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                talkImage.setVisibility(View.INVISIBLE);
                            }
                        });
                    }

                }
            }

            // finishFile patches the WAV sizes and closes the file before the player and the
            // native instance are released.
            overflowCount = 0;

            player.finishFile();

            byteStream.close();
            player.release();

            flushBuffer();
            releaseHandle();

            // True only when the padding ran its full course; the overflow break has already
            // reported false.
            if (emptyResponsePadding > 40) {
                // Call on finish to update UI, once the output file is finished
                listener.onFinished(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // for example the output file could not be opened
            listener.onFinished(false);
        }
    }

    /**
     * Closes at most once per handle because it zeroes nativeHandle; the constructor and finalize
     * also call it.
     */
    public void releaseHandle() {
        if (nativeHandle != 0) {
            close(nativeHandle);
            nativeHandle = 0;
        }
    }

    @Override
    protected void finalize() {
        releaseHandle();
    }
     /**
      * Each wrapper below passes the current nativeHandle, so it acts on a live instance only
      * between init in processFile and releaseHandle.
      */
     public void flushBuffer() {
        flush(nativeHandle);
    }

    public void applyPitch(float pitch) {
        setPitch(nativeHandle, pitch);
    }

    public void applySpeed(float speed) {
        setSpeed(nativeHandle, speed);
    }

    public void applyRate(float rate) {
        setRate(nativeHandle, rate);
    }

    public boolean writeBytes(byte[] data, int count) {
        return putBytes(nativeHandle, data, count);
    }

    public int readBytes(byte[] data, int size) {
        return receiveBytes(nativeHandle, data, size);
    }

    public int bytesAvailable() {
        return availableBytes(nativeHandle);
    }

    public void applyVolume(float volume) {
        setVolume(nativeHandle, volume);
    }
}
