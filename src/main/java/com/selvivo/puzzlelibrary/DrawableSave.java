/*
 * Stores bitmaps as a list of PNG byte arrays, serialized as one ArrayList in a file under the
 * app's files directory. Save, Delete and Clear each reload the list through getFile, change it in
 * memory, then rewrite the whole file through writeFile, returning false if any step throws. The
 * first getFile call that creates both the directory and the file seeds it with the current list;
 * otherwise getFile replaces the list with the stored one.
 */
package com.selvivo.puzzlelibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class DrawableSave {

	private Context context;
	/**
	 * In-memory copy of the stored list, one PNG per element in save order, so indexes for get and
	 * Delete follow that order.
	 */
	private ArrayList<byte[]> database=new ArrayList<byte[]>();
	private boolean newPath,newFile;

	public DrawableSave(Context context) {

		this.context = context;
		getFile();

	}

	public boolean saveDrawable(Bitmap bitmap) {

		boolean save = false;

		try {

			getFile();
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so quality 100 has no effect and the full encoded image is kept.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] bitMapData = stream.toByteArray();

			database.add(bitMapData);

			writeFile();

			save = true;

		} catch (Exception e) {
			save = false;
		}

		return save;
	}

	public boolean Delete(int number) {

		boolean delete = false;

		try {

			getFile();

			// remove(int) removes by index; an index outside 0..size-1 throws, so false is
			// returned and the file is not rewritten.
			database.remove(number);

			writeFile();

			delete = true;

		} catch (Exception e) {
			delete = false;
		}

		return delete;
	}

	public boolean Clear() {

		boolean clear = false;

		try {
			
			getFile();
			
			database.clear();
			
			writeFile();
			
			clear = true;
			
		} catch (Exception e) {
			clear = false;
		}
		return clear;
	}

	public int size() {

		getFile();

		return database.size();
	}

	public Bitmap get(int position) {

		Bitmap bm = null;
		
		// Reads the in-memory list without reloading; an empty list gives null, and a position out
		// of range throws to the caller.
		if (database.size() == 0) {
			return bm;
		}

		byte[] data = database.get(position);

		ByteArrayInputStream imageStream = new ByteArrayInputStream(data);
		bm = BitmapFactory.decodeStream(imageStream);

		return bm;
	}

	void getFile() {

		
		try {

			File file = new File(context.getFilesDir(), "PicMan");
			// mkdirs returns false when the directory already exists, so the seeding branch needs
			// both flags true from this call.
			newPath = file.mkdirs();

			File oFile = new File(file, "appFile");
			newFile=oFile.createNewFile();
			
		// freshly created store gets the current list written, otherwise the stored list is loaded
		if (newPath&&newFile) {

			FileOutputStream fos = new FileOutputStream(oFile);
			try {
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(database);
				os.flush();
				os.close();
			} finally {
				fos.close();
			}
			
		} else {

			FileInputStream fis = new FileInputStream(oFile);
			try {
				ObjectInputStream is = new ObjectInputStream(fis);

				database= (ArrayList<byte[]>) is.readObject();
				is.close();
			} finally {
				fis.close();
			}
		}
		
		
		} catch (Exception e) {
			Toast.makeText(context.getApplicationContext(),
                    "Something goes wrong", Toast.LENGTH_LONG).show();
		}
	}

	void writeFile() throws IOException {
		
		File file = new File(context.getFilesDir(), "PicMan");
		File oFile = new File(file, "appFile");
		FileOutputStream fos = null;
		try {
			// FileOutputStream truncates the file, so the serialized list replaces all earlier
			// contents.
			fos = new FileOutputStream(oFile);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			
			os.writeObject(database);
			os.flush();          		
			os.close();
			
		} catch (Exception e) {
			// Rethrown after the toast, so the save, delete and clear methods return false.
			Toast.makeText(context,
                    "Something goes wrong", Toast.LENGTH_LONG).show();
			throw e;
		} finally {
			if (fos != null) fos.close();
		}
	}
	}
