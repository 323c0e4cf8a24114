package com.brinotia.android.voicechanger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.b_2;
import com.google.android.gms.ads.e_2;

import io.presage.Presage;
import io.presage.utils.IADHandler;

/**
 * Splash screen that tries the Presage interstitial first, then falls back to loadAdMob, and
 * finishes itself when an ad closes, fails or times out.
 */
public class Splash extends Activity {

	Context 			context 		= this;
	private e_2		interstitialAd		= null;
	private boolean		adShown			= false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);

		// After twenty seconds the splash finishes unless a callback has already set adShown; the
		// five-second ticks do nothing.
		new CountDownTimer(20000, 5000) {
		     public void onTick(long millisUntilFinished) {
		         //nothing
		     }

		     public void onFinish() {
		    	 if (adShown == false)
		    		 finish();
		     }
		 }.start();
		
		Presage.getInstance().setContext(getBaseContext());
		Presage.getInstance().start();
	    Presage.getInstance().adToServe("interstitial", new IADHandler() {
	            @Override
	            public void onAdNotFound() {
	                Log.e("PRESAGE", "ad not found");
	                // No Presage ad: fall back to loadAdMob, which sets up its own finish paths.
	                loadAdMob();
	            }

	            @Override
	            public void onAdFound() {
	                Log.e("PRESAGE", "ad found");
	                // Marks an ad as showing so the timeout leaves the screen open until
	                // onAdClosed finishes it.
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
	        interstitialAd = new e_2(this);
	        interstitialAd.a(getResources().getString(R.string.admob_is_id));

	        // Create listener
	        interstitialAd.a(new a_2() {
	                public void a() {
	                	// Set adShown before interstitialAd.a() so the timeout no longer finishes
	                	// the splash.
	                	adShown = true;
	                        interstitialAd.a();
	                }

	                public void a(int error) {
	                        finish();
	                }

	                public void b() {
	                	adShown = true;
	                }

	                public void c() {
	                        finish();
	                }

	                public void d() {
	                }

	        });

	        b_2 adRequest = new b_2.a().a();
	        interstitialAd.a(adRequest);
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		// Only the first back press finishes; key repeats are ignored, and returning true consumes
		// the press.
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
