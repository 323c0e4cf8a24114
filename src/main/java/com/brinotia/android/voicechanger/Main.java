package com.brinotia.android.voicechanger;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AsyncPlayer;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotia.android.amy.WavRecorder;
import com.brinotia.android.amy.myPitchAudio;
import com.brinotia.android.amy.myRobot;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Main screen: speak into the phone and let your voice come out of the selected robot.
 *
 *	two files are written per robot into the files folder
 *	1) <robot>_1.wav is the robot processed (or plain) recording
 *	2) <robot>_2.wav is #1 with speed, pitch and volume applied, ready for playback
 */

public class Main extends FragmentActivity {

	// ***** local vars *****
	private static Typeface mytypeface = null;
	private String robotName, lastRobotName = "", recordingPath, filesPath, recordingsPath, orientationSuffix = "", 
	packageName = null, frameSize = "2048";
	private int voiceTrigger, averageHighVolume, iconSize, screenWidth, screenHeight, frameIndex, highVolumeTotal, highVolumeCount;
	private float speedFactor, pitchFactor, speedShift, pitchShift, volume, extraFloat, textSize;
	private boolean busy, valueRepeating, splashBlink, playbackReady, firstRun = true, useRobotProcessing;
	private AnimationDrawable robotAnimation;
	private AsyncPlayer soundPlayer;


	// ***** dialog objects *****
	private Dialog saveFinalDialog, saveEditDialog, viewRecordingsDialog, 
	triggerDialog, waitDialog, volumeDialog;

	// ***** UI view objects *****
	private Button recordButton, playButton;
	private ImageView talkImage, listenImage, backImage, robot1Icon, robot2Icon, robot3Icon, robot4Icon, robot5Icon, robot6Icon,
	robot7Icon, robot8Icon, robot9Icon, robot10Icon, robot11Icon, robot12Icon, robot14Icon, robot15Icon, robot16Icon, robot17Icon;
	private static TextView pitchValueText, speedValueText, valueSplashText;
	private TextView processingText, pitchMinusText, pitchPlusText, pitchLabelText, speedLabelText, speedMinusText, speedPlusText;
	private LinearLayout adLayout, pitchLayout, pitchDownLayout, pitchUpLayout, speedLayout, speedDownLayout, speedUpLayout;
	private ScrollView leftButtonsScroll, rightButtonsScroll;
	private RelativeLayout mainLayout;

