package jp.co.vellato.android.extension.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ビットマップ関連の便利メソッドまとめクラス
 * 
 * @category Bitmap
 * 
 */
public class BitmapEx {
	
	/**
	 * ビットマップ回転させた新しいビットマップを作成する。
	 * 
	 * @param bitmap
	 * @param rotate
	 * @return
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap ,float rotate){
		// A null bitmap yields null instead of an exception.
		if (bitmap == null) {
			return null;
		}
		
		   //画像の幅とたかさ
		    int w = bitmap.getWidth();
		    int h = bitmap.getHeight();
		
			// The rotation is about the origin; createBitmap shifts the result into view and sizes
			// it to the rotated bounds, so 90 degrees turns 100x50 into 50x100.
			Matrix matrix = new Matrix();
			//指定角度回転
			matrix.postRotate(rotate);
			//回転行列からビットマップを作る。
			return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}
	
	/**
	 * ビットマップをPNG形式で保存する。
	 * @deprecated
	 * @param path 保存先
	 * @param bitmap ビットマップ
	 * @param quarity 画像の品質(0-100)
	 */
	@Deprecated
	public static void saveBitmap(String path,Bitmap bitmap,int quarity) throws IOException {
		saveBitmap(path, bitmap, Bitmap.CompressFormat.PNG, quarity);
	}
	
	/**
	 * ビットマップを保存する。
	 * @deprecated
	 * @param path 保存先
	 * @param bitmap ビットマップ
	 * @param format ビットマップ形式
	 * @param quarity 画像の品質(0-100)
	 */
	@Deprecated
	public static void saveBitmap(String path, Bitmap bitmap,Bitmap.CompressFormat format,
			int quarity) throws IOException {
		// Overwrites any existing file at path; the quality value is ignored for PNG, which is
		// lossless.
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(format, quarity, out);
		out.close();
	}
	
	/**
	 * ビットマップのサンプルサイズを縦横一定のまま縮小して作成したビットマップを返す。
	 * 正確な縮小サイズ指定ではない。
	 * @param fileName
	 * @param reqWidth
	 * @param requHeight
	 * @return
	 */
	public static Bitmap decodeSampleSizedFile(String fileName, int reqWidth, int requHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the image size into options and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);

		int sampleSize = getSampleSize(options.outWidth, options.outHeight,
				reqWidth, requHeight);

