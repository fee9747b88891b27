/*
 * Writes a bitmap as a JPEG at quality 90 to the given path and reports a plain 1 or 0. Any
 * exception is logged through MainActivity.AddLog and becomes 0.
 */
package tw.com.lansarix.vdartsgame_android_plugin;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import tw.com.lansarix.vdartsgame.MainActivity;

/**
 * Saves a bitmap to a file as a JPEG.
 */
public class BitmapCompress {

	/**
	 * 1 when the JPEG was written to path, 0 otherwise.
	 */
	public int CpsBitmap(Bitmap bitmap, String path)
	{
		int reValue = 0;
		try
		{
			FileOutputStream fs = new FileOutputStream(path);
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fs))
				reValue = 1;
			fs.close();
		}
		catch(Exception ex)
		{
			reValue = 0;
			MainActivity.AddLog("## " + ex.toString());
		}
		return reValue;
	}
}
