/*
 * Checks the rules beneath the jobs: when WavRecorder starts and stops and what it keeps, the
 * channel fields that recording and myPitchAudio write, how myRobot shapes a carrier by the
 * voice's level, how far values can go, and when a save is refused. Some tests call the audio
 * classes directly, feeding the microphone through ShadowAudioRecord and reading results with
 * AppTest's samples and dataSize. Others launch Main and act through its views and dialogs.
 */
package com.brinotia.android.voicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.AudioFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brinotia.android.amy.WavRecorder;
import com.brinotia.android.amy.myPitchAudio;
import com.brinotia.android.amy.myRobot;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on: recorder, robot voice, value ranges, refused saves. */
public class RulesTest extends AppTest {

	@Test
	public void recorderStartsAtTriggerKeepsFiveBuffersBeforeAndEndsAfterThirtyQuietOnes() throws Exception {
		// every 2048-byte buffer holds one level; trigger 5 (half the mean at least 50) makes 200 loud
		int[] levels = {120, 121, 122, 123, 124, 125, 126, 127, 128, 199, 200, 1000, 1000, -1000};
		// A one-element array, so the source's anonymous class can count reads.
		int[] reads = {0};
		WavRecorder recorder = new WavRecorder(true, 6, RATE, 16, 2);
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int length, boolean blocking) {
				// Past the 14 listed levels every buffer holds 7, a quiet level.
				short level = (short) (reads[0] < levels.length ? levels[reads[0]] : 7);
				// Bounds the loop at 101 reads; the recorder is expected to end well before that,
				// after 45.
				if (++reads[0] > 100) {
					recorder.stop();
				}
				ByteBuffer out = ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN);
				while (out.hasRemaining()) {
					out.putShort(level);
				}
				return length;
			}
		});
		File wav = file("files/recordedin.wav");
		wav.getParentFile().mkdirs();
		boolean[] completed = {false};
		recorder.setListener(() -> completed[0] = true);
		// The assertions below expect five buffers kept before the trigger and 5000 bytes after
		// the quiet end.
		recorder.recordLoop(wav.getPath(), true, 5, 5000);

		assertTrue(completed[0]);
		// 14 listed reads plus 31 quiet ones of 7: the 30 that end recording and one more.
		assertEquals(levels.length + 31, reads[0]);
		// the last five quiet buffers, the loud ones, the first quiet one, then 5000 bytes
		assertEquals(10 * 2048 + 5000, dataSize(wav));
		short[] samples = samples(wav);
		// Half the data bytes, as each sample takes two: 10 × 1024 + 2500.
		assertEquals(10 * 1024 + 2500, samples.length);
		// 120 to 124 are dropped; 125, 126, 127, 128 and 199 are the five buffers before 200, the
		// first loud one; -1000 counts as loud too, and a single 7 follows.
		int[] kept = {125, 126, 127, 128, 199, 200, 1000, 1000, -1000, 7};
		for (int buffer = 0; buffer < kept.length; buffer++) {
			assertEquals(kept[buffer], samples[buffer * 1024]);
		}
		// The 5000-byte tail is made of quiet 7s, so the last sample is one.
		assertEquals(7, samples[samples.length - 1]);
	}

	/** A WAV file's bytes, for reading its header's fields: channels at 22, byte rate at 28. */
	static ByteBuffer header(File wav) throws Exception {
		return ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void recorderRecordsTheChannelsItsHeaderStatesAndStopsWhenItCannotStart() throws Exception {
		File wav = file("files/recordedin.wav");
		wav.getParentFile().mkdirs();
		WavRecorder stereo = new WavRecorder(true, 6, RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		int[] recorded = {0};
		ShadowAudioRecord.setSourceProvider(record -> {
			recorded[0] = record.getChannelCount();
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInByteArray(byte[] data, int offset, int length, boolean blocking) {
					// Stopping on the first read ends the loop after one buffer.
					stereo.stop();
					return length;
				}
			};
		});
		stereo.recordLoop(wav.getPath(), true, 5, 5000);
		// Offset 22 holds the channel count, which must match the two channels the AudioRecord was
		// built with.
		assertEquals(2, header(wav).getShort(22));
		assertEquals(2, recorded[0]);

		// no AudioRecord at this rate: the recorder stops, and the file is closed
		WavRecorder unsupported = new WavRecorder(true, 6, 1000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		unsupported.recordLoop(wav.getPath(), true, 5, 5000);
		assertTrue(unsupported.isStopped());
	}

	@Test
	public void processingWritesTheChannelsItsHeaderStatesAndReportsAnOutputItCannotOpen() throws Exception {
		File voice = file("files/voice.wav");
		writeWav(voice, 0.5, 150, i -> 4000);
		List<Boolean> finished = new ArrayList<>();
		myPitchAudio processor = new myPitchAudio();
		processor.setListener(finished::add);
		File stereo = file("files/stereo.wav");
		processor.processFile(RATE, 2, 1, 0, 1, 0, 1, voice.getPath(), stereo.getPath(), false, null);
		assertEquals(2, header(stereo).getShort(22));
		// The byte rate is rate × 2 channels × 2 bytes, so 4 * RATE.
		assertEquals(4 * RATE, header(stereo).getInt(28));
		assertEquals(Arrays.asList(true), finished);

		processor.processFile(RATE, 1, 1, 0, 1, 0, 1, voice.getPath(), file("missing/out.wav").getPath(), false, null);
		// A folder that does not exist makes the listener report false after the first run's true.
		assertEquals(Arrays.asList(true, false), finished);
	}

	static double rms(short[] samples, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++) {
			sum += (double) samples[i] * samples[i];
		}
		// from must be below to; an empty range divides by zero and gives NaN.
		return Math.sqrt(sum / (to - from));
	}

	static double correlation(short[] samples, int from, int to, int lag) {
		double both = 0;
		double first = 0;
		double second = 0;
		for (int i = from; i < to; i++) {
			both += (double) samples[i] * samples[i + lag];
			first += (double) samples[i] * samples[i];
			second += (double) samples[i + lag] * samples[i + lag];
		}
		// Normalised to lie between -1 and 1; i + lag must stay inside the array, and a silent
		// window gives NaN.
		return both / Math.sqrt(first * second);
	}

	@Test
	public void robotVoiceFollowsTheVoiceLevelInTheCarrierSound() throws Exception {
		// a 150 Hz buzz, loud for half a second, a quarter as loud for another, then silent
		File voice = file("files/voice.wav");
		// 8000 for samples 0 to 22049, 2000 up to 44099, then 0.
		writeWav(voice, 1.5, 150, i -> i < RATE / 2 ? 8000 : i < RATE ? 2000 : 0);
		File robot = file("files/robot.wav");
		// robot 3's carrier is a 90 Hz buzz of half a second, so it repeats
		new myRobot().sendCommand(voice.getPath(), robot.getPath(), "src/main/res/raw/robot3.wav", "2048");

		byte[] header = Arrays.copyOf(Files.readAllBytes(robot.toPath()), 44);
		// The robot file's 44-byte header is expected to equal the voice's.
		assertArrayEquals(Arrays.copyOf(Files.readAllBytes(voice.toPath()), 44), header);
		short[] in = samples(voice);
		short[] out = samples(robot);
		assertEquals(in.length, out.length);
		int quarter = RATE / 4;
		// quarter is 11025, so both windows sit in the middle of the loud and soft parts, away
		// from the change at 22050.
		double loud = rms(out, quarter - 4000, quarter + 4000);
		double soft = rms(out, 3 * quarter - 4000, 3 * quarter + 4000);
		// 8000 / 2000 = 4, with 0.8 allowed either way.
		assertEquals(4, loud / soft, 0.8);
		// Samples 55125 to 64101 lie in the silent part and must be under 1% of the loud level.
		assertTrue(rms(out, 5 * quarter, 6 * quarter - 2048) < loud / 100);
		// it repeats at the carrier's period (490 samples), where the voice itself does not
		assertTrue(correlation(out, 3000, 3000 + 8000, 490) > 0.9);
		// 490 is 196 past the voice's 294-sample period, so the square wave mostly flips sign,
		// about -1/3 over the loud window.
		assertTrue(correlation(in, 3000, 3000 + 8000, 490) < 0);
	}

	@Test
	public void plainRobotsCopyTheRecording() throws Exception {
		launch();
		record(R.id.f2_Robot15IconIV, "robot15");
		// Robot 15 is expected to leave no recordedin.wav and to keep the microphone's buzz
		// unchanged as robot15_1.wav.
		assertFalse(file("files/recordedin.wav").exists());
		short[] copy = samples(file("files/robot15_1.wav"));
		for (int i = 0; i < RATE; i++) {
			assertEquals(buzz(i, 150, 8000), copy[i]);
		}
	}

	@Test
	public void valuesStayWithinTheirRanges() {
		launch();
		hold(view(R.id.f2_PitchLLO3), 6000);
		// Six seconds on pitch plus is expected to stop at 19, and three seconds on speed minus at
		// -8.
		assertEquals("19", text(view(R.id.f2_PitchValueTV)));
		assertEquals(19, prefs.getInt("robot1pitch", 0));
		hold(view(R.id.f2_SpeedLLO1), 3000);
		assertEquals(-8, prefs.getInt("robot1speed", 0));

		view(R.id.f2_Body_RecordButton).performLongClick();
		click(in(dialog(), R.id.f1_DLO_SaveEdit_VoiceOptions));
		Dialog trigger = dialog();
		for (int i = 0; i < 5; i++) {
			click(in(trigger, R.id.f2_DLO_TriggerMinusTV));
		}
		// Five taps from the default 5 would reach 0 without a floor; the trigger is expected to
		// stop at 2.
		assertEquals(2, prefs.getInt("voicetrigger", 0));
		for (int i = 0; i < 50; i++) {
			click(in(trigger, R.id.f2_DLO_TriggerPlusTV));
		}
		// Fifty taps from 2 would reach 52; the value is expected to stop at 50.
		assertEquals("50", text(in(trigger, R.id.f2_DLO_TriggerValueTV)));

		view(R.id.f2_Body_RecordButton).performLongClick();
		click(in(dialog(), R.id.f1_DLO_SaveEdit_Volume));
		Dialog volume = dialog();
		for (int i = 0; i < 3; i++) {
			click(in(volume, R.id.f2_DLO_VolumePlusTV));
		}
		// Three taps from 4.0 stop at 5, and seven taps down stop at 0.0.
		assertEquals(5f, prefs.getFloat("volume", 0), 0);
		for (int i = 0; i < 7; i++) {
			click(in(volume, R.id.f2_DLO_VolumeMinusTV));
		}
		assertEquals("0.0", text(in(volume, R.id.f2_DLO_VolumeValueTV)));
	}

	@Test
	public void blankFileNameIsRefused() throws Exception {
		launch();
		writeWav(file("files/robot1_2.wav"), 0.5, 150, i -> 4000);
		Dialog save = JobsTest.saveDialog(main);
		((EditText) in(save, R.id.f1_DLO_Save_FileNameET)).setText(" \t ");
		click(in(save, R.id.f1_DLO_Save_SaveButton));
		assertEquals("enter a filename", ShadowToast.getTextOfLatestToast());
		assertTrue(save.isShowing());
		assertFalse(file("recordings/robot1").exists());
	}

	@Test
	public void saveWithoutProcessedRecordingIsRefused() {
		launch();
		view(R.id.f2_Body_RecordButton).performLongClick();
		Dialog saveEdit = dialog();
		Button save = in(saveEdit, R.id.f1_DLO_SaveEdit_SaveButton);
		// With no processed file yet, Save shows a toast, disables itself and leaves the save/edit
		// dialog as the latest one, still showing.
		click(save);
		assertEquals("No recording to save.\nTouch robot's belly to record.", ShadowToast.getTextOfLatestToast());
		assertFalse(save.isEnabled());
		assertTrue(saveEdit == dialog() && saveEdit.isShowing());
	}
}
