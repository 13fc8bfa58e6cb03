/*
 * Lets the user edit a decorated text image (its text, main and edge colors, font and
 * speech-balloon style) and returns the edited DecoTextImage to the caller under the "TXTDT"
 * extra, or cancels. onCreate builds paged color buttons, font cells and three balloon grids plus
 * a direction page. The font cells hold the built-in fonts plus published ones fetched with a
 * Parse query. The pickers write their choices straight into the shared mTextImage. A timer
 * started in onStart polls that model every 100 ms and, when it differs from the mPrevImage
 * snapshot, renders a preview off the UI thread through textUpdate. Fonts download into a
 * temporary directory and move into the font directory only on success, and a long press on a
 * downloaded font offers to delete it.
 */
package jp.co.vellato.android.collon;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.vellato.android.collon.model.DecoTextImage;
import jp.co.vellato.android.collon.util.PagingScrollListener;
import jp.co.vellato.android.collon.widget.DetectableSoftKeyLayout;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;

/**
 * The class itself handles clicks on the step, tab, decide and cancel buttons; the other widgets
 * use the listener fields declared further down.
 */
public class ActivityTextInput extends Activity implements View.OnClickListener{
	
	/**
	 * View ids of the buttons inside one inflated color row. Slot ii on page i maps to color index
	 * 12*i+ii for main colors and 6*i+ii for edge colors.
	 */
	private static int[] RES_COLOR_BUTTON_MAIN = {
		    R.id.colorButton01, R.id.colorButton02, R.id.colorButton03, R.id.colorButton04
		  , R.id.colorButton05, R.id.colorButton06, R.id.colorButton07, R.id.colorButton08
		  , R.id.colorButton09, R.id.colorButton10, R.id.colorButton11, R.id.colorButton12 };
	private static int[] RES_COLOR_BUTTON_EDGE = {
		    R.id.edgeButton01, R.id.edgeButton02, R.id.edgeButton03
		  , R.id.edgeButton04, R.id.edgeButton05, R.id.edgeButton06 };
	
	/**
	 * Buttons per row page. These must match the lengths of the id arrays above, since the build
	 * loops index those arrays up to these counts.
	 */
	private static int COLOR_BUTTON_MAIN = 12;
	private static int COLOR_BUTTON_EDGE = 6;

	/**
	 * The model being edited. The pickers write into it and the preview timer reads it, so it is
	 * shared between the UI thread and the timer thread.
	 */
	private DecoTextImage mTextImage;
	/**
	 * Copy of the model taken at the last preview render; the timer renders again only when the
	 * model no longer equals it.
	 */
	private DecoTextImage mPrevImage;

	/**
	 * The views currently marked selected in each picker, kept so the next choice can clear the
	 * old highlight without scanning every button.
	 */
	private View mPrevSelectedMainColor;
	private View mPrevSelectedEdgeColor;
	private View mPrevSelectedFont;

	private EditText mEditText;
	private Timer mTimer;

	Handler mHandler = new Handler();
	InputMethodManager mInputMethodManager;
	/**
	 * Whether the soft keyboard was last reported shown by the layout listener.
	 */
	private boolean mKeyboardShow = false;

	/**
	 * Finished font downloads live in mFontDir, while mTempFontDir holds files that are still
	 * being written.
	 */
	private File mFontDir;
	private File mTempFontDir;
	/**
	 * Font data keyed by font file name. That same string is the tag of each font cell and its
	 * download button, so listeners map a tapped view back to its FontData.
	 */
	private HashMap<String, DecoTextImage.FontData> mFontMap;
	private GuiHelper mGuiHelper;

