/*
 * Runs an image-search screen. The user types a query into a centred search box or the action-bar
 * field, Google image results load in a WebView, and a long press on an image downloads it,
 * optionally opening it as a puzzle. A long press either uses the hit-test URL directly or injects
 * JavaScript that returns the page HTML to the JIFace bridge, which finds the full image link in
 * it. The confirmation dialog and the bridge can finish in either order, so shared flags
 * (isConfermed, isJavascriptRead, isSomeLinkFound, downLoadLink) decide which of them starts
 * AsyncExecution. AsyncExecution checks the file cache, downloads and downsamples the image, saves
 * it as PNG and records its URL in preferences.
 */
package com.selvivo.webbopuzzle;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gcm.AlertDialogManager;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.imageprocess.AsyncLoader;
import com.imageprocess.FileCache;
import com.selvivo.puzzlelibrary.ConnectionDetector;
import com.selvivo.puzzlelibrary.PuzzleSolveActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Serves as the WebView's long-press listener, as the listener for the search box's slide-out
 * animation, and as the editor-action listener for both text fields.
 */
public class SearchFragment extends SherlockFragment implements View.OnLongClickListener, Animation.AnimationListener, TextView.OnEditorActionListener {

	private Activity activity;
	
	/**
	 * Static, so every onCreateView overwrites these and all instances share the most recently
	 * inflated pair.
	 */
	public static AutoCompleteTextView EditTextOnActionBar;
	public static AutoCompleteTextView EditTextOnView;
	/**
	 * Set when the user cancels the page-loading dialog, so onProgressChanged stops showing it
	 * again; cleared on every page start and on a new action-bar search.
	 */
	private boolean isCanceled = false;
	/**
	 * Becomes true once the user picks Download or Download & Play; print checks it so it can
	 * start the download itself when the page source arrives after that choice.
	 */
	private boolean isConfermed = false;
	/**
	 * Becomes true only after print has settled downLoadLink; the confirmation buttons on the
	 * waiting path start nothing until it is set.
	 */
	private boolean isJavascriptRead = false;
	/**
	 * Marks that print found a link in the markup that is not a recognised image URL, so a
	 * confirmed choice can offer forceDownload.
	 */
	private boolean isSomeLinkFound = false;
	private boolean downloadAndPlay = false;
	/**
	 * Controls the "Long press" toast on every finished page; onReceivedError and onPause clear it
	 * and onResume sets it again.
	 */
	private boolean showDownloadTips = true;
	/**
	 * Set on every progress callback and cleared only at 100 % while a progress menu item exists;
	 * onPause checks it to decide whether to stop loading.
	 */
	private boolean isWebViewLoading = false;
	/**
	 * onCreateOptionsMenu adds the Search item only while this is true, which is once results are
	 * on screen.
	 */
	private boolean showActionBarView = false;
	/**
	 * Starts true, so nothing is shared until loadFromWeb clears it; onPageStarted then sends one
	 * query and sets it back.
	 */
	private boolean isSearchTokenSend = true;
	/**
	 * print ignores every call unless this is set and clears it on acceptance, so each long press
	 * processes at most one page dump.
	 */
	private volatile boolean isSourceRequested = false;

	/**
	 * First holds the hit-test URL of the pressed image, then whatever print resolves (a full
	 * image URL or null); this is the value that AsyncExecution downloads.
	 */
	private String downLoadLink = "";
	private String source = null;
	/**
	 * The decoded link with its query string kept; used only when the user accepts a forced
	 * download.
	 */
	private String forceDownloadLink = null;

	/**
	 * Passed to startActivityForResult; onActivityResult does not compare it.
	 */
	private int requestCode = 2;
	private WebView web;
	private Context context;

	private ImageView poweredImageView = null;
	private MenuItem menuItem = null;
	
	
	private RelativeLayout searchBackground;
	private Drawable searchViewBackgroundDrawable = null;
	
	private Button backBtnOnActionBar;
	private Button forwardBtnOnActionBar;
	
	private RelativeLayout linearLaoutToVanish;
	
	private Animation anim;
	private Button srcButtonOnView;
	private FileCache fileCache;
	/**
	 * An AsyncTask executes only once, so this field is replaced with a new instance after each
	 * completion and after a cancelled wait dialog.
	 */
	private AsyncExecution asyncTask;
	private AsyncLoader asyncImgLoadr;
	/**
	 * A fresh dialog is built in each download's onPreExecute and updated from onProgressUpdate.
	 */
	private ProgressDialog simpleWaitDialog;
	
	private GoogleAnalytics analytics;
	private MenuItem menuItemOnoptionMenuCreate;
	
	private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
	
