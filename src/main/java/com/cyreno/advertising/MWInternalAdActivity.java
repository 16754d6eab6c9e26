/*
 * Shows a full-screen in-house ad, in one of two modes picked by the "demoad" intent extra. With
 * demoad 0 it fits an asset image into a white RelativeLayout with a close button on top, swaps
 * between the portrait and landscape assets on rotation, sends an impression request on a
 * background thread, and on a tap opens clickurl, or altclickurl when no activity handles
 * clickurl. With a positive demoad it locks portrait, waits 500 ms through a Handler, then builds
 * an AbsoluteLayout survey: 1 asks gender, any other positive value asks age range. A chosen
 * answer is stored in the "MWAds" preferences and a thank-you dialog ends the activity. The close
 * buttons, back key, dialog and setup failures all end through dismiss().
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MWInternalAdActivity extends Activity 
{
	/**
	 * Only one of the two layouts is ever built: relativeLayout in normal mode and absoluteLayout
	 * in survey mode.
	 */
	private RelativeLayout relativeLayout;
	private AbsoluteLayout absoluteLayout;
	private MWInternalCloseButton closeButton;
	private ImageView demoBackground;
	/**
	 * A plain ImageView that shows the creative and takes the ad click; created only in normal
	 * mode.
	 */
	private ImageView imageButton;
	/**
	 * 0 (or any non-positive value) shows the image ad, 1 shows the gender survey, and any other
	 * positive value shows the age survey.
	 */
	private int demoAd;
	
	/**
	 * Latches set on the first answer, so later taps neither store a second answer nor open
	 * another dialog.
	 */
	private boolean genderPressed;
	private boolean agePressed;
	
	/**
	 * Created only in survey mode, to delay layout building until after onCreate returns.
	 */
	private Handler handler;
	
	/**
	 * Display size in pixels, filled by setupDemoAd before any survey layout arithmetic reads it.
	 */
	private int mw;
	private int mh;
	
	/**
	 * Copied from the intent extras; altclickurl is the fallback target when nothing can open
	 * clickurl.
	 */
	private String clickurl;
	private String altclickurl;
	private String kochavaurl;
	private String creative;
	private String lcreative;
	private String impressionUrl;
	private String advertisingid;
	
	private AlertDialog.Builder builder;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        // Missing extras (getExtras() returning null) or any other failure while building the
        // screen lands in the catch below and ends the activity.
        try {

	        creative = getIntent().getExtras().getString("creative");
	        lcreative = getIntent().getExtras().getString("lcreative");
	        clickurl = getIntent().getExtras().getString("clickurl");
	        altclickurl = getIntent().getExtras().getString("altclickurl");
	        kochavaurl = getIntent().getExtras().getString("kochavaurl");
	        impressionUrl = getIntent().getExtras().getString("impurl");
	        advertisingid = getIntent().getExtras().getString("advertisingid");
	        demoAd = getIntent().getExtras().getInt("demoad", 0);
	        
	        // On devices reporting this manufacturer, the id from the extras is replaced by the
	        // "advertising_id" secure setting; a null result there suppresses the impression
	        // request below.
	        if("Amazon".equals(Build.MANUFACTURER)) {
	        	advertisingid=Settings.Secure.getString(getContentResolver(), "advertising_id");
	        }
	        
	        if (demoAd > 0) {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        	
	        	handler = new Handler();
	        	// Until setupDemoAdTask runs, no content view is set, so the window shows nothing
	        	// of its own.
	        	handler.postDelayed(setupDemoAdTask, 500);
	        	
	        } else {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	
		        relativeLayout = new RelativeLayout(this);
		        // Fills the window so the white background and the centred image cover the whole
		        // screen.
		        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
		        relativeLayout.setLayoutParams(lp); 
		        relativeLayout.setBackgroundColor(Color.WHITE);
		
		        imageButton = new ImageView(this);
		        imageButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		        // The whole image area is the click target; only the close button on top of it is
		        // excluded.
		        imageButton.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
		        	clickAd();
		        } } );
		        relativeLayout.addView(imageButton);
		
		        closeButton = new MWInternalCloseButton(this);
		        closeButton.setOnClickListener( new View.OnClickListener() { public void onClick(View view) {
		        	dismiss();
		            }
		        }    
		        );
		
		        // The close button is added after the image, so it is drawn on top of it.
		        relativeLayout.addView(closeButton);
		        
		        // Picks the asset for the current orientation. onConfigurationChanged repeats this
		        // choice when the activity handles orientation changes itself; otherwise the
		        // activity is recreated and this line chooses again.
		        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		        	loadAdImage(creative);
		        } else {
		        	loadAdImage(lcreative);       		
		        }
		        
				// The impression is sent only for a non-blank URL with a known advertising id, and
				// only once per onCreate.
				if (impressionUrl != null
						&& impressionUrl.trim().length() > 0 && advertisingid != null) 
				{		
					triggerImpressionLink(advertisingid, impressionUrl);		        
				}

		        // Set last, after every child view and the first image are in place.
		        setContentView(relativeLayout);
	        }
        } catch (Throwable t){
        	t.printStackTrace();
        	dismiss();
        }
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) 
	{	
		// The super call is needed; the framework throws if an override of this callback does not
		// make it.
		super.onConfigurationChanged(newConfig);

		// Same choice as in onCreate: creative for portrait, lcreative for every other
		// orientation.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			loadAdImage(creative);
		} else {
			loadAdImage(lcreative);
		}
	}
	
	/**
	 * Writes "MWGender" into the private "MWAds" preferences with a synchronous commit; any
	 * failure is ignored, so the dialog still appears.
	 */
	private void saveGender(String gender) {
		try {
	    	SharedPreferences settings = getSharedPreferences("MWAds", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = settings.edit();
	        editor.putString("MWGender", gender);
	        editor.commit();
		} catch (Throwable t) {
			
		}
	}
	
	/**
	 * Same as saveGender, but under the key "MWAgeRange".
	 */
	private void saveAge(String ageRange) {
		try {
	    	SharedPreferences settings = getSharedPreferences("MWAds", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = settings.edit();
	        editor.putString("MWAgeRange", ageRange);
	        editor.commit();
		} catch (Throwable t) {
			
		}
	}
	
	/**
	 * Builds one age option from the asset "AdAge" + ageRange + ".png", places it at the given
	 * pixel position and adds it to absoluteLayout. The caller attaches the click listener to the
	 * returned button. mw, mh and absoluteLayout must be set first.
	 */
	private ImageButton ageButton(String ageRange, int x, int y)
	{
		// On a 1080x1920 screen the aspect term is 0.5625 / 0.5625 = 1, so width = (int)(1080 *
		// 0.41) = 442 and height = (int)(442 * 1.14) = 503. On any screen this reduces to about
		// 0.23 * mh.
		int width = (int) ((mw*0.41) * (0.5625 /((double) mw/(double) mh)));
		int height = (int) (width * 1.14);
		
		ImageButton button = new ImageButton(this);
		button.setImageBitmap(loadBitmap("AdAge" + ageRange + ".png", width, height));
		button.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
		button.setBackgroundColor(Color.TRANSPARENT);
    	button.setPadding(0, 0, 0, 0);
    	button.setScaleType(ImageView.ScaleType.CENTER);
    	
    	// Each button is appended, so it draws over the full-screen background added earlier.
    	absoluteLayout.addView(button);
    	
    	// Pressing darkens the image with a multiply filter; release, cancel or outside clears it.
    	// Returning false lets the click listener still receive the event.
    	button.setOnTouchListener(new View.OnTouchListener() 
    	{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (!(v instanceof ImageView)) return false;	
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					((ImageView) v).setColorFilter(Color.rgb(0x7b, 0x7b, 0x7b), PorterDuff.Mode.MULTIPLY);

				if (event.getAction() == MotionEvent.ACTION_UP ||
					event.getAction() == MotionEvent.ACTION_CANCEL ||
					event.getAction() == MotionEvent.ACTION_OUTSIDE) 
	        			((ImageView) v).clearColorFilter();
					
				return false;
			}		
    	}
	  );
 		
    	return button;
	}
	
	
	/**
	 * Adds the survey title and its option buttons on top of the background. The title uses the
	 * aspect-corrected width; the gender buttons do not.
	 */
	private void setupDemoButtons()
	{
		ImageButton button;
		
		// On a 1080x1920 screen: width = (int)(1080 * 0.68) = 734 and height = (int)(734 * 0.73) =
		// 535. x = (1080 - 734) / 2 = 173 centres the title, and y = (int)(1920 * 0.021) = 40.
		int width = (int) ((mw*0.68) * (0.5625 /((double) mw/(double) mh)));
		int height = (int) (width * 0.73);
		
		int x = (mw - width) / 2;
		int y = (int) (mh*0.021);
		
		ImageView title = new ImageView(this);
        title.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));  
        
        absoluteLayout.addView(title);
		
        // Exactly 1 means the gender survey; every other positive demoAd value reaches the age
        // branch.
        if (demoAd == 1) {
			title.setImageBitmap(loadBitmap("AdTextGender.png", width, height));
			
			// Gender buttons use plain widths. On 1080x1920: width 442, height (int)(442 * 1.33) =
			// 587, y = 806, x = (540 - 442) / 2 = 49, which centres the button in the left half.
			width = (int) (mw*0.41);
			height = (int) (width * 1.33);
			y = (int) (mh*0.42);
			x = (mw/2 - width) / 2;
			
			button = new ImageButton(this);
			button.setImageBitmap(loadBitmap("AdMale.png", width, height));
			button.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
			button.setBackgroundColor(Color.TRANSPARENT);
	    	button.setPadding(0, 0, 0, 0);
	    	button.setScaleType(ImageView.ScaleType.CENTER);
	    	
	    	absoluteLayout.addView(button);
	    	
	    	button.setOnTouchListener(new View.OnTouchListener() 
	    	{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					if (!(v instanceof ImageView)) return false;	
					
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						((ImageView) v).setColorFilter(Color.rgb(0x7b, 0x7b, 0x7b), PorterDuff.Mode.MULTIPLY);

					if (event.getAction() == MotionEvent.ACTION_UP ||
						event.getAction() == MotionEvent.ACTION_CANCEL ||
						event.getAction() == MotionEvent.ACTION_OUTSIDE) 
		        			((ImageView) v).clearColorFilter();
						
					return false;
				}		
	    	}
  		  );
	    		    	
	    	// The genderPressed latch lets only the first tap on either gender button count.
	    	button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
					if (genderPressed == true) return;
					genderPressed = true;
					saveGender("M");
					showThanks();
				}
	    	});
	    	
			button = new ImageButton(this);
			button.setImageBitmap(loadBitmap("AdFemale.png", width, height));
			// x = mw - width - x mirrors the male button into the right half; on 1080 wide that
			// gives 1080 - 442 - 49 = 589.
			button.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, mw - width - x, y));
			button.setBackgroundColor(Color.TRANSPARENT);
	    	button.setPadding(0, 0, 0, 0);
	    	button.setScaleType(ImageView.ScaleType.CENTER);
	    	
	    	absoluteLayout.addView(button);
	    	
	    	button.setOnTouchListener(new View.OnTouchListener() 
	    	{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					if (!(v instanceof ImageView)) return false;	
					
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						((ImageView) v).setColorFilter(Color.rgb(0x7b, 0x7b, 0x7b), PorterDuff.Mode.MULTIPLY);

					if (event.getAction() == MotionEvent.ACTION_UP ||
						event.getAction() == MotionEvent.ACTION_CANCEL ||
						event.getAction() == MotionEvent.ACTION_OUTSIDE) 
		        			((ImageView) v).clearColorFilter();
						
					return false;
				}		
	    	}
  		  );
	    	
	    	button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
					if (genderPressed == true) return;
					genderPressed = true;
					saveGender("F");
					showThanks();
				}
	    	});
        } else {
			title.setImageBitmap(loadBitmap("AdTextAge.png", width, height));
		
			// Same size formula as ageButton, so the grid positions line up with the buttons it
			// draws. On 1080x1920: width 442, y = (int)(1920 * 0.37) = 710 and x = 49.
			width = (int) ((mw*0.41) * (0.5625 /((double) mw/(double) mh)));
			y = (int) (mh*0.37);
			x = (mw/2 - width) / 2;

			ImageButton b1 = ageButton("18-34", x, y);
			b1.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				if (agePressed == true) return;
				agePressed = true;
				saveAge("18-34");
				showThanks();
			} } );
			
			// Mirrored into the right half, at 589 on a 1080-wide screen.
			ImageButton b2 =ageButton("35-44", mw - width - x, y);
			b2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				if (agePressed == true) return;
				agePressed = true;
				saveAge("35-44");
				showThanks();
			} } );
			
			x = (mw/2 - width) / 2;
			// Second row starts one button height plus 2% of mh below the first. On 1080x1920:
			// (int)(710 + 503.88 + 38) = 1251, leaving a 38 px gap under the 503 px row.
			y = (int) (y + (width * 1.14) + (int) (mh*0.02));
			
			ImageButton b3 =ageButton("45-55", x, y);
			b3.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				if (agePressed == true) return;
				agePressed = true;
				saveAge("45-55");
				showThanks();
			} } );
			
			ImageButton b4 =ageButton("56+", mw - width - x, y);
			b4.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				if (agePressed == true) return;
				agePressed = true;
				saveAge("56+");
				showThanks();
			} } );
        }
	}
	
    /**
     * Reads the display size first, because every later position depends on mw and mh. It adds the
     * background first so later children draw over it, then the survey buttons, then the privacy,
     * terms and close buttons, and sets the content view last.
     */
    private void setupDemoAd() 
    {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		mw = displaymetrics.widthPixels; 
		mh = displaymetrics.heightPixels;

		// Hides the status bar so the window matches the full display size used for the
		// background.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		absoluteLayout = new AbsoluteLayout(this);
        absoluteLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
        absoluteLayout.setBackgroundColor(Color.WHITE);
    	
		demoBackground = new ImageView(this);
        demoBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(mw, mh, 0, 0));  
        demoBackground.setImageBitmap(loadBitmap("AdDemoBackground.jpg", mw, mh));
        
        absoluteLayout.addView(demoBackground);
        
        setupDemoButtons();
        
		int height;
		int width;
		int x;
		int y;
		
		ImageButton button = new ImageButton(this);
    	button.setBackgroundColor(Color.TRANSPARENT);
    	button.setPadding(0, 0, 0, 0);
    	button.setScaleType(ImageView.ScaleType.CENTER);
    	button.setPadding(0, 0, 0, 0);
    	
    	// this is the PRIVACY button
    	
    	width = (int) (mw*0.38);
    	height = (int) (width * 0.15);
    	
        button.setImageBitmap(loadBitmap("AdPrivacy.png", width, height));

    	// On 1080x1920: width (int)410.4 = 410, height (int)(410 * 0.15) = 61, x = 21 and y = 1920
    	// - 61 - 4 = 1855, so the button sits 4 px above the bottom edge.
    	x = (int) (mw*0.02);
    	y = mh - height - 4;
    	
    	button.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));        
        absoluteLayout.addView(button);        
        
        // set listener for privacy button
        button.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
        	// Opens the privacy page as a new document task. Failures, such as having no browser,
        	// are ignored, and the survey stays open.
        	try 
        	{
                Uri uri = Uri.parse("https://www.vendor.example/privacy"); 
                Intent i = new Intent(Intent.ACTION_VIEW, uri);

                i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                startActivity(i);
        	}
        	catch (Throwable t) {}
        } } );        

        // this is the TOS button
    	button = new ImageButton(this);    	
    	button.setBackgroundColor(Color.TRANSPARENT);
    	button.setPadding(0, 0, 0, 0);
    	button.setScaleType(ImageView.ScaleType.CENTER);
    	button.setPadding(0, 0, 0, 0);

    	width = (int) (mw*0.38);
    	height = (int) (width * 0.15);

        button.setImageBitmap(loadBitmap("AdTOS.png", width, height));
 
    	// Mirrors the privacy button: (int)(1080 - 410 - 21.6) = 648 on a 1080-wide screen.
    	x = (int) (mw - width - mw*0.02);
    	y = mh - height - 4;
    	
    	button.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y)); 
    	
        absoluteLayout.addView(button);        
        
        button.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
        	try
        	{
                Uri uri = Uri.parse("https://www.vendor.example/terms-and-service"); 
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                
                startActivity(i); 
        	}
        	catch (Throwable t) {}
        } } );        

        
        // A square close button 9% of the width wide (97 px on 1080), placed 2 px from the
        // top-right corner.
        width = (int) (mw*0.09);
        height = width;
        
    	button = new ImageButton(this);    	
    	button.setBackgroundColor(Color.TRANSPARENT);
    	button.setPadding(0, 0, 0, 0);
    	button.setScaleType(ImageView.ScaleType.CENTER);
    	button.setPadding(0, 0, 0, 0);

        button.setImageBitmap(loadBitmap("AdDemoClose.png", width, height));
 
    	x = mw - width - 2;
    	y = 2;
    	
    	button.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y)); 

    	absoluteLayout.addView(button);        
        
        button.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
        	try 
        	{
            	dismiss();
        	}
        	catch (Throwable t) {}
        } } );        

        setContentView(absoluteLayout);	
	}
    
    /**
     * Runs on a new thread each call, so it returns at once. It substitutes the id into the URL
     * ("0" when null) and fills [GAID]/{GAID}, then fills [MWID]/{MWID} with
     * MWESController.getMWID() or removes them, and sends one GET. For example "a=%s&b={MWID}"
     * with both ids null becomes "a=0&b=". A null URL or any network failure is only logged.
     */
    public static void triggerKochavaLink(final String advertisingID, final String kochavaURL) 
    {
    	// Asynchronous
    	new Thread(new Runnable() { public void run() {
    		try {
				String id = advertisingID;
				String url;

				if (id == null) id = "0";
				
				// Only "%s" is filled in; percent-encoded characters in the URL stay as they are.
				if (kochavaURL.contains("%s")) {
					url = kochavaURL.replace("%s", id);
				} else {
					Log.e("MWInternalAdActivity", "triggerKochavaLink() URL = " + kochavaURL);

					url = kochavaURL;
					
					// Fallback for URLs without "%s": a literal "device_id=device_id" pair gets
					// the real id; any other URL goes out unchanged apart from the tokens below.
					if (kochavaURL.contains("device_id=device_id")) {
						url = kochavaURL.replace("device_id=device_id", "device_id=" + id);
					}
				}
				
				if(url.contains("[GAID]"))
					url = url.replace("[GAID]", id);
				if(url.contains("{GAID}"))
					url = url.replace("{GAID}", id);	
				
				String mwid = MWESController.getMWID();
				
				if(mwid==null) {
					url = url.replace("[MWID]","").replace("{MWID}","");	        		
				} else {
					url = url.replace("[MWID]",mwid).replace("{MWID}",mwid);
				}
				
		    	// getInputStream sends the request and waits for the response, whose body is never
		    	// read; disconnect in finally releases the connection even when the request
		    	// throws.
		    	HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();

		    	try {
		    		urlConnection.getInputStream();
		    	} finally {
		    		urlConnection.disconnect();
		    	}
			} catch (Throwable ok) {
				Log.i("MWInternalAdActivity", "Exception", ok);
			}
		}}).start();
    }

    /**
     * Same URL building and single GET as triggerKochavaLink, on its own thread. It also stores
     * the MWID it read into MWXSettings.mwid, null included, and logs an extra error line when
     * "%s" is missing.
     */
    public static void triggerImpressionLink(final String advertisingID, final String impurl) 
    {
    	// Asynchronous
    	new Thread(new Runnable() { public void run() {
    		try {
				String id = advertisingID;
				String url;
				
				if (id == null) id = "0";
				
				if (impurl.contains("%s")) {
					url = impurl.replace("%s", id);
				} else {
					Log.e("MWInternalAdActivity", "triggerImpressionLink() Error: No %s present in Impression URL (attempting to rectify)");
					Log.e("MWInternalAdActivity", "triggerImpressionLink() URL = " + impurl);

					url = impurl;
					
					if (impurl.contains("device_id=device_id")) {
						url = impurl.replace("device_id=device_id", "device_id=" + id);
					}
					
					
				}
				
				if(url.contains("[GAID]"))
					url = url.replace("[GAID]", id);
				if(url.contains("{GAID}"))
					url = url.replace("{GAID}", id);

				String mwid = MWESController.getMWID();
				MWXSettings.mwid = mwid;
				
				if(mwid==null) {
					url = url.replace("[MWID]","").replace("{MWID}","");	        		
				} else {
					url = url.replace("[MWID]",mwid).replace("{MWID}",mwid);
				}
				
		    	HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
		    	
		    	try {
		    		urlConnection.getInputStream();
		    	} finally {
		    		urlConnection.disconnect();
		    	}
			} catch (Throwable ok) {
				Log.i("MWInternalAdActivity", "Exception", ok);
			}
		}}).start();
    }

    /**
     * Opens clickurl when some activity resolves it, sending the kochavaurl request first if that
     * URL is non-blank and the id is known. Otherwise it opens altclickurl without that request.
     * Any failure, including a null URL in Uri.parse, skips the internalAdClicked call. The ad
     * itself stays open.
     */
    private void clickAd() 
    {    	
    	try 
    	{
        Uri uri = Uri.parse(clickurl); 
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        
        if (isCallable(i) == true) {
        	
	  		 if (kochavaurl != null
	  				 && kochavaurl.trim().length() > 0 && advertisingid != null) 
	  		 {		
	  			triggerKochavaLink(advertisingid, kochavaurl);		        
	  		 }
        	
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            
	        startActivity(i);
        } else {
        	uri = Uri.parse(altclickurl); 
	        i = new Intent(Intent.ACTION_VIEW, uri);
	        
	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	        
        	startActivity(i);
        }
        
        MWAdNetController.internalAdClicked();
    	} catch (Throwable ok) {}
    }

    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY, the category startActivity
     * itself uses; any lookup error counts as false.
     */
    private boolean isCallable(Intent intent) 
    {
    	boolean retval;
    	
    	try {
	    	retval = (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
		} catch (Throwable ok) {
			retval = false;
		}
		
		return retval;
	}
    
	@Override
    public void onBackPressed() 
    {
		// Back ends the ad through the same path as the close buttons, so the controller is
		// notified.
		dismiss();
    }

    /**
     * Decodes an asset and stretches it to exactly width x height, ignoring its aspect ratio. A
     * missing file or failed decode returns null, and an ImageView given null shows nothing.
     */
    private Bitmap loadBitmap(String filename, int width, int height)
    {
    	Bitmap bitmap = null;
    	
    	try {
	        InputStream stream;
	        stream = getAssets().open(filename);
	        bitmap = BitmapFactory.decodeStream(stream);
	        if (bitmap != null) {
	        	bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
	        }
	        
	        stream.close();
    	} catch (Throwable t) {
    		t.printStackTrace();
    		bitmap = null;
    	}
    	
        return bitmap;
    }
    
    /**
     * Unlike loadBitmap, keeps the asset at full size and lets FIT_CENTER scale it inside the view
     * with its aspect ratio intact. A missing or undecodable file leaves the previous image
     * showing.
     */
    private void loadAdImage(String filename)
    {
    	try
    	{
	        InputStream stream;
	        stream = getAssets().open(filename);
	
	        // Decode the image data to a Bitmap.
	        Bitmap bitmap = BitmapFactory.decodeStream(stream);
	
	        // Show the Bitmap in an ImageView.
	        if (bitmap != null) {
	        	imageButton.setImageBitmap(bitmap);
	        	imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);        	
	        }
	                
	        stream.close();
    	} catch (Throwable ignore) {}
    }
     
    // Internal AD Code
        
    class MWInternalCloseButton extends Button 
    {
    	/**
    	 * 50 dp in pixels, e.g. 150 px at density 3.0; field initializers run after the Button
    	 * constructor, so getContext() is already valid here.
    	 */
    	public final int size = convertDipToPx(super.getContext(), 50);
        private Drawable background;

        protected MWInternalCloseButton(Context context) 
        {
            super(context);

            setWidth(size);
            setHeight(size);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
            
    		setText("X");
	        background = getBackground();
            // Passes the button's own default background back through the setter available on the
            // running SDK level: setBackgroundDrawable below Jelly Bean, setBackground from it on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                setBackgroundDrawable(background);
            } else {
                setBackground(background);
            }

	        setGravity(Gravity.CENTER);
            
            // Pins the button to the top-right corner of the RelativeLayout it is added to.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            setLayoutParams(lp);
        }
        
    }
    
    private void log(String text)
    {
        Log.e("MWInternalAdActivity", text);
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so its Ok button is the only way
     * out; Ok closes the dialog and then ends the activity.
     */
    private void showThanks()
    {	
    		builder = new AlertDialog.Builder(this);
    		builder.setCancelable(false);
    		
    		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				dialog.cancel();
    				dismiss();
    			}
    		});
    		
        	builder.setMessage("Thank you. ").setTitle("");       	

        	AlertDialog alert = builder.create();	
        	alert.show();
    }

    private void dismiss()
    {
    	// finish() only schedules the activity's end, so the controller is notified while the
    	// activity still exists; exceptions from either call are ignored.
    	try {
    		finish();
    		MWAdNetController.internalDismissed();
    	} catch (Throwable ign) {}
    }
  
    // convert dip value to pixel
  	private int convertDipToPx(Context context, int dip) {
  		// Scales by screen density and truncates toward zero.
  		return (int) TypedValue.applyDimension(
  			TypedValue.COMPLEX_UNIT_DIP, 
  			dip, 
  			context.getResources().getDisplayMetrics());
  	}
  	

  	/**
  	 * Runs on the thread that created handler in onCreate. It first drops any other pending post
  	 * of itself, then builds the survey; any build failure ends the activity.
  	 */
  	private Runnable setupDemoAdTask = new Runnable() {
		public void run() {
			try {
				handler.removeCallbacks(setupDemoAdTask);
			} catch (Throwable t) {}

			try {
				setupDemoAd();
			} catch (Throwable t) {
				t.printStackTrace();
				dismiss();
			}
		}
	};

}
