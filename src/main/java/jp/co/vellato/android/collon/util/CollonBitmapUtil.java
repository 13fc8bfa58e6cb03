/*
 * Crops a sticker bitmap to the smallest rectangle holding every pixel with nonzero alpha. It
 * scans each column, then each row, of a row-major pixel copy, and otherwise returns the input
 * bitmap itself.
 */
package jp.co.vellato.android.collon.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

//**********************************************************************************************
//ステッカーの余白を除去 
//**********************************************************************************************

public class CollonBitmapUtil {

	public static Bitmap trimmingBitmap(Bitmap selectedBitmap) {
		int sizeX = selectedBitmap.getWidth();
		int sizeY = selectedBitmap.getHeight();
		int[] pixels = new int[sizeX * sizeY];
		// Pixels are row-major, so pixel (x, y) sits at index x + y * sizeX.
		selectedBitmap.getPixels(pixels, 0, sizeX, 0, 0, sizeX, sizeY);

		// x2 stays 0 until a second opaque column is seen, which lets the guard below reject a
		// single column.
		int x2 = 0;
		int x1 = -1;
		// 左端と右端の不透明な列を探す
		for (int x = 0; x < sizeX; x++) {
			int check = 0;
			for (int y = 0; y < sizeY; y++) {
				if (Color.alpha(pixels[x + y * sizeX]) != 0) {
					check += 1;
				}
			}
			if (check != 0) {
				if (x1 == -1) {
					x1 = x;
				} else {
					x2 = x;
				}
			}
		}

		int y2 = 0;
		int y1 = -1;
		// 上端と下端の不透明な行を探す
		for (int y = 0; y < sizeY; y++) {
			int check = 0;
			for (int x = 0; x < sizeX; x++) {
				if (Color.alpha(pixels[y * sizeX + x]) != 0) {
					check += 1;
				}
			}
			if (check != 0) {
				if (y1 == -1) {
					y1 = y;
				} else {
					y2 = y;
				}
			}
		}
		// Needs at least two non-transparent columns and rows. For example, opaque columns 3 to 10
		// give x1=3 and width 8.
		if (x1 != -1 && y1 != -1 && x2 != 0 && y2 != 0) {
			Matrix matrix = new Matrix();
			// A scale of 1 keeps the matrix as identity, so createBitmap copies the region without
			// resizing.
			matrix.postScale(1.0f, 1.0f);
			return Bitmap.createBitmap(selectedBitmap, x1, y1, x2 - x1 + 1, y2 - y1 + 1,
					matrix, true);
		} else {
			// The input itself is returned, not a copy, so callers get the same object back.
			Log.e("keisoku miss", x1 + "," + y1 + "  " + x2 + "," + y2);
			return selectedBitmap;
		}
	}
}
