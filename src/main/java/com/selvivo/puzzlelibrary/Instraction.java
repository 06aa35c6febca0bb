/*
 * Shows a three-page full-screen instruction slideshow with next and skip buttons whose normal and
 * pressed images load asynchronously, sized from the screen width. While the "sound" preference is
 * on, the shared PuzzleSolveActivity player is restarted on each lifecycle entry and paused on
 * stop unless the back flag marks a deliberate exit. Every exit path sets RESULT_FIRST_USER with
 * the launching intent.
 */
package com.selvivo.puzzlelibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.imageprocess.AsyncLoader;
import com.selvivo.webbopuzzle.R;

public class Instraction extends Activity implements AsyncLoader.Callback{

	private Button skip,next;
	private ImageView image;
	private SharedPreferences prefs;
	/**
	 * Next page to show; starts at 2 because page 1 is loaded in onCreate.
	 */
	private int step=2;
	private int Measuredwidth=0,Measuredheight=0;
	/**
	 * Set on skip, last next or back, so onStop leaves the shared music playing.
	 */
	private boolean back=false;
	private Drawable next1=null,next2=null,skip1=null,skip2=null;
	private AsyncLoader asyncLoader;
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		// Preference defaults to true; any exception from the player is ignored.
		if (prefs.getBoolean("sound", true)){
		try{
		if (PuzzleSolveActivity.mPlayer.isPlaying()==false){
		   PuzzleSolveActivity.mPlayer.start();
	    }
		}catch (Exception e) {}
	    }
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
		setContentView(R.layout.instraction);
		
		prefs=PreferenceManager.getDefaultSharedPreferences
				 (this.getApplicationContext());
		
		if (prefs.getBoolean("sound", true)){
			try{
				if (PuzzleSolveActivity.mPlayer.isPlaying()==false){
					PuzzleSolveActivity.mPlayer.start();
				}
			}catch (Exception e) {}
		}
		
		
		WindowManager w = getWindowManager();
		
