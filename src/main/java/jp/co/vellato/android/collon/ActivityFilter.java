/*
 * Loads the "img_edit" file into a base bitmap, shows a working copy of it, and builds a strip of
 * FILTER_NUM sample cells whose backgrounds are rendered on a background thread. Tapping a cell
 * stores its index in mFilter and re-runs that filter on a fresh copy of the base bitmap, swapping
 * the result into mBmp. The click listener and the filter thread share mFilter and mBmp. Done
 * writes mBmp back over the same file and returns it with RESULT_OK; cancel, a failed load or a
 * failed write returns RESULT_CANCELED.
 */
package jp.co.vellato.android.collon;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import jp.co.vellato.android.collon.util.FilterLib;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.graphics.BitmapEx;

public class ActivityFilter extends Activity implements View.OnClickListener {
	/** カット対象のBitmap */
	private Bitmap mBmp;
	ImageView mImageView;
	float mStart_x;
	float mStart_y;
	/** カットするファイルの格納先 */
	private File mFile;
	private GuiHelper mGuiHelper = new GuiHelper(this);
	/**
	 * Index of the selected cell; each cell's view id is set to its index, so
	 * findViewById(mFilter) finds the selected cell. It starts at 0, matching the cell that
	 * initView preselects.
	 */
	private int mFilter = 0;
	/**
	 * initView reads filterName[i] for every index below this count, so the filter_name array
	 * needs at least this many entries.
	 */
	public static int FILTER_NUM = 10;
	private Bitmap mBaseBitmap;
	int mPrevList = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_filter);
		mFile = getFileStreamPath("img_edit");
		try {
			mBaseBitmap = BitmapEx.createStrechBitmap(mFile.getAbsolutePath(), 1280, 1280);
			// A null decode is turned into an IOException so that a decode failure takes the same
			// toast-and-cancel path as a read failure.
			if (mBaseBitmap == null) {
				throw new IOException("cannot decode " + mFile);
			}
			// A mutable ARGB_8888 copy, so the shown and filtered image is kept apart from the
			// base bitmap.
			mBmp = mBaseBitmap.copy(Bitmap.Config.ARGB_8888, true);
		} catch (IOException e) {
			mGuiHelper.raiseToast(getString(R.string.image_failed));
			Logger.d(e.toString());
			e.printStackTrace();
			// With no picture there is nothing to filter: back to the editor, which keeps its own.
			cut_cansel();
			return;
		}
		Log.d("gazou", "get");
		initView();
	}

	/** 画像表示領域の初期化 */
	private void initView() {
		mImageView = (ImageView) findViewById(R.id.pictureview);
		mImageView.setImageBitmap(mBmp);
		findViewById(R.id.edit_btn_done).setOnClickListener(this);
		findViewById(R.id.edit_btn_cansel).setOnClickListener(this);
		LinearLayout filterListLayout = (LinearLayout) findViewById(R.id.filterListLayout);
		final String[] filterName = this.getResources().getStringArray(R.array.filter_name);
		
		for(int i = 0; i < FILTER_NUM; i++) {
			View filterview = getLayoutInflater().inflate(R.layout.cell_filter_cut, null);
			// The ids 0..FILTER_NUM-1 are how the sample thread and mFilterButton look cells up by
			// index.
			filterview.setId(i);
			ImageView sampleview = (ImageView) filterview.findViewById(R.id.FilterSampleView);
			TextView nametext = (TextView) filterview.findViewById(R.id.filterNameView);
			nametext.setText(filterName[i]);
			filterview.setOnClickListener(mFilterButton);
			filterListLayout.addView(filterview);
			if(i == 0)
				sampleview.setSelected(true);
		}
		
		// Renders the sample cells one by one in index order, off the UI thread; setFilterButton
		// posts each finished background back to the UI thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int count = 0;
				while(count < FILTER_NUM) {
					ImageView view = (ImageView) findViewById(count).findViewById(R.id.FilterSampleView);
					setFilterButton(view, count, mBaseBitmap);
					count++;
				}
			}
		});
		thread.start();
		
	}

	private View.OnClickListener mFilterButton = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			View pastview = findViewById(mFilter);
			ImageView imageView = (ImageView) pastview.findViewById(R.id.FilterSampleView);
			imageView.setSelected(false);
			mFilter = view.getId();
			ImageView newImageView = (ImageView) view.findViewById(R.id.FilterSampleView);
			newImageView.setSelected(true);
			
			startFilter();
		}
	};
	
	private void setFilterButton(final ImageView button, int filterNum, Bitmap baseBitmap) {
		// A fresh mutable copy per cell: Canvas needs a mutable bitmap, and each cell needs its
		// own background.
		final Bitmap buttonBack = BitmapFactory.decodeResource(this.getResources(), R.drawable.filter_th_base_normal).copy(Bitmap.Config.ARGB_8888, true);
		float scale;
		// The photo's shorter side is scaled to the base's matching side. Example: a 1280x960
		// photo on a 100x100 base gives scale 100/960 ≈ 0.104, about 133x100.
		if(baseBitmap.getWidth() > baseBitmap.getHeight())
			scale = buttonBack.getHeight() / (float) baseBitmap.getHeight();
		else
			scale = buttonBack.getWidth() / (float) baseBitmap.getWidth();
		
		final Bitmap bitmap = BitmapEx.createScaleBitmap(scale, scale, baseBitmap);

		Canvas canvas = new Canvas(buttonBack);
		Paint paint = new Paint();
		// SRC_IN keeps drawn pixels only where the base already has alpha, so the thumbnail takes
		// on the base drawable's shape.
		Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		paint.setXfermode(xfermode);
		Bitmap filteredBitmap = filterImage(bitmap, filterNum);
		canvas.setBitmap(buttonBack);
		// Centres the thumbnail with integer offsets. In the 133-wide example the x offset is
		// (100-133)/2 = -16, so the overflow is cut off at both edges.
		canvas.drawBitmap(filteredBitmap, (buttonBack.getWidth() - filteredBitmap.getWidth()) / 2, (buttonBack.getHeight() - filteredBitmap.getHeight()) / 2, paint);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				@SuppressWarnings("deprecation")
				BitmapDrawable background = new BitmapDrawable(getResources(), buttonBack);
			    button.setBackgroundDrawable(background);
			}
		});
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.edit_btn_cansel:
			cut_cansel();
			break;
		case R.id.edit_btn_done:
			cut_decide();
			break;
		}
	}

	/**
	 * フィルター動作
	 */
	private void startFilter() {
		// The dialog cannot be cancelled, which blocks taps until the filter thread dismisses it.
		// The dismiss listener then shows whatever mBmp holds.
		final Dialog dialog = mGuiHelper.createCustomProgressDialog();
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mImageView.setImageBitmap(mBmp);
			}
		});
		dialog.show();
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each run starts from a new copy of the base, so filters never stack on top of
				// one another.
				mBmp = mBaseBitmap.copy(Bitmap.Config.ARGB_8888, true);
				mBmp = filterImage(mBmp, mFilter);
				dialog.dismiss();
			}
		});
		thread.start();
	}
	
	private Bitmap filterImage(Bitmap sourceBitmap, int filterNum) {
		Bitmap resultBitmap = sourceBitmap;
		// Index 0, and any index outside 1 to 9, returns the source unchanged.
		if (filterNum == 0) {
			// 動作なし
		} else if (filterNum == 1) {
			// グロー
			resultBitmap = FilterLib.glowFilter(sourceBitmap);
		} else if (filterNum == 2) {
			resultBitmap = FilterLib.monochrome(sourceBitmap, 1);
		} else if (filterNum == 3) {
			// トイカメラ
			resultBitmap = FilterLib.toyCameraEffect(sourceBitmap, true, getResources());
		} else if (filterNum == 4) {
			// ピンク
			resultBitmap = FilterLib.colorFilter(sourceBitmap, 1.5f, 1.2f, 1.2f, 1.0f);
		} else if (filterNum == 5) {
			// ブルー
			resultBitmap = FilterLib.colorFilter(sourceBitmap, 1.3f, 1.3f, 1.5f, 1.2f);
		} else if (filterNum == 6) {
			// マット
			resultBitmap = FilterLib.colorFilter(sourceBitmap, 1.5f, 1.35f, 1.0f, 1.0f);
		} else if (filterNum == 7) {
			resultBitmap = FilterLib.colorFilter(sourceBitmap, 0.8f, 0.8f, 0.9f, 0.8f);
		} else if (filterNum == 8) {
			// ミニチュア
			resultBitmap = FilterLib.miniaturize(sourceBitmap, true, getResources());
		} else if (filterNum == 9) {
			resultBitmap = FilterLib.monochrome(sourceBitmap, 0);
		}
		
		return resultBitmap;
	}

	/**
	 * カット完了
	 */
	public void cut_decide() {
		try {
			// Overwrites the same file that onCreate loaded, as a PNG.
			FileEx.writeBitmapAsPng(mBmp, mFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			// The editor keeps its picture; nothing written is handed back as the result.
			mGuiHelper.raiseToast(getString(R.string.deco_save_failed));
			cut_cansel();
			return;
		}
		Intent intent = new Intent();
		// The File itself is put in the result under "cutimg".
		intent.putExtra("cutimg", mFile);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * カット中止
	 */
	public void cut_cansel() {
		// The result intent carries no extras.
		Intent intent = new Intent();
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
}