	private Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// The application context feeds FileCache in onCreateView, so onCreate must run before
		// that.
		context = activity.getApplicationContext();
		activity.setTitle("Image Search");
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// This single editor is kept for the download task, which writes each saved URL through
		// it.
		editor = prefs.edit();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface",
			"SimpleDateFormat" })
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = getActivity();
		View view = inflater.inflate(R.layout.search_fragment, null);
		analytics = GoogleAnalytics.getInstance(activity);
		tracker = analytics.getTracker("UA-XXXXXXXX-X");
		tracker.setStartSession(true);
		analytics.setDefaultTracker(tracker);
		
		// Images downloaded here are cached as files, and downloadBitmap reads this cache before
		// going to the network.
		fileCache = new FileCache(context);
		web = (WebView) view.findViewById(R.id.web);
		asyncImgLoadr = new AsyncLoader(activity);
		searchBackground = (RelativeLayout) view.findViewById(R.id.search_view);
		poweredImageView = (ImageView)view.findViewById(R.id.poweredImage);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		// Below API 17 every page could reach the bridge's other methods through reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			web.addJavascriptInterface(new JIFace(), "droid");
		// Needed for the javascript: URL that onLongClick loads to send the page HTML back through
		// the "droid" bridge.
		web.getSettings().setJavaScriptEnabled(true);
		web.setClickable(true);
		web.setLongClickable(true);
		web.setOnLongClickListener(this);
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setMessage("Loading images, please wait....");
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		// Cancelling only sets the flag; loading goes on, but onProgressChanged stops showing the
		// dialog.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			@Override
			public void onCancel(DialogInterface dialog) {
				isCanceled = true;
			}
		});

		web.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Resetting on every page start makes the loading dialog come back for each new
				// page, even after a cancel.
				isCanceled = false;
				super.onPageStarted(view, url, favicon);
				
				// Share With Server
				if(url.contains("google.com") && !isSearchTokenSend){
					// The token is the text between the first "q=" and the next "&", e.g.
					// ".../search?q=red%20cats&tbm=isch" gives "red%20cats", still in its
					// URL-encoded form.
					String[] splits = url.split("q=");
			
					if(splits != null && splits.length > 1){
						
						String[] parts = splits[1].split("&");
						if(parts != null && parts.length > 0){
							String token = parts[0];
							ShareTokenTask task = new ShareTokenTask();
							task.execute(token);
							// Set right away, so redirects and later pages of the same search are
							// not shared again.
							isSearchTokenSend = true;
						}
					}
				
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (showDownloadTips) {
					Toast.makeText(activity, "Long press on image to download",
							Toast.LENGTH_LONG).show();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// A load error dismisses the dialog, shows the error text, turns off the tips
				// toast, stops loading and removes the progress spinner from the menu item.
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
				dlg.setMessage(description);
				dlg.setTitle(R.string.app_name);
				dlg.setPositiveButton("OK", null);
				dlg.show();
				showDownloadTips = false;
				view.stopLoading();
				if (menuItem != null) {
					menuItem.collapseActionView();
					menuItem.setActionView(null);
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		web.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				return false;
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The window progress bar runs from 0 to 10000, so 0–100 is scaled by 100; 37
				// becomes 3700.
				activity.setProgress(progress * 100);
				isWebViewLoading = true;
				if (menuItem != null) {
					if (progress == 100) {
						menuItem.collapseActionView();
						menuItem.setActionView(null);
						isWebViewLoading = false;
					}
				}
				// show() runs on every callback while not cancelled; resetting to 0 and then
				// adding progress is the same as setting it, e.g. 0 + 40 = 40.
				if (!isCanceled) {
					progressDialog.show();
					progressDialog.setProgress(0);
					progressDialog.incrementProgressBy(progress);
					if (progress == 100 && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}

		});
		
		// Stays hidden until the first search, so the background image and centred search box show
		// first.
		web.setVisibility(View.INVISIBLE);
		
		// The background is decoded asynchronously at three-quarters of the screen width and the
		// full height; the callback gets it under the name "searchImageView".
		asyncImgLoadr.load(null, "searchImageView", true, true, callback,R.drawable.search_background, ResponsiveUIActivity.Measuredwidth*3/4, ResponsiveUIActivity.Measuredheight, false);

		// Before layout the action bar may report 0; the fallback is an eighth of the screen
		// width, e.g. 720 px wide gives 90.
		int mActionBarHeight = getActionBarHeight();
		if(mActionBarHeight == 0)
			mActionBarHeight = ResponsiveUIActivity.Measuredwidth/8;
		
		setHasOptionsMenu(true);
		ActionBar actionBar = ((ResponsiveUIActivity) activity).getSupportActionBar();
		// The custom field takes half the screen width, -2 means wrap content in height, and it
		// sits at the right, centred vertically.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ResponsiveUIActivity.Measuredwidth*2/4, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		View customNav = LayoutInflater.from(activity).inflate(
				R.layout.edittext, null);
		setupUI(customNav);
		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		
		ArrayAdapter<String> adapter = null;
		EditTextOnActionBar = (AutoCompleteTextView) actionBar.getCustomView().findViewById(R.id.countries_list);
		EditTextOnActionBar.setBackgroundResource(R.drawable.edittext_actionbar_border);
		
		// Suggestions are stored as one comma-separated string; when present, a single adapter
		// backs both text fields, and when absent, suggestions stays null.
		sugg = prefs.getString("suggestions", null);
		if(sugg != null){
			suggestions = sugg.split(",");
			adapter = new ArrayAdapter<String>(activity,
					android.R.layout.simple_dropdown_item_1line, suggestions);
			EditTextOnActionBar.setAdapter(adapter);
		}
		// The action-bar field and the Search menu item stay hidden until a search runs.
		showActionBarView = false;
		((ResponsiveUIActivity)activity).supportInvalidateOptionsMenu();
		actionBar.getCustomView().setVisibility(View.INVISIBLE);
		
		EditTextOnView = (AutoCompleteTextView) view.findViewById(R.id.searchArea);
		EditTextOnView.setBackgroundResource(R.drawable.edittext_background);
		
		backBtnOnActionBar = (Button) actionBar.getCustomView().findViewById(R.id.webbackbtn);
		forwardBtnOnActionBar = (Button) actionBar.getCustomView().findViewById(R.id.webforbtn);
		
		EditTextOnActionBar.setOnEditorActionListener(this);
		EditTextOnView.setOnEditorActionListener(this);
		if(sugg != null) 
			EditTextOnView.setAdapter(adapter);
		srcButtonOnView = (Button) view.findViewById(R.id.searchBTN);
		linearLaoutToVanish = (RelativeLayout) view.findViewById(R.id.linearLayoutToVanish);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The centred search block starts a quarter of the screen height from the top.
		params1.setMargins(0, (ResponsiveUIActivity.Measuredheight / 4), 0, 0);
		params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		linearLaoutToVanish.setLayoutParams(params1);
		params2.addRule(RelativeLayout.RIGHT_OF, R.id.searchArea);
		// The button sits 10 dp right of the text field and 3.5 dp higher, e.g. 7 px at 320 dpi.
		int margin = (int)convertDpToPixel(3.5f, activity);
		params2.setMargins((int)convertDpToPixel(10.0f, activity), -margin, 0, 0);
		srcButtonOnView.setLayoutParams(params2);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams((ResponsiveUIActivity.Measuredwidth / 2),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		EditTextOnView.setLayoutParams(params3);
  
      // The search starts in onAnimationEnd, so the query only loads after this slide-out
      // animation finishes.
      anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slider_btn_translet_out); 
      anim.setAnimationListener(this);
      srcButtonOnView.setBackgroundResource(R.drawable.src_btn_xml);
      srcButtonOnView.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				String token = EditTextOnView.getText().toString();
				AlertDialogManager alert = new AlertDialogManager();
				ConnectionDetector cd = new ConnectionDetector(activity);
				// Checks run in order: connectivity, then text that is empty after trimming, and
				// only then the animation.
				if (!cd.isConnectingToInternet()) {
					alert.showAlertDialog(activity,
							"Internet Connection Error",
							"Please connect to working Internet connection",
							false);
				} else if (token == null || token.trim().equals("")) {
					alert.showAlertDialog(activity, "Null Token", "Please type something to search", false);
				} else {
					anim.setDuration(1000L);  
					linearLaoutToVanish.startAnimation(anim);
                
				}
				
			}
      	
      });
      // The back and forward icons are decoded as squares with the side equal to the action-bar
      // height, or 75 px in the else branch.
      if(mActionBarHeight != 0 ){
			asyncImgLoadr.load(null, "web_back", true, true, callback, R.drawable.web_back,mActionBarHeight, mActionBarHeight, false);
  			asyncImgLoadr.load(null, "web_forward", true, true, callback, R.drawable.web_forward, mActionBarHeight, mActionBarHeight, false);
  		}else{
  			asyncImgLoadr.load(null, "web_back", true, true, callback, R.drawable.web_back, 75, 75, false);
  			asyncImgLoadr.load(null, "web_forward", true, true, callback, R.drawable.web_forward,75, 75, false);
  			
  		}
      	 backBtnOnActionBar.setOnClickListener(new View.OnClickListener(){

   			public void onClick(View v) {
   				if(web.canGoBack()){
   					web.goBack();
   				
   	   			}
   				
   			}
         	
         });
      	
      	forwardBtnOnActionBar.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				if(web.canGoForward()){
					web.goForward();
				
	   			}
				
			}
      	
      });
		
		// Runs on every layout pass; the cached drawable is restored only after the loader
		// callback has delivered it, and until then nothing is restored.
		searchBackground.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				int heightDiff = searchBackground.getRootView().getHeight() - searchBackground.getHeight();
				if (heightDiff > 150) { // if more than 150 pixels, its probably
									// a keyboard...
					searchBackground.setBackgroundResource(0);
				} else {
					Drawable drawable = searchViewBackgroundDrawable;
					if (drawable != null) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
							searchBackground.setBackground(drawable); 
						} else {
							searchBackground.setBackgroundDrawable(drawable);
						}
					}
				}
		   }});
		activity.getWindow().setBackgroundDrawableResource(R.color.blue);
		asyncTask = new AsyncExecution();
		// A one-shot flag: it is cleared at once, then a random stored suggestion is searched
		// straight away. This relies on the "suggestions" preference existing.
		if(prefs.getBoolean("top_search", false)){
			prefs.edit().putBoolean("top_search", false).commit();
			// For five suggestions this calls getRandomNumber(4, 0), which gives an index from 0
			// to 4.
			int position = getRandomNumber(suggestions.length-1, 0);
			String token = suggestions[position];
			showActionBarView = true;
			linearLaoutToVanish.setVisibility(View.INVISIBLE);
			actionBar.getCustomView().setVisibility(View.VISIBLE);
			linearLaoutToVanish.setVisibility(View.GONE);
			((ResponsiveUIActivity) activity).supportInvalidateOptionsMenu();
			web.setVisibility(View.VISIBLE);
			// Unlike loadFromWeb, the token is not URI-encoded here and isSearchTokenSend is left
			// as it is.
			String link = "https://www.google.com/search?q=" + token + "&tbm=isch&biw=1366&bih=667";
			showTips();
			web.loadUrl(link);
		}
		// Runs last, over the whole fragment view, so every non-text view hides the keyboard when
		// touched.
		setupUI(view);
		return view;
	}
	
	/**
	 * Both bounds are inclusive: max 4 and min 0 give nextInt(5), which is 0 to 4, plus 0.
	 */
	private int getRandomNumber(int max, int min){
		Random rand = new Random();
		int  n = rand.nextInt(max - min + 1) + min;
		return n;
	}
	private void showTips(){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle("Tips !!!");
         builder.setMessage("Long press on image to download");  
         builder.setIcon(R.drawable.success);
         builder.setPositiveButton("Yea, I got it", null);
         builder.setCancelable(true);
         builder.create().show();
	}
	/**
	 * onStart sets start and onStop sets end; their difference is reported as time on screen.
	 */
	private Calendar start;
	private Calendar end;

	@Override
	public void onStart() {

		super.onStart();
		tracker.sendView("/SearchFragment");
		GAServiceManager.getInstance().dispatch();
		tracker.setStartSession(true);

		start = Calendar.getInstance();
	}

	/**
	 * Handles every asynchronously decoded image and branches on the name given to load.
	 */
	private AsyncLoader.Callback callback = new AsyncLoader.Callback() {

		@SuppressLint("NewApi")
		public void getDrawable(Drawable drawable, String name) {
			if (name.equals("searchImageView")) {
			
				// Cached for the keyboard layout listener, which puts the background back after
				// the keyboard hides it.
				searchViewBackgroundDrawable = drawable;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					searchBackground.setBackground(drawable); 
				} else {
					searchBackground.setBackgroundDrawable(drawable);
				}
				
				// The badge is sized from the background's intrinsic size, e.g. 1000×1600 gives
				// 112×82 after the int casts.
				float width = drawable.getIntrinsicWidth() * 0.1125f;
				float height = drawable.getIntrinsicHeight() * 0.05125f;
				asyncImgLoadr.load(null, "poweredImage", true, true, callback,R.drawable.poweredbygoogle, (int) width, (int) height, false);
			}
			if (name.equals("poweredImage")) {
				poweredImageView.setImageDrawable(drawable);
			}
			// The pressed state shows the gradient layer with the icon inserted into it; focused
			// and default show the plain icon. StateListDrawable uses the first matching state, so
			// the empty default set must come last.
			if(name.equalsIgnoreCase("web_forward")){
				LayerDrawable ld = (LayerDrawable)getResources().getDrawable(R.drawable.web_forward_gradient);
                boolean hasLayer = ld.setDrawableByLayerId(R.id.web_forward_image, drawable);
                if(hasLayer){
		    	  	StateListDrawable states = new StateListDrawable();
		    		states.addState(new int[] {android.R.attr.state_pressed}, ld);
		    		states.addState(new int[] {android.R.attr.state_focused}, drawable);
		    		states.addState(new int[] { }, drawable);
		    		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
		    			forwardBtnOnActionBar.setBackground(states);
		            } else {
		            	forwardBtnOnActionBar.setBackgroundDrawable(states);
		            }
                }else{
			    	  if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			    		  forwardBtnOnActionBar.setBackground(drawable); 
			            } else {
			            	forwardBtnOnActionBar.setBackgroundDrawable(drawable);
			        }
                }
			}
			// Same scheme as the forward button, using the back gradient and layer id.
			if(name.equalsIgnoreCase("web_back")){
				LayerDrawable ld = (LayerDrawable)getResources().getDrawable(R.drawable.web_back_gradient);
		    	boolean hasLayer = ld.setDrawableByLayerId(R.id.web_back_image, drawable);
                if(hasLayer){
		    	  	StateListDrawable states = new StateListDrawable();
		    		states.addState(new int[] {android.R.attr.state_pressed}, ld);
		    		states.addState(new int[] {android.R.attr.state_focused}, drawable);
		    		states.addState(new int[] { }, drawable);
		    		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
		    			backBtnOnActionBar.setBackground(states);
		            } else {
		            	backBtnOnActionBar.setBackgroundDrawable(states);
		            }
                }else{
			    	  if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			    		  backBtnOnActionBar.setBackground(drawable); 
			            } else {
			            	backBtnOnActionBar.setBackgroundDrawable(drawable);
			        }
                }
			}

		}
	};

	private int getActionBarHeight() {
		// Starts from the current height, which is 0 before layout, and is replaced by the theme's
		// actionBarSize when it resolves: the framework attribute from API 11 and the library
		// attribute below that.
		int actionBarHeight = ((ResponsiveUIActivity) activity).getSupportActionBar().getHeight();
		TypedValue tv = new TypedValue();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			}
		}else{
				if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
					actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
				}
		
		}
		return actionBarHeight;
	}
	
	public static void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager) activity.getSystemService(
	            Activity.INPUT_METHOD_SERVICE);
	    // Hides the keyboard only while an input method is accepting text, using the focused
	    // view's window token.
	    if(inputMethodManager.isAcceptingText()){
	    	inputMethodManager.hideSoftInputFromWindow(
		            activity.getCurrentFocus().getWindowToken(), 0);
	    }
	}
	/**
	 * Recurses through the view tree. Every non-text view, ViewGroups included, hides the keyboard
	 * on touch, and the two text fields open their suggestion drop-down instead. The listeners
	 * return false, so normal touch handling still runs.
	 */
	public void setupUI( View view) {

	    // Set up touch listener for non-text box views to hide keyboard.
	    if(!(view instanceof AutoCompleteTextView)) {
	        view.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	                hideSoftKeyboard(activity);
	                return false;
	            }
	        });
	 
	    }
	    if(view instanceof AutoCompleteTextView){
	    		view.setOnTouchListener(new View.OnTouchListener() {
		            public boolean onTouch(View v, MotionEvent event) {
		            if(v.getId() == R.id.countries_list){
		                 EditTextOnActionBar.setFocusableInTouchMode(true);
		            	 EditTextOnActionBar.showDropDown();
		            }
		            if(v.getId() == R.id.searchArea){
		            	 EditTextOnView.showDropDown();
		            	 EditTextOnView.setFocusableInTouchMode(true);
		            	 
		            }
		            return false;
		            	
		            }
	    		});
	    }else if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
	            View innerView = ((ViewGroup)view).getChildAt(i);
	            setupUI(innerView);
	            
	        }
	    }
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The generated item id is kept for onOptionsItemSelected, and the item itself for
		// onEditorAction, which shows its spinner.
		if (showActionBarView) {
			MenuItem item = menu.add("Search");
			menuItemOnoptionMenuCreate = item;
			itemId = item.getItemId();
			item.setIcon(R.drawable.ic_action_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	private int itemId;

	private String sugg;

	private String[] suggestions;
	


	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Returns true for every item, whether it matched or not.
		if (item.getItemId() == itemId) {
			String token = EditTextOnActionBar.getText().toString();
			final AlertDialogManager alert = new AlertDialogManager();
			ConnectionDetector cd = new ConnectionDetector(activity);

			// Check if Internet present
			if (!cd.isConnectingToInternet()) {
				// Internet Connection is not present
				alert.showAlertDialog(activity, "Internet Connection Error",
						"Please connect to working Internet connection",
						false);
			} else if(token ==null || token.trim().equals("")){
				alert.showAlertDialog(activity, "Null Token","Please type something to search",false);
			}else{
				// The spinner action view replaces the icon until onProgressChanged reaches 100 or
				// onReceivedError collapses it.
				isCanceled = false;
				menuItem = item;
				menuItem.setActionView(R.layout.progressbar);
				menuItem.expandActionView();
				loadFromWeb(token);
				hideSoftKeyboard(activity);
			}
			
			
		}
		return true;
	}

	

	// Loads the Google image search results for the token
	public void loadFromWeb(String token) {
		// Clearing the flag lets onPageStarted share this query once; Uri.encode turns "red cats"
		// into "red%20cats".
		isSearchTokenSend = false;
		String link = "https://www.google.com/search?q=" + Uri.encode(token) + "&tbm=isch&biw=1366&bih=667";
		if(!web.isShown())
			web.setVisibility(View.VISIBLE);
		web.loadUrl(link);
	}

	/**
	 * Builds a PuzzleSolveActivity intent with the image URL; each button pauses the music, adds
	 * "easy", "medium" or "hard" and starts it for a result. Cancelling the dialog only confirms
	 * the download, because the image is already saved.
	 */
	private void chooseDifficulty(final String url){
		final Intent intent = new Intent(getActivity(),PuzzleSolveActivity.class);
		intent.putExtra("url", url);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Choose difficulty Level");
		builder.setPositiveButton("Easy", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pauseBacgroundMusic();
				intent.putExtra("difficulty", "easy");
				startActivityForResult(intent,requestCode);
			}
		});
		builder.setNeutralButton("Medium", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pauseBacgroundMusic();
				intent.putExtra("difficulty", "medium");
				startActivityForResult(intent,requestCode);
			}
		});
		builder.setNegativeButton("Hard", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pauseBacgroundMusic();
				intent.putExtra("difficulty", "hard");
				startActivityForResult(intent,requestCode);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(activity, "Image has been downloaded", Toast.LENGTH_LONG).show();
			}
		});
		builder.create().show();
	}
	

	
	public void pauseBacgroundMusic(){
		try{
			// The MediaPlayer is shared by the activity; IllegalStateException from an invalid
			// player state is caught and logged.
			if(ResponsiveUIActivity.mPlayerResposiveUI.isPlaying())
				ResponsiveUIActivity.mPlayerResposiveUI.pause();
		}catch(IllegalStateException e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the index of the first '?' or -1 if there is none, e.g. "a.jpg?w=1" gives 5.
	 */
	public int Spliting(String link) {
		int k = -1;
		for (int i = 0; i < link.length(); i++) {
			if (link.charAt(i) == '?') {
				k = i;
				break;
			}
		}
		return k;
	}


	// A link that ends in one of the image extensions that a download can decode, in any case.
	private static final String IMAGE_LINK = ".*\\.(jpeg|bmp|jpg|png|tif|tiff)";

	/**
	 * Registered as window.droid and called with the page HTML that onLongClick asks for.
	 */
	class JIFace {
		@JavascriptInterface
		public void print(final String data) {
			// Called on the WebView's bridge thread; toasts, dialogs and the download task need the UI thread.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				// Posts the same call to the UI thread and returns, so everything below runs on
				// the main thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						print(data);
					}
				});
				return;
			}
			if (!isSourceRequested) {
				return;
			}
			// Accepted once, so a second or unrequested call to print changes nothing.
			isSourceRequested = false;
			if (data == null) {
				downLoadLink = null;
				if (isConfermed)
					Toast.makeText(activity, "Sorry, unable to download the image", Toast.LENGTH_LONG).show();
				isJavascriptRead = true;
			} else {
				source = data;
				String link = null;
				Document doc = Jsoup.parse(source);
			    // Finds the image whose src equals the pressed image's hit-test URL.
			    Element element = doc.select("img[src="+downLoadLink+"]").first();
				Element parentDiv = element == null ? null : element.parent();
				if(parentDiv == null){
					link = null;
				}else if(!parentDiv.tagName().equals("div")){
					// When the image is not inside a div, the full link is read from the
					// grandparent's data-largeimageurl attribute.
					link = parentDiv.parent().attr("data-largeimageurl");
				}else{
					// Inside a div, the src of the last sibling image that differs from the
					// pressed thumbnail is taken.
					Elements imgSWithLink = parentDiv.getElementsByTag("img");
					for(Element imgWithLink:imgSWithLink){
						if(!imgWithLink.attr("src").equals(downLoadLink))
							link = imgWithLink.attr("src");
					}
					
				}
				// Lower-casing is for the match only; the link that is decoded keeps its own case.
				if(link != null && link.toLowerCase(Locale.US).matches(IMAGE_LINK)){
					try {
						// Percent escapes are decoded and backslashes are then stripped. If the
						// user has already confirmed, the download starts here; otherwise the
						// confirmation button starts it, because isJavascriptRead is set below.
						link = URLDecoder.decode(link, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						Toast.makeText(activity, "Unable to fetch the image", Toast.LENGTH_LONG).show();
					}catch(Exception e){
						Toast.makeText(activity, "Please try again", Toast.LENGTH_LONG).show();
					}
					link = link.replace("\\", "");
					downLoadLink = link;
					if (isConfermed) {
						asyncTask.execute(downLoadLink);
					}
				}else if(link != null){
					try {
						link = URLDecoder.decode(link, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						Toast.makeText(activity, "Unable to fetch the image", Toast.LENGTH_LONG).show();
					}catch(Exception e){
						Toast.makeText(activity, "Please try again", Toast.LENGTH_LONG).show();
					}
					link = link.replace("\\", "");
					isSomeLinkFound = true;
					forceDownloadLink = link;
					int spiltingPoint = Spliting(link);
					if (spiltingPoint != -1) {
						link = link.substring(0, spiltingPoint);
					    if(link != null && link.toLowerCase(Locale.US).matches(IMAGE_LINK)){
					    	downLoadLink = link;
							if (isConfermed) {
								asyncTask.execute(downLoadLink);
							}
					    }else{
					    	// No usable image link is left, so a confirmed user is offered the
					    	// forced download of the full link instead.
					    	downLoadLink = null;
					    	if (isConfermed) {
								Toast.makeText(activity, "Sorry, unable to download the image", Toast.LENGTH_LONG).show();
								forceDownload();
					    	}
					    }
					} else {
						downLoadLink = null;
						if (isConfermed) {
							Toast.makeText(activity, "Sorry, unable to download the image", Toast.LENGTH_LONG).show();
							forceDownload();
				    	}
					}
				}else{
					downLoadLink = null;
					if (isConfermed)
						Toast.makeText(activity, "Sorry, unable to download the image", Toast.LENGTH_LONG).show();
				}
				// Set only after downLoadLink has its final value, so the confirmation buttons
				// never read a half-settled link.
				isJavascriptRead = true;
			}

		}

	}

	@Override
	public boolean onLongClick(View v) {
		// Only image hits count; each press resets the download flags before choosing a path.
		if (v instanceof WebView) {
			WebView.HitTestResult result = ((WebView) v).getHitTestResult();
			if (result == null) {
				Toast.makeText(activity,
						"Sorry, unable to download the image", Toast.LENGTH_LONG)
						.show();
				return false;
			}
			int type = result.getType();

			if (type == WebView.HitTestResult.IMAGE_TYPE
					|| type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
				downLoadLink = null;
				isConfermed = false;
				isJavascriptRead = false;
				downloadAndPlay = false;
				downLoadLink = result.getExtra();

				// A direct http link that is not a thumbnail pattern or a data URI is confirmed
				// without waiting, and the download uses it as it is.
				if (downLoadLink != null
						&& downLoadLink.startsWith("http")
						&& !(downLoadLink
								.contains("https://encrypted"))
						&& !(downLoadLink.contains("/images?q=tbn:")) && !(downLoadLink.startsWith("data"))) {
					getConfermationAndDownload(false);

				} else {
					// On a Google page, the dialog opens in waiting mode while the injected script
					// sends the page HTML to print.
					if (((WebView) v).getUrl().contains("google.com")) {
						getConfermationAndDownload(true);
						isSomeLinkFound = false;
						forceDownloadLink = null;
						String ht = "javascript:window.droid.print(document.getElementsByTagName('html')[0].innerHTML);";
						// Must be set before loadUrl so that print accepts the reply.
						isSourceRequested = true;
						web.loadUrl(ht);
					} else {
						Toast.makeText(activity,
								"Sorry, unable to download the image",
								Toast.LENGTH_LONG).show();
					}

				}

			} else {
				Toast.makeText(activity, "Sorry, unable to download the image",
						Toast.LENGTH_LONG).show();

			}
		}
		// Returns false, so the WebView's own long-press handling still runs.
		return false;
	}

	/**
	 * With wait false, either button downloads the hit-test link at once. With wait true, the
	 * download starts here only if print has already finished; otherwise isConfermed lets print
	 * start it. downloadAndPlay is set after execute, but onPostExecute also runs on the UI
	 * thread, so it sees the flag.
	 */
	private void getConfermationAndDownload(final boolean wait) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Choose an option")
				.setMessage(
						"You are just one click away !!!")
				.setCancelable(true)

				.setPositiveButton("Download",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (!wait) {
									asyncTask.execute(downLoadLink);
								} else if (wait) {
									if (isJavascriptRead) {
										if (downLoadLink != null) {
											asyncTask.execute(downLoadLink);
										} else if (isSomeLinkFound) {
											isSomeLinkFound = false;
											forceDownload();
										} else {
											Toast.makeText(
													activity,
													"Sorry, unable to download the image",
													Toast.LENGTH_LONG).show();
										}
										
									}

								}
								isConfermed = true;

							}
						})
				.setNegativeButton("Download & Play",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (!wait) {
									asyncTask.execute(downLoadLink);
								} else if (wait) {
									if (isJavascriptRead) {
										if (downLoadLink != null) {
											asyncTask.execute(downLoadLink);
										} else if (isSomeLinkFound) {
											isSomeLinkFound = false;
											forceDownload();
										} else {
											Toast.makeText(
													activity,
													"Sorry, unable to download the image",
													Toast.LENGTH_LONG).show();
										}
										
									}

								}
								isConfermed = true;
								downloadAndPlay = true;
							}
						});
		builder.create().show();
	}
	// Force download option
	public void forceDownload() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Do you really want to forcibly download ?").setMessage("It may crash the app !!! " +
				"\nIf it is not an Image file like .gif .mp3 .mp4 .flv .pdf etc, then "+
				 "it will be shown as blank images in Downloaded Menu")
				 .setCancelable(true)
				.setPositiveButton("Forcibly Download",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if(forceDownloadLink != null){
									asyncTask.execute(forceDownloadLink);
								}else{
									Toast.makeText(
											activity,
											"Sorry, unable to download the image",
											Toast.LENGTH_LONG).show();
								}

							}
						})
				.setNegativeButton("Never Mind", null);
		builder.create().show();
	}


	/**
	 * Called only from sizeBitmap, on API 11 and later.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void addInBitmapOptions(BitmapFactory.Options options) {
		// inBitmap only works with mutable bitmaps so force the decoder to
		// return mutable bitmaps.
		options.inMutable = true;
		// Try to find a bitmap to use for inBitmap
		Bitmap inBitmap = getBitmapFromReusableSet(options);
		if (inBitmap != null) {
			options.inBitmap = inBitmap;
		}
	}

	// This method iterates through the reusable bitmaps, looking for one
	// to use for inBitmap
	protected static Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
		Bitmap bitmap = null;

		// Entries that have been cleared or are immutable are removed during the scan; a fitting
		// bitmap is also removed, so it is never handed out twice.
		if (ResponsiveUIActivity.mReusableBitmaps != null && !ResponsiveUIActivity.mReusableBitmaps.isEmpty()) {
			final Iterator<SoftReference<Bitmap>> iterator = ResponsiveUIActivity.mReusableBitmaps.iterator();
			Bitmap item;

			while (iterator.hasNext()) {
				item = iterator.next().get();
				
				if (null != item && item.isMutable()) {
					if (canUseForInBitmap(item, options)) {
						bitmap = item;
						iterator.remove();
						break;
					} 
				} else {
					iterator.remove();
				}
			}
		}
		return bitmap;
	}

	// This method checks if this bitmap returned from
	// getBitmapFromReusableSet() is suitable for inBitmap
	private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
		// The candidate must match the decoded size exactly, e.g. a 2000×1200 source at sample
		// size 4 needs a 500×300 bitmap.
		int width = targetOptions.outWidth / targetOptions.inSampleSize;
		int height = targetOptions.outHeight / targetOptions.inSampleSize;
		
		return candidate.getWidth() == width && candidate.getHeight() == height;
			
	}

	/**
	 * Takes one URL, reports percent progress and returns the decoded bitmap or null.
	 */
	private class AsyncExecution extends AsyncTask<String, Integer, Bitmap> {

		private String url;
		private boolean isCompleted = false;

		@Override
		protected Bitmap doInBackground(String... param) {
			// Kept so that onPostExecute can pass the URL to chooseDifficulty.
			url = param[0];
			Bitmap bitmap = downloadBitmap(param[0]);
			return bitmap;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			simpleWaitDialog.setProgress(values[0]);

		}

		@Override
		protected void onPreExecute() {
			simpleWaitDialog = new ProgressDialog(activity);
			simpleWaitDialog.setMessage("Downloading Image....");
			simpleWaitDialog.setIndeterminate(false);
			simpleWaitDialog.setCancelable(true);
			simpleWaitDialog.setCanceledOnTouchOutside(false);
			simpleWaitDialog.setMax(100);
			simpleWaitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Dismissal before completion means the user cancelled, so the task is cancelled and
			// replaced. onPostExecute sets isCompleted before it dismisses, so a finished download
			// does not reach that branch.
			simpleWaitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (isCompleted == false) {
						asyncTask.cancel(true);
						asyncTask = new AsyncExecution();
					}

				}
			});
			simpleWaitDialog.show();

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			isCompleted = true;
			if (simpleWaitDialog.isShowing())
				simpleWaitDialog.dismiss();
			if (result == null) {
				Toast.makeText(activity,
						"Sorry, unable to download the image", Toast.LENGTH_LONG)
						.show();
			} else {
				if (downloadAndPlay) {
					chooseDifficulty(url);
					
				} else {
					Toast.makeText(activity, "Image has been downloaded", Toast.LENGTH_LONG).show();

				}

			}
			// Replaced after every run, successful or not, so the next execute has a fresh task.
			asyncTask = new AsyncExecution();
		}

		private Bitmap downloadBitmap(String url) {
			if(url == null)
				Toast.makeText(activity, "Please try again", Toast.LENGTH_LONG).show();
			final DefaultHttpClient client = new DefaultHttpClient();
			Bitmap bitmap = null;

			// FileCache maps the URL to a file; if that file is missing, the IOException is
			// ignored and the network path runs.
			File f = fileCache.getFile(url);

			// Is the bitmap in our cache?
			try {
				FileInputStream cached = new FileInputStream(f);
				bitmap = BitmapFactory.decodeStream(cached);
				cached.close();
			} catch (IOException e1) {
			}
			if (bitmap != null)
				return bitmap;
			final HttpGet getRequest = new HttpGet(url);

			try {
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				// Any status other than 200 gives null, and the caller shows the failure toast.
				if (statusCode != HttpStatus.SC_OK) {
					return null;
				}

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					try {
						inputStream = entity.getContent();
						// The content length is cast to int and used only as the denominator for
						// percent progress.
						int fileLength = (int) entity.getContentLength();
						bitmap = sizeBitmap(inputStream, fileLength );
						if (bitmap == null)
							return null;
						OutputStream os = new FileOutputStream(f);
						// Saved as PNG; the quality argument has no effect for PNG. The URL is
						// then stored as both key and value in the default preferences.
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
						os.close();
						editor.putString(url, url);
						editor.commit();

					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						entity.consumeContent();
					}
				}
			} catch (Exception e) {
				// Any failure during the request aborts it and the result becomes null.
				getRequest.abort();
				bitmap = null;
			}
			return bitmap;
		}

		public int copy(InputStream input, OutputStream output, int fileLength)
				throws IOException {
			// Copies in 8 KB chunks and reports the running percentage, e.g. 40960 of 81920 bytes
			// gives 50.
			byte[] buffer = new byte[1024 * 8];
			int count = 0, n = 0;
			while (-1 != (n = input.read(buffer))) {
				output.write(buffer, 0, n);
				count += n;
				publishProgress(count * 100 / fileLength);
			}
			return count;
		}

		public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;
			// The smaller rounded ratio comes first. Example: 3000×2000 against 771×573 gives
			// ratios 4 and 3, so 3. The pixel check then compares 6,000,000 / 9 ≈ 666,667 with a
			// cap of 883,566, so 3 stays.
			if (height > reqHeight || width > reqWidth) {
				// Calculate resolution
				int heightRatio = Math.round((float) height / (float) reqHeight);
				int widthRatio = Math.round((float) width / (float) reqWidth);
				if(heightRatio < widthRatio){
					inSampleSize = heightRatio;
				}else{
					inSampleSize = widthRatio;
				}

				// Keep increasing the sample size until the decoded image has at most twice the requested pixel count
				final float totalPixels = width * height;
				final float totalReqPixelsCap = reqWidth * reqHeight * 2;
				while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
					inSampleSize++;
				}
			}
			return inSampleSize;
		}

		/**
		 * Buffers the whole body in memory; two streams over the same bytes are needed because the
		 * bounds-only pass consumes the first one.
		 */
		private Bitmap sizeBitmap(InputStream inputStream, int fileLength){
			Bitmap bitmapCompressed = null;
			
			try {
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(inputStream, out, fileLength);
				InputStream isr = new ByteArrayInputStream(out.toByteArray());
				InputStream isr1 = new ByteArrayInputStream(out.toByteArray());
				
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				
				decodeOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(isr1,null,decodeOptions);

				int reqWidth, reqHeight;
				// A landscape source targets 771×573; portrait and square sources target 573×771.
				if (decodeOptions.outWidth > decodeOptions.outHeight) {
					reqWidth = 771;
					reqHeight = 573;
				} else {
					reqWidth = 573;
					reqHeight = 771;
				}


				decodeOptions.inSampleSize = calculateInSampleSize(decodeOptions, reqWidth, reqHeight);

				decodeOptions.inJustDecodeBounds = false;
				// For API 11 and up, handle 'inBitmap'
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					addInBitmapOptions(decodeOptions);
				}
				bitmapCompressed = BitmapFactory.decodeStream(isr, null, decodeOptions);
				if (bitmapCompressed != null) {
					// The sampled bitmap is then stretched to exactly the target size, without
					// keeping the aspect ratio, e.g. 1000×666 becomes 771×573.
					bitmapCompressed = Bitmap.createScaledBitmap(bitmapCompressed ,reqWidth , reqHeight, false);
				}

				isr1.close();
				isr.close();
				inputStream.close();
			}  catch (IOException e) {
				e.printStackTrace();
			}

			return bitmapCompressed;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance across configuration changes instead of recreating it.
		setRetainInstance(true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// When the stored playedCount is 2 or more, it is reset to 0, startingImgDetailsActivity
		// is set, and a method on the hosting ResponsiveUIActivity is called.
		if(prefs.getInt("playedCount", 0) >= 2){
			prefs.edit().putInt("playedCount", 0).commit();
			prefs.edit().putBoolean("startingImgDetailsActivity", true).commit();
			((ResponsiveUIActivity)activity).chartBoost();
		}
		
		
        }
	/**
	 * Blocking call, so it runs inside ShareTokenTask. It posts scr_size and search as
	 * form-encoded fields and joins the reply lines without separators. On any exception it logs
	 * the error and returns whatever was read, possibly "".
	 */
	public String sendToServer(String link,String token,String screenSize){
		HttpURLConnection conn = null;
		String reply = "";
		try {
			String data = URLEncoder.encode("scr_size", "UTF-8") + "="
					+ URLEncoder.encode(screenSize, "UTF-8");
			data += "&" + URLEncoder.encode("search", "UTF-8") + "="
					+ URLEncoder.encode(token, "UTF-8");
		
			URL url = new URL(link);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setReadTimeout(10000);
			conn.connect();


		OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		wr.write(data);
		wr.flush();
		BufferedReader rd = new BufferedReader(new InputStreamReader(
				conn.getInputStream()));
		String line = "";
		while ((line = rd.readLine()) != null) {
			System.out.println(line);
			reply += line;
		}
		wr.close();
		rd.close();

	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		if (conn != null) {
			try {
				conn.disconnect();
			} catch (Exception e) {
			
			}
		}
	}
	return reply;
	}
	/**
	 * Sends the query and the screen size as "width x height" with no spaces, e.g. "720x1280", off
	 * the UI thread; the result is ignored.
	 */
	private class ShareTokenTask extends AsyncTask<String, Void, String>   {
		String token = null;

	    @SuppressLint("NewApi")
		@Override
	    protected String doInBackground(String... params) {
	        token = params[0];
		
			// sharing with server
		
			String link = "http://stats.example/apps/puzzle/insert.php";
			sendToServer(link,token,String.valueOf(ResponsiveUIActivity.Measuredwidth)+"x"+String.valueOf(ResponsiveUIActivity.Measuredheight));
			
			return null;
		}
	    
	    @SuppressLint({ "InlinedApi", "NewApi" })
		@Override
	    protected void onPostExecute(String result) {
	      
	    }

	  
	}
	@Override
	public void onAnimationStart(Animation animation) {
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		// The text is cleared after it is read, and the search then moves to the action-bar field,
		// which becomes visible.
		String token = EditTextOnView.getText().toString();
		EditTextOnView.setText(null);
		loadFromWeb(token);
		showActionBarView = true;
		ActionBar actionBar = ((ResponsiveUIActivity) activity).getSupportActionBar();
		actionBar.getCustomView().setVisibility(View.VISIBLE);
		linearLaoutToVanish.setVisibility(View.GONE);
		((ResponsiveUIActivity) activity).supportInvalidateOptionsMenu();
		// This preference key is separate from the showDownloadTips field, so the tips dialog
		// appears once per install.
		if(prefs.getBoolean("showDownloadTips", true)){
			prefs.edit().putBoolean("showDownloadTips", false).commit();
			showTips();
		}
		
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	
		// A hardware Enter calls this for its down and up events; the IME's search action once, without an event.
		if(event == null || event.getAction() == KeyEvent.ACTION_DOWN){
			
			// Same checks as the search button, except that text made only of spaces is not
			// treated as empty here.
			if(v.getId() == R.id.searchArea){
				String token = EditTextOnView.getText().toString();
				AlertDialogManager alert = new AlertDialogManager();
				ConnectionDetector cd = new ConnectionDetector(activity);
				if (!cd.isConnectingToInternet()) {
					alert.showAlertDialog(activity,
							"Internet Connection Error",
							"Please connect to working Internet connection",
							false);
				} else if (token == null || token.equals("")) {
					alert.showAlertDialog(activity, "Null Token", "Please type something to search", false);
				} else {
					hideSoftKeyboard(activity);
					anim.setDuration(1000L);  
					linearLaoutToVanish.startAnimation(anim);
				}
			}else if(v.getId() ==  R.id.countries_list){
				String token = EditTextOnActionBar.getText().toString();
				final AlertDialogManager alert = new AlertDialogManager();
				ConnectionDetector cd = new ConnectionDetector(activity);

				// Check if Internet present
				if (!cd.isConnectingToInternet()) {
					// Internet Connection is not present
					alert.showAlertDialog(activity, "Internet Connection Error",
							"Please connect to working Internet connection",
							false);
				} else if(token == null || token.equals("")){
					alert.showAlertDialog(activity, "Null Token","Please type something to search",false);
				}else{
					hideSoftKeyboard(activity);
					isCanceled = false;
					// Uses the item kept by onCreateOptionsMenu, which exists only after a search
					// has made showActionBarView true.
					menuItem = menuItemOnoptionMenuCreate;
					menuItem.setActionView(R.layout.progressbar);
					menuItem.expandActionView();
					loadFromWeb(token);
					
				}
			}
			
		}
		
		// Returns false, so the default editor-action handling still runs.
		return false;
	}
	
	
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // px = dp × densityDpi / 160, e.g. 10 dp at 240 dpi gives 15 px.
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // The inverse of convertDpToPixel: 15 px at 240 dpi gives 10 dp.
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	@Override
	public void onStop() {

		end = Calendar.getInstance();

		// Reports the seconds since onStart as part of the view name, e.g. 12345 ms gives
		// "/SearchFragment: 12.345".
		String time = Float.toString(((end.getTimeInMillis() - start
				.getTimeInMillis())/1000f));
		tracker.sendView("/SearchFragment" + ": "
				+ time);
		GAServiceManager.getInstance().dispatch();
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Tips come back on resume, and the image loader is allowed to run and finish its tasks.
		showDownloadTips = true;
		asyncImgLoadr.setPauseWork(false);
		asyncImgLoadr.setExitTasksEarly(false);
	}
	

	@Override
	public void onDetach() {
		
		asyncImgLoadr.setPauseWork(false);
		// The loader is told to end pending work early, since the fragment is leaving its
		// activity.
		asyncImgLoadr.setExitTasksEarly(true);
		
		super.onDetach();
	}
	
	@SuppressLint("NewApi") 
	@Override
	public void onDestroy(){
		// Clears the button and background drawables so these views stop holding them; any
		// exception here is ignored.
		try{
			backBtnOnActionBar.setBackgroundResource(0);
			forwardBtnOnActionBar.setBackgroundResource(0);
			backBtnOnActionBar = null;
			forwardBtnOnActionBar = null;
			searchViewBackgroundDrawable = null;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				searchBackground.setBackground(null); 
			} else {
				searchBackground.setBackgroundDrawable(null);
			}
			
		}catch(Exception e){
			
		}
		
		
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// An unfinished page is stopped, the window progress is reset and the tips toast is
		// switched off; the loader is told to exit its tasks early.
		if (isWebViewLoading) {
			showDownloadTips = false;
			web.stopLoading();
			activity.setProgress(0);

		}
		asyncImgLoadr.setPauseWork(false);
		asyncImgLoadr.setExitTasksEarly(true);

	}
	
}
