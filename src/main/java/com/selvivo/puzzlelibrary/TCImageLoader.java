/*
 * Downloads one image and one text link from fixed HTTP addresses, decodes the image to the screen
 * size, and keeps it in a DrawableSave cache at index 0. generate reads the "date" preference to
 * decide whether the cached image is still fresh. If it is not fresh, or a download is forced,
 * generate raises "ourAdisDownloading" and starts SetImageTask. That task fetches both items on a
 * background thread, replaces the cache contents, records today's date, and lowers the flag in
 * onPostExecute. The constructor must run first, because sizeBitmap uses the screen size it
 * measures as the decode target.
 */
package com.selvivo.puzzlelibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TCImageLoader {

    /**
     * Assigned in generate and read in onPostExecute; generate starts the task only after
     * assigning it, so the task never sees it unset.
     */
    private SharedPreferences prefs;
    private String date;

    /**
     * Screen size in pixels, filled by the constructor and used by sizeBitmap as the exact output
     * size.
     */
    public int Measuredwidth = 0;
	public int Measuredheight = 0;
    private DrawableSave cache;
    private String url_img = "http://puzzle-host.example/apps/kiddo_puzzle/kiddo_puzzle_web/test.jpg";
    private String url_link = "http://puzzle-host.example/apps/kiddo_puzzle/kiddo_puzzle_web/adds.php";
    private Activity context;

    @SuppressLint("NewApi")
	public TCImageLoader(Activity con) {
        cache = new DrawableSave(con);
        context = con;

        Point size = new Point();
		WindowManager w = context.getWindowManager();

		// Display.getSize exists only from API 13; older devices use the deprecated width and
		// height getters.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			w.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
			Measuredheight = size.y;
		}else
		{
			Display d = w.getDefaultDisplay(); 
			Measuredwidth = d.getWidth();
			Measuredheight = d.getHeight();
		}
		
    }

    @SuppressLint("SimpleDateFormat")
	public void generate(boolean forceDown) {
        // Index 0 is the only slot SetImageTask fills, because it clears the cache before saving.
        Bitmap image = cache.get(0);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty "date" leaves elapsed at 0, so a cached image is then treated as fresh.
        String sDate = prefs.getString("date", "");
        long elapsed = 0;
        // One day in milliseconds, the unit of elapsed.
        long oneDay = 24 * 60 * 60 * 1000;
        // The stored date parses to midnight of the download day. A download made at any hour
        // stays fresh until midnight at the end of that day, when elapsed passes 24 hours.
        if(!sDate.equals("")){
	        Date startDate;
	        // A date that fails to parse is ignored and elapsed stays 0.
	        try {
	            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	            startDate = dateFormat.parse(sDate);
	            Calendar endCal = Calendar.getInstance();
	            Calendar startCal = Calendar.getInstance();
	            startCal.setTime(startDate);
	            elapsed = endCal.getTimeInMillis() - startCal.getTimeInMillis();
	        } catch (ParseException e) {
	        }
        }
        

        // The cached image is reused for up to one day unless a download is forced
        if(image != null && elapsed <= oneDay && !forceDown){
 			image.recycle();
        }else{
			// Raised before the task starts; onPostExecute lowers it whether or not the download
			// succeeded.
			prefs.edit().putBoolean("ourAdisDownloading", true).commit();
            new SetImageTask().execute(url_img);
        }
    }

    public Bitmap get(int location) {
        return cache.get(location);
    }

    public int size() {
        return cache.size();
    }

    @SuppressLint("SimpleDateFormat")
	private class SetImageTask extends AsyncTask<String, Void,Integer> {

		private Bitmap bmp;

		public SetImageTask() {
        }
        
        @Override
        protected Integer doInBackground(String... params) {
            // Only the first argument is used.
            String url = params[0];
            try {
                bmp = getBitmapFromURL(url);
				// The link is fetched before the image is checked, so "link" is refreshed even
				// when the image download failed.
				getLinkFromURL(url_link);
                if(bmp == null) {
                	 return 0;
                }
                	
                // Clearing first makes the new image land at index 0, where generate looks for it.
                if(cache.size() > 0){
                	cache.Clear();
                }

                cache.saveDrawable(bmp);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date();
                
                
                // Written in the same yyyy-MM-dd pattern that generate parses, so the two must
                // stay in step.
                TCImageLoader.this.date = dateFormat.format(date);
                
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putString("date", TCImageLoader.this.date);
    			editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure returns 0, in which case the date is not updated and the next
                // generate call tries again.
                return 0;
            }
            return 1;
        }

        @Override
		protected void onPostExecute(Integer result) {
        	if(bmp != null){
        		bmp.recycle();
        		bmp = null;
        	}           
			// Uses the outer prefs field that generate set before starting this task.
			prefs.edit().putBoolean("ourAdisDownloading", false).commit();
            super.onPostExecute(result);
        }

        private Bitmap getBitmapFromURL(String src) {
            Bitmap bitmap = null;
        	InputStream input = null;
        	HttpURLConnection connection =null;
        	int fileLenght = 0;
            try {
                URL url = new URL(src);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                fileLenght = connection.getContentLength();
                // sizeBitmap reads the stream to its end and closes it on success.
                bitmap = sizeBitmap(input, fileLenght);
            } catch (IOException e) {
                return null;
            } finally {
                // Also closes the response stream where sizeBitmap failed before closing it.
                if (connection != null) connection.disconnect();
            }

            return bitmap;

        }

        private void getLinkFromURL(String src) {
            URL url;
            HttpURLConnection connection = null;
			try {
				url = new URL(src);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
	
				StringBuilder whole = new StringBuilder();

				BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(input)));

				String inputLine;

				// readLine strips line breaks, so a body of "a", newline, "b" is stored as "ab".
				while ((inputLine = reader.readLine()) != null) {
					whole.append(inputLine);
				}
				reader.close();

				String Link = whole.toString();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("link", Link);
				editor.commit();
				
			} catch (IOException e) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				// On failure the link is stored as an empty string, so the link from an earlier
				// download does not remain.
				editor.putString("link", "");
				editor.commit();
			} finally {
				if (connection != null) connection.disconnect();
			}

        }

    }
    
    /**
     * Buffers the whole response, reads the image bounds, picks a sample size, decodes, then
     * stretches the result to the screen size.
     */
    private Bitmap sizeBitmap (InputStream input,int lengt)
    {
    	ByteArrayOutputStream mem1 = null;
    	InputStream input1 =null;
    	InputStream input2 =null;
    	int reqWidth = 0;
    	int reqHeight = 0;
    	BitmapFactory.Options op;
    	Bitmap ourbmp = null;
    	
    	reqWidth=Measuredwidth;
		reqHeight=Measuredheight;
		
    	try {
			mem1 = new ByteArrayOutputStream();
			
			copy(input,mem1,lengt);
			
			// Two separate streams over the same bytes let the bounds pass and the full decode
			// each start at byte 0.
			input1 = new ByteArrayInputStream(mem1.toByteArray());
			input2 = new ByteArrayInputStream(mem1.toByteArray());
			
			op = new BitmapFactory.Options();
			// This pass fills only outWidth and outHeight and returns no bitmap.
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input2, null, op);
			op.inSampleSize = calculateInSampleSize(op,reqWidth,reqHeight);
			op.inJustDecodeBounds = false;
			
			ourbmp = BitmapFactory.decodeStream(input1, null, op);
			if (ourbmp != null)
			{
				// Scales to exactly the screen width and height, so the aspect ratio is not kept.
				ourbmp = Bitmap.createScaledBitmap(ourbmp, reqWidth, reqHeight, false);
			}
			
	        input2.close();
	        input1.close();
	        input.close();
		} catch (IOException e) {
		}
    		
    	return ourbmp;
    }
    public void copy(InputStream is,OutputStream os,int lengt) throws IOException { 
		 byte[] buf = new byte[8192]; 
		 while (true) { 
			 int length = is.read(buf); 
			 if(-1 == length) 
				 break; 
			 os.write(buf, 0,length); } 
	}
	
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image that already fits within the target on both sides is decoded at full size, with
		// a sample size of 1.
		if (height > reqHeight || width > reqWidth) {
			// Rounded ratios. For example, 2000x1000 into 480x800 gives
			// round(1000/800)=1 and round(2000/480)=4, so the start is 1.
			final int heightRatio = Math.round((float)height / (float)reqHeight);
			final int widthRatio = Math.round((float)width / (float)reqWidth);

			// The smaller ratio is used, so the tighter dimension is not shrunk below the target.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

			final float totalPixels = width * height;
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			// The factor then grows until at most twice the target pixel count remains. For
			// 2000x1000 into 480x800, 2,000,000 pixels exceeds the 768,000 cap at factor 1, and at
			// factor 2 the 500,000 remaining pixels are within it, so the result is 2.
			while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}
	public boolean clear(){
		return cache.Clear();
	}
}
