package com.brinotia.android.voicechanger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user does: Main launched by the start, its views, the microphone, the speaker. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final int RATE = 44100;

	Main main;
	SharedPreferences prefs;
	/** bytes that the AudioTrack was given */
	final AtomicLong played = new AtomicLong();
	/** whether the talking image was seen while the main thread ran */
	boolean talked;

	@Before
	public void listen() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
	}

	Main launch() {
		main = Start.launch().get();
		return main;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static File file(String name) {
		return new File(Environment.getExternalStorageDirectory(), "voice changer/" + name);
	}

	@SuppressWarnings("unchecked")
	<T extends View> T view(int id) {
		return (T) main.findViewById(id);
	}

	static <T extends View> T in(Dialog dialog, int id) {
		return dialog.findViewById(id);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void click(View view) {
		assertTrue(view.performClick());
	}

	/** Holds a +/- panel down for the given time, then lifts the finger. */
	static void hold(View view, long millis) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle(millis);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** A square buzz of this pitch whose amplitude the envelope gives at each sample. */
	interface Envelope {
		int at(long sample);
	}

	static short buzz(long sample, int hertz, int amplitude) {
		return (short) (sample % (RATE / hertz) < RATE / hertz / 2 ? amplitude : -amplitude);
	}

	/** The microphone hears a buzz at this pitch for the given time, then silence. */
	static void speak(double seconds, int amplitude, int hertz) {
		ShadowAudioRecord.AudioRecordSource voice = new ShadowAudioRecord.AudioRecordSource() {
			long sample;

			@Override
			public int readInByteArray(byte[] data, int offset, int length, boolean blocking) {
				ByteBuffer out = ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < length / 2; i++, sample++) {
					out.putShort(sample < seconds * RATE ? buzz(sample, hertz, amplitude) : 0);
				}
				return length;
			}
		};
		ShadowAudioRecord.setSourceProvider(record -> voice);
	}

	static short[] samples(File wav) throws IOException {
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		short[] samples = new short[(bytes.capacity() - 44) / 2];
		bytes.position(44);
		bytes.asShortBuffer().get(samples);
		return samples;
	}

	/** The data size that the WAV header states. */
	static int dataSize(File wav) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
			file.seek(40);
			return Integer.reverseBytes(file.readInt());
		}
	}

	/** A 16-bit mono WAV of the envelope's buzz, with the header that the app writes. */
	static void writeWav(File wav, double seconds, int hertz, Envelope envelope) throws IOException {
		int length = (int) (seconds * RATE);
		ByteBuffer out = ByteBuffer.allocate(44 + 2 * length).order(ByteOrder.LITTLE_ENDIAN);
		out.put("RIFF".getBytes()).putInt(36 + 2 * length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(2 * RATE)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * length);
		for (long i = 0; i < length; i++) {
			out.putShort(buzz(i, hertz, envelope.at(i)));
		}
		wav.getParentFile().mkdirs();
		Files.write(wav.toPath(), out.array());
	}

	/** Picks the robot, says a loud buzz of a second into its belly and waits for the played result. */
	File record(int icon, String robot) throws Exception {
		click(view(icon));
		speak(1, 8000, 150);
		click(view(R.id.f2_Body_RecordButton));
		File processed = file("files/" + robot + "_2.wav");
		awaitWav(processed);
		return processed;
	}

	/** Taps robot 1's head and waits for the replayed result. */
	File replay() throws Exception {
		File processed = file("files/robot1_2.wav");
		processed.delete();
		click(view(R.id.f2_Head_PlayButton));
		awaitWav(processed);
		return processed;
	}

	/**
	 * Lets the app's threads work until the WAV is finished (its data size patched in), running the
	 * main thread's due tasks without moving its clock, and noting whether the talking image showed.
	 */
	void awaitWav(File wav) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		boolean finished;
		do {
			assertTrue("no " + wav, System.currentTimeMillis() < end);
			finished = wav.length() > 44 && dataSize(wav) > 0;
			// once finished, a pause for the processing thread's last posts, which are then run too
			Thread.sleep(finished ? 200 : 5);
			while (!looper.isIdle()) {
				looper.runOneTask();
				talked |= main.findViewById(R.id.f2_imageview2).getVisibility() == View.VISIBLE;
			}
		} while (!finished);
		// the talking image and busy flag cleared after 500 ms
		idle(600);
	}
}