	private Button mColorButton;
	private Button mFontButton;
	private Button mFukidashiButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_text_input);

		mGuiHelper = new GuiHelper(this);
		mFontMap = new HashMap<String, DecoTextImage.FontData>();

		Bundle bdl = this.getIntent().getExtras();
		if(bdl != null){
			// An existing image passed in under "TXTDT" is edited; the same key carries the result
			// back when Decide is tapped.
			mTextImage = (DecoTextImage) bdl.getSerializable("TXTDT");
		}

		mEditText = (EditText) findViewById(R.id.input_text_field);

		// 空のイメージ作成
		if(mTextImage != null){
			mEditText.setText(mTextImage.getText());
		} else {
			// With no input, colors and balloon settings start at index 0, the font is the first
			// built-in one and the outline is on.
			mTextImage = new DecoTextImage();
			mTextImage.setText("");
			mTextImage.setTextColor(0);
			mTextImage.setEdgeColor(0);
			mTextImage.setFontName(DecoTextImage.DEFAULT_FONT_LIST[0]);
			mTextImage.setSbBaseType(0);
			mTextImage.setSbArrowType(0);
			mTextImage.setSbPattern(0);
			mTextImage.setSbArrowDir(0);
			mTextImage.setOutline(true);
		}

		mTypeface = mTextImage.loadTypeface(this);
		/*
		  メイン色選択処理
		 */
		LinearLayout mainColorButtonLayout = (LinearLayout) this.findViewById(R.id.mainColorButtonLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Screen width in pixels. Each color row and balloon page gets this width, so one page
		// fills the screen and the paging listener can snap page by page.
		int width = wm.getDefaultDisplay().getWidth();

		HorizontalScrollView mainColorScrollView = (HorizontalScrollView) this.findViewById(R.id.mainColorScrollView);
		mainColorScrollView.setOnTouchListener(new PagingScrollListener(mainColorScrollView, mPagingScrollCallback));
		final HorizontalScrollView edgeColorScrollView = (HorizontalScrollView) this.findViewById(R.id.edgeColorScrollView);
		edgeColorScrollView.setOnTouchListener(new PagingScrollListener(edgeColorScrollView, mPagingScrollCallback));

		// Calling the callback for page 0 hides the left scroll arrows before any scrolling
		// happens.
		mPagingScrollCallback.movePage(mainColorScrollView, 0);
		mPagingScrollCallback.movePage(edgeColorScrollView, 0);

		// Ceiling division. With, say, 30 main colors, (29/12)+1 gives 3 rows; the last row holds
		// indices 24 to 35, and 30 to 35 are made invisible.
		int mainColorPages = ((DecoTextImage.TEXT_COLOR_MAIN.length-1)/COLOR_BUTTON_MAIN)+1;
		for( int i = 0 ; i < mainColorPages; i++){
			View mainColorRow = getLayoutInflater().inflate(R.layout.cell_color_main, null);
			mainColorButtonLayout.addView(mainColorRow);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mainColorRow.getLayoutParams();
			layoutParams.width = width;
			mainColorRow.setLayoutParams(layoutParams);

			for(int ii = 0 ; ii < COLOR_BUTTON_MAIN ; ii++){
				View mainColorButton = mainColorRow.findViewById(RES_COLOR_BUTTON_MAIN[ii]);

				int index = COLOR_BUTTON_MAIN*i+ii;
				if(index >= DecoTextImage.TEXT_COLOR_MAIN.length){
					mainColorButton.setVisibility(View.INVISIBLE);
				} else {
					setColorButton((ImageView)mainColorButton, index, true);
					// The button's id is replaced by its color index, which the color listeners
					// read back through getId() as the chosen color.
					mainColorButton.setId(index);
					mainColorButton.setOnClickListener(mMainColorButtonListener);
					if(index == mTextImage.getTextColor()){
						mainColorButton.setSelected(true);
						mPrevSelectedMainColor = mainColorButton;
						// Remembers the page holding the current color, so onWindowFocusChanged
						// can scroll to it once widths are known.
						mMainColorPageDef = i;
					}
				}
			}
		}

		LinearLayout edgeColorButtonLayout = (LinearLayout) this.findViewById(R.id.edgeColorButtonLayout);
		int edgeColorPages = ((DecoTextImage.TEXT_COLOR_EDGE.length-1)/COLOR_BUTTON_EDGE)+1;
		for(int i = 0 ; i < edgeColorPages ; i++){
			View edgeColorRow = getLayoutInflater().inflate(R.layout.cell_color_edge, null);
			edgeColorButtonLayout.addView(edgeColorRow);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) edgeColorRow.getLayoutParams();
			layoutParams.width = width;
			edgeColorRow.setLayoutParams(layoutParams);

			for(int ii = 0 ; ii < COLOR_BUTTON_EDGE ; ii++){
				View edgeColorButton = edgeColorRow.findViewById(RES_COLOR_BUTTON_EDGE[ii]);
				// Only the very first edge button (page 0, slot 0) gets the no-frame icon.
				// setColorButton leaves edge index 0 unpainted and gives it the none background.
				if((ii+i) == 0 ){
					((ImageView) edgeColorButton).setImageResource(R.drawable.btn_text_none_frame);
				}
				int index = COLOR_BUTTON_EDGE*i+ii;
				if(index >= DecoTextImage.TEXT_COLOR_EDGE.length){
					edgeColorButton.setVisibility(View.INVISIBLE);
				} else {
					setColorButton((ImageView)edgeColorButton, index, false);
					edgeColorButton.setId(index);
					edgeColorButton.setOnClickListener(mEdgeColorButtonListener);
					if(index == mTextImage.getEdgeColor()){
						edgeColorButton.setSelected(true);
						mPrevSelectedEdgeColor = edgeColorButton;
						mEdgeColorPageDef = i;
					}
				}
			}
		}

		// Both app-specific external directories are created when missing, before any font cell
		// checks files in them.
		mTempFontDir = getExternalFilesDir("TempFonts");
		if(!mTempFontDir.exists()){
			mTempFontDir.mkdirs();
		}

		mFontDir = getExternalFilesDir("Fonts");
		if(!mFontDir.exists()){
			mFontDir.mkdirs();
		}

		final LinearLayout fontContaints = (LinearLayout)findViewById(R.id.fontSelectContaints);
		final Locale locale = getResources().getConfiguration().locale;
		// Built-in fonts are added at once with cell ids 0 to DEFAULT_FONT_NUM-1; fetched fonts
		// follow with ids offset by that count.
		for(int i = 0 ; i < DecoTextImage.DEFAULT_FONT_NUM ; i++){
			// FontData is an inner class of DecoTextImage, so it is created through the model
			// instance.
			DecoTextImage.FontData fontData = mTextImage.new FontData(i, getResources(), locale);
			mFontMap.put(fontData.getFontFileName(), fontData);
			fontContaints.addView(setFontCell(i, fontData));
		}
		
		// Asks Parse for published fonts, most recently updated first, trying the network and
		// falling back to the cached result. The callback appends one cell per font after the
		// built-in ones.
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Fonts");
		query.addDescendingOrder("updatedAt");
		query.whereEqualTo("publish", true);
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if(e==null){
					DecoTextImage.FontData fontData;
					for(int i = 0 ; i < objects.size() ; i++){
						fontData = mTextImage.new FontData(objects.get(i), locale);
						// A fetched font whose file name matches an earlier entry replaces it in
						// the map, while both cells stay in the list.
						mFontMap.put(fontData.getFontFileName(), fontData);
						View fontCell = setFontCell((i+DecoTextImage.DEFAULT_FONT_NUM), fontData);
						fontContaints.addView(fontCell);
					}
				} else {
					// On a query error only the built-in fonts remain listed.
					Logger.d(e.getMessage());
					e.printStackTrace();
				}
			}
		});

		// バルーン編集ステップ
		HorizontalScrollView balloonEditScrollView = (HorizontalScrollView) this.findViewById(R.id.balloon_edit_scroll);
		balloonEditScrollView.setOnTouchListener(new PagingScrollListener(balloonEditScrollView, mPagingScrollCallback));


		GridView fukidashiGridView = (GridView) this.findViewById(R.id.balloonSelect_step01);
		fukidashiGridView.setAdapter(new BalloonItemAdapter(this, ITEM_TYPE_BASE));
		// This one LayoutParams object, set to the screen width, is shared by all four balloon
		// pages, so each fills exactly one page of the paging scroll view.
		android.widget.LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)fukidashiGridView.getLayoutParams();
		layoutParams.width = width;
		fukidashiGridView.setLayoutParams(layoutParams);
		fukidashiGridView.setOnItemClickListener(mBalloonItemClickListener);
		// setSelection scrolls each grid to the stored choice. The highlight itself comes from
		// getView comparing positions with the model.
		fukidashiGridView.setSelection(mTextImage.getSbBaseType());

		GridView frameGridView = (GridView) this.findViewById(R.id.balloonSelect_step02);
		frameGridView.setAdapter(new BalloonItemAdapter(this, ITEM_TYPE_ARROW));
		frameGridView.setLayoutParams(layoutParams);
		frameGridView.setOnItemClickListener(mBalloonItemClickListener);
		frameGridView.setSelection(mTextImage.getSbArrowType());

		GridView textureGridView = (GridView) this.findViewById(R.id.balloonSelect_step03);
		textureGridView.setAdapter(new BalloonItemAdapter(this, ITEM_TYPE_PATTERN));
		textureGridView.setLayoutParams(layoutParams);
		textureGridView.setOnItemClickListener(mBalloonItemClickListener);
		textureGridView.setSelection(mTextImage.getSbPattern());

		View balloonDirLayout = findViewById(R.id.balloonSelect_step04);
		balloonDirLayout.setLayoutParams(layoutParams);
		balloonDirLayout.findViewById(R.id.dirButton0).setOnClickListener(mBalloonDirClickListener);
		balloonDirLayout.findViewById(R.id.dirButton1).setOnClickListener(mBalloonDirClickListener);
		balloonDirLayout.findViewById(R.id.dirButton2).setOnClickListener(mBalloonDirClickListener);
		balloonDirLayout.findViewById(R.id.dirButton3).setOnClickListener(mBalloonDirClickListener);
		balloonDirLayout.findViewById(R.id.dirButton4).setOnClickListener(mBalloonDirClickListener);
		balloonDirLayout.findViewById(R.id.dirButton5).setOnClickListener(mBalloonDirClickListener);
		balloonDirLayout.findViewById(R.id.dirButton6).setOnClickListener(mBalloonDirClickListener);
		balloonDirLayout.findViewById(R.id.dirButton7).setOnClickListener(mBalloonDirClickListener);
		// The outline button shares the direction listener, which tells it apart by id and toggles
		// it instead of setting a direction.
		balloonDirLayout.findViewById(R.id.outlineButton).setOnClickListener(mBalloonDirClickListener);
		balloonDirLayout.findViewById(R.id.outlineButton).setSelected(mTextImage.hasOutline());

		setBalloonDirSampleView(mTextImage.getSbArrowDir());

		findViewById(R.id.btn_step01).setOnClickListener(this);
		findViewById(R.id.btn_step02).setOnClickListener(this);
		findViewById(R.id.btn_step03).setOnClickListener(this);
		findViewById(R.id.btn_step04).setOnClickListener(this);

		// The layout reports soft keyboard show and hide through mListner, which swaps the editing
		// panel out while typing.
		mLayout = (DetectableSoftKeyLayout)findViewById(R.id.textEditLayout);
		mLayout.setListener(mListner);
		mInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action commits the typed text to the model. Other actions are
				// still consumed, because true is returned.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					mTextImage.setText(mEditText.getText().toString());
				}
				return true;
			}
		});

		// Paired with the transition in onPause, so entering and leaving use matching animations.
		overridePendingTransition(R.anim.menu_in, R.anim.text_parent_out);

		findViewById(R.id.decideButton).setOnClickListener(this);
		findViewById(R.id.canselButton).setOnClickListener(this);

		mColorButton = (Button)findViewById(R.id.textColorButton);
		mFontButton = (Button)findViewById(R.id.textFontButton);
		mFukidashiButton = (Button)findViewById(R.id.textFukidashiButton);

		mColorButton.setOnClickListener(this);
		mFontButton.setOnClickListener(this);
		mFukidashiButton.setOnClickListener(this);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// 変更があればプレビューを定期的に更新
		if(mTimer == null){
			// Runs on the timer thread. A render starts only when the model changed since the last
			// snapshot and is not mid-update, so idle ticks do nothing.
			TimerTask updateTask = new TimerTask() {

				@Override
				public void run() {
					if(!mTextImage.isEqualto(mPrevImage) && !mTextImage.isUpdating()){
						// A null text becomes a single space, so the pattern check and the render
						// below always have a string.
						if(mTextImage.getText() == null){
							mTextImage.setText(" ");
						}
						// Button state must change on the UI thread, so the check is posted there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The pattern matches empty or all-space text, so Decide is
								// disabled only for blank text with base type 0. For example, "  "
								// with base 0 disables it, while "  " with base 3 enables it.
								if(mTextImage.getText().matches("^ *$") && mTextImage.getSbBaseType() == 0){
									findViewById(R.id.decideButton).setEnabled(false);
								} else {
									findViewById(R.id.decideButton).setEnabled(true);
								}
							}
						});
						// The snapshot is taken before the render starts, so an edit made while it
						// runs differs from the snapshot and is rendered on a later tick.
						mPrevImage = mTextImage.copy();
						textUpdate();
					}
				}
			};
			// A daemon timer firing every 100 ms after a 100 ms delay. onStop cancels it, and the
			// null check keeps a repeated onStart from stacking timers.
			mTimer = new Timer(true);
			mTimer.schedule(updateTask, 100L, 100L);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Builds a button face off the UI thread. The mask drawable is copied into a mutable ARGB_8888
	 * bitmap and a full-size rect is drawn over it with SRC_IN, so the color or tiled pattern
	 * lands only where the mask already has pixels. All main indices and nonzero edge indices are
	 * painted; edge index 0 only gets the none background.
	 */
	private void setColorButton(final ImageView button, final int index, final boolean main){
		if(main || index != 0){

			new Thread(new Runnable() {

				@Override
				public void run() {
					Paint paint = new Paint();
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					Bitmap sourceBitmap;
					Bitmap targetBitmap;
					if(main){
						sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_text_color);
						// Main indices at or above COLOR_MAIN_NORMAL hold a drawable resource id
						// instead of a color; that drawable is decoded and tiled as a repeating
						// shader.
						if(index < DecoTextImage.COLOR_MAIN_NORMAL){
							paint.setColor(DecoTextImage.TEXT_COLOR_MAIN[index]);
						} else {
							// 背景パターンの時
							Logger.d("use pattern");
							targetBitmap = BitmapFactory.decodeResource(getResources(), DecoTextImage.TEXT_COLOR_MAIN[index]);
							paint.setShader(new BitmapShader(targetBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
						}
					} else {
						sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_text_edge);
						paint.setColor(DecoTextImage.TEXT_COLOR_EDGE[index]);
					}

					// decodeResource bitmaps may be immutable, so drawing goes onto a mutable
					// copy.
					targetBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
					Canvas canvas = new Canvas(targetBitmap);
					Rect rect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
					canvas.drawRect(rect, paint);
					final Bitmap buttonBitmap = targetBitmap;

					// The bitmap is handed to the view on the UI thread, since views can be
					// changed only there.
					runOnUiThread(new Runnable() {

						@SuppressWarnings("deprecation")
						@Override
						public void run() {
							button.setBackgroundDrawable(new BitmapDrawable(getResources(), buttonBitmap));
						}
					});
				}
			}).start();
		} else {
			button.setBackgroundResource(R.drawable.btn_text_color_none);
		}
	}

	/**
	 * Shows the sample picture for arrow direction 0 to 7; any other value leaves the current
	 * picture.
	 */
	private void setBalloonDirSampleView(int dir){
		ImageView image = (ImageView) findViewById(R.id.balloonDirSample);
		switch (dir) {
		case 0:
			image.setImageResource(R.drawable.bln_dir_sample0);
			break;
		case 1:
			image.setImageResource(R.drawable.bln_dir_sample1);
			break;
		case 2:
			image.setImageResource(R.drawable.bln_dir_sample2);
			break;
		case 3:
			image.setImageResource(R.drawable.bln_dir_sample3);
			break;
		case 4:
			image.setImageResource(R.drawable.bln_dir_sample4);
			break;
		case 5:
			image.setImageResource(R.drawable.bln_dir_sample5);
			break;
		case 6:
			image.setImageResource(R.drawable.bln_dir_sample6);
			break;
		case 7:
			image.setImageResource(R.drawable.bln_dir_sample7);
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the typeface on the caller's thread, then renders the model into a bitmap on a new
	 * thread and posts it to the sample view. Both the timer and font selection call this.
	 */
	private void textUpdate(){		
		mTypeface = mTextImage.loadTypeface(this);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(ActivityTextInput.this != null){
					final ImageView sampleImageAfter = (ImageView) findViewById(R.id.sampleImageView);
					final Bitmap bmp = mTextImage.textUpdateWithTypeface(ActivityTextInput.this, mTypeface);
				
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sampleImageAfter.setImageBitmap(bmp);
						}
					});
				}
			}
		}).start();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Page index holding the initial main or edge color, or -1 when none is pending. It is set in
	 * onCreate and consumed on the first focus gain.
	 */
	private int mMainColorPageDef = -1;
	private int mEdgeColorPageDef = -1;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// Focus goes to the text field, and the keyboard request is posted as a message so it
			// runs after the current focus handling finishes.
			mEditText.requestFocus();
			Handler handler = new Handler();
			handler.sendMessage(Message.obtain(handler, new Runnable() {

				@Override
				public void run() {
					Logger.d("running SoftKeyboard Open");
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(mEditText, 0);
				}
			}));

			// Scrolling waits for focus because getWidth() is 0 until layout. For example, page 2
			// of a 720 px wide view scrolls to x = 1440. Resetting to -1 stops later focus changes
			// from jumping back.
			if(mMainColorPageDef!=-1){
				HorizontalScrollView mainColorScrollView = (HorizontalScrollView) findViewById(R.id.mainColorScrollView);
				mPagingScrollCallback.movePage(mainColorScrollView, mMainColorPageDef);
				mainColorScrollView.scrollTo(mMainColorPageDef*mainColorScrollView.getWidth(), 0);

				mMainColorPageDef = -1;
			}
			if(mEdgeColorPageDef!=-1){
				HorizontalScrollView edgeColorScrollView = (HorizontalScrollView) findViewById(R.id.edgeColorScrollView);
				mPagingScrollCallback.movePage(edgeColorScrollView, mEdgeColorPageDef);
				edgeColorScrollView.scrollTo(mEdgeColorPageDef*edgeColorScrollView.getWidth(), 0);

				mEdgeColorPageDef = -1;
			}


		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Sets the exit animation pair, mirroring the one set in onCreate.
		overridePendingTransition(R.anim.text_parent_in, R.anim.menu_out);
	}
	@Override
	public void onUserLeaveHint(){
		// Hides the keyboard when the user leaves the screen, such as by pressing Home.
		mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		// Step buttons set a page index from 0 to 3 for the balloon pager. Every other case leaves
		// -1, which skips the scroll at the end.
		int scrollIndex = -1;
		switch(v.getId()){
		case R.id.btn_step01:
			scrollIndex = 0;
			break;
		case R.id.btn_step02:
			scrollIndex = 1;
			break;
		case R.id.btn_step03:
			scrollIndex = 2;
			break;
		case R.id.btn_step04:
			scrollIndex = 3;
			break;
		case R.id.canselButton:
			setResult(RESULT_CANCELED, new Intent());
			finish();
			break;
		case R.id.decideButton:
			// The field's text is committed before the result is built, since the model only picks
			// it up on Done, keyboard close or a tab tap.
			mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			mTextImage.setText(mEditText.getText().toString());

			Intent result = new Intent();
			result.putExtra("TXTDT", mTextImage);
			setResult(RESULT_OK, result);
			finish();
			break;
		case R.id.textColorButton:
			// Each tab tap shows its panel, closes the keyboard and commits the typed text, so the
			// preview reflects it.
			setSelectTab(v);
			mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			mTextImage.setText(mEditText.getText().toString());
			break;
		case R.id.textFontButton:
			setSelectTab(v);
			mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			mTextImage.setText(mEditText.getText().toString());
			break;
		case R.id.textFukidashiButton:
			setSelectTab(v);
			mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			mTextImage.setText(mEditText.getText().toString());
			break;
		}
		if(scrollIndex != -1){
			HorizontalScrollView balloonEditScrollView = (HorizontalScrollView)findViewById(R.id.balloon_edit_scroll);
			// Scrolls to the chosen page and updates the step indicator directly, since a
			// programmatic scroll produces no touch event for the paging listener.
			balloonEditScrollView.smoothScrollTo(scrollIndex * balloonEditScrollView.getWidth(), 0);
			mPagingScrollCallback.movePage(balloonEditScrollView, scrollIndex);
		}
	}
	/**
	 * Highlights one tab and shows only its panel. Passing null just clears all three tabs and
	 * leaves panel visibility as it is; the keyboard listener relies on this.
	 */
	private void setSelectTab(View v){
		mColorButton.setSelected(false);
		mFontButton.setSelected(false);
		mFukidashiButton.setSelected(false);
		if(v!=null){
			v.setSelected(true);
			switch(v.getId()){
			case R.id.textColorButton:
				findViewById(R.id.colorSelectView).setVisibility(View.VISIBLE);
				findViewById(R.id.fontSelectView).setVisibility(View.GONE);
				findViewById(R.id.fukidashiSelectView).setVisibility(View.GONE);
				break;
			case R.id.textFontButton:
				findViewById(R.id.colorSelectView).setVisibility(View.GONE);
				findViewById(R.id.fontSelectView).setVisibility(View.VISIBLE);
				findViewById(R.id.fukidashiSelectView).setVisibility(View.GONE);
				break;
			case R.id.textFukidashiButton:
				findViewById(R.id.colorSelectView).setVisibility(View.GONE);
				findViewById(R.id.fontSelectView).setVisibility(View.GONE);
				findViewById(R.id.fukidashiSelectView).setVisibility(View.VISIBLE);
				break;
			}
		}
		findViewById(R.id.editContaintsView).invalidate();
	}

	/**
	 * Handles the eight direction buttons and the outline toggle. A direction tap updates both the
	 * sample picture and the model's arrow direction.
	 */
	View.OnClickListener mBalloonDirClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.outlineButton){
				mTextImage.setOutline(!mTextImage.hasOutline());
				// The button's selected state is read back from the model, so the two cannot drift
				// apart.
				v.setSelected(mTextImage.hasOutline());
			} else {
				ImageView dirSample = (ImageView) findViewById(R.id.balloonDirSample);
				switch (v.getId()) {
				case R.id.dirButton0:
					dirSample.setImageResource(R.drawable.bln_dir_sample0);
					mTextImage.setSbArrowDir(0);
					break;
				case R.id.dirButton1:
					dirSample.setImageResource(R.drawable.bln_dir_sample1);
					mTextImage.setSbArrowDir(1);
					break;
				case R.id.dirButton2:
					dirSample.setImageResource(R.drawable.bln_dir_sample2);
					mTextImage.setSbArrowDir(2);
					break;
				case R.id.dirButton3:
					dirSample.setImageResource(R.drawable.bln_dir_sample3);
					mTextImage.setSbArrowDir(3);
					break;
				case R.id.dirButton4:
					dirSample.setImageResource(R.drawable.bln_dir_sample4);
					mTextImage.setSbArrowDir(4);
					break;
				case R.id.dirButton5:
					dirSample.setImageResource(R.drawable.bln_dir_sample5);
					mTextImage.setSbArrowDir(5);
					break;
				case R.id.dirButton6:
					dirSample.setImageResource(R.drawable.bln_dir_sample6);
					mTextImage.setSbArrowDir(6);
					break;
				case R.id.dirButton7:
					dirSample.setImageResource(R.drawable.bln_dir_sample7);
					mTextImage.setSbArrowDir(7);
					break;
				}
			}
		}
	};
	/**
	 * Clears every remembered cell in the tapped grid, then stores the position as base type,
	 * arrow type or pattern according to the grid's id, then highlights the tapped cell.
	 */
	AdapterView.OnItemClickListener mBalloonItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(final AdapterView<?> parent, View view,
				int position, long id) {
			((BalloonItemAdapter)parent.getAdapter()).releaseSelectCell();
			switch(parent.getId()){
			case R.id.balloonSelect_step01:
				mTextImage.setSbBaseType(position);
				break;
			case R.id.balloonSelect_step02:
				mTextImage.setSbArrowType(position);
				break;
			case R.id.balloonSelect_step03:
				mTextImage.setSbPattern(position);
				break;
			}
			view.findViewById(R.id.material_frame).setSelected(true);
			view.findViewById(R.id.material_background).setSelected(true);
		}
	};

	/**
	 * Item types that choose which balloon array a BalloonItemAdapter shows.
	 */
	public static final int ITEM_TYPE_BASE = 0;
	public static final int ITEM_TYPE_ARROW = 1;
	public static final int ITEM_TYPE_PATTERN = 2;
	/**
	 * Feeds one balloon grid. Count and images depend on mItemType, and selection is recomputed
	 * from the model in each getView call.
	 */
	public class BalloonItemAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		private int mItemType;
		/**
		 * Frame and background views of every cell this adapter inflated. Recycled cells are
		 * already in the list, so each is added once, and releaseSelectCell clears them all.
		 */
		private ArrayList<View> mFrameList;
		public BalloonItemAdapter(Context context, int itemType) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItemType = itemType;
			mFrameList = new ArrayList<View>();
		}

		/**
		 * A type outside the three gives an empty grid.
		 */
		public final int getCount() {
			switch(mItemType){
			case ITEM_TYPE_BASE:
				return DecoTextImage.BALLOON_ITEMS_BASE.length;
			case ITEM_TYPE_ARROW:
				return DecoTextImage.BALLOON_ITEMS_ARROW.length;
			case ITEM_TYPE_PATTERN:
				return DecoTextImage.BALLOON_ITEMS_PATTERN.length;
			default:
				return 0;
			}
		}
		/**
		 * Decodes a full bitmap from the matching DecoTextImage resource array; for an unknown
		 * type the resource id is 0.
		 */
		public final Object getItem(int position) {
			int resId;
			switch(mItemType){
			case ITEM_TYPE_BASE:
				resId = DecoTextImage.BALLOON_ITEMS_BASE[position];
				break;
			case ITEM_TYPE_ARROW:
				resId = DecoTextImage.BALLOON_ITEMS_ARROW[position];
				break;
			case ITEM_TYPE_PATTERN:
				resId = DecoTextImage.BALLOON_ITEMS_PATTERN[position];
				break;
			default:
				resId = 0;
				break;
			}
			return BitmapFactory.decodeResource(getResources(), resId);
		}
		public void releaseSelectCell(){
			for(View v: mFrameList){
				v.setSelected(false);
			}
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ImageView imageView;
			// Only freshly inflated cells are recorded in mFrameList; a recycled convertView keeps
			// its earlier entries.
			if(convertView==null){
				v = mInflater.inflate(R.layout.cell_fukidashi_material, null);
				imageView = (ImageView)v.findViewById(R.id.material_icon);
				mFrameList.add(v.findViewById(R.id.material_frame));
				mFrameList.add(v.findViewById(R.id.material_background));
			} else {
				v = convertView;
				imageView = (ImageView)v.findViewById(R.id.material_icon);
			}

			switch(mItemType){
			case ITEM_TYPE_BASE:
				if(mTextImage.getSbBaseType()==position){
					v.findViewById(R.id.material_frame).setSelected(true);
					v.findViewById(R.id.material_background).setSelected(true);
				} else {
					v.findViewById(R.id.material_frame).setSelected(false);
					v.findViewById(R.id.material_background).setSelected(false);
				}
				// Thumbnails come from this class's arrays but are indexed by positions counted
				// from DecoTextImage. BALLOON_THUMB_BASE and BALLOON_THUMB_ARROW therefore need at
				// least as many entries as those arrays.
				imageView.setImageResource(BALLOON_THUMB_BASE[position]);
				ImageView baseFrameView = (ImageView)v.findViewById(R.id.material_frame);
				baseFrameView.setImageResource(R.drawable.text_fukidashi_th_frame01);
				break;
			case ITEM_TYPE_ARROW:
				if(mTextImage.getSbArrowType()==position){
					v.findViewById(R.id.material_frame).setSelected(true);
					v.findViewById(R.id.material_background).setSelected(true);
				} else {
					v.findViewById(R.id.material_frame).setSelected(false);
					v.findViewById(R.id.material_background).setSelected(false);
				}
				imageView.setImageResource(BALLOON_THUMB_ARROW[position]);
				ImageView arrowFrameView = (ImageView)v.findViewById(R.id.material_frame);
				arrowFrameView.setImageResource(R.drawable.text_fukidashi_th_frame01);
				break;
			case ITEM_TYPE_PATTERN:
				if(mTextImage.getSbPattern()==position){
					v.findViewById(R.id.material_frame).setSelected(true);
					v.findViewById(R.id.material_background).setSelected(true);
				} else {
					v.findViewById(R.id.material_frame).setSelected(false);
					v.findViewById(R.id.material_background).setSelected(false);
				}
				// Position 0 is a fixed image. Others show a loading animation while a task
				// composes the pattern thumbnail; the position is stored as the tag so that a
				// recycled view accepts only its own result.
				if(position==0){
					imageView.setImageResource(R.drawable.text_fukidashi_th_none);
				} else {
					imageView.setImageResource(R.drawable.ic_loading_navy);
					((AnimationDrawable)imageView.getDrawable()).start();

					imageView.setTag(String.valueOf(position));
					BalloonImageTask task = new BalloonImageTask(imageView, mItemType);
					task.execute(position);
				}
				break;
			}
			return v;
		}
		public final long getItemId(int position) {
			return position;
		}
	};

	/**
	 * Composes one pattern thumbnail in the background. The pattern is scaled onto a mutable copy
	 * of the base thumbnail with SRC_IN, so it shows only inside the base shape.
	 */
	public class BalloonImageTask extends AsyncTask<Integer, Void, Bitmap>{
		private ImageView mImageView;
		private int mPosition;

		public BalloonImageTask(ImageView imageView, int itemType) {
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			Bitmap bitmap = null;
			mPosition = params[0];
			if (ActivityTextInput.this != null) {
				Bitmap fukiBitmap = BitmapFactory.decodeResource(getResources(), DecoTextImage.BALLOON_ITEMS_PATTERN[mPosition]);
				bitmap = BitmapFactory
						.decodeResource(getResources(),	R.drawable.text_fukidashi_th_base_normal).copy(Bitmap.Config.ARGB_8888, true);
				Canvas canvas = new Canvas(bitmap);
				Rect fukiRect = new Rect(0, 0, fukiBitmap.getWidth(), fukiBitmap.getHeight());
				Rect canvasRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				Paint paint = new Paint();
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(fukiBitmap, fukiRect, canvasRect, paint);
			}
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A recycled ImageView may now show another position, so the tag check drops a bitmap
			// meant for the earlier one.
			if(ActivityTextInput.this != null && mImageView.getTag().equals(String.valueOf(mPosition))){
				mImageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Downloads one font file with progress into the temp directory. The returned value is always
	 * 0; success is signalled through mSucceed and read in onPostExecute.
	 */
	public class FontDownloadTask extends AsyncTask<DecoTextImage.FontData, Integer, Integer>{
		private ProgressBar mProgressBar;
		private Button mButton;
		private DecoTextImage.FontData mFontData;
		private boolean mSucceed = false;

		public FontDownloadTask(ProgressBar progressBar, Button button) {
			mProgressBar = progressBar;
			mButton = button;
		}

		@Override
		protected Integer doInBackground(DecoTextImage.FontData... params) {
			mFontData = params[0];

			ParseFile file = mFontData.getFontFile();
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(file.getUrl());
				URLConnection connection = url.openConnection();
				connection.connect();
				// The reported content length is the base for the percentage published below.
				int fileLength = connection.getContentLength();

				input = new BufferedInputStream(url.openStream());

				File tempFontFile = new File(mTempFontDir, mFontData.getFontFileName());
				// Any leftover temp file with the same name is removed first, so writing starts on
				// an empty file.
				if(tempFontFile.exists()){
					tempFontFile.delete();
				}
				output = new FileOutputStream(tempFontFile);

				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// Percentage of bytes read so far. With a 200000 byte file, after 102400 bytes
					// it publishes 102400*100/200000 = 51. total is a long, so total*100 does not
					// overflow an int.
					publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
				mSucceed = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// A failed download still closes both streams; closing again after success is harmless.
				try {
					if(output != null) output.close();
					if(input != null) input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressBar.setProgress(progress[0]);
		}
		@Override
		protected void onPostExecute(Integer result) {
			// Only a finished download is moved from the temp directory into the font directory,
			// so the selection and delete checks never find a partial file there.
			if(mSucceed){
				File tempFontFile = new File(mTempFontDir, mFontData.getFontFileName());
				File fontFile = new File(mFontDir, mFontData.getFontFileName());
				tempFontFile.renameTo(fontFile);
				mProgressBar.setProgress(0);
				mProgressBar.setVisibility(View.GONE);
				LinearLayout fontContaints = (LinearLayout)findViewById(R.id.fontSelectContaints);
				// The circular indicator is found by its "Progress_circle_" tag inside the font
				// list and hidden with the bar.
				ProgressBar circleProgressBar = (ProgressBar)fontContaints.findViewWithTag("Progress_circle_"+mFontData.getFontFileName());
				circleProgressBar.setVisibility(View.GONE);
			} else {
				// On failure the download button comes back so the user can retry, and a toast
				// reports the error.
				mButton.setVisibility(View.VISIBLE);
				mGuiHelper.raiseToast(getString(R.string.toast_failed_font));
			}
		}
	}


	/**
	 * The button's id is its color index (set in onCreate), so it goes straight into the model.
	 */
	View.OnClickListener mMainColorButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mPrevSelectedMainColor.setSelected(false);
			mTextImage.setTextColor(view.getId());
			view.setSelected(true);
			mPrevSelectedMainColor = view;
		}
	};

	View.OnClickListener mEdgeColorButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mPrevSelectedEdgeColor.setSelected(false);
			mTextImage.setEdgeColor(view.getId());
			view.setSelected(true);
			mPrevSelectedEdgeColor = view;
		}
	};

	/**
	 * Hides the tapped download button and starts a task for the font whose file name is the
	 * button's tag. The task drives the progress bar found by the matching "Progress_" tag.
	 */
	View.OnClickListener mDLButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			view.setVisibility(View.GONE);
			ProgressBar progressBar = (ProgressBar)findViewById(R.id.fontSelectContaints).findViewWithTag("Progress_"+view.getTag());
			FontDownloadTask task = new FontDownloadTask(progressBar, (Button)view);
			task.execute(mFontMap.get(view.getTag()));
		}
	};

	/**
	 * A font is selectable when it is built in, or when its file is in the font directory and its
	 * progress bar is hidden, meaning no download is running.
	 */
	View.OnClickListener mSelectViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			String key = (String)view.getTag();
			DecoTextImage.FontData fontData = mFontMap.get(key);
			File fontFile = new File(mFontDir, fontData.getFontFileName());

			if(fontData.isDefault() || (fontFile.exists() && view.findViewWithTag("Progress_"+view.getTag()).getVisibility() == View.GONE)){
				if(mPrevSelectedFont != null){
					mPrevSelectedFont.setSelected(false);
				}
				view.setSelected(true);
				mPrevSelectedFont = view;

				// The font name is stored and the preview re-rendered at once, instead of waiting
				// for the timer tick.
				mTextImage.setFontName(fontData.getFontFileName());
				mTypeface = mTextImage.loadTypeface(ActivityTextInput.this);
				textUpdate();
			}
		}
	};
	/**
	 * Inflates one font cell and tags it and its controls with the font file name. Every font
	 * listener uses these tags to look up FontData and sibling views.
	 */
	private View setFontCell(int index, final DecoTextImage.FontData fontData){
		final View fontCell = getLayoutInflater().inflate(R.layout.cell_font, null);
		fontCell.setTag(fontData.getFontFileName());
		fontCell.setId(index);

		fontCell.findViewById(R.id.fontDownloadButton).setTag(fontData.getFontFileName());

		// Uses the FontData's sample image if it is already decoded; otherwise the Parse image
		// file is fetched in the background, decoded, cached on the FontData and shown.
		if(fontData.getSampleImageBitmap() != null){
			((ImageView)fontCell.findViewById(R.id.fontSampleView)).setImageBitmap(fontData.getSampleImageBitmap());
		} else if(fontData.getImageFile()!=null){
			GetDataCallback fileCallback = new GetDataCallback() {
				@Override
				public void done(byte[] data, ParseException e) {
					if(e==null){
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						fontData.setSampleImageBitmap(bitmap);
						((ImageView)fontCell.findViewById(R.id.fontSampleView)).setImageBitmap(bitmap);
					}
				}
			};
			fontData.getImageFile().getDataInBackground(fileCallback);
		}
		((TextView)fontCell.findViewById(R.id.fontNameView)).setText(fontData.getFontName());
		File fontFile = new File(mFontDir, fontData.getFontFileName());
		fontCell.findViewById(R.id.fontDownloadProgress).setTag("Progress_"+fontData.getFontFileName());
		fontCell.findViewById(R.id.fontDownloadRoundedProgress).setTag("Progress_circle_"+fontData.getFontFileName());
		// Download controls stay only for a font that is not built in and not yet in the font
		// directory; otherwise all three are hidden.
		if(!fontData.isDefault() && !fontFile.exists()){
			fontCell.findViewById(R.id.fontDownloadButton).setOnClickListener(mDLButtonListener);
		} else {
			fontCell.findViewById(R.id.fontDownloadButton).setVisibility(View.GONE);
			fontCell.findViewById(R.id.fontDownloadProgress).setVisibility(View.GONE);
			fontCell.findViewById(R.id.fontDownloadRoundedProgress).setVisibility(View.GONE);
		}
		fontCell.setOnClickListener(mSelectViewListener);
		fontCell.setLongClickable(true);
		fontCell.setOnLongClickListener(mDeleteFontListener);
		// Preselects the cell matching the model's font. If several cells match, the last one
		// built becomes mPrevSelectedFont.
		if(fontData.getFontFileName().equals(mTextImage.getFontName())){
			fontCell.setSelected(true);
			mPrevSelectedFont = fontCell;
		}
		return fontCell;
	}
	/*
  フォント選択のアイテムを長押しでフォント削除
	 */
	View.OnLongClickListener mDeleteFontListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(final View v) {
			// Offers deletion only for a downloaded font that is not built in and has no download
			// running. The dialog's delete button removes the file.
			String key = (String)v.getTag();
			final DecoTextImage.FontData fontData = mFontMap.get(key);
			final File fontFile = new File(mFontDir, fontData.getFontFileName());

			if(!fontData.isDefault() && fontFile.exists() &&	v.findViewWithTag("Progress_"+v.getTag()).getVisibility() == View.GONE){
				mGuiHelper.createAlertDialogWithTwoButtons(
						getString(R.string.dialog_check_title), getString(R.string.dialog_delete_font)+fontData.getFontName(), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(fontFile.delete()){
									// After deletion, the download controls reappear, and a
									// deleted font in use gives way to the first built-in font.
									v.findViewWithTag("Progress_"+v.getTag()).setVisibility(View.VISIBLE);
									v.findViewById(R.id.fontDownloadButton).setVisibility(View.VISIBLE);
									v.findViewWithTag("Progress_circle_"+v.getTag()).setVisibility(View.VISIBLE);
									v.findViewById(R.id.fontDownloadButton).setOnClickListener(mDLButtonListener);
									LinearLayout fontContaints = (LinearLayout)findViewById(R.id.fontSelectContaints);
									if(fontData.getFontFileName().equals(mTextImage.getFontName())){
										mSelectViewListener.onClick(fontContaints.findViewWithTag(DecoTextImage.DEFAULT_FONT_LIST[0]));
									}
									mGuiHelper.raiseToast(fontData.getFontName()+getString(R.string.toast_delete_font)); 
								} else {
									mGuiHelper.raiseToast(fontData.getFontName()+getString(R.string.toast_failed_delete_font)); 
								}
							}
						}, getString(R.string.action_delete)).show();

			}
			// Returns false, leaving the long press unconsumed.
			return false;
		}
	};

	/**
	 * Callbacks for deleting, editing, selecting, refreshing, moving and reordering views, and for
	 * editing a DecoTextImage.
	 */
	public interface customViewCallback{
		public void deleteView(View view);
		public void editImage(View view, int id);
		public void editText(DecoTextImage image);
		public void selected(View view, boolean selected);
		public void refresh();
		public void setMoved(View view, boolean move);
		public void changedOrder();
	}

	/*
　ソフトキーボード開閉検知
	 */
	private DetectableSoftKeyLayout mLayout;
	/**
	 * Keyboard shown: tabs are cleared and the editing panel hidden to make room. Keyboard hidden:
	 * the color tab is chosen if no tab is selected, the panel is shown and the typed text is
	 * committed to the model.
	 */
	DetectableSoftKeyLayout.OnSoftKeyShownListener mListner = new DetectableSoftKeyLayout.OnSoftKeyShownListener() {

		@Override
		public void onSoftKeyShown(boolean shown) {
			if(shown){
				Log.d("key", "Keyboard is Shown");
				if(!mKeyboardShow){
					mKeyboardShow = true;
				}
				setSelectTab(null);
				findViewById(R.id.editContaintsView).setVisibility(View.GONE);
			} else {
				Log.d("key", "Keyboard is Hidden");
				if(mKeyboardShow){
					mKeyboardShow = false;
				}
				// The non-short-circuit | evaluates all three states; the color tab becomes the
				// default only when none is selected.
				if(!(mColorButton.isSelected()|mFontButton.isSelected()|mFukidashiButton.isSelected())){
					setSelectTab(mColorButton);
				}
				findViewById(R.id.editContaintsView).setVisibility(View.VISIBLE);
				mTextImage.setText(mEditText.getText().toString());
			}
		}
	};	
	private Typeface mTypeface;
	/**
	 * Thumbnails for balloon bases and arrows, indexed by grid position; entry 0 in both is the
	 * none image.
	 */
	private static int[] BALLOON_THUMB_BASE = { R.drawable.text_fukidashi_th_none
			, R.drawable.thumb_base001, R.drawable.thumb_base002
			, R.drawable.thumb_base003, R.drawable.thumb_base004
			, R.drawable.thumb_base005, R.drawable.thumb_base006
			, R.drawable.thumb_base007, R.drawable.thumb_base008
			, R.drawable.thumb_base009, R.drawable.thumb_base010
			, R.drawable.thumb_base011, R.drawable.thumb_base012
			, R.drawable.thumb_base013
	};
	private static int[] BALLOON_THUMB_ARROW = { R.drawable.text_fukidashi_th_none
			, R.drawable.thumb_arrow001, R.drawable.thumb_arrow002
			, R.drawable.thumb_arrow003, R.drawable.thumb_arrow004
			, R.drawable.thumb_arrow005, R.drawable.thumb_arrow006
			, R.drawable.thumb_arrow007, R.drawable.thumb_arrow008
			, R.drawable.thumb_arrow009
	};

	/**
	 * Updates page indicators. The balloon pager shows a step image for pages 0 to 3, and the
	 * color pagers hide the left arrow on page 0 and the right arrow on the last page.
	 */
	private PagingScrollListener.PagingScrollCallback mPagingScrollCallback = new PagingScrollListener.PagingScrollCallback() {

		@Override
		public void movePage(HorizontalScrollView view, int page) {
			if(view.getId() == R.id.balloon_edit_scroll){
				View step = findViewById(R.id.balloon_edit_step);
				switch (page) {
				case 0:
					step.setBackgroundResource(R.drawable.balloon_step01);
					break;
				case 1:
					step.setBackgroundResource(R.drawable.balloon_step02);
					break;
				case 2:
					step.setBackgroundResource(R.drawable.balloon_step03);
					break;
				case 3:
					step.setBackgroundResource(R.drawable.balloon_step04);
					break;
				}
			} else if(view.getId() == R.id.mainColorScrollView){
				// Index of the last page, not the page count. For example, 30 main colors give
				// 29/12 = 2, matching the three rows built in onCreate.
				int numPages = (DecoTextImage.TEXT_COLOR_MAIN.length-1)/COLOR_BUTTON_MAIN;
				findViewById(R.id.mainColor_scrollLeft).setVisibility(View.VISIBLE);
				findViewById(R.id.mainColor_scrollRight).setVisibility(View.VISIBLE);
				if(page == 0){
					findViewById(R.id.mainColor_scrollLeft).setVisibility(View.INVISIBLE);
				}
				if(page == numPages){
					findViewById(R.id.mainColor_scrollRight).setVisibility(View.INVISIBLE);
				}
			} else if(view.getId() == R.id.edgeColorScrollView){
				int numPages = (DecoTextImage.TEXT_COLOR_EDGE.length-1)/COLOR_BUTTON_EDGE;
				findViewById(R.id.edgeColor_scrollLeft).setVisibility(View.VISIBLE);
				findViewById(R.id.edgeColor_scrollRight).setVisibility(View.VISIBLE);
				if(page == 0){
					findViewById(R.id.edgeColor_scrollLeft).setVisibility(View.INVISIBLE);
				}
				if(page == numPages){
					findViewById(R.id.edgeColor_scrollRight).setVisibility(View.INVISIBLE);
				}
			}
		}
	};
}
