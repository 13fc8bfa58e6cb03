/*
 * Lets the user cut a region out of the picture in the app's private file img_edit and writes the
 * result back to that same file. onCreate decodes the picture and builds a row of cut cells: cell
 * 0 selects lasso mode, where touches on the path view build a closed Path, and each other cell
 * selects a fixed mask bitmap that touches move through MoveMatrix. Done runs cutting(), trimming
 * and PNG saving on a worker thread, and dismissing the progress dialog returns the file to the
 * caller.
 */
package jp.co.vellato.android.collon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import jp.co.vellato.android.collon.util.CollonBitmapUtil;
import jp.co.vellato.android.collon.widget.CutPathView;
import jp.co.vellato.android.collon.widget.MoveMatrix;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.graphics.BitmapEx;

public class ActivityCut extends Activity implements View.OnTouchListener,View.OnClickListener {

	enum EditMode {
		NONE, LASSO, FIXED_FORM
	}

	private static final int SIZE_FIXED_FORM_IMAGE = 800;

	/**
	 * Mask drawables for fixed-form cuts; cell id i uses entry i - 1, so cut_01 belongs to cell 1
	 * and the lasso cell 0 has no mask.
	 */
	private static final int[] MASK_RESOURSES = new int[] {
		R.drawable.cut_01,
		R.drawable.cut_02,
		R.drawable.cut_03,
		R.drawable.cut_04,
		R.drawable.cut_05,
		R.drawable.cut_06,
		R.drawable.cut_07,
		R.drawable.cut_08,
		R.drawable.cut_09,
		R.drawable.cut_10,
		R.drawable.cut_11,
		R.drawable.cut_12,
		R.drawable.cut_13,
		R.drawable.cut_14,
		R.drawable.cut_15,
		R.drawable.cut_16,
		R.drawable.cut_17
	};

	/**
	 * Thumbnails indexed directly by cell position; the cut_name array must not be longer than
	 * this table or initView throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] THUMB_RES = new int[] {
		R.drawable.cut_thumb00,
		R.drawable.cut_thumb01,
		R.drawable.cut_thumb02,
		R.drawable.cut_thumb03,
		R.drawable.cut_thumb04,
		R.drawable.cut_thumb05,
		R.drawable.cut_thumb06,
		R.drawable.cut_thumb07,
		R.drawable.cut_thumb08,
		R.drawable.cut_thumb09,
		R.drawable.cut_thumb10,
		R.drawable.cut_thumb11,
		R.drawable.cut_thumb12,
		R.drawable.cut_thumb13,
		R.drawable.cut_thumb14,
		R.drawable.cut_thumb15,
		R.drawable.cut_thumb16,
		R.drawable.cut_thumb17
	};

	private EditMode mEditMode = EditMode.LASSO;
	ImageView mImageView;
	private Bitmap mBmp;
	private File mFile;
	/**
	 * Layout size recorded in onWindowFocusChanged; cutting() divides by these values, so they
	 * must be set before Done is tapped.
	 */
	private int mWidth, mHeight;
	private GuiHelper mGuiHelper = new GuiHelper(this);
	private Path mPath;
	CutPathView mPathView;
	float startX, startY;
	Bitmap MaskBitmap = null;
	Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private MoveMatrix maskMatrix;
	private SettingManager mSettingManager;
	private boolean mSaved = false;

