/*
 * Shows the files listed by FileCache as an image grid loaded through AsyncLoader, and opens
 * ImageDetailActivity with the tapped position. The file list and totalImg are reloaded in
 * onCreate, in onStart, and on each "update.ui" broadcast. Those broadcasts reach the receiver
 * that onResume registers while "isLoadingStaticImages" is true. Lifecycle methods toggle the
 * loader's pause and early-exit flags and the preference flags "isBirdGridFragmentRunning" and
 * "startingImgDetailsActivity". Analytics views are sent on start, and on stop with the seconds
 * elapsed since onStart. The instance is retained across configuration changes, so its fields
 * outlive a rotated activity.
 */
package com.selvivo.webbopuzzle;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.bitmapfun.RecyclingImageView;
import com.imageprocess.AsyncLoader;
import com.imageprocess.FileCache;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Grid of the cached images; tapping one opens ImageDetailActivity.
 */
@SuppressLint({ "ValidFragment", "Recycle" })
public class BirdGridFragment extends Fragment 
{
    private SharedPreferences prefs;
    private GridAdapter mAdapter;
	private FileCache fileCache;
	private Activity activity;
	private MyBroadcastReceiver myReceiver;
	// Set only when onResume registers the receiver, so onPause tries to unregister only after a
	// registration.
	private boolean isRegistered = false;
	// Set in onStart and read in onStop, so onStop depends on onStart having run first.
	private Calendar startCalendar;
	private Calendar endCalendar;
	private AsyncLoader asyncLoader;
	// The adapter's item count; getView indexes urls by position, so this must not exceed
	// urls.size().
	private int totalImg = 0;
	private ArrayList<String> urls = new ArrayList<String>();
	
	private Tracker tracker;
	private GoogleAnalytics analytics;
	
	// Counts update broadcasts. The first six show a please-wait toast, and later ones show a
	// ready toast only once 19 or more images exist.
	private int counter = 0;
	/**
     * Public no-argument constructor required by Fragment
     */
	
    public BirdGridFragment() 
    {
    	// Created once here, so the same receiver object is registered in onResume and
    	// unregistered in onPause.
    	myReceiver = new MyBroadcastReceiver();  
    }

    /**
     * Populate image grid from cache directory
     */
    @SuppressLint("SimpleDateFormat")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
		activity.setTitle("Image Gallery");
        
        
        fileCache = new FileCache(activity);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		analytics = GoogleAnalytics.getInstance(activity);
		tracker = analytics.getTracker("UA-XXXXXXXX-X");
		tracker.setStartSession(true);
		analytics.setDefaultTracker(tracker);
        
