package com.brinotia.android.voicechanger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.brinotia.android.stubs.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start under Robolectric, its host here: Main from its launcher intent, Splash over it
 * until Splash finishes, Main back in front; once the wait screen has closed and the side panels
 * have faded in, the main window is written to a PNG whose path is printed.
 * Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Main launched as Android launches it, through the splash; returned in front and set up. */
	static ActivityController<Main> launch() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, launcher).setup();
		// production builds open the splash first
		Intent splashIntent = shadowOf(main.get()).getNextStartedActivity();
		main.pause();
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, splashIntent).setup();
		main.stop();
		while (!splash.get().isFinishing()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		splash.pause();
		main.restart().start().resume();
		splash.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void start() throws Exception {
		Main main = launch().get();
		View window = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// the wait screen closes after a second, then the side panels fade in for four
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// a frame drawn at the clock's time, as the window's own frames are
		ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime",
				SystemClock.uptimeMillis());
		window.draw(new Canvas(picture));
		File png = new File("target/main-screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Main's screen: " + png);
	}
}
