/*
 * Records microphone audio on a background thread and saves only the stretch around detected sound
 * as a PCM WAV file. The constructor derives the sample size, the channel count and the
 * AudioRecord buffer size. startRecording starts a thread that runs recordLoop, which reads fixed
 * 2048-byte chunks, compares each chunk's loudness with a trigger level, keeps up to five chunks
 * from just before the sound begins, and gathers the captured audio in memory. The loop ends when
 * state leaves RECORDING, either through stop() from another thread or after more than 30 quiet
 * chunks in a row. The kept bytes then follow the header from writeWavHeader, its two size fields
 * are patched last, and the listener is told.
 */
package com.brinotia.android.amy;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class WavRecorder {

    private int audioSource;
    private int sampleRate;
    private int channelConfig;
    private int encoding;
    /**
     * AudioRecord's own internal buffer size in bytes, set in the constructor; it is separate from
     * bufferSize, which is the size of each read.
     */
    private int bufferBytes;
    private int framesPerBuffer;
    private byte[] buffer;
    private int framesRecorded = 0;

    /**
     * Bytes fetched per read and the size of every pre-roll slot; the loudness loop treats it as
     * 1024 16-bit little-endian samples.
     */
    private int bufferSize = 2048;
    private int dataSize;

    private String filePath = null;
    private RandomAccessFile outputFile;
    private AudioRecord recorder = null;

    /**
     * onComplete runs on the recording thread, and only after a non-empty take has been written
     * and its header patched.
     */
    public interface RecordingCallback {
        void onComplete();
    }

    private RecordingCallback listener;
    public void setListener(RecordingCallback l){
        listener = l;
    }

    public enum RecorderState {
        INITIALIZING,
        READY,
        RECORDING,
        ERROR,
        STOPPED
    }
    /**
     * Volatile because stop() and the status getters run on the caller's thread while recordLoop
     * reads and writes the field on its own thread.
     */
    public volatile RecorderState state = RecorderState.STOPPED;
    public boolean stopRequested = false;
    public boolean wroteData = false;
    private boolean detectingSpeech = false;

    private short bitsPerSample;
    private short channels;

    public boolean isStopped() {
        return state == RecorderState.STOPPED;
    }

    public boolean isRecording() {
        return state == RecorderState.RECORDING;
    }

    public boolean hasAudio() {
        return wroteData;
    }

    /**
     * Example: 16000 Hz, mono, 16-bit gives framesPerBuffer 1920 (120 ms) and bufferBytes
     * 1920*2*16*1/8 = 7680; any encoding other than 16-bit counts as 8 bits, and any mask other
     * than mono counts as two channels.
     */
    public WavRecorder(boolean record, int audioSource, int sampleRate, int channelMask, int encoding){
        try {
            if (encoding == AudioFormat.ENCODING_PCM_16BIT) {
                bitsPerSample = 16;
            } else {
                bitsPerSample = 8;
            }

            if (channelMask == AudioFormat.CHANNEL_IN_MONO){
                channels = 1;
            } else {
                channels = 2;
            }

            this.audioSource = audioSource;
            this.sampleRate = sampleRate;
            this.channelConfig = channelMask;
            this.encoding = encoding;
            framesPerBuffer = sampleRate * 120 / 1000;
            bufferBytes = framesPerBuffer * 2 * bitsPerSample * channels / (1 * 8);
            // If the 120 ms figure is below the platform minimum, the minimum is used and
            // framesPerBuffer is recomputed from it so the two values stay consistent.
            if (bufferBytes < AudioRecord.getMinBufferSize(sampleRate,
                    channelMask, encoding)) {
                bufferBytes = AudioRecord.getMinBufferSize(sampleRate,
                        channelMask, encoding);
                framesPerBuffer = bufferBytes / (bitsPerSample * 2 * channels / (1 * 8));
            }

            framesRecorded = 0;
        } catch (Exception e) {

        }
    }

    /**
     * Writes the 44-byte header in little-endian order (RandomAccessFile writes big-endian, hence
     * reverseBytes) and truncates any earlier file; the size fields at offsets 4 and 40 stay 0
     * until recordLoop patches them. For 16000 Hz mono 16-bit the byte rate is 32000 and the block
     * align is 2.
     */
    public void writeWavHeader(String path) throws IOException {
        outputFile = new RandomAccessFile(path, "rw");
        outputFile.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
        outputFile.writeBytes("RIFF");
        outputFile.writeInt(0); // Final file size not known yet, write 0
        outputFile.writeBytes("WAVE");
        outputFile.writeBytes("fmt ");
        outputFile.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
        outputFile.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
        outputFile.writeShort(Short.reverseBytes(channels));// Number of channels, 1 for mono, 2 for stereo
        outputFile.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
        outputFile.writeInt(Integer.reverseBytes(sampleRate*bitsPerSample*channels/8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
        outputFile.writeShort(Short.reverseBytes((short)(channels*bitsPerSample/8))); // Block align, NumberOfChannels*BitsPerSample/8
        outputFile.writeShort(Short.reverseBytes(bitsPerSample)); // Bits per sample
        outputFile.writeBytes("data");
        outputFile.writeInt(0); // Data chunk size not known yet, write 0
    }

    /**
     * Returns at once; recording, file output and the listener call all happen on the new thread.
     */
    public void startRecording(final String path, final boolean save, final int kTrigger, final int silenceLength){
        Thread recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordLoop(path, save, kTrigger, silenceLength);
            }
        });
        recordThread.start();

    }

    public void recordLoop(String path, boolean save, int kTrigger, int silenceLength){

        // A call made while a loop is running returns without touching the recorder or the file.
        if (state == RecorderState.RECORDING) {
            Log.e("already recording", "already recording");
            return;
        }

        int count=0;
        Log.e("abs", String.valueOf(kTrigger));
        // Example: kTrigger 5 means a chunk counts as loud once meanAmplitude reaches 50.
        int triggerAmplitude = kTrigger * 10;

        detectingSpeech = true;
        dataSize = 0;
        state = RecorderState.RECORDING;
        stopRequested = false;
        wroteData = false;

        try {
            recorder = new AudioRecord(
                    audioSource,
                    sampleRate,
                    channelConfig,
                    encoding,
                    bufferBytes);

            // The header goes first so the captured audio can simply be appended after it.
            if (save) {
                writeWavHeader(path);
            }

            int sil = 0;
            int lastTall = 0;
            int preRollWritten = 0;
            recorder.startRecording();
            ByteArrayOutputStream pcmData = new ByteArrayOutputStream();
            buffer = new byte[bufferSize];
            firstBuffer = new byte[bufferSize];
            secondBuffer = new byte[bufferSize];
            thirdBuffer = new byte[bufferSize];
            fourthBuffer = new byte[bufferSize];
            fifthBuffer = new byte[bufferSize];

            // ringIndex picks the pre-roll slot for the next chunk; oversize counts the loud
            // chunks that arrive once count is past 2.
            int ringIndex = 0;
            int oversize = 0;
            while (state == RecorderState.RECORDING){
                count++;

                recorder.read(buffer, 0, buffer.length);

                int abs = 0;
                // Each sample is rebuilt from a low byte masked to 0..255 and a high byte that
                // carries the sign, and its magnitude is added to the sum.
                for (int y = 0; y < bufferSize; y += 2) {
                    abs = abs + Math.abs((short)((buffer[y] & 0xff | buffer[y+1] << 0x08)));
                }

                // Integer division: 1024 samples of magnitude 100 give 102400 / 2048 / 2 = 25.
                float meanAmplitude = abs / bufferSize / 2;

                if (detectingSpeech) {

                    if (meanAmplitude < triggerAmplitude) {
                        sil++;

                        // A quiet chunk lifts count to 3 at once; a loud chunk raises oversize
                        // only once count is past 2, so loud chunks in the first two passes are
                        // not counted.
                        if (count < 3) {
                            count = 3;
                        }
                    } else {
                        // sound detected
                        sil = 0;
                        // Resetting lastTall means the end point is always taken from the quiet
                        // stretch after the most recent loud chunk.
                        lastTall = 0;

                        if (count > 2) {
                            oversize++;
                        }
                    }

                    // Capture begins with the first counted loud chunk and then takes every later
                    // chunk, loud or quiet.
                    if (count > 2 && oversize > 0) {

                        // More than 30 quiet chunks in a row end the loop after this pass; the
                        // current chunk is still kept.
                        if (sil > 30) {
                            state = RecorderState.STOPPED;
                        }

                        if (preRollWritten == 0) {
                            wroteData = true;
                            // write the buffers captured before the sound was detected
                            if (firstBuffer[0] != 0) {
                                pcmData.write(firstBuffer);
                            }
                            if (secondBuffer[0] != 0) {
                                pcmData.write(secondBuffer);
                            }
                            if (thirdBuffer[0] != 0) {
                                pcmData.write(thirdBuffer);
                            }
                            if (fourthBuffer[0] != 0) {
                                pcmData.write(fourthBuffer);
                            }
                            if (fifthBuffer[0] != 0) {
                                pcmData.write(fifthBuffer);
                            }
                            preRollWritten++;
                        }
                        pcmData.write(buffer);

                        // lastTall stores the byte count right after the first quiet chunk that
                        // follows sound, and it becomes the length kept before the silence tail;
                        // for example, after 10 kept chunks it is 20480.
                        if (meanAmplitude < triggerAmplitude && lastTall == 0) {
                            lastTall = pcmData.size();
                        }
                    }

                    // keep the last five buffers until the sound starts
                    if (preRollWritten == 0 && ringIndex == 4) {
                        fifthBuffer = buffer.clone();
                        ringIndex = 0;
                    } else if (preRollWritten == 0 && ringIndex == 3) {
                        fourthBuffer = buffer.clone();
                        ringIndex++;
                    } else if (preRollWritten == 0 && ringIndex == 2) {
                        thirdBuffer = buffer.clone();
                        ringIndex++;
                    } else if (preRollWritten == 0 && ringIndex == 1) {
                        secondBuffer = buffer.clone();
                        ringIndex++;
                    } else if (preRollWritten == 0 && ringIndex == 0) {
                        firstBuffer = buffer.clone();
                        Arrays.fill(secondBuffer, (byte)0);
                        Arrays.fill(thirdBuffer, (byte)0);
                        Arrays.fill(fourthBuffer, (byte)0);
                        Arrays.fill(fifthBuffer, (byte)0);
                        ringIndex++;
                    }
                } else {
                    pcmData.write(buffer);
                }
            }

            recorder.stop();

            // write to file
            if (save) {
                // Keeps lastTall bytes plus silenceLength more, so pcmData must hold at least that
                // many bytes or arraycopy throws and the catch block ends the run. Example:
                // lastTall 20480 and silenceLength 4096 give 24576 bytes and a RIFF size of 24612.
                byte[] finalData = new byte[(lastTall + silenceLength)];

                // False only when lastTall is 0, meaning no quiet chunk followed the last sound;
                // the file then keeps only the header with zero sizes, and the listener is not
                // called.
                if (finalData.length > silenceLength) {

                    System.arraycopy(pcmData.toByteArray(), 0, finalData, 0, (lastTall + silenceLength));

                    dataSize = finalData.length;

                    outputFile.write(finalData);
                    try {
                        // Offset 4 holds the RIFF size (the 36 header bytes after it plus the
                        // data), and offset 40 holds the data size.
                        outputFile.seek(4); // Write size to RIFF header
                        outputFile.writeInt(Integer.reverseBytes(36 + dataSize));

                        outputFile.seek(40); // Write size to Subchunk2Size field
                        outputFile.writeInt(Integer.reverseBytes(dataSize));

                        outputFile.close();
                        listener.onComplete();

                    } catch(IOException e) {
                    }
                }

                // Also closes the file on the path where no audio was kept.
                outputFile.close();
            }
            recorder.release();
        } catch (Exception e) {
            // Any failure, including an AudioRecord or file that could not be opened, ends in
            // STOPPED with the file closed and the recorder released.
            String mess = e.getMessage();
            if (mess == null) {
                mess = "error";
            }
            Log.e("abs", mess);
            stop();

            try {
                if (outputFile != null) {
                    outputFile.close();
                }
            } catch (IOException closeError) {
            }
            // recorder is still null when the first AudioRecord could not be built
            if (recorder != null) {
                recorder.release();
            }
        }
    }

    /**
     * The loop checks state once per read, so it ends after the read in progress returns.
     */
    public void stop() {
        state = RecorderState.STOPPED;
    }

    /**
     * Pre-roll slots of bufferSize bytes each; at 16000 Hz mono 16-bit, five of them hold 320 ms
     * of audio from before the trigger.
     */
    private byte[] firstBuffer;
    private byte[] secondBuffer;
    private byte[] thirdBuffer;
    private byte[] fourthBuffer;
    private byte[] fifthBuffer;

}
