/*
 * Gives an ImageView rounded corners. Each incoming bitmap is redrawn into a same-sized ARGB copy
 * with transparent corners, and the copy goes to the stock setter. Both setters follow the same
 * steps: draw a black rounded rectangle, switch the paint to SRC_IN, then draw the source over it.
 */
package jp.co.vellato.android.collon.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundCornerImageView extends ImageView {
	private static final int BITMAP_WIDTH = 240;
	/**
	 * Corner radius in pixels for a 240 px wide bitmap; it scales with width, so a 480 px bitmap
	 * gets a radius of 50.
	 */
	private static final float RADIUS = 25;

	public RoundCornerImageView(Context context) {
		super(context);
	}

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		Bitmap roundBmp = null;

		if (bm != null) {
			roundBmp = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
			float ratio = bm.getWidth() / (float) BITMAP_WIDTH;

			Canvas canvas = new Canvas(roundBmp);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			// 透明色で初期化
			canvas.drawARGB(0, 0, 0, 0);

			// 丸い四角形を描画
			final Rect rect = new Rect(0, 0, roundBmp.getWidth(), roundBmp.getHeight());
			final RectF rectF = new RectF(rect);
			paint.setColor(Color.BLACK);
			// The shape's alpha acts as the mask: SRC_IN below keeps source pixels only where the
			// shape was drawn, so the corners stay transparent.
			canvas.drawRoundRect(rectF, RADIUS * ratio, RADIUS * ratio, paint);

			// モード設定
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			// 画像を描画
			canvas.drawBitmap(bm, rect, rect, paint);
			// モードリセット
			paint.setXfermode(null);
		}

		// A null bitmap is passed on as null.
		super.setImageBitmap(roundBmp);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		Bitmap bm = null;
		if (drawable != null) {
			// Only a BitmapDrawable is accepted here; any other Drawable type fails this cast.
			BitmapDrawable origDrawable = (BitmapDrawable) drawable;
			Bitmap bitmap = origDrawable.getBitmap();
			bm = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

			float ratio = bitmap.getWidth() / (float) BITMAP_WIDTH;

			Canvas canvas = new Canvas(bm);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			// 透明色で初期化
			canvas.drawARGB(0, 0, 0, 0);

			// 丸い四角形を描画
			final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
			final RectF rectF = new RectF(rect);
			paint.setColor(Color.BLACK);
			canvas.drawRoundRect(rectF, RADIUS * ratio, RADIUS * ratio, paint);

			// モード設定
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			// 画像を描画
			canvas.drawBitmap(bitmap, rect, rect, paint);
			// モードリセット
			paint.setXfermode(null);
		}

		// With a null drawable this wraps a null bitmap instead of passing null on.
		BitmapDrawable d = new BitmapDrawable(getResources(), bm);
		super.setImageDrawable(d);
	}

}
