package com.brinotia.android.amy;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Streams 16-bit PCM to an AudioTrack and, optionally, to a WAV file whose sizes are patched in
 * finishFile.
 */
public class WavPlayer {

    AudioTrack track;
    int sampleRate;
    int channelConfig;

    boolean writeToFile = false;
    boolean playToTrack = true;

    private RandomAccessFile _file;
    private int _bytesWritten = 0;

    DataOutputStream dataStream = null;

    public WavPlayer(int sampleRate, int channelMode, boolean playToTrack, String saveFolder, String filePath, boolean writeToFile) throws IOException {
        this.sampleRate = sampleRate;
        this.channelMode = channelMode;
        this.playToTrack = playToTrack;
        this.writeToFile = writeToFile;

        if (writeToFile) {
            openFile(filePath);
        }

        // Only modes 1 and 2 map to a channel mask; anything else gives -1.
        channelConfig = toChannelMask(this.channelMode);

        // The track buffer is four times the platform minimum.
        int bufferSize = AudioTrack.getMinBufferSize(this.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                this.sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize*4, AudioTrack.MODE_STREAM);

        track.play();
    }
    int channelMode;

    private int toChannelMask(int val) {
        switch (val) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            default:
                return -1;
        }
    }

    public void release() {
        track.flush();
        track.release();
    }

    public void write(byte[] data, int length) throws IOException {
        if (playToTrack) {
            track.write(data, 0, length);
        }

        if (writeToFile) {
            _file.write(data, 0, length);
            // Counts only bytes written to the file, which finishFile uses for the header sizes.
            _bytesWritten += length;
        }
    }

    /**
     * The header is 16-bit with channelMode channels. For example, 44100 Hz mono gives a byte rate
     * of 88200 and a block align of 2.
     */
    public void openFile(String filePath) throws IOException {
        _file = new RandomAccessFile(filePath, "rw");
        _file.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
        _file.writeBytes("RIFF");
        _file.writeInt(0); // Final file size not known yet, write 0
        _file.writeBytes("WAVE");
        _file.writeBytes("fmt ");
        _file.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
        _file.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
        _file.writeShort(Short.reverseBytes((short)channelMode));// Number of channels, 1 for mono, 2 for stereo
        _file.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
        _file.writeInt(Integer.reverseBytes(sampleRate*16*channelMode/8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
        _file.writeShort(Short.reverseBytes((short)(channelMode*16/8))); // Block align, NumberOfChannels*BitsPerSample/8
        _file.writeShort(Short.reverseBytes((short)16)); // Bits per sample
        _file.writeBytes("data");
        _file.writeInt(0); // Data chunk size not known yet, write 0
    }

    /**
     * Must run after the last write. It patches the RIFF size (36 + data) at offset 4 and the data
     * size at offset 40, then closes the file.
     */
    public void finishFile() {
        try {
            _file.seek(4); // Write size to RIFF header
            _file.writeInt(Integer.reverseBytes(36 + _bytesWritten));

            _file.seek(40); // Write size to Subchunk2Size field
            _file.writeInt(Integer.reverseBytes(_bytesWritten));

            _file.close();
        } catch(IOException e) {

        }
    }

}