	// ***** helper objects *****
	private Context appContext = this;
	private SQLiteDatabase database;
	private Cursor cursor;
	private myPitchAudio pitchAudio;
	private RecordingList recordingsList;
	private myRobot robot;
	private AdView bannerAd;
	private WavRecorder voiceRecorder;
	private InterstitialAd interstitial;
	private MediaPlayer firstMediaPlayer, secondMediaPlayer;
	SharedPreferences prefs; // stores app persistent data
	private Timer flashTimer, outterTimer;
	private TimerTask flashTask, outterTask;
	private CountDownTimer myTimer;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}


	protected void onResume() {
		// in production builds the splash screen is shown first
		if (appContext.getString(R.string.production).equals("yes")) {
			if(packageName == null && prefs.getBoolean("splashshown", false) == false) { // false splash not yet been shown
				// The flag is committed before the splash starts, so when this activity resumes
				// after the splash the else branch runs initializeSession.
				prefs.edit().putBoolean("splashshown", true).commit(); // mark as shown before opening the splash screen
				Intent x = new Intent(this,Splash.class);
				startActivity(x);
			}
			else {
				// splashshown == true
				initializeSession();
			}
		} else {
			// not a production build
			initializeSession(); 
		}
		super.onResume();

	} // public void onResume() {




	private void initializeSession() {
		/**
		 * Sets up the screen only once, the first time the activity resumes without opening the splash screen.
		 */
		if(packageName == null) { // first time running on starting up fresh
			// The layout must be set before setupBannerAd and bindViews look up views.
			setContentView(R.layout.form1);
			
			packageName = getApplicationContext().getPackageName();
			filesPath = Environment.getExternalStorageDirectory().getPath() + "/voice changer/files/";
			recordingsPath = Environment.getExternalStorageDirectory().getPath() + "/voice changer/recordings/";
			recordingPath = filesPath+"recordedin.wav";
			// restore the last used robot
			robotName = prefs.getString("robotname", "robot1");
			// load persistent data
			highVolumeTotal =  prefs.getInt("highvolumetotal", 0);
			highVolumeCount =  prefs.getInt("highvolumecntr", 0);
			// Averaging is skipped when the count is 0, which avoids dividing by zero on the first
			// run.
			if(highVolumeCount > 0)
				averageHighVolume =  highVolumeTotal / highVolumeCount;
			
			useRobotProcessing = true; // initially set to yes
			// prepareRecordingDir needs filesPath and packageName, which are set above.
			prepareRecordingDir();
			setupBannerAd();
			voiceRecorder = new WavRecorder(true,MediaRecorder.AudioSource.VOICE_RECOGNITION,44100,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
			robot = new myRobot();
			pitchAudio = new myPitchAudio();
			// Screen size must be known before bindViews, because layoutSizes uses it.
			readDisplayMetrics();
			bindViews();
			// The wait screen hides adLayout and later animates the bound panels, so it runs after
			// setupBannerAd and bindViews.
			showWaitScreen();
			setupListeners();
			initSoundPlayer();
			
			
			// Clearing the flag here means the next start of a production build opens the splash
			// screen again, even when onDestroy does not run; later resumes skip it once set up.
			prefs.edit().putBoolean("splashshown", false).commit();
			setupInterstitialAd();
			
		} // initialization code
	}

	
	
	private void setupInterstitialAd() {
		this.interstitial = new InterstitialAd(this);
		this.interstitial.setAdUnitId(getResources().getString(R.string.admob_is_id));
		this.interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				finish(); // exit the app after the interstitial
			}
			
			@Override
			public void onAdFailedToLoad(int error) {	}
			@Override
			public void onAdLoaded() {}
			@Override
			public void onAdOpened() {}
			@Override
			public void onAdLeftApplication() {}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		this.interstitial.loadAd(adRequest);

	}


	private void initSoundPlayer() {
		// instantiate the sound player for button tones
		this.soundPlayer = new AsyncPlayer("myPlayer");
	}
	
	
	protected void processRecording() {


		try {

			// playbackReady is set true by the recorder's completion callback just before this
			// call, and set false again when pitchAudio reports that playback has finished.
			if(this.playbackReady) {
				// if everything is not ready then the output file will be corrupted - fall through

				final String outputFile1 = filesPath+robotName+"_1.wav"; // output file robotized file
				final String outputFile2 = filesPath+robotName+"_2.wav"; // output file final

				// OK ready to process the incoming request
				Thread thread = new Thread(new Runnable(){	
					public void run() {
						// setRobotEffects has already set useRobotProcessing, the shifts and
						// frameSize for the current robot, because the record button calls it
						// before recording starts.
						if (useRobotProcessing) {
							runOnUiThread(new Runnable() { public void run() {
								// display a flashing processing message to the user
								startFlashTimer();
							}});
							// robotize the recording into the first output file
							robot.sendCommand(recordingPath, outputFile1, filesPath+"."+robotName+".png", frameSize);
				
							// can't run the following method on anything other than the main thread
							runOnUiThread(new Runnable() { public void run() {
								cancelFlashTimer();
								// The text is hidden after cancelling because the last blink may
								// have left it visible.
								processingText.setVisibility(View.INVISIBLE);
							}});

						} else {
							// Without robot processing the raw recording becomes the _1 file, so
							// recordedin.wav is consumed. A failed rename is not reported, and the
							// existing _1 file is then processed.
							File sourceFile = new File(recordingPath);
							sourceFile.renameTo(new File(filesPath+robotName+"_1.wav"));
						}

						// now apply pitch, speed and volume to the resulting file and play it
						pitchAudio.processFile(	44100, 
								1, 
								speedFactor,
								speedShift,
								pitchFactor,
								pitchShift,
								volume, 
								outputFile1,
								outputFile2,
								true,
								talkImage);


					}
				}); // run method
				thread.start();
			}
		} catch (Exception e) {
		}

	}

	

	private void bindViews() {
		// bind views to local variables
		this.mainLayout = (RelativeLayout) findViewById(R.id.MainRLO);
		this.mainLayout.setSoundEffectsEnabled(false);

		this.recordButton = (Button) findViewById(R.id.f2_Body_RecordButton);
		this.recordButton.setSoundEffectsEnabled(false);
		this.playButton = (Button) findViewById(R.id.f2_Head_PlayButton);
		this.playButton.setSoundEffectsEnabled(false);

		this.pitchLayout = (LinearLayout) findViewById(R.id.f2_PitchLLO);
		this.pitchDownLayout = (LinearLayout) findViewById(R.id.f2_PitchLLO1);
		this.pitchUpLayout = (LinearLayout) findViewById(R.id.f2_PitchLLO3);
		this.speedLayout = (LinearLayout) findViewById(R.id.f2_SpeedLLO);
		this.speedDownLayout = (LinearLayout) findViewById(R.id.f2_SpeedLLO1);
		this.speedUpLayout = (LinearLayout) findViewById(R.id.f2_SpeedLLO3);

		pitchValueText = (TextView) findViewById(R.id.f2_PitchValueTV);
		speedValueText = (TextView) findViewById(R.id.f2_SpeedValueTV);
		this.pitchPlusText = (TextView) findViewById(R.id.f2_PitchPlusTV);
		this.pitchLabelText = (TextView) findViewById(R.id.f2_PitchTextTV);
		this.pitchMinusText = (TextView) findViewById(R.id.f2_PitchMinusTV);
		this.speedPlusText = (TextView) findViewById(R.id.f2_SpeedPlusTV);
		this.speedMinusText = (TextView) findViewById(R.id.f2_SpeedMinusTV);
		this.speedLabelText = (TextView) findViewById(R.id.f2_SpeedTextTV);
		valueSplashText = (TextView) findViewById(R.id.f2_PitchSpeedSplashTV);
		this.processingText = (TextView) findViewById(R.id.f2_ProcessingTV);

		// scrollable control layout stuff
		this.robot1Icon = (ImageView) findViewById(R.id.f2_Robot1IconIV);
		this.robot2Icon = (ImageView) findViewById(R.id.f2_Robot2IconIV);
		this.robot3Icon = (ImageView) findViewById(R.id.f2_Robot3IconIV);
		this.robot4Icon = (ImageView) findViewById(R.id.f2_Robot4IconIV);
		this.robot5Icon = (ImageView) findViewById(R.id.f2_Robot5IconIV);
		this.robot6Icon = (ImageView) findViewById(R.id.f2_Robot6IconIV);
		this.robot7Icon = (ImageView) findViewById(R.id.f2_Robot7IconIV);
		this.robot8Icon = (ImageView) findViewById(R.id.f2_Robot8IconIV);
		this.robot9Icon = (ImageView) findViewById(R.id.f2_Robot9IconIV);
		this.robot10Icon = (ImageView) findViewById(R.id.f2_Robot10IconIV);
		this.robot11Icon = (ImageView) findViewById(R.id.f2_Robot11IconIV);
		this.robot12Icon = (ImageView) findViewById(R.id.f2_Robot12IconIV);
		
		this.robot14Icon = (ImageView) findViewById(R.id.f2_Robot14IconIV);
		this.robot15Icon = (ImageView) findViewById(R.id.f2_Robot15IconIV);
		this.robot16Icon = (ImageView) findViewById(R.id.f2_Robot16IconIV);
		this.robot17Icon = (ImageView) findViewById(R.id.f2_Robot17IconIV);

		this.leftButtonsScroll = (ScrollView) findViewById(R.id.f2_LeftButtonsScrollView);
		this.rightButtonsScroll = (ScrollView) findViewById(R.id.f2_RightButtonsScrollView);
		this.listenImage = (ImageView) findViewById(R.id.f2_imageview);
		this.talkImage = (ImageView) findViewById(R.id.f2_imageview2);
		this.backImage = (ImageView) findViewById(R.id.f2_imageview3);

		// restore data from last robot used
		loadPitchSpeed(); // restore pitch and speed for this robot from persistent storage
		
		
		// The trigger defaults to 5, and the trigger dialog keeps it within 2..50.
		voiceTrigger = prefs.getInt("voicetrigger", 5); // restore voice trigger
		// Volume defaults to 4 and moves in whole steps within 0..5, stored as a float.
		volume = prefs.getFloat("volume", 4); // restore the volume setting
		
		// switch around the button and image size here
		layoutSizes();
		// Landscape uses orientationSuffix, which is always "", giving names like "robot3_back".
		// Portrait uses "robot3_p_back".
		if (screenWidth > screenHeight) {
			this.backImage.setImageResource(getResources().getIdentifier(robotName+orientationSuffix+"_back","drawable", packageName));
		} else {
			this.backImage.setImageResource(getResources().getIdentifier(robotName+"_p"+"_back","drawable", packageName));
		}
		this.talkImage.setBackgroundResource(getResources().getIdentifier(robotName+orientationSuffix+"_talk","drawable", packageName));

		refreshRobotImages();

	}

	
	
	private void loadPitchSpeed() {
		// bind to preferences related to the pitch and speed values of the active robot

		// init pitch
		pitchValueText.setText(String.valueOf(prefs.getInt(robotName+"pitch", 0)));
		// init speed
		speedValueText.setText(String.valueOf(prefs.getInt(robotName+"speed", 0)));
		this.speedFactor = stepToFactor(prefs.getInt(robotName+"speed", 0));
		this.pitchFactor = stepToFactor(prefs.getInt(robotName+"pitch", 0));
		updateValueColors();

	}


	private void startListening(int halleluyah) {
		// start recording into the input file
		try {
			if(this.voiceRecorder.isStopped()) {
				if(this.voiceRecorder != null) {
					this.voiceRecorder.startRecording(
							this.recordingPath, 
							true,
							this.voiceTrigger, // trigger
							5000);
				}
			} 


		} catch (Exception e) {
		}
	}

	
	
	private void scheduleAutoStop() {
		// stop the recording after three seconds if nothing has been heard
		try {
			// With both values at 3000 ms the timer calls onFinish once, three seconds after the
			// record tap.
			new CountDownTimer(3000, 3000) {
				public void onTick(long millisUntilFinished) {}

				public void onFinish() {
					// while recording, or after a recording that could not start, if there is
					// silence then stop the recording
					if(voiceRecorder != null){
						// A recording that has picked up audio is left running. Its own completion
						// callback ends it and starts processing.
						if(!voiceRecorder.hasAudio()){
							// nothing heard, stop the recording
							voiceRecorder.stop();
							busy = false;
							animateListenEnd(false);
						}
					}
				}
			}.start();
		} catch (Exception e) {
		}
	}
	

	
	private void setupListeners() {
		
		// listener to reset button depressed graphic when completed file playing
		this.pitchAudio.setListener(new myPitchAudio.CompletionCallback() {
			@Override
			public void onFinished(boolean success) {
				// pitchAudio calls back from its worker thread, so all view and flag changes are
				// posted to the UI thread.
				runOnUiThread(new Runnable() { public void run() {
					cancelResetTimer();
					playbackReady = false;
					
					final Timer hideTimer = new Timer();
					TimerTask hideTask = new TimerTask() {
						public void run() {
							hideTimer.cancel(); // its thread ends after this one task
							runOnUiThread(new Runnable() { public void run() {
								talkImage.setVisibility(View.INVISIBLE); // turn off image of mouth wide open
							}});
						}
					};

					// The open-mouth image is hidden 500 ms after playback ends. busy is cleared
					// at the same moment, so a new tap cannot start before the image is gone.
					hideTimer.schedule(hideTask,500);

					new CountDownTimer(500, 500) {
						public void onTick(long millisUntilFinished) {}

						public void onFinish() {
							busy = false;
						}
					}.start();




				}});
				
			}
		});


		this.voiceRecorder.setListener(new WavRecorder.RecordingCallback() {
			@Override
			public void onComplete() {
				runOnUiThread(new Runnable() { public void run() {
					// This must be set before processRecording, which does nothing while it is
					// false.
					playbackReady = true;
					// start processing the input .wav file and play it back
					processRecording(); 
					// close the robot's eyes again
					animateListenEnd(true);
				}});
			}
		});
		/////////////////////////
		// pitch and speed buttons
		/////////////////////////

		pitchDownLayout.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Direction codes: 1 is pitch minus, 2 pitch plus, 3 speed minus, 4 speed plus.
				// Returning true consumes ACTION_DOWN, so the same view goes on to receive
				// ACTION_UP or ACTION_CANCEL.
				handleValueTouch(1,v,event);
				return true;
			}
		});


		pitchUpLayout.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				handleValueTouch(2,v,event);
				return true;
			}
		});


		speedDownLayout.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				handleValueTouch(3,v,event);
				return true;
			}
		});


		speedUpLayout.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				handleValueTouch(4,v,event);
				return true;
			}
		});




		this.recordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// busy blocks overlapping recordings and playbacks. It is cleared 500 ms after
				// playback finishes, or by the auto stop when nothing was heard.
				if(!busy) {
					busy = true;
					// This must run before recording so the processing thread sees the current
					// robot's settings.
					setRobotEffects(robotName);

					startListening(0);


					scheduleAutoStop(); // stop listening automatically if nothing is heard
					animateListenStart(); // animate the display to show that we are now busy
				}
			}
		});

		this.playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!busy) {
					busy = true;
					// Replay reprocesses the existing _1 file with the current pitch, speed and
					// volume, so changes made since the last recording take effect.
					setRobotEffects(robotName);
					Thread thread = new Thread(new Runnable(){	
						public void run() {
							// play back the same recording with effects all over again
							String outputFile1 = filesPath+robotName+"_1.wav"; // output file
							String outputFile2 = filesPath+robotName+"_2.wav"; // output file
							pitchAudio.processFile(
									44100, 
									1,
									speedFactor,
									speedShift,
									pitchFactor,
									pitchShift,
									volume, 
									outputFile1,
									outputFile2,
									true,
									talkImage);
						}
					}); // run method
					thread.start();
				}
			}
		});



		/////////////////////////////////////////////////////
		// save and edit stuff for the active robot
		////////////////////////////////////////////////////	
		this.recordButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showSaveEditDialog();
				// Returning true consumes the long press, so the click listener does not also run
				// when the finger lifts.
				return true;
			}
		});

		this.playButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showSaveEditDialog();
				return true;
			}
		});		



		/////////////////////////
		// select different robots
		/////////////////////////

		this.robot1Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot1");
			}
		});

		this.robot2Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot2");
			}
		});

		this.robot3Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot3");
			}
		});

		this.robot4Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot4");
			}
		});	

		this.robot5Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot5");
			}
		});

		this.robot6Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot6");
			}
		});

		this.robot7Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot7");
			}
		});

		this.robot8Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot8");
			}
		});		
		

		this.robot9Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot9");
			}
		});

		this.robot10Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot10");
			}
		});

		this.robot11Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot11");
			}
		});

		this.robot12Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot12");
			}
		});

		this.robot14Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot14");
			}
		});

		this.robot15Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot15");
			}
		});

		this.robot16Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot16");
			}
		});

		this.robot17Icon.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				selectRobot("robot17");
			}
		});




	} // setupListeners




	
	protected void setRobotEffects(String robot) {


		// Every field is reset first so settings from the previously selected robot never carry
		// over.
		this.useRobotProcessing = true; // default to true so the recording is robotized
		this.speedShift = 0.0f;
		this.pitchShift = 0.0f;
		this.frameSize = "2048";

		// Robot 15 is a plain copy with no shifts. Robot 7 is faster and higher, robot 8 slower
		// and lower. Only robot 17 uses a 4096 frame size.
		if (robot.equals("robot15")) {
			this.useRobotProcessing = false;
			this.speedShift = 0.0f;
			this.pitchShift = 0.0f;
		}
		else
		if (robot.equals("robot7")) {
			this.useRobotProcessing = false;
			this.speedShift = 0.4f;
			this.pitchShift = 1.0f;
		}
		else
		if (robot.equals("robot8")) {
			this.useRobotProcessing = false;
			this.speedShift = -0.4f;
			this.pitchShift = -0.4f;
		}
		else
		if (robot.equals("robot17"))
			this.frameSize = "4096";

	}




	private void showSaveEditDialog() {
		// show a dialog with the options
		// save, edit selected, edit all, trigger level, volume
		this.saveEditDialog = new Dialog(this.appContext);
		this.saveEditDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.saveEditDialog.setContentView(R.layout.form1_dl_saveedit);
		this.saveEditDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.saveEditDialog.setCanceledOnTouchOutside(true);

		Button doneButton = (Button) this.saveEditDialog.findViewById(R.id.f1_DLO_SaveEdit_DoneButton);
		Button saveButton = (Button) this.saveEditDialog.findViewById(R.id.f1_DLO_SaveEdit_SaveButton);
		Button editButton = (Button) this.saveEditDialog.findViewById(R.id.f1_DLO_SaveEdit_EditButton);
		Button editAllButton = (Button) this.saveEditDialog.findViewById(R.id.f1_DLO_SaveEdit_EditAllButton);
		Button voiceOptions = (Button) this.saveEditDialog.findViewById(R.id.f1_DLO_SaveEdit_VoiceOptions);
		Button volumeButton = (Button) this.saveEditDialog.findViewById(R.id.f1_DLO_SaveEdit_Volume);
		TextView edit = (TextView) this.saveEditDialog.findViewById(R.id.f1_DLO_SaveEdit_TextView);
		doneButton.setTextSize(this.textSize);
		saveButton.setTextSize(this.textSize);
		editButton.setTextSize(this.textSize);
		editAllButton.setTextSize(this.textSize);
		edit.setTextSize(this.textSize);
		volumeButton.setTextSize(this.textSize);
		voiceOptions.setTextSize(this.textSize);

		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// close the dialog
				saveEditDialog.dismiss();
			}
		});

		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// close the dialog
				showRecordingsDialog(robotName);
				saveEditDialog.dismiss();
			}
		});


		editAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// close the dialog
				showRecordingsDialog("");
				// An empty name lists the recordings of all robots.
				saveEditDialog.dismiss();
			}
		});

		voiceOptions.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// close the dialog
				showTriggerDialog();
				saveEditDialog.dismiss();
			}
		});


		volumeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// close the dialog
				showVolumeDialog();
				saveEditDialog.dismiss();
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The _2 file exists only after at least one processFile run for this robot.
				if (new File(filesPath+robotName+"_2.wav").exists()) {
					// good, proceeed
					showSaveDialog();// run the dialog and all the logic in one place
					saveEditDialog.dismiss();
				}
				else	
				{// error don't have file yet
					// This disables the button only in this dialog instance; the next dialog is
					// built fresh with the button enabled.
					saveButton.setEnabled(false);

					// create the toast
					Toast toast = Toast.makeText(appContext, "No recording to save.\nTouch robot's belly to record.", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					TextView v2 = (TextView) toast.getView().findViewById(android.R.id.message);
					v2.setTextColor(Color.YELLOW);
					toast.show();

				}

			}
		});


		this.saveEditDialog.show();
		LinearLayout ll = (LinearLayout)saveEditDialog.findViewById(R.id.f1_DLO_SaveEdit_MainLLO);
		applyTypeface(ll);
	} // end of showSaveEditDialog

	
	private void showRecordingsDialog(String subDirectoryName) {
		
		
		// show the saved recordings of one robot, or of all robots when the name is empty
		this.viewRecordingsDialog = new Dialog(this.appContext);
		this.viewRecordingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.viewRecordingsDialog.setContentView(R.layout.form1_dl_viewrecordings);
		this.viewRecordingsDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.viewRecordingsDialog.setCanceledOnTouchOutside(true);
		TextView aTextView = (TextView) this.viewRecordingsDialog.findViewById(R.id.f1_DLO_EditRecordings_TextView);
		Button doneButton = (Button) this.viewRecordingsDialog.findViewById(R.id.f1_DLO_EditRecordings_DoneButton);
		aTextView.setTextSize(this.textSize);
		doneButton.setTextSize(this.textSize);

		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// close the dialog and the list's cursor
				viewRecordingsDialog.dismiss();
				recordingsList.closeCursor();
				showSaveEditDialog();
			}
		});
		
      
		this.viewRecordingsDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// The cursor owned by the list is released when the dialog is cancelled by back or
				// an outside touch.
				recordingsList.closeCursor();
			}
		});
		

		ListView listView = (ListView) this.viewRecordingsDialog.findViewById(R.id.f1_DLO_EditRecordings_listView);
		this.recordingsList = new RecordingList(appContext, listView,recordingsPath, subDirectoryName);
		this.viewRecordingsDialog.show();

		LinearLayout ll = (LinearLayout)this.viewRecordingsDialog.findViewById(R.id.f1_DLO_SaveEdit_MainLLO);
		applyTypeface(ll);
	}
	
	
	private void showSaveDialog() {
		// show save file dialog
		this.saveFinalDialog = new Dialog(this.appContext);
		this.saveFinalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.saveFinalDialog.setContentView(R.layout.form1_dl_savefinal);
		this.saveFinalDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.saveFinalDialog.setCanceledOnTouchOutside(true);
		LinearLayout ll = (LinearLayout)this.saveFinalDialog.findViewById(R.id.f1_DLO_Save_LLO);
		final EditText filename = (EditText) this.saveFinalDialog.findViewById(R.id.f1_DLO_Save_FileNameET);
		TextView edit = (TextView) this.saveFinalDialog.findViewById(R.id.f1_DLO_Save_TextView);
		TextView edit1 = (TextView) this.saveFinalDialog.findViewById(R.id.f1_DLO_Save_TextView2);

		Button clearButton = (Button) this.saveFinalDialog.findViewById(R.id.f1_DLO_Save_ClearTextView);
		Button saveButton = (Button) this.saveFinalDialog.findViewById(R.id.f1_DLO_Save_SaveButton);
		Button doneButton = (Button) this.saveFinalDialog.findViewById(R.id.f1_DLO_Save_DoneButton);

		CheckBox cb1 = (CheckBox) this.saveFinalDialog.findViewById(R.id.f1_DLO_Save_RingToneCB);
		CheckBox cb2 = (CheckBox) this.saveFinalDialog.findViewById(R.id.f1_DLO_Save_NotificationCB);
		CheckBox cb3 = (CheckBox) this.saveFinalDialog.findViewById(R.id.f1_DLO_Save_AlarmCB);
		CheckBox cb4 = (CheckBox) this.saveFinalDialog.findViewById(R.id.f1_DLO_Save_MusicCB);
		edit.setTextSize(this.textSize);
		edit1.setTextSize(this.textSize);
		clearButton.setTextSize(this.textSize);
		saveButton.setTextSize(this.textSize);
		doneButton.setTextSize(this.textSize);
		cb1.setTextSize(this.textSize);
		cb2.setTextSize(this.textSize);
		cb3.setTextSize(this.textSize);
		cb4.setTextSize(this.textSize);

		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				filename.setText("");
			}
		});
		filename.setText(robotName);

		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// close the dialog
				saveFinalDialog.dismiss();
				showSaveEditDialog();
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Spaces and tabs are stripped only for this check, so a name made only of blanks
				// is rejected. The name itself goes into the path unchanged.
				if(filename.getText().toString().replace(" ", "").replace("\t", "").equals("")) {
					// invalid file name, do not process
					// create the toast
					Toast toast = Toast.makeText(appContext, "enter a filename", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					TextView v2 = (TextView) toast.getView().findViewById(android.R.id.message);
					v2.setTextColor(Color.YELLOW);
					toast.show();
				} else {
					// proceed, valid file name to save as
					// the dialog stays open when the copy failed
					if(saveRecordingFile(saveFinalDialog,filename) == 0) saveFinalDialog.dismiss();
				}

			}
		});



		// show the dialog
		this.saveFinalDialog.show();
		// scan the dialog heirarchy and set the desired font and properties
		ll = (LinearLayout)this.saveFinalDialog.findViewById(R.id.f1_DLO_Save_MainLLO);
		applyTypeface(ll);
	}

	
	private int saveRecordingFile(Dialog dialog, EditText editText) {
		
		// The target is recordings/<robot>/<name>.wav, for example "recordings/robot3/hello.wav".
		// An existing file is noted before copying because the copy overwrites it.
		String folderName = this.recordingsPath+robotName+"/"+editText.getText().toString()+".wav";
		boolean exists = (new File(folderName)).exists();

		File newFolder = new File(this.recordingsPath+robotName +"/");
		boolean found = newFolder.exists();
		// mkdirs creates the per-robot folder, along with the recordings folder if needed.
		if(!found) {
			found = newFolder.mkdirs();
		}
		if(found) { // let's try to write the file

			try (InputStream in = new FileInputStream(filesPath+robotName+"_2.wav");
					FileOutputStream out = new FileOutputStream(folderName)) {

				// copy the final recording to the recordings folder
				byte[] buffer = new byte[16384];

				while(true)	{
					int read = in.read(buffer);
					if (read == -1) {
						break;
					}
					// and write it back out again in the desired target folder
					out.write(buffer, 0, read);
				}
				in.close();


				out.flush();
				out.close();


				// create the toast
				Toast toast = Toast.makeText(appContext, "file saved to /voice changer/recordings/", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				TextView v2 = (TextView) toast.getView().findViewById(android.R.id.message);
				v2.setTextColor(Color.YELLOW);
				toast.show();


			} catch (Exception e) {
				// for example a name holding a path separator, or full storage
				Toast.makeText(appContext, "file not saved", Toast.LENGTH_LONG).show();
				return -1;
			}

			// Only a file that did not exist before is added to the media store. Overwriting keeps
			// the earlier entry and its ringtone, notification, alarm and music flags.
			if(!exists) { // add a new file to the media store
				/////////////////////////////////////////////
				// add file to media index 
				/////////////////////////////////////////////
				File newFile = new File(folderName);
				if (newFile.exists()) {
					CheckBox s0 = (CheckBox) dialog.findViewById(R.id.f1_DLO_Save_RingToneCB);
					CheckBox s1 = (CheckBox) dialog.findViewById(R.id.f1_DLO_Save_NotificationCB);
					CheckBox s2 = (CheckBox) dialog.findViewById(R.id.f1_DLO_Save_AlarmCB);
					CheckBox s3 = (CheckBox) dialog.findViewById(R.id.f1_DLO_Save_MusicCB);

					ContentValues values = new ContentValues();
					ContentResolver contentResolver = getContentResolver();
					values.put(MediaStore.MediaColumns.DATA, newFile.getAbsolutePath());
					values.put(MediaStore.MediaColumns.TITLE, editText.getText().toString());
					values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
					values.put(MediaStore.Audio.Media.SIZE, newFile.length());
					values.put(MediaStore.Audio.Media.IS_RINGTONE, s0.isChecked());
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, s1.isChecked());
					values.put(MediaStore.Audio.Media.IS_ALARM, s2.isChecked());
					values.put(MediaStore.Audio.Media.IS_MUSIC, s3.isChecked());
					values.put(MediaStore.Audio.Media.IS_PODCAST, false);

					Uri uri = MediaStore.Audio.Media.getContentUriForPath(
							newFile.getAbsolutePath());
					contentResolver.insert(uri, values);
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.fromFile(newFile)));
				}
			}
		}

		// Returns 0, or -1 when the copy failed.
		return 0;
	}
	

	private void selectRobot(String robot) {
		// robot x has been selected, ignored while busy

		if(!busy) {

			robotName = robot;

			// display the robot image
			if(screenWidth>screenHeight) {
				this.backImage.setImageResource(getResources().getIdentifier(robotName+orientationSuffix+"_back","drawable", packageName));
			} else {
				this.backImage.setImageResource(getResources().getIdentifier(robotName+"_p"+"_back","drawable", packageName));
			}

			this.talkImage.setBackgroundResource(getResources().getIdentifier(robotName+orientationSuffix+"_talk","drawable", packageName));


			this.refreshRobotImages();


			// The choice is persisted so initializeSession restores this robot on the next start.
			prefs.edit().putString("robotname", robotName).commit();
			loadPitchSpeed(); // restore pitch and speed for this robot
		}

	}




	private void refreshRobotImages() {
		// called when new robot preference has been either assigned or restored
		// display animated robot graphics, if not same robot that is currently animating

		if(!lastRobotName.equals(robotName)) {
			// new robot has been selected
			lastRobotName = robotName;
			// release the frames of the previous animation
			this.robotAnimation = (AnimationDrawable) this.listenImage.getBackground();
			// The old frames' bitmaps are recycled and their callbacks detached before they are
			// replaced. Recycled bitmaps cannot be drawn again, so the old drawable is never
			// reused once the new one is set below.
			if(this.robotAnimation != null) {
				this.robotAnimation.stop();
				////////////////////////////////////////
				int numFrames = this.robotAnimation.getNumberOfFrames();
				for (int i = 0; i < numFrames; i++) {
					Drawable frame = this.robotAnimation.getFrame(i);
					if (frame instanceof BitmapDrawable) {
						((BitmapDrawable)frame).getBitmap().recycle();
					}
					frame.setCallback(null);
				}

				this.robotAnimation.setCallback(null);
				System.gc();
				////////////////////////////////////////
			} // robotAnimation != null
			
			// The new animation always has 4 frames of 33 ms and plays once. animateListenStart
			// and animateListenEnd step through indices 0..3 by hand.
			this.listenImage.setBackgroundDrawable(this.buildRobotAnimation(robotName)); // set up the 4 frame animation
			this.robotAnimation = (AnimationDrawable) this.listenImage.getBackground();
			this.robotAnimation.selectDrawable(0); // displays the first frame
		} // lastRobotName.equals(robotName)

	}

	
	private void animateListenStart() {
		// display all 4 frames at 33ms intervals
		// last frame will remain for duration of recording

		this.frameIndex = 0; // reset to zero
		// Frame 0 is shown at once. The 33 ms ticks then show frames 1, 2 and 3, and the remaining
		// ticks of the 400 ms leave frame 3 on screen for the rest of the recording.
		this.robotAnimation.selectDrawable(this.frameIndex++); // select the first image

		new CountDownTimer(400, 33) {
			public void onTick(long millisUntilFinished) {
				if (frameIndex<=3) {
					robotAnimation.selectDrawable(frameIndex++);
				}
			} 
			public void onFinish() {}
		}.start();

	}



	private void animateListenEnd(boolean clippedEnd) {
		// display all 4 frames backwards at 33ms intervals starting from the last frame

		this.frameIndex = 3;
		// Frame 3 is shown first, then the ticks show 2, 1 and 0. The index is clamped at 0 for
		// the extra ticks of the 200 ms, and onFinish forces frame 0 in any case.
		this.robotAnimation.selectDrawable(this.frameIndex--); // restart from last frame

		new CountDownTimer(200, 33) {
			public void onTick(long millisUntilFinished) {
				if(frameIndex<0) {
					frameIndex = 0;
				}
				robotAnimation.selectDrawable(frameIndex--);
			} 
			public void onFinish() {
				robotAnimation.selectDrawable(0);
			}
		}.start();
	}

	
	
	private void handleValueTouch(int direction, View v, MotionEvent event) {
		/**
                handleValueTouch is called when one of the pitch or speed plus or minus buttons has been touched.
                    ACTION_DOWN starts repeating the value change for up to 20 seconds.
                    ACTION_UP stops it, updates the colors and stores the new value.
                    ACTION_CANCEL only stops it.
		 */
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			if (direction==1) // minus pitch
			{
				if (myTimer!=null) myTimer.cancel();
				// Clearing the flag before the call makes startValueRepeat always build a new
				// timer for a fresh press.
				this.valueRepeating = false;
				startValueRepeat(this.pitchValueText,0,1);

			} else if (direction==2) // plus pitch
			{
				this.valueRepeating = false;
				startValueRepeat(this.pitchValueText,1,1);

			} else if (direction==3) // minus speed
			{
				this.valueRepeating = false;
				startValueRepeat(this.speedValueText,0,0);
			} else if (direction==4) // plus speed
			{
				this.valueRepeating = false;
				startValueRepeat(this.speedValueText,1,0);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			valueSplashText.setVisibility(View.INVISIBLE);
			if (myTimer!=null) {
				myTimer.cancel();
			}
			this.valueRepeating = false;
			break;

		case MotionEvent.ACTION_UP:
			valueSplashText.setVisibility(View.INVISIBLE);
			if (myTimer!=null) {
				myTimer.cancel();
			}
			this.valueRepeating = false;
		    // Directions 1 and 2 are pitch, 3 and 4 are speed. The factor and the per-robot
		    // preference change only on ACTION_UP. After a cancelled press the displayed value can
		    // therefore differ from the stored one until the next release.
		    if (direction<=2) {
		    	// pitch was changed
				this.updateValueColors();
				int pitch = Integer.valueOf(this.pitchValueText.getText().toString());
				this.pitchFactor = stepToFactor(pitch);
				prefs.edit().putInt(robotName+"pitch",pitch).commit();
		    } else {
		    	// speed was changed
				this.updateValueColors();
				int speed = Integer.valueOf(this.speedValueText.getText().toString());
				this.speedFactor = stepToFactor(speed);
				prefs.edit().putInt(robotName+"speed",speed).commit();
		    }
			break;
		} // switch

	}



	private void updateValueColors() {

		int value = Integer.valueOf(this.pitchValueText.getText().toString());
		if(value<0) {
			this.pitchValueText.setTextColor(getResources().getColor(R.color.Red));
		} else if(value>0) {
			this.pitchValueText.setTextColor(getResources().getColor(R.color.LimeGreen));
		} else {
			this.pitchValueText.setTextColor(getResources().getColor(R.color.DarkGray));
		}


		value = Integer.valueOf(this.speedValueText.getText().toString());
		if(value<0) {
			this.speedValueText.setTextColor(getResources().getColor(R.color.Red));
		} else if(value>0) {
			this.speedValueText.setTextColor(getResources().getColor(R.color.LimeGreen));
		} else {
			this.speedValueText.setTextColor(getResources().getColor(R.color.DarkGray));
		}

	}


	/**
	 * Maps a step of -8..19 to a factor of 1.0 + 0.1 per step. For example, 5 gives 1.5, -3 gives
	 * 0.7 and 0 gives 1.0. Any step outside the listed cases falls through and returns 0.0.
	 */
	private float stepToFactor(int selected) {
		// convert the selected step value to a pitch or speed factor
		float myFactor = (float) 0.0;
		switch(selected) {
		case -9: myFactor = (float) -0.1; break;
		case -8: myFactor = (float) 0.2; break;
		case -7: myFactor = (float) 0.3; break;
		case -6: myFactor = (float) 0.4; break;
		case -5: myFactor = (float) 0.5; break;
		case -4: myFactor = (float) 0.6; break;
		case -3: myFactor = (float) 0.7; break;
		case -2: myFactor = (float) 0.8; break;
		case -1: myFactor = (float) 0.9; break;
		case 0: myFactor = (float) 1.0; break;
		case 1: myFactor = (float) 1.1; break;
		case 2: myFactor = (float) 1.2; break;
		case 3: myFactor = (float) 1.3; break;
		case 4: myFactor = (float) 1.4; break;
		case 5: myFactor = (float) 1.5; break;
		case 6: myFactor = (float) 1.6; break;
		case 7: myFactor = (float) 1.7; break;
		case 8: myFactor = (float) 1.8; break;
		case 9: myFactor = (float) 1.9; break;
		case 10: myFactor = (float) 2.0; break;
		case 11: myFactor = (float) 2.1; break;
		case 12: myFactor = (float) 2.2; break;
		case 13: myFactor = (float) 2.3; break;
		case 14: myFactor = (float) 2.4; break;
		case 15: myFactor = (float) 2.5; break;
		case 16: myFactor = (float) 2.6; break;
		case 17: myFactor = (float) 2.7; break;
		case 18: myFactor = (float) 2.8; break;
		case 19: myFactor = (float) 2.9; break;
		} // end of switch

		return myFactor;
	} // stepToFactor()


	private void startValueRepeat(final TextView valueView,final int direction,final int repeat) {
		if (myTimer!=null) {
			myTimer.cancel();
		}
		if(!this.valueRepeating) { // this is running in the UI thread
			this.valueRepeating = true;
			// This runs for up to 20 s with a step every 250 ms, so holding a button changes the
			// value by about 4 per second. Going from 0 to 19 takes under 5 s. The first step is
			// applied as soon as the timer starts.
			myTimer = new CountDownTimer(20000, 250) {
				public void onTick(long millisUntilFinished) {
					// *** repeatTimer.onTick ***			
					int value = Integer.valueOf(valueView.getText().toString());
					if(direction == 0) {
						// The step range is clamped to -8..19, which keeps the values inside the
						// cases handled by stepToFactor.
						if(value>-8) {
							--value;
						}
					} else {
						// direction is 1
						if(value<19) {
							++value;
						}
					}
					valueView.setText(String.valueOf(value));
					valueSplashText.setText(String.valueOf(value));
					valueSplashText.setVisibility(View.VISIBLE);


				}
				public void onFinish() {
					// After 20 s the value stops changing even if the finger is still down. The
					// ACTION_UP that follows still stores the value.
					valueRepeating = false;
				}
			};
			myTimer.start();
		} // valueRepeating == false
	}



	private void cancelResetTimer() {
		if (outterTask!=null) {
			outterTask.cancel();
			outterTask = null;
			outterTimer.cancel();
			outterTimer.purge();
			outterTimer = null;
		} // if timer expired
	}

	
	private void showTriggerDialog() {
		this.triggerDialog = new Dialog(this.appContext);
		// A transparent background leaves only the dialog content visible.
		this.triggerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.triggerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.triggerDialog.setContentView(R.layout.form1_dl_triggermenu);
		this.triggerDialog.setCanceledOnTouchOutside(true);
		TextView plus = (TextView) this.triggerDialog.findViewById(R.id.f2_DLO_TriggerPlusTV);
		final TextView value = (TextView) this.triggerDialog.findViewById(R.id.f2_DLO_TriggerValueTV);
		TextView minus = (TextView) this.triggerDialog.findViewById(R.id.f2_DLO_TriggerMinusTV);
		value.setText(String.valueOf(this.voiceTrigger));

		LinearLayout ll = (LinearLayout)this.triggerDialog.findViewById(R.id.f2_DLO_TriggerLLO);
		applyTypeface(ll);


		minus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trigger level stays within 2..50 and is saved on every tap.
				if(voiceTrigger>2) {
					--voiceTrigger;
				}
				value.setText(String.valueOf(voiceTrigger));
				prefs.edit().putInt("voicetrigger", voiceTrigger).commit();
			}
		});


		plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(voiceTrigger<50) {
					++voiceTrigger;
				}
				value.setText(String.valueOf(voiceTrigger));
				prefs.edit().putInt("voicetrigger", voiceTrigger).commit();
			}
		});



		this.triggerDialog.show();

	}
	
	
	private void showVolumeDialog() {
		this.volumeDialog = new Dialog(this.appContext);
		this.volumeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.volumeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.volumeDialog.setContentView(R.layout.form1_dl_volumemenu);
		this.volumeDialog.setCanceledOnTouchOutside(true);
		TextView plus = (TextView) this.volumeDialog.findViewById(R.id.f2_DLO_VolumePlusTV);
		final TextView value = (TextView) this.volumeDialog.findViewById(R.id.f2_DLO_VolumeValueTV);
		TextView minus = (TextView) this.volumeDialog.findViewById(R.id.f2_DLO_VolumeMinusTV);
		value.setText(String.valueOf(this.volume));

		LinearLayout ll = (LinearLayout)this.volumeDialog.findViewById(R.id.f2_DLO_VolumeLLO);
		applyTypeface(ll);


		minus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Volume stays within 0..5 in whole steps. The float shows as, for example, "4.0".
				if(volume>0) {
					--volume;
				}
				value.setText(String.valueOf(volume));
				prefs.edit().putFloat("volume", volume).commit();
			}
		});


		plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(volume<5) {
					++volume;
				}
				value.setText(String.valueOf(volume));
				prefs.edit().putFloat("volume", volume).commit();
			}
		});



		this.volumeDialog.show();

	}

	
	private void showWaitScreen() {// show a wait dialog as the app loads, only the first time
		// firstRun is cleared after one second, so later calls show nothing.
		if(this.firstRun) {
			
			this.waitDialog = new Dialog(this.appContext);
			this.waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			this.waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.waitDialog.setContentView(R.layout.waitscreen);
			this.waitDialog.setCanceledOnTouchOutside(false); // disables dismiss if touched outside the dialog window
			LinearLayout ll = (LinearLayout)this.waitDialog.findViewById(R.id.waitScreenDialogLLO);
			applyTypeface(ll);

			this.waitDialog.show();
			
			// init the fade in animation
			final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			// The fade lasts 4 s and fillAfter keeps the end opacity. The same animation object is
			// restarted on the panels when the wait screen closes.
			anim.setDuration(4000);
			anim.setFillAfter(true);
			TextView action = (TextView) this.waitDialog.findViewById(R.id.waitScreenDialogTV);
			action.startAnimation(anim);
			// adLayout is only set in production builds, hence the null checks here and in
			// onFinish.
			if(this.adLayout != null) this.adLayout.setVisibility(View.INVISIBLE);


			new CountDownTimer(1000, 1000) {
				public void onTick(long millisUntilFinished) {}
				public void onFinish() {
					firstRun = false;
					leftButtonsScroll.startAnimation(anim);
					rightButtonsScroll.startAnimation(anim); 
					pitchLayout.startAnimation(anim); 
					speedLayout.startAnimation(anim);
					if(adLayout != null) adLayout.setVisibility(View.VISIBLE);
					waitDialog.dismiss();
				}
			}.start();
		}
	}


	private void setupBannerAd() {
		// only in production builds
		if (getString(R.string.production).equals("yes")) {

			this.adLayout = (LinearLayout)findViewById(R.id.adLO1);
			this.bannerAd = new AdView(this);
			this.bannerAd.setAdUnitId(getResources().getString(R.string.admob_unit_id));

			this.bannerAd.setAdSize(AdSize.SMART_BANNER);

			this.bannerAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {}
				@Override
				public void onAdFailedToLoad(int error) {	}
				@Override
				public void onAdLoaded() {}
				@Override
				public void onAdOpened() {}
				@Override
				public void onAdLeftApplication() {}

			});


			// Add the banner to the layout.
			this.adLayout.removeAllViews();
			this.adLayout.addView(this.bannerAd);

			AdRequest adRequest = new AdRequest.Builder().build();
			// Start loading the ad in the background.
			this.bannerAd.loadAd(adRequest);
			this.adLayout.setGravity(Gravity.CENTER);
			
			
			// The install hit is sent once per install. The flag is stored before sending, so a
			// failed send is not retried.
			if(this.prefs.getBoolean("appinitialized", false) == false) {
				try {
					this.prefs.edit().putBoolean("appinitialized",true).commit(); // store that we have now run once on this device
					// log the install with google analytics
				    Tracker myTracker = GoogleAnalytics.getInstance(this.appContext).getTracker(this.appContext.getString(R.string.ga_trackingId));
				    
					Map<String, String> hitParameters = new HashMap<String, String>();
					// The hit path has the form "/<board>/install", with the board name from
					// resources.
					hitParameters.put("&t", "/"+getString(R.string.myCurrentBoard)  +"/install");
					myTracker.send(hitParameters);
				} catch (Exception e) {
				}
			} // don't have appinitialized key 
			
		}
	}


	

	
	
	////////////////////////////////////////////////
	// core functionality code ends here
	///////////////////////////////////////////////

	
	
	
	
	
	
	
	private static void applyTypeface(ViewGroup mContainer) {
		// Walks the hierarchy recursively. Any view with a public setTypeface(Typeface) gets the
		// font through reflection. The pitch and speed value texts are skipped by identity, so
		// they keep their own font.
		if (mContainer!=null) {
			// walk through the hierarchy of layouts and widgets and apply the font to any view that supports it
			View mChild;
			for (int i = 0; i < mContainer.getChildCount(); i++) {
				mChild = mContainer.getChildAt(i);
				if (ViewGroup.class.isInstance(mChild))
					applyTypeface((ViewGroup) mChild);
				else {
					try {
						if (pitchValueText != mChild && speedValueText != mChild) {
							Method m = mChild.getClass().getMethod("setTypeface", Typeface.class);
							m.invoke(mChild, loadTypeface(mContainer.getContext()));
						}
					} catch (NoSuchMethodException nsme) {
						// this view does not support typefaces
					} catch (Exception e) {
					}
				}
			}
		}
	}

	
	
	private static Typeface loadTypeface(Context mContext) {
		// create a Typeface class in memory obtaining a font with a fullpath/filename string
		if (mytypeface==null && mContext != null)

			mytypeface = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), "fonts/noodleso.ttf");
		return mytypeface;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press is handled, and repeats from a held key are
		// ignored. Other keys return false so default handling still runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if(getString(R.string.production).equals("yes")) {
				this.interstitial.show();
			}
			finish(); 
			return true;
		}
		return false;
	} // onKeyDown
	
	
	
	
	
	
	
	
	private void prepareRecordingDir() {
		// create the folder in external storage for the
		// default set of robot files
		File fileLocation = new File(filesPath);

		if (!fileLocation.exists()) {
			fileLocation.mkdirs();
		}
		
		// A .nomedia file keeps media scanners from indexing the working files in this folder.
		try {
			(new File(filesPath,".nomedia")).createNewFile();
		} catch (IOException e) {}
		
		// Robots 7, 8 and 15 get no raw resource copied here; they are exactly the robots that
		// setRobotEffects runs without robot processing, so no file is needed for them. Adding a
		// robot that uses robot processing needs a copy line here too.
		copyRawFile("robot1");
		copyRawFile("robot2");
		copyRawFile("robot3");
		copyRawFile("robot4");
		copyRawFile("robot5");
		copyRawFile("robot6");
		copyRawFile("robot9");
		copyRawFile("robot10");
		copyRawFile("robot11");
		copyRawFile("robot12");
		copyRawFile("robot14");
		copyRawFile("robot16");
		copyRawFile("robot17");
	}

	
	
	private void copyRawFile(String fileOut) {
		try { // copy the raw resource into the files folder
			
			// The copy below always rewrites the file, so each fresh start refreshes the resource
			// in external storage.
			// getIdentifier returns 0 for a name with no raw resource. openRawResource then
			// throws, the catch below swallows it, and no file is written for that robot.
			int resID = getResources().getIdentifier(fileOut,"raw",packageName);
			try (InputStream in_s = getResources().openRawResource(resID);
					FileOutputStream out = new FileOutputStream(filesPath+"."+fileOut+".png")) {
				byte[] buffer = new byte[1024];
				int read;

				while((read = in_s.read(buffer)) != -1){
					out.write(buffer, 0, read);
				}
			}
		} 
		catch (Exception e) {
		}

	} // copyFile

	
	
	private Drawable buildRobotAnimation(String robotName){
		
		// set up robot animation based on the robot name passed in
		AnimationDrawable localAnimationDrawable = new AnimationDrawable();
		
		// The check reads the field while the resource names use the parameter. refreshRobotImages
		// passes the field, so both agree. Robot 12's listen frames are numbered 0018..0021, all
		// others 0000..0003.
		if (this.robotName.equals("robot12")) {
			localAnimationDrawable.addFrame(getResources().getDrawable(getResources().getIdentifier(robotName+orientationSuffix+ "_listen0018", "drawable", packageName)), 33);
			localAnimationDrawable.addFrame(getResources().getDrawable(getResources().getIdentifier(robotName+orientationSuffix+ "_listen0019", "drawable", packageName)), 33);
			localAnimationDrawable.addFrame(getResources().getDrawable(getResources().getIdentifier(robotName+orientationSuffix+ "_listen0020", "drawable", packageName)), 33);
			localAnimationDrawable.addFrame(getResources().getDrawable(getResources().getIdentifier(robotName+orientationSuffix+ "_listen0021", "drawable", packageName)), 33);
		} else{
			localAnimationDrawable.addFrame(getResources().getDrawable(getResources().getIdentifier(robotName+orientationSuffix+ "_listen0000", "drawable", packageName)), 33);
			localAnimationDrawable.addFrame(getResources().getDrawable(getResources().getIdentifier(robotName+orientationSuffix+ "_listen0001", "drawable", packageName)), 33);
			localAnimationDrawable.addFrame(getResources().getDrawable(getResources().getIdentifier(robotName+orientationSuffix+ "_listen0002", "drawable", packageName)), 33);
			localAnimationDrawable.addFrame(getResources().getDrawable(getResources().getIdentifier(robotName+orientationSuffix+ "_listen0003", "drawable", packageName)), 33);
		}
		localAnimationDrawable.setOneShot(true);
		return localAnimationDrawable;		
		
	}

	
	private void readDisplayMetrics() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels ;
		this.orientationSuffix = "";
		// Both branches leave the suffix empty. Portrait images are told apart only by the "_p"
		// back image name.
		if(screenHeight>screenWidth) {
			this.orientationSuffix = ""; // portrait layout
		}

	}


	private void layoutSizes() {
		// size image views
		RelativeLayout.LayoutParams myLayoutParams =  (RelativeLayout.LayoutParams) this.talkImage.getLayoutParams();
		int buttonsLeftMargin, buttonsTopMargin, buttonsWidth, buttonHeight1, recordButtonTopMargin, buttonHeight2;
		// Landscape 1280x720 example: top margin 108, robot size 576, icon 128, button left margin
		// 352, play height 244, record top 345, record height 302.
		if(screenWidth > screenHeight) {
			// landscape - decrease robot size and move things around
			myLayoutParams.topMargin = (int)(screenHeight*0.15);
			myLayoutParams.width = (int)(screenHeight * 0.8);
			myLayoutParams.height = myLayoutParams.width;
			this.iconSize = (int)(screenWidth*0.10);
			
			buttonsLeftMargin = (int) (screenWidth*0.5 - myLayoutParams.width*0.5);
			buttonsTopMargin = myLayoutParams.topMargin;
			buttonsWidth = myLayoutParams.width;
			buttonHeight1 = (int) (screenHeight*0.34);
			recordButtonTopMargin = (int) (screenHeight*0.48);
			buttonHeight2 = (int) (screenHeight*0.42);
		} else { // portrait adjustments here
			// Portrait 720x1280 example: top margin 384, robot size 640, icon 108, button left
			// margin 97, button width 518, play height 256, record top 627, record height 384.
			myLayoutParams.topMargin = (int)(screenHeight*0.30);
			myLayoutParams.width = (int)(screenHeight * 0.5);
			myLayoutParams.height = myLayoutParams.width;
			this.iconSize = (int)(screenWidth*0.15);
			
			// calc path to center
			buttonsLeftMargin = (int) (screenWidth*0.5 - myLayoutParams.width*0.41);
			buttonsTopMargin = myLayoutParams.topMargin;
			buttonsWidth = (int) (myLayoutParams.width - myLayoutParams.width*0.19);
			
			buttonHeight1 = (int) (screenHeight*0.20);
			recordButtonTopMargin = (int) (screenHeight*0.49);
			buttonHeight2 = (int) (screenHeight*0.30);
		}

		
		// apply to views
		
		if(screenWidth<=1200 && screenHeight<=1200) {
			if(screenWidth<=1000 && screenHeight<=1000) {
				if(screenWidth<=700 && screenHeight<=700) {
					if(screenWidth<=450 && screenHeight<=450) {
						if(screenWidth>300 || screenHeight>300) {
							this.textSize = 11;
						}
					} else {
						this.textSize = 11;
					}

				} else {
					this.textSize = 11;
				}

			} else {
				this.textSize = 13;
			}
		} else {
			this.textSize = 13;
		}

		
		this.pitchMinusText.setTextSize(25); // pitch and speed + and -
		this.pitchLabelText.setTextSize(20);  // pitch
		this.pitchPlusText.setTextSize(25);
		this.speedMinusText.setTextSize(25);
		this.speedLabelText.setTextSize(20); // speed
		this.speedPlusText.setTextSize(25);
		this.processingText.setTextSize(15); // processing message
		pitchValueText.setTextSize(20); // pitch and speed displayed values
		speedValueText.setTextSize(20);
		this.talkImage.setLayoutParams(myLayoutParams);
		this.listenImage.setLayoutParams(myLayoutParams);
		
		// buttons

		////////////////////////////////////

		RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) this.playButton.getLayoutParams();
		buttonParams.setMargins(buttonsLeftMargin, buttonsTopMargin, 0, 0); 
		this.playButton.setWidth(buttonsWidth);
		this.playButton.setHeight(buttonHeight1);
		this.playButton.setLayoutParams(buttonParams);

		buttonParams = (RelativeLayout.LayoutParams) this.recordButton.getLayoutParams();
		buttonParams.setMargins(buttonsLeftMargin, recordButtonTopMargin, 0, 0);
		this.recordButton.setWidth(buttonsWidth);
		this.recordButton.setHeight(buttonHeight2);
		this.recordButton.setLayoutParams(buttonParams);


		/////////////////////////////////////


		// size all the robot icons on the left and right panels
		layoutIcons();
	}




	private void layoutIcons() {
		// set up the formatting for image icons on the left and right side of UI
		this.sizeIcon(this.robot1Icon,this.iconSize);
		this.sizeIcon(this.robot2Icon,this.iconSize);
		this.sizeIcon(this.robot3Icon,this.iconSize);
		this.sizeIcon(this.robot4Icon,this.iconSize);
		this.sizeIcon(this.robot5Icon,this.iconSize);
		this.sizeIcon(this.robot6Icon,this.iconSize);
		this.sizeIcon(this.robot7Icon,this.iconSize);
		this.sizeIcon(this.robot8Icon,this.iconSize);
		this.sizeIcon(this.robot9Icon,this.iconSize);
		this.sizeIcon(this.robot10Icon,this.iconSize);
		this.sizeIcon(this.robot11Icon,this.iconSize);
		this.sizeIcon(this.robot12Icon,this.iconSize);
		this.sizeIcon(this.robot14Icon,this.iconSize);
		this.sizeIcon(this.robot15Icon,this.iconSize);
		this.sizeIcon(this.robot16Icon,this.iconSize);
		this.sizeIcon(this.robot17Icon,this.iconSize);
	}




	private void sizeIcon(ImageView item, int size) {

		item.setSoundEffectsEnabled(false);
		// The cast requires each icon's parent to be a LinearLayout; any other parent throws
		// ClassCastException.
		LinearLayout.LayoutParams myLayoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
		myLayoutParams.width = size;
		myLayoutParams.height = size;
		item.setLayoutParams(myLayoutParams);
	}

	
	
	/**
	 * This does nothing when no blink task exists. A cancelled Timer cannot be reused, so it is
	 * dropped and later recreated.
	 */
	private void cancelFlashTimer() {
		if (flashTask!=null) {
			flashTask.cancel();
			flashTask = null;
			flashTimer.cancel();
			flashTimer.purge();
			flashTimer = null;
		} // if timer expired
	}




	/**
	 * Any running blink timer is cancelled first, so only one timer toggles the text.
	 */
	private void startFlashTimer() {
		//cancel any previous timer that's running...
		cancelFlashTimer();

		flashTask = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {

					public void run() {
						if(splashBlink) {
							processingText.setVisibility(View.VISIBLE);
						}else {
							processingText.setVisibility(View.INVISIBLE);
						}
						// reverse the visibility
						splashBlink = !splashBlink; 						
					}
				});

			}
		};

		flashTimer = new Timer();
		// blink every half second
		flashTimer.scheduleAtFixedRate(flashTask,10,500);


	}

	
	public void onConfigurationChanged(
			Configuration newConfig) {
		/***
		newConfig	The new device configuration.
		 ***/
		Log.e("onConfigurationChanged","onConfigurationChanged");
		// Size and layout are recomputed for the new orientation. selectRobot reloads the robot
		// images, but not while busy.
		this.readDisplayMetrics();
		this.layoutSizes();
		this.selectRobot(robotName);
		if (this.bannerAd != null) this.bannerAd.destroy(); // the old banner is destroyed before a new one is built
		this.setupBannerAd();

		super.onConfigurationChanged(newConfig);
	}


	private void closeDatabase() {
		// The database is closed only together with an open cursor.
		if(this.cursor != null) {
			if(!this.cursor.isClosed()) {
				this.cursor.close();
				this.cursor=null;
				this.database.close();
			}
		}
	}

	
	
	
	protected void onPause() {
		Log.e("onPause","onPause1");

		if(this.pitchAudio != null) 
			this.pitchAudio.overflowCount = 2;
		super.onPause();
	}


	protected void onDestroy() {
		Log.e("onDestroy","onDestroy");
		// Reset so the splash screen opens on the next start of a production build.
		this.prefs.edit().putBoolean("splashshown", false).commit(); // reset variable so when entered again splash window will display automatically
		
		// Recording is stopped before the recorder reference is dropped, so no callback runs into
		// a destroyed screen.
		if(this.voiceRecorder!=null) this.voiceRecorder.stop();
		this.voiceRecorder = null;
		if(this.soundPlayer!=null) {this.soundPlayer.stop();this.soundPlayer=null;}
		if(this.firstMediaPlayer!=null) this.firstMediaPlayer.release();
		if(this.secondMediaPlayer!=null) this.secondMediaPlayer.release();
		if(this.waitDialog!=null) this.waitDialog.dismiss();
		if(this.saveFinalDialog!=null) this.saveFinalDialog.dismiss();
		if(this.saveEditDialog!=null) this.saveEditDialog.dismiss();
		if(this.viewRecordingsDialog!=null) this.viewRecordingsDialog.dismiss();
		if(this.waitDialog!=null) this.waitDialog.dismiss();
		if(this.triggerDialog!=null) this.triggerDialog.dismiss();
		if(this.volumeDialog!=null) this.volumeDialog.dismiss();
		this.closeDatabase();
		this.pitchAudio = null;
		this.cancelResetTimer();
		this.cancelFlashTimer();
		if (this.bannerAd != null) this.bannerAd.destroy();
		super.onDestroy();
	}

	
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