		// Display.getSize exists from API 13; older devices use the deprecated width and height
		// getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			w.getDefaultDisplay().getSize(size);
			Measuredwidth=size.x;
			Measuredheight=size.y;
		} else {
			Display d = w.getDefaultDisplay();
		
			Measuredwidth=d.getWidth();
			Measuredheight=d.getHeight();
		}
		
		
		asyncLoader=new AsyncLoader(this);
		skip=(Button)findViewById(R.id.skip);
		next=(Button)findViewById(R.id.next);
		image=(ImageView)findViewById(R.id.instra);
		
		// Button images load with no target view and report to getDrawable under these names; next
		// images are width/10 square, e.g. 108 px on a 1080-px screen, skip images width/13, 83
		// px.
		asyncLoader.load(null,"next1",true,true,this,R.drawable.next1,
				Measuredwidth/10,Measuredwidth/10,false);
		
		asyncLoader.load(null,"next2",true,true,this,R.drawable.next2,
				Measuredwidth/10,Measuredwidth/10,false);
		
		asyncLoader.load(null,"skip1",true,true,this,R.drawable.skip1,
				Measuredwidth/13,Measuredwidth/13,false);
		
		asyncLoader.load(null,"skip2",true,true,this,R.drawable.skip2,
				Measuredwidth/13,Measuredwidth/13,false);
		
		skip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back=true;
				setResult(RESULT_FIRST_USER, getIntent());
				finish();
			}
		});
		
		asyncLoader.load(image,"instra1",false,true,
				null,R.drawable.ins1,Measuredwidth,Measuredheight,false);
		
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Click trace: step 2 shows page 2, step 3 shows page 3, step 4 or more finishes;
				// step grows after the checks, so each click runs at most one branch.
				if (step==2){
					
					asyncLoader.load(image,"instra2",false,true,
							null,R.drawable.ins2,Measuredwidth,Measuredheight,false);
				}
				
				if (step==3){
					
					asyncLoader.load(image,"instra3",false,true,
							null,R.drawable.ins3,Measuredwidth,Measuredheight,false);
				}
				
				if (step>=4){
					back=true;
					setResult(RESULT_FIRST_USER, getIntent());
					finish();
				}
				step++;
			}
		});
		
	}
	
	public void finish(){
		// Every finish, including those in the click handlers, returns RESULT_FIRST_USER with the
		// launching intent.
		setResult(RESULT_FIRST_USER, getIntent());
		super.finish();
	}
	
	public void onBackPressed(){
		back=true;
		setResult(RESULT_FIRST_USER, getIntent());
		finish();
	}
	
	@Override
	protected void onStop() {
		try{
		// Pauses only when leaving without the back flag, such as when the app goes to the
		// background.
		if (PuzzleSolveActivity.mPlayer.isPlaying()==true && back==false){
			PuzzleSolveActivity.mPlayer.pause();
		}
		}catch (Exception e) {}
	   super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (prefs.getBoolean("sound", true)){
			try{
			if (PuzzleSolveActivity.mPlayer.isPlaying()==false){
			   PuzzleSolveActivity.mPlayer.start();
		    }
			}catch (Exception e) {}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (prefs.getBoolean("sound", true)){
			try{
			if (PuzzleSolveActivity.mPlayer.isPlaying()==false){
			   PuzzleSolveActivity.mPlayer.start();
		    }
			}catch (Exception e) {}
		}
	}
	
	protected void onDestroy() {
        // Detaches background callbacks and removes child views of the root layout before
        // requesting garbage collection.
        unbindDrawables(findViewById(R.id.relative_instra));
        System.gc();
        super.onDestroy();
    }
    
    private void unbindDrawables(View view) {
    	
    	if(view.getBackground() != null){
        view.getBackground().setCallback(null);
		}
    	
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

	@SuppressLint("NewApi")
	@Override
	public void getDrawable(Drawable drawable, String name) {
		
		if (name.equalsIgnoreCase("next1")){
			next1=drawable;
		}
		if (name.equalsIgnoreCase("next2")){
			next2=drawable;
		}
		if (name.equalsIgnoreCase("skip1")){
			skip1=drawable;
		}
		if (name.equalsIgnoreCase("skip2")){
			skip2=drawable;
		}
		
		// buttons are styled only once all four images have been loaded
		if (next1!=null && next2!=null && skip1!=null && skip2!=null){
			
			StateListDrawable s1=new StateListDrawable();
			
			// StateListDrawable picks the first matching entry, so pressed and focused come first
			// and the empty default set last; pressed shows the second image.
			s1.addState(new int[] { android.R.attr.state_pressed },skip2);
			s1.addState(new int[] { android.R.attr.state_focused },skip1);
			s1.addState(new int[] {},skip1);
			
			StateListDrawable s2=new StateListDrawable();
			
			s2.addState(new int[] { android.R.attr.state_pressed },next2);
			s2.addState(new int[] { android.R.attr.state_focused },next1);
			s2.addState(new int[] {},next1);
			
			// setBackground was added in API 16; older versions use the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				skip.setBackgroundDrawable(s1);
				next.setBackgroundDrawable(s2);
			} else {
				skip.setBackground(s1);
				next.setBackground(s2);
			}
			
			
			RelativeLayout.LayoutParams param=
					new RelativeLayout.LayoutParams(Measuredwidth/10,Measuredwidth/10);
		    param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    // Top and right margins equal next2's intrinsic width, offsetting the button from the
		    // top-right corner.
		    param.setMargins(0, next2.getIntrinsicWidth(), next2.getIntrinsicWidth(), 0);
		    next.setLayoutParams(param);
			
			RelativeLayout.LayoutParams param1=
					new RelativeLayout.LayoutParams(Measuredwidth/13, Measuredwidth/13);
		    param1.addRule(RelativeLayout.ALIGN_BASELINE,R.id.next);
		    param1.addRule(RelativeLayout.ALIGN_RIGHT,R.id.next);
		    // Skip's right edge sits width/10 - width/80 left of next's right edge; on a 1080-px
		    // screen that is 108 - 13 = 95 px, as integer division truncates 13.5.
		    param1.setMargins(0, 0, (Measuredwidth/10)-(Measuredwidth/80), 0);
		    skip.setLayoutParams(param1);
		}		
	}
}
