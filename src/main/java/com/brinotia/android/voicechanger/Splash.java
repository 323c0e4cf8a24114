/*
 * Shows a full-screen splash while trying to show an interstitial ad: Presage first, then an AdMob
 * interstitial if Presage finds none. The splash ends when an ad closes, when AdMob fails to load,
 * on the back key, or after a 20-second timer if no ad was marked shown. adShown is shared between
 * the ad callbacks and the timer.
 */
package com.brinotia.android.voicechanger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import io.presage.Presage;
import io.presage.utils.IADHandler;

public class Splash extends Activity {

	Context 			context 		= this;
	private InterstitialAd		interstitialAd		= null;
	private boolean		adShown			= false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);

		// Runs 20000 ms with unused 5000 ms ticks; at the end it finishes only if no ad set
		// adShown.
		new CountDownTimer(20000, 5000) {
		     public void onTick(long millisUntilFinished) {
		         //nothing
		     }

		     public void onFinish() {
		    	 if (adShown == false)
		    		 finish();
		     }
		 }.start();
		
		// Presage gets a context and starts before an ad is requested; its handler callbacks
		// decide what happens next.
		Presage.getInstance().setContext(getBaseContext());
		Presage.getInstance().start();
	    Presage.getInstance().adToServe("interstitial", new IADHandler() {
	            @Override
	            public void onAdNotFound() {
	                Log.e("PRESAGE", "ad not found");
	                loadAdMob();
	            }

	            @Override
	            public void onAdFound() {
	                Log.e("PRESAGE", "ad found");
	                // Marks the ad shown so the timer leaves the splash open until the ad closes.
	                adShown = true;
	            }

	            @Override
	            public void onAdClosed() {
	                Log.e("PRESAGE", "ad closed");
	                finish();
	            }
	    });
	    
	}
	
	private void loadAdMob()
	{
	        // Create the interstitial.
	        interstitialAd = new InterstitialAd(this);
	        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_is_id));

	        // Create listener
	        interstitialAd.setAdListener(new AdListener() {
	                public void onAdLoaded() {
	                	// Set adShown before show() so the timeout no longer finishes the splash.
	                	adShown = true;
	                        interstitialAd.show();
	                }

	                // A failed load ends the splash at once instead of waiting out the timer.
	                public void onAdFailedToLoad(int error) {
	                        finish();
	                }

	                public void onAdOpened() {
	                	adShown = true;
	                }

	                public void onAdClosed() {
	                        finish();
	                }

	                public void onAdLeftApplication() {
	                }

	        });

	        AdRequest adRequest = new AdRequest.Builder().build();
	        // Loading is asynchronous; the listener above shows or finishes.
	        interstitialAd.loadAd(adRequest);
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		// Only the first back event is consumed and finishes; every other key returns false,
		// unhandled.
		if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {			
			finish();
			bResult = true;
		}
		return bResult;
	}
	
	@Override
	protected void onPause() {
		Log.e("onPause","onPause2");
		super.onPause();
	}
}