        // Loaded before onCreateView builds the adapter, so the first layout already has a count.
        urls = fileCache.getFiles();
        totalImg = urls.size();
    }
    
    /**
     * Builds the image grid and its scroll and click listeners
     */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
    {
		// The retained fragment outlives its activity on a turn of the screen, and onCreate is not run again.
		activity = getActivity();
		// Rebuilt with each view so the loader is bound to the current activity.
		asyncLoader = new AsyncLoader(activity);
		asyncLoader.setLoadingImage(R.drawable.empty_photo);  
        
        final GridView mGridView = (GridView) inflater.inflate(R.layout.list_grid, null);
        
        mGridView.setBackgroundResource(android.R.color.black);
        mAdapter = new GridAdapter(activity);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) 
            {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) 
                {
                	asyncLoader.setPauseWork(true);
                 } 
                 else 
                 {
                	 asyncLoader.setPauseWork(false);
                 }
             }

             @Override
             public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
             {
            	 
             }
        });

        // Cleared whenever the grid is built; a tap sets it to true just before launching the
        // detail screen.
        prefs.edit().putBoolean("startingImgDetailsActivity", false).commit();
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
	    	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
	    	public void onItemClick(final AdapterView<?> parent, final View v, int position, final long id) 
	    	{
	    		if(getActivity() != null)
	    		{
				    prefs.edit().putBoolean("startingImgDetailsActivity", true).commit();
				    Intent i = new Intent(getActivity(), ImageDetailActivity.class);
				    // getItemId returns the position, so the extra is the tapped index into the
				    // cached file list.
				    i.putExtra("extra_image", (int) id);
				
				    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				    {
					    // On API 16 and later, the detail screen scales up from the tapped cell's
					    // bounds.
					    ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
					    getActivity().startActivity(i, options.toBundle());
				    } 
				    else 
				    {
					    startActivity(i);
				    }
	    		}
	    	}
	    });

		// The cast requires the host activity to be a ResponsiveUIActivity; the action bar's
		// custom view is hidden while the grid is shown.
		ActionBar actionBar = ((ResponsiveUIActivity)activity).getSupportActionBar();
		if (actionBar.getCustomView() != null) 
		{
			View customView = actionBar.getCustomView();
			customView.setVisibility(View.INVISIBLE);
		}
        
        return mGridView;
    }
    
	@Override
    public void onStart()
    {
        super.onStart();
        prefs.edit().putBoolean("isBirdGridFragmentRunning", true).commit();
		
        tracker.sendView("/BirdGridFragment");
		GAServiceManager.getInstance().dispatch();
		tracker.setStartSession(true);
    	startCalendar = Calendar.getInstance();
    	// Reloaded on every start so files cached while the screen was away are included; an empty
    	// list shows the sorry dialog.
    	urls = fileCache.getFiles();
    	totalImg = urls.size();
    	mAdapter.notifyDataSetChanged();
    	if(totalImg == 0)
    	{
    		sorryMsg();
    	}
    }  
    
    public void sorryMsg()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
    	alertDialog.setTitle("Nothing to show");
    	alertDialog.setMessage("Sorry, currently there is no image to display");
    	alertDialog.setIcon(R.drawable.sorry_img);
    	alertDialog.setPositiveButton("OK", null);
    	AlertDialog alert = alertDialog.create();
    	alert.show();
	}
    
    @Override
    public void onPause()
    {   
    	super.onPause();
    	if(isRegistered)
    	{
    		 try 
    		 {  
    			// A failed unregister is swallowed so onPause still reaches the loader calls
    			// below.
    			activity.unregisterReceiver(myReceiver);  
    		 } 
    		 catch(Exception e)
    		 {
    			 
    		 }
    	}
    	
    	asyncLoader.setPauseWork(false);
    	asyncLoader.setExitTasksEarly(true);
    }
    
    @Override
    public void onDestroy()
    {   
    	super.onDestroy();
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) 
    {
		super.onSaveInstanceState(outState);
    }

	 @Override
	 public void onResume()
	 {
		 super.onResume();
	     // Defaults to true, so the receiver is also registered when the preference has never been
	     // written.
	     if (prefs.getBoolean("isLoadingStaticImages", true)) 
	     {
	    	 IntentFilter intentFilter = new IntentFilter();
	         intentFilter.addAction("update.ui");
	         
	         activity.registerReceiver(myReceiver, intentFilter);
		     isRegistered = true;
	     }  
		 
		 asyncLoader.setExitTasksEarly(false);

		 mAdapter.notifyDataSetChanged();
	 }
	 
	 @Override
	 public void onDetach()
	 {
		 asyncLoader.setPauseWork(false);
		 asyncLoader.setExitTasksEarly(true);
		 
		 super.onDetach();
	 }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(true);
    }
	
	@Override
	public void onStop()
	{
		prefs.edit().putBoolean("isBirdGridFragmentRunning", false).commit();
		endCalendar = Calendar.getInstance();
		// Elapsed time on screen; for example, 12,345 ms becomes "12.345" seconds in the view
		// name.
		long milSec = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
		String time = Float.toString(milSec / 1000F);
		tracker.sendView("/BirdGridFragment: "+time);
		GAServiceManager.getInstance().dispatch();
		super.onStop();
	}
	
	private void updateUI()
	{
		if (urls != null && fileCache != null && mAdapter != null) 
		{
			   counter++;
			   urls = fileCache.getFiles();
		       totalImg = urls.size();
		       mAdapter.notifyDataSetChanged();
		       // Calls 1 through 6 show the wait toast; from the seventh call on, a toast appears
		       // only when 19 or more images exist.
		       if(counter < 7)
		       {
		    	   Toast.makeText(activity,"Please Wait...\nImages are loading for the first time", Toast.LENGTH_LONG).show();
		       }
		       else if(totalImg >= 19)
		       {
		    	   Toast.makeText(activity,"You are ready to go", Toast.LENGTH_LONG).show();
		       }
		}
	}
    
    /**
     * Adapter that backs the GridView with the cached image files.
     */
    private class GridAdapter extends BaseAdapter 
    {

        private final Context mContext;
        private int mItemHeight = 0;
        private AbsListView.LayoutParams mImageViewLayoutParams;

        public GridAdapter(Context context) 
        {
            mContext = context;
            // Fixed row height from resources; columns take the full cell width through
            // MATCH_PARENT.
            mItemHeight = mContext.getResources().getDimensionPixelSize(R.dimen.col_img_height);
            
            mContext.getResources().getInteger(R.integer.num_cols);
            mContext.getResources().getDimensionPixelSize(R.dimen.imageview_padding);
          
            mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
        }

        @Override
        public int getCount() 
        {
            // Uses the outer totalImg, so notifyDataSetChanged picks up a count changed by onStart
            // or updateUI.
            return totalImg;
        }

        @Override
        public Object getItem(int position) 
        {
            // No item object is provided; clicks rely on the position-based id.
            return null;
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) 
        {
        	ImageView imageView;
            if(convertView == null) 
            {
                imageView = new RecyclingImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(mImageViewLayoutParams);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } 
            else 
            {
                imageView = (ImageView) convertView;
            }
                
            // A recycled view with a different height is given the shared layout params again.
            if (imageView.getLayoutParams().height != mItemHeight) 
            {
                imageView.setLayoutParams(mImageViewLayoutParams);
            }
                
            // Loads the cached file at this position into the view.
            asyncLoader.load(imageView, urls.get(position), false, false,null, -1, -1, -1, false);
                
            return imageView;
        }
    }
    
    /**
     * Refreshes the grid when an "update.ui" broadcast arrives
     */
    class MyBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	// Only the "update.ui" action is handled, with the same null guards that updateUI
        	// applies.
        	if(intent.getAction().equals("update.ui"))
    		{
        		if(urls != null && fileCache != null && mAdapter != null)
        		{
        			updateUI();	
        		}
    		}
        }
    }
    
}