	int prevList = 0;
	/**
	 * Cell id minus one; -1 means the lasso cell.
	 */
	private int mResourseNumber = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cut);

		mSettingManager = SettingManager.getInstance(this);

		// The same file is read here, overwritten by cut_decide and handed back in the result
		// Intent.
		mFile = getFileStreamPath("img_edit");
		try {
			mBmp = BitmapEx.createStrechBitmap(mFile.getAbsolutePath(), 1280, 1280);
			if (mBmp == null) {
				throw new IOException("cannot decode " + mFile);
			}
			mBmp = mBmp.copy(Bitmap.Config.ARGB_8888, true);
			Logger.d("height = " + mBmp.getHeight());
		} catch (IOException e) {
			Logger.d(e.toString());
			e.printStackTrace();
			mGuiHelper.raiseToast(getString(R.string.image_failed));
			// An undecodable picture ends the activity with RESULT_CANCELED, and the return keeps
			// the rest of onCreate from using a null bitmap.
			cut_cansel();
			return;
		}
		Log.d("gazou", "get");
		// 投げ縄の線幅
		maskPaint.setStrokeWidth(3f);

		// 固定UI マスク初期化
		maskMatrix = new MoveMatrix();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int width = display.getWidth();
		// For a 1080-pixel-wide display this gives 1080 * 0.5 / 800 = 0.675, which maps an
		// 800-pixel mask to 540 pixels, half the screen width.
		maskMatrix.mScale = width * 0.5f / SIZE_FIXED_FORM_IMAGE;

		initView();
	}

	/**
	 * カットメニュー
	 */
	View.OnClickListener mCutButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			LinearLayout cutItemList = (LinearLayout) findViewById(R.id.cutItemList);
			// 前回選択したセルの選択を解除
			View prevView = cutItemList.findViewById(mResourseNumber + 1).findViewById(R.id.FilterSampleView);
			prevView.setSelected(false);

			// Tapping cell 3 gives mResourseNumber 2, which loads MASK_RESOURSES[2], cut_03.
			mResourseNumber = v.getId() - 1;

			View sampleView = cutItemList.findViewById(v.getId()).findViewById(R.id.FilterSampleView);
			sampleView.setSelected(true);
			// 投げ縄
			if (v.getId() == 0) {
				mEditMode = EditMode.LASSO;
				MaskBitmap = null;
				// With no path, cut_decide skips cutting() until a new lasso is drawn.
				mPath = null;
				mPathView.clear();
			} else {
				mEditMode = EditMode.FIXED_FORM;
				mPathView.clear();
				// maskMatrix is created once in onCreate and not reset here, so its transform
				// carries over between masks.
				MaskBitmap = BitmapFactory.decodeResource(getResources(), MASK_RESOURSES[mResourseNumber]);

				mPathView.draw(MaskBitmap, maskMatrix.getMatrix());
				// The SettingManager flag makes this tutorial appear only the first time a fixed
				// form is chosen.
				if(mSettingManager.isFirstShow(SettingManager.SCREEN_CUT_FIX)){
					DialogCustom.showTutorialDialog(DialogCustom.SCREEN_ID_CUT_FIX,ActivityCut.this);
					mSettingManager.setFirstShow(SettingManager.SCREEN_CUT_FIX, false);
				}
			}
		}
	};

	private void initView() {
		mImageView = (ImageView) findViewById(R.id.pictureview);
		mPathView = (CutPathView) findViewById(R.id.pathview);
		mPathView.setOnTouchListener(this);

		mImageView.setImageBitmap(mBmp);

		// セット
		findViewById(R.id.edit_btn_cansel).setOnClickListener(this);
		findViewById(R.id.edit_btn_done).setOnClickListener(this);

		LinearLayout cutItemList = (LinearLayout) findViewById(R.id.cutItemList);
		String[] cutNames = getResources().getStringArray(R.array.cut_name);
		for (int i = 0; i < cutNames.length; i++) {
			View cellView = getLayoutInflater().inflate(R.layout.cell_filter_cut, null);
			// Cell ids are the list positions 0, 1, 2 and so on; mCutButtonClickListener relies on
			// them to map a tap to a mask and to find the previous cell.
			cellView.setId(i);

			ImageView sampleView = (ImageView) cellView.findViewById(R.id.FilterSampleView);

			TextView filterNameTextView = (TextView) cellView.findViewById(R.id.filterNameView);
			filterNameTextView.setText(cutNames[i]);

			sampleView.setBackgroundResource(THUMB_RES[i]);

			cellView.setOnClickListener(mCutButtonClickListener);
			cutItemList.addView(cellView);
			if (i == 0) {
				mResourseNumber= -1;
				sampleView.setSelected(true);
			}
		}
		if(mSettingManager.isFirstShow(SettingManager.SCREEN_CUT_LASSO)){
			DialogCustom.showTutorialDialog(DialogCustom.SCREEN_ID_CUT_LASSO,ActivityCut.this);
			mSettingManager.setFirstShow(SettingManager.SCREEN_CUT_LASSO, false);
		}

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
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The layout size is only known after layout, so it is read when the window gains
			// focus rather than in onCreate.
			ViewGroup layout = (ViewGroup) findViewById(R.id.layout);
			mWidth = layout.getWidth();
			mHeight = layout.getHeight();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_btn_cansel:
			cut_cansel();
			break;
		case R.id.edit_btn_done:
			cut_decide();
			break;
		default:
			return;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		if (view == mPathView && mEditMode.equals(EditMode.LASSO)) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mPath = new Path();
				mPath.moveTo(event.getX(), event.getY());
				startX = event.getX();
				startY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				mPath.lineTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				mPath.lineTo(event.getX(), event.getY());
				// Closing back to the start point makes the lasso an enclosed shape, which
				// maskPaint, with Paint's default FILL style, fills solid in cutting().
				mPath.lineTo(startX, startY);
				mPathView.draw(mPath);
				return false;
			default:
				break;
			}
			mPathView.draw(mPath);
		} else if (view == mPathView && mEditMode.equals(EditMode.FIXED_FORM)) {
			mPathView.draw(MaskBitmap, maskMatrix.onTouch(event));
		}
		// Returning true on ACTION_DOWN keeps the view receiving the MOVE and UP events of the
		// same gesture.
		return true;
	}

	private void cutting() {

		// 画像の生原寸を退避

		int pictureHeight = mBmp.getHeight();
		int pictureWidth = mBmp.getWidth();

		// プレビューのそれ
		float screenAspectRatio = (float) mWidth / (float) mHeight;

		int viewWidth;
		int viewHeight;

		// Finds the size of the picture scaled to fit the view: if the view is relatively wider,
		// height limits it, otherwise width does. Example: view 1080x1500 (ratio 0.72) and picture
		// 1280x960 (1.33) take the else branch, giving 1080x810.
		if (screenAspectRatio > (float) pictureWidth / (float) pictureHeight) {
			viewWidth = (int) ((float) pictureWidth * ((float) mHeight / (float) pictureHeight));
			viewHeight = (int) ((float) pictureHeight * ((float) mHeight / (float) pictureHeight));
		} else {
			viewWidth = (int) (((float) mWidth / (float) pictureWidth) * (float) pictureWidth);
			viewHeight = (int) ((float) pictureHeight * ((float) mWidth / (float) pictureWidth));
		}




		// The ALPHA_8 mask is in view coordinates, the same space the path and mask matrix use on
		// screen.
		Bitmap maskBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ALPHA_8);
		Bitmap cutBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

		// GLで言うところのFBに描写する
		Canvas maskCanvas = new Canvas(maskBitmap);
		Canvas cutCanvas = new Canvas(cutBitmap);
		// マスクをアルファ付きで作成
		maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// マスク作成
		if (mEditMode.equals(EditMode.LASSO) && mPath != null) {
			maskCanvas.drawPath(mPath, maskPaint);

		} else if (mEditMode.equals(EditMode.FIXED_FORM)) {
			Bitmap bitmap = MaskBitmap;
			maskCanvas.drawBitmap(bitmap, maskMatrix.getMatrix(), null);
			// The mask is recycled here, so MaskBitmap cannot be drawn again afterwards.
			bitmap.recycle();
		}

		// Offsets of the fitted picture centered in the view; with the example above x = 540 - 540
		// = 0 and y = 750 - 405 = 345, so the copied region is (0, 345) to (1080, 1155).
		int x = (mWidth / 2) - (viewWidth / 2);
		int y = (mHeight / 2) - (viewHeight / 2);
		cutCanvas.drawBitmap(maskBitmap, new Rect(x, y, x + viewWidth, y + viewHeight), new Rect(0, 0, viewWidth,
				viewHeight), null);
		maskBitmap.recycle();

		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The mask region is scaled up to the picture's own size; drawing the picture over it with
		// SRC_IN keeps picture pixels only where the mask has alpha and leaves the rest
		// transparent.
		Bitmap resultBitmap = Bitmap.createScaledBitmap(cutBitmap, pictureWidth, pictureHeight, true);

		Canvas resultCanvas = new Canvas(resultBitmap);
		resultCanvas.drawBitmap(mBmp, 0, 0, paint);
		mBmp = resultBitmap.copy(Bitmap.Config.ARGB_8888, true);
		resultBitmap.recycle();
	}

	/**
	 * 「切り取り」ボタンタップ時
	 */
	public void cut_decide() {
		final Dialog dialog = mGuiHelper.createCustomProgressDialog();
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Intent intent = new Intent();
				intent.putExtra("cutimg", mFile);
				// mSaved is set only after the PNG write succeeds, so a failed save reports
				// RESULT_CANCELED with the same file extra.
				setResult(mSaved ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
				finish();
			}
		});
		dialog.show();

		// The work runs off the UI thread. dismiss() at the end fires onDismiss, which sends
		// RESULT_OK only when the cut picture was saved.
		new Thread(new Runnable() {
			@Override
			public void run() {

				Logger.d("mEditMode:" + mEditMode.toString());
				// In lasso mode with no path drawn, cutting is skipped and the whole picture is
				// trimmed and saved.
				if (mPath != null || !mEditMode.equals(EditMode.LASSO)) {
					cutting();
				}
				mBmp = CollonBitmapUtil.trimmingBitmap(mBmp);
				try {
					FileEx.writeBitmapAsPng(mBmp, mFile.getAbsolutePath());
					mSaved = true;
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("Error", "Bitmap Save Shippai : " + e.toString());
					mGuiHelper.raiseToast(getString(R.string.deco_save_failed));

				}
				dialog.dismiss();
			}
		}).start();
	}

	/**
	 * 「戻る」ボタンタップ時
	 */
	public void cut_cansel() {
		// Also used by onCreate when the picture cannot be decoded.
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}
}
