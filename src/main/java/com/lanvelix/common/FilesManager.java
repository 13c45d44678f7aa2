/*
 * Offers static file helpers that delete single files, test for non-empty files, delete .jpg or
 * .pdf files in bulk, and re-encode a photo. WriteImage reads the EXIF orientation, decodes the
 * photo subsampled by file size, scales it down to at most MAX_WIDTH pixels wide, applies the
 * rotation and writes the result as a JPEG of quality 85.
 */
package com.lanvelix.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class FilesManager {
	/**
	 * Largest width in pixels kept by WriteImage; wider images are scaled down to it.
	 */
	static int MAX_WIDTH = 480;
	
	public static boolean deleteFile(String filename) {
		File toRemove = new File(filename);
		return toRemove.delete();		
	}
	
	public static boolean deleteFileNoPrefix(String fileWithPath) {
		File toRemove = new File(fileWithPath);
		return toRemove.delete();		
	}

	/**
	 * Checking a zero-length file also deletes it, so a later check finds no file at all.
	 */
	public static boolean fileExists(String filename) {
		File file = new File(filename);
		if (file.exists() == false) return false;
		long len = file.length();
		if (len == 0) {  // remove empty file
			file.delete();
			return false;
		}
		return true;
	}
	
	public static boolean fileExistsNoPrefix(String fileWithPath) {
		File file = new File(fileWithPath);
		if (file.exists() == false) return false;
		long len = file.length();
		if (len == 0) {  // remove empty file
			file.delete();
			return false;
		}
		return true;
	}
	

	public static void WriteImage(String input, String output) throws Exception {
		Bitmap bitmap = null;		
		int rotationAngle = 0;
	    int orientation = 0;
	     
	    ExifInterface exif = new ExifInterface(input);
	    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	    // Any other orientation leaves the image unrotated.
	    if(orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
	    else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
	    else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

		File file = new File(input);
		if (file.exists() == false) throw new Exception("image file does not exist");
		// get file size
		long file_size =  (file.length()/1000);		
		if (file_size == 0) throw new Exception("image file has zero length");
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		int img_scale = 1;
		// Each doubling of the sample size cuts pixel count by four, so the estimate is quartered,
		// capped at 8: 3000 gives 2 and 750, then 4 and 187, so inSampleSize is 4.
		while (file_size > 256) {
			img_scale *= 2;
			file_size /= 4;
			if (img_scale >= 8) break;
		}
		options.inSampleSize=img_scale;

		bitmap = BitmapFactory.decodeFile(input, options);
		if (bitmap == null) throw new Exception("image file cannot be decoded");

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(output);
		} catch (Exception e) { throw new Exception(e.getMessage()); }

		// These are the decoded bitmap's dimensions, already reduced by inSampleSize.
		int initialWidth = options.outWidth;
		int initialHeight = options.outHeight;
		
		if ( (initialWidth > MAX_WIDTH) || (rotationAngle > 0) ) {
			Matrix matrix = new Matrix();
			
			// scale if necessary
			if (initialWidth > MAX_WIDTH) {
				// scale width to max, and the height proportionately
				float scaleWidth = ((float) MAX_WIDTH) / initialWidth;
				float scaleHeight = scaleWidth;			
				matrix.postScale(scaleWidth, scaleHeight);
			}
			// rotate if necessary
			if ( rotationAngle > 0)
				matrix.postRotate(rotationAngle);
			
			// "recreate" the new bitmap
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, initialWidth, initialHeight, matrix, true);
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		}
		else {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);		
		}

		try {
			out.close();
		} catch (Exception e) { throw new Exception(e.getMessage()); }	
		
	}

	/**
	 * Deletes every .jpg in the directory whose bare file name is not in KeepList; a null KeepList
	 * deletes them all, and the suffix test is case-sensitive.
	 */
	public static void RemoveAllFilesExcept(ArrayList<String> KeepList, File directory) {
		if (directory.exists() == false) return;
		String filenames[] = directory.list();
		if (filenames == null) return;
		
		int i;
		for(i=0; i<filenames.length; i++) {
			String filename = filenames[i];
			if (filename.endsWith(".jpg") == false) continue; 
			if (KeepList != null) {
				if (KeepList.contains(filename)) continue; 
			}
			File toRemove = new File(directory.getAbsolutePath() + "/" + filename);
			toRemove.delete();
		}
	}
	
	public static void RemoveAllPDFFiles(File directory) {
		if (directory.exists() == false) return;
		String filenames[] = directory.list();
		if (filenames == null) return;
		
		int i;
		for(i=0; i<filenames.length; i++) {
			String filename = filenames[i];
			if (filename.endsWith(".pdf") == false) continue; 
			File toRemove = new File(directory.getAbsolutePath() + "/" + filename);
			toRemove.delete();
		}
	}
}
