/*
 * Tests one job per method, driving Main through the AppTest helpers: launch() starts it via
 * Start, view() finds its widgets, and hold, click, speak and writeWav act as the user, the
 * microphone or a prepared file. Tests share state only through the app's preferences, the
 * external "voice changer" folder and the played and talked fields, which the audio listener and
 * awaitWav fill. launch() must run before view(), record() or replay(), because those read the
 * main field. The static helpers below (saveDialog, save, rows, title, peak) are reused by
 * RulesTest as well.
 */
package com.brinotia.android.voicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** One test for each of the app's jobs, driven through Main as a user drives it. */
public class JobsTest extends AppTest {

	/**
	 * getIdentifier returns 0 when the package has no drawable of that name, so a misspelt name
	 * shows up as an expected id of 0.
	 */
	static int resId(String name) {
		return RuntimeEnvironment.getApplication().getResources()
				.getIdentifier(name, "drawable", "com.brinotia.android.voicechanger");
	}

	/**
	 * Robolectric records which resource a drawable was inflated from, so comparing this with
	 * resId checks which image a view shows.
	 */
	static int resOf(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void startSetsUpFilesWaitScreenAndPanels() throws Exception {
		// Taken before launch so the fade's start time can be measured from it: about 1000 ms
		// later, within 50 ms.
		long before = SystemClock.uptimeMillis();
		launch();
		assertTrue(file("files/.nomedia").exists());
		// The robot 3 carrier sound is expected byte for byte under a hidden .png name, and robot
		// 7's is expected not to be there.
		assertArrayEquals(Files.readAllBytes(new File("src/main/res/raw/robot3.wav").toPath()),
				Files.readAllBytes(file("files/.robot3.png").toPath()));
		assertFalse(file("files/.robot7.png").exists());
		// the main thread ran the frames: the wait screen closed after a second, then the panels faded in
		Dialog wait = ShadowDialog.getShownDialogs().get(0);
		// The first dialog ever shown is taken to be the wait screen, recognised by its text view.
		assertTrue(wait.findViewById(R.id.waitScreenDialogTV) != null);
		assertFalse(wait.isShowing());
		Animation fade = view(R.id.f2_LeftButtonsScrollView).getAnimation();
		assertTrue(fade.hasEnded());
		assertEquals(1000, fade.getStartTime() - before, 50);
		assertEquals(resId("robot1_p_back"), resOf(((ImageView) view(R.id.f2_imageview3)).getDrawable()));
	}

	@Test
	public void splashFinishesWithNoAdAndOnBack() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// With no ad to show, Splash is already finishing right after setup.
		assertTrue(splash.isFinishing());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		// changeTimeRepeat sets a repeat count of 1, and a repeated back press is expected to go
		// unhandled, unlike the first.
		assertFalse(splash.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(back, 0, 1)));
	}

	@Test
	public void selectedRobotShowsIsSavedAndRestored() {
		// Stored before launch, so picking robot 5 must read it back and show "3".
		prefs.edit().putInt("robot5pitch", 3).commit();
		launch();
		click(view(R.id.f2_Robot5IconIV));
		assertEquals("robot5", prefs.getString("robotname", null));
		assertEquals("3", text(view(R.id.f2_PitchValueTV)));
		assertEquals(resId("robot5_talk"), resOf(view(R.id.f2_imageview2).getBackground()));
		AnimationDrawable listen = (AnimationDrawable) view(R.id.f2_imageview).getBackground();
		assertEquals(4, listen.getNumberOfFrames());
		for (int i = 0; i < 4; i++) {
			// The listening animation's four frames are expected to be robot5_listen0000 to
			// robot5_listen0003, in order.
			assertEquals(resId("robot5_listen000" + i), resOf(listen.getFrame(i)));
		}
		Main first = main;
		launch();
		// A new Main instance shows robot 5's portrait back image, so the choice must have been
		// restored from the preferences.
		assertNotSame(first, main);
		assertEquals(resId("robot5_p_back"), resOf(((ImageView) view(R.id.f2_imageview3)).getDrawable()));
	}

	@Test
	public void holdingPlusAndMinusStepsAndStoresValues() {
		launch();
		TextView pitch = view(R.id.f2_PitchValueTV);
		TextView speed = view(R.id.f2_SpeedValueTV);
		assertEquals(main.getResources().getColor(R.color.DarkGray), pitch.getCurrentTextColor());
		// One second held on pitch plus is expected to give 5, stored as robot1pitch, with the
		// grey text turning green.
		hold(view(R.id.f2_PitchLLO3), 1000);
		assertEquals("5", text(pitch));
		assertEquals(5, prefs.getInt("robot1pitch", 0));
		assertEquals(main.getResources().getColor(R.color.LimeGreen), pitch.getCurrentTextColor());
		// Half a second on speed minus is expected to give -3, shown in red.
		hold(view(R.id.f2_SpeedLLO1), 500);
		assertEquals(-3, prefs.getInt("robot1speed", 0));
		assertEquals(main.getResources().getColor(R.color.Red), speed.getCurrentTextColor());
		assertEquals(View.INVISIBLE, view(R.id.f2_PitchSpeedSplashTV).getVisibility());
	}

	@Test
	public void recordingIsRobotizedProcessedAndPlayed() throws Exception {
		launch();
		File processed = record(R.id.f2_Robot3IconIV, "robot3");
		File robotized = file("files/robot3_1.wav");
		int recorded = dataSize(file("files/recordedin.wav"));
		// 2 * RATE bytes is one second of 16-bit mono, so the recording must run on past the
		// one-second buzz.
		assertTrue(recorded > 2 * RATE);
		assertEquals(recorded, dataSize(robotized));
		// The robotized header's size must match its real data: file length minus the 44-byte
		// header.
		assertEquals(robotized.length() - 44, recorded);
		assertTrue(dataSize(processed) > recorded);
		// Every data byte of the processed file must have reached the AudioTrack, counted by the
		// listener set in AppTest.
		assertEquals(dataSize(processed), played.get());
		assertTrue(talked);
		assertEquals(View.INVISIBLE, view(R.id.f2_imageview2).getVisibility());
	}

	@Test
	public void silenceStopsRecordingAfterThreeSeconds() throws Exception {
		launch();
		// A length of 0 makes the microphone hear silence only.
		speak(0, 0, 100);
		click(view(R.id.f2_Body_RecordButton));
		// While recording, picking a robot is expected to change nothing, so robotname stays null.
		click(view(R.id.f2_Robot2IconIV));
		assertEquals(null, prefs.getString("robotname", null));
		Thread.sleep(200);
		// The sleep lets the recording thread run in real time; idle(3000) then moves the main
		// clock three seconds so the auto stop fires.
		idle(3000);
		click(view(R.id.f2_Robot2IconIV));
		assertEquals("robot2", prefs.getString("robotname", null));
		Thread.sleep(300);
		// The trigger was never reached, so the header is expected to state no data and no
		// robotized file to exist.
		assertEquals(0, dataSize(file("files/recordedin.wav")));
		assertFalse(file("files/robot1_1.wav").exists());

		// with its folder gone the recording cannot start, and the auto stop frees the buttons too
		for (File gone : file("files").listFiles()) {
			// Contents first, since File.delete does not remove a folder that still holds files.
			gone.delete();
		}
		file("files").delete();
		speak(1, 8000, 150);
		click(view(R.id.f2_Body_RecordButton));
		Thread.sleep(200);
		idle(3000);
		// A working robot pick shows the buttons were freed even though the recording never
		// started.
		click(view(R.id.f2_Robot3IconIV));
		assertEquals("robot3", prefs.getString("robotname", null));
	}

	@Test
	public void headReplaysWithCurrentSpeed() throws Exception {
		launch();
		// A one-second buzz at amplitude 4000 stands in for robot 1's robotized recording, which
		// the head replays.
		writeWav(file("files/robot1_1.wav"), 1, 150, i -> 4000);
		int normal = dataSize(replay());
		// played is a fresh counter in each test instance, so it holds only this replay's bytes.
		assertEquals(normal, played.get());
		hold(view(R.id.f2_SpeedLLO3), 1000);
		double ratio = dataSize(replay()) / (double) normal;
		// The message names speed 1.5; a ratio near 1 / 1.5 ≈ 0.67 is expected, accepted between
		// 0.6 and 0.75.
		assertTrue("speed 1.5 gave " + ratio, ratio > 0.6 && ratio < 0.75);
	}

	/** Long-press on the belly, Save, then the name dialog. */
	static Dialog saveDialog(Main main) {
		// The long press opens the save/edit dialog; its Save opens the name dialog, which is then
		// the latest dialog.
		main.findViewById(R.id.f2_Body_RecordButton).performLongClick();
		click(in(dialog(), R.id.f1_DLO_SaveEdit_SaveButton));
		return dialog();
	}

	static void save(Main main, String name) {
		Dialog save = saveDialog(main);
		((EditText) in(save, R.id.f1_DLO_Save_FileNameET)).setText(name);
		click(in(save, R.id.f1_DLO_Save_SaveButton));
	}

	@Test
	public void saveCopiesIntoRecordingsAndMediaStore() throws Exception {
		launch();
		writeWav(file("files/robot1_2.wav"), 0.5, 150, i -> 4000);
		Dialog save = saveDialog(main);
		EditText name = in(save, R.id.f1_DLO_Save_FileNameET);
		// The name field starts with the current robot's name.
		assertEquals("robot1", name.getText().toString());
		click(in(save, R.id.f1_DLO_Save_ClearTextView));
		assertEquals("", name.getText().toString());
		name.setText("hello");
		((CheckBox) in(save, R.id.f1_DLO_Save_RingToneCB)).setChecked(true);
		click(in(save, R.id.f1_DLO_Save_SaveButton));
		File saved = file("recordings/robot1/hello.wav");
		// The saved copy goes under recordings/<robot>/<name>.wav with the same bytes as the
		// processed file.
		assertArrayEquals(Files.readAllBytes(file("files/robot1_2.wav").toPath()), Files.readAllBytes(saved.toPath()));
		assertEquals("file saved to /voice changer/recordings/", ShadowToast.getTextOfLatestToast());
		// The query goes to the media provider registered in Start.launch, matching the row by the
		// saved file's path.
		try (Cursor row = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {"title", "is_ringtone", "is_alarm"}, "_data = ?",
				new String[] {saved.getAbsolutePath()}, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("hello", row.getString(0));
			// is_ringtone is 1 because the box was checked; is_alarm stays 0.
			assertEquals(1, row.getInt(1));
			assertEquals(0, row.getInt(2));
		}
	}

	static List<View> rows(Dialog list) {
		ListView view = in(list, R.id.f1_DLO_EditRecordings_listView);
		// Runs the main thread's pending tasks so the ListView lays out its rows; only attached
		// children are collected.
		idle(0);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < view.getChildCount(); i++) {
			rows.add(view.getChildAt(i));
		}
		return rows;
	}

	static String title(View row) {
		return text(row.findViewById(R.id.f1_LV_TitleTV));
	}

	@Test
	public void savedRecordingsListPlayAndDelete() throws Exception {
		launch();
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every player reports a 500 ms duration, and each created player's shadow is kept in
		// creation order.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		click(view(R.id.f2_Robot3IconIV));
		writeWav(file("files/robot3_2.wav"), 0.5, 150, i -> 4000);
		save(main, "first");
		// Puts the two robot 3 saves more than a second apart; the list is expected to show
		// "second" above "first".
		Thread.sleep(1100);
		save(main, "second");
		click(view(R.id.f2_Robot5IconIV));
		writeWav(file("files/robot5_2.wav"), 0.5, 150, i -> 4000);
		save(main, "third");
		click(view(R.id.f2_Robot3IconIV));

		view(R.id.f2_Body_RecordButton).performLongClick();
		click(in(dialog(), R.id.f1_DLO_SaveEdit_EditAllButton));
		// Edit all lists all three saves, across robots; Edit below lists only the current robot
		// 3's two.
		assertEquals(3, rows(dialog()).size());
		click(in(dialog(), R.id.f1_DLO_EditRecordings_DoneButton));
		click(in(dialog(), R.id.f1_DLO_SaveEdit_EditButton));
		Dialog list = dialog();
		List<View> rows = rows(list);
		assertEquals(2, rows.size());
		assertEquals("second", title(rows.get(0)));
		assertEquals("first", title(rows.get(1)));
		int icon = resId("robot3_icon");
		assertEquals(icon, resOf(((ImageView) rows.get(1).findViewById(R.id.f1_LV_Icon)).getDrawable()));

		String second = file("recordings/robot3/second.wav").getAbsolutePath();
		click(rows.get(0).findViewById(R.id.f1_LV_TitleTV));
		// Polls up to 100 × 20 ms = 2 s for the first player to reach STARTED.
		for (int wait = 0; wait < 100 && (players.isEmpty() || players.get(0).getState() != ShadowMediaPlayer.State.STARTED); wait++) {
			Thread.sleep(20);
		}
		assertEquals(DataSource.toDataSource(second), players.get(0).getDataSource());

		// A long press on a row's path opens a menu whose first item is expected to be "delete".
		rows.get(0).findViewById(R.id.f1_LV_PathTV).performLongClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("delete", menu.getAdapter().getItem(0).toString());
		menu.clickOnItem(0);
		assertFalse(new File(second).exists());
		assertEquals("recording deleted", ShadowToast.getTextOfLatestToast());
		click(in(list, R.id.f1_DLO_EditRecordings_DoneButton));
		click(in(dialog(), R.id.f1_DLO_SaveEdit_EditButton));
		rows = rows(dialog());
		assertEquals(1, rows.size());
		assertEquals("first", title(rows.get(0)));
		// saving and deleting sent no broadcast that only the system may send
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			assertNotEquals(Intent.ACTION_MEDIA_MOUNTED, sent.getAction());
		}
	}

	@Test
	public void voiceTriggerIsStoredAndUsedByTheNextRecording() throws Exception {
		launch();
		view(R.id.f2_Body_RecordButton).performLongClick();
		click(in(dialog(), R.id.f1_DLO_SaveEdit_VoiceOptions));
		Dialog trigger = dialog();
		assertEquals("5", text(in(trigger, R.id.f2_DLO_TriggerValueTV)));
		// One tap on plus moves the trigger from its default 5 to 6 and stores it.
		click(in(trigger, R.id.f2_DLO_TriggerPlusTV));
		assertEquals("6", text(in(trigger, R.id.f2_DLO_TriggerValueTV)));
		assertEquals(6, prefs.getInt("voicetrigger", 0));
		// A buzz of amplitude 220 is expected to stay below trigger 6, so nothing is recorded.
		speak(1, 220, 150);
		click(view(R.id.f2_Body_RecordButton));
		Thread.sleep(200);
		idle(3000);
		Thread.sleep(300);
		assertEquals(0, dataSize(file("files/recordedin.wav")));
	}

	@Test
	public void volumeIsStoredAndUsedByProcessing() throws Exception {
		launch();
		writeWav(file("files/robot1_1.wav"), 1, 150, i -> 2000);
		// Replayed at the default volume, shown as "4.0".
		short[] loud = samples(replay());
		view(R.id.f2_Body_RecordButton).performLongClick();
		click(in(dialog(), R.id.f1_DLO_SaveEdit_Volume));
		Dialog volume = dialog();
		assertEquals("4.0", text(in(volume, R.id.f2_DLO_VolumeValueTV)));
		click(in(volume, R.id.f2_DLO_VolumeMinusTV));
		click(in(volume, R.id.f2_DLO_VolumeMinusTV));
		assertEquals("2.0", text(in(volume, R.id.f2_DLO_VolumeValueTV)));
		assertEquals(2.0f, prefs.getFloat("volume", 0), 0);
		// Halving the volume from 4.0 to 2.0 should halve the peak: a loud peak of 6000 would need
		// 3000 ± 300.
		assertEquals(peak(loud) / 2.0, peak(samples(replay())), peak(loud) * 0.05);
	}

	static int peak(short[] samples) {
		// Math.abs works on the short widened to int, so -32768 gives 32768 without overflow.
		int peak = 0;
		for (short s : samples) {
			peak = Math.max(peak, Math.abs(s));
		}
		return peak;
	}

	@Test
	public void backKeyFinishes() {
		launch();
		// The back key must be handled and finish Main.
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(main.isFinishing());
	}

	@Test
	public void rotationResizesForLandscapeAndBack() {
		// The controller is kept so configuration changes can be delivered to the same Main.
		org.robolectric.android.controller.ActivityController<Main> controller = Start.launch();
		main = controller.get();
		RuntimeEnvironment.setQualifiers("+land");
		Configuration landscape = main.getResources().getConfiguration();
		controller.configurationChange(landscape);
		assertEquals(resId("robot1_back"), resOf(((ImageView) view(R.id.f2_imageview3)).getDrawable()));
		int height = main.getResources().getDisplayMetrics().heightPixels;
		// In landscape, the talking image is expected to be 80% of the screen height wide,
		// truncated by the int cast.
		assertEquals((int) (height * 0.8), view(R.id.f2_imageview2).getLayoutParams().width);
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(main.getResources().getConfiguration());
		assertEquals(resId("robot1_p_back"), resOf(((ImageView) view(R.id.f2_imageview3)).getDrawable()));
	}
}