		// Second pass decodes the pixels, reduced by sampleSize in each dimension.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(fileName, options);
	}
	
	/**
	 * ビットマップのサンプルサイズを縦横一定のまま縮小して作成したビットマップを返す。
	 * 正確な縮小サイズ指定ではない。
	 * @param context
	 * @param resid
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static Bitmap decodeSampleSizedResouce(Context context, int resid,int reqWidth,int reqHeight){
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(context.getResources(), resid, o);

		int sampleSize = getSampleSize(o.outWidth,o.outHeight,reqWidth,reqHeight);
		o.inJustDecodeBounds = false;
		o.inSampleSize = sampleSize;
    return BitmapFactory.decodeResource(context.getResources(), resid, o);
	}

	/**
	 * ビットマップのサンプルサイズを縦横一定のまま縮小して作成したビットマップを返す。
	 * @param context
	 * @param source
	 * @param viewWidth
	 * @param viewHeight
	 * @return
	 * @throws IOException
	 */
	public static Bitmap decodeSampleSizedStream(Context context, Uri source,
			int viewWidth, int viewHeight) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The bounds pass consumes the stream, so the source is opened a second time for the real
		// decode.
		InputStream imageStream = context.getContentResolver().openInputStream(
				source);
		BitmapFactory.decodeStream(imageStream, null, options);
		imageStream.close();
		int sampleSize = getSampleSize(options.outWidth, options.outHeight,
				viewWidth, viewHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		imageStream = context.getContentResolver().openInputStream(source);
		Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null,
				options);
		imageStream.close();
		return bitmap;
	}

	/**
	 * サンプルサイズを縦横同時に1/2の形で縮小する。
	 * @param width
	 * @param height
	 * @param viewWidth
	 * @param viewHeight
	 * @return
	 */
	private static int getSampleSize(int width, int height, int viewWidth,
			int viewHeight) {
		// Halves width, then height, each round while both stay at or above the view size.
		// Example: 1000x800 for 200x200 gives 500x400 (2), 250x200 (4), then 125 < 200 stops,
		// returning 4. The result is always a power of two, and 1 when the image is already
		// smaller.
		int sampleSize = 1;
		while (true) {
			width /= 2;
			if (width < viewWidth) {
				break;
			}
			height /= 2;
			if (height < viewHeight) {
				break;
			}
			sampleSize *= 2;
		}
		return sampleSize;
	}

	public static Bitmap loadOptimizedBitmap(Context context, Uri source,
			int requestWidth, int requestHeight) throws IOException {
		Bitmap bitmap = null;
		InputStream imageStream = null;
		InputStream imageStreamPerfect = null;
		try {
			imageStream = context.getContentResolver().openInputStream(source);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(imageStream, new Rect(-1, -1, -1, -1),
					options);
			imageStream.close();

			int width = options.outWidth;
			int height = options.outHeight;

			// we find the correct scale
			int scale = 1;
			while (true) {
				// Doubles scale only while both halved sides still meet the request, so the
				// decoded image is not smaller than asked. Example: 1000x800 for 200x200 gives
				// scale 4, decoding 250x200.
				if ((width / 2) >= requestWidth
						&& (height / 2) >= requestHeight) {
					width /= 2;
					height /= 2;
					scale *= 2;
				} else {
					break;
				}
			}
			// we get the bitmap
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			imageStreamPerfect = context.getContentResolver()
					.openInputStream(source);
			// The first stream was used up by the bounds pass, hence a fresh one.
			bitmap = BitmapFactory.decodeStream(imageStreamPerfect, new Rect(
					-1, -1, -1, -1), options);
			imageStreamPerfect.close();
			return bitmap;
		} catch (FileNotFoundException e) {
			throw e;
		}
	}

	/**
	 * 画像サイズを整数で縮小する。
	 * @param filePath
	 * @param width 一辺最大値
	 * @param height 一辺最大値
	 * @return
	 * @throws IOException
	 */
	public static Bitmap createStrechBitmap(String filePath, int width,
			int height) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;// trueの時はサイズのみ取得しnullが帰ってくる
		BitmapFactory.decodeFile(filePath, options);
		// Both operands are int, so the division truncates before the float: 1000 / 300 gives 3,
		// and inSampleSize becomes 4.
		float magW = options.outWidth / width;
		float magH = options.outHeight / height;
		options.inSampleSize = (int) Math.max(magW + 1, magH + 1);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(filePath, options);
	}
	
	/**
	 * 画像サイズを縮小する
	 * 
	 * @param scaleH
	 * @param scaleW
	 * @param path
	 * @return Bitmap 縮小されたビットマップデータ
	 */
	public static Bitmap createScaleBitmap(float scaleH, float scaleW, String path) {

		// ビットマップを作成
		Bitmap srcBitmap = BitmapFactory.decodeFile(path);
		int srcH = srcBitmap.getHeight();
		int srcW = srcBitmap.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(scaleW, scaleH);
		Bitmap dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcW,
				srcH, matrix, true);

		// The source is recycled once the scaled copy exists, so only the returned bitmap stays
		// usable. At scale 1 createBitmap hands back the source itself, which is kept.
		if (dstBitmap != srcBitmap) {
			srcBitmap.recycle();
		}

		// 指定した大きさのビットマップを返す
		return dstBitmap;
	}

	/**
	 * 画像サイズを拡大縮小する
	 * 
	 * @param scaleH
	 * @param scaleW
	 * @param bitmap
	 * @return Bitmap 縮小されたビットマップデータ
	 */
	public static Bitmap createScaleBitmap(float scaleH, float scaleW,
			Bitmap bitmap) {

		// ビットマップを作成
        int srcH = bitmap.getHeight();
        int srcW = bitmap.getWidth();
        Matrix matrix = new Matrix();
        // Scale factors multiply the pixel size: 0.5 on a 400-wide image gives 200.
        matrix.postScale(scaleW, scaleH);
		// 指定した大きさのビットマップを返す
		return Bitmap.createBitmap(bitmap, 0, 0, srcW, srcH, matrix, true);
	}
	
	/**
	 * 画像サイズの縦横を取得する。これにより先にメモリの容量を求めることができる。
	 * @param filePath
	 * @return
	 */
	public static BitmapRect getBitmapSize(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;// trueの時はサイズのみ取得しnullが帰ってくる
		// If the file cannot be decoded, outWidth and outHeight stay at -1.
		BitmapFactory.decodeFile(filePath, options);
		return new BitmapRect(options.outWidth,options.outHeight);
	}
	
	/**
	 * 画像サイズの縦横を取得する。これにより先にメモリの容量を求めることができる。
	 * @param resources
	 * @param resourceId
	 * @return
	 */
	public static BitmapRect getBitmapSize(Resources resources,int resourceId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;// trueの時はサイズのみ取得しnullが帰ってくる
		BitmapFactory.decodeResource(resources,resourceId,options);
		return new BitmapRect(options.outWidth,options.outHeight);
	}
	
	/**
	 * 画像を正方形に切り抜く。
	 * 中心で切り抜くが、切り抜き位置の指定はできない。
	 * @param picData
	 * @param size
	 * @exception OutOfMemoryError sizeが大きすぎる場合起きる。
	 * @return
	 */
	public static Bitmap createSquareBitmap(byte[] picData,int size) throws OutOfMemoryError {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inDither = true;
		// decodeByteArray returns null for data it cannot decode, and bmp.getHeight() then throws.
		Bitmap bmp = BitmapFactory.decodeByteArray(picData, 0, picData.length, o);
		int h = bmp.getHeight();
		int w = bmp.getWidth();
		Bitmap cutBmp = null;
		// Keeps the centred square of the shorter side: 400x300 crops from x 50 to a 300x300
		// square, which is then scaled to size x size.
		if(w>h){
			cutBmp = Bitmap.createBitmap(bmp,(w-h)/2,0,h,h);
		}else{
			cutBmp = Bitmap.createBitmap(bmp,0,(h - w)/2,w,w);
		}
		// A square picture already is its own crop, and one of that size its own scaling: the
		// bitmap handed on is not recycled.
		if (cutBmp != bmp) {
			bmp.recycle();
		}
		
		Bitmap sampledScale = Bitmap.createScaledBitmap(cutBmp, size, size, true);
		if (sampledScale != cutBmp) {
			cutBmp.recycle();
		}
		return sampledScale;
	}
	
	/**
	 * 画像を正方形に切り抜く。
	 * 中心で切り抜くが、切り抜き位置の指定はできない。
	 * @param bitmap
	 * @param size
	 * @return
	 */
	public static Bitmap createSquareBitmap(Bitmap bitmap,int size){
		int h = bitmap.getHeight();
		int w = bitmap.getWidth();
		Bitmap cutBmp = null;
		if(w>h){
			cutBmp = Bitmap.createBitmap(bitmap,(w-h)/2,0,h,h);
		}else{
			cutBmp = Bitmap.createBitmap(bitmap,0,(h - w)/2,w,w);
		}
		// The caller's bitmap is recycled here and must not be used after this call, unless it
		// is itself the square crop or the result.
		if (cutBmp != bitmap) {
			bitmap.recycle();
		}
		Bitmap sampledScale = Bitmap.createScaledBitmap(cutBmp, size, size, true);
		if (sampledScale != cutBmp) {
			cutBmp.recycle();
		}
		return sampledScale;
	}

}
