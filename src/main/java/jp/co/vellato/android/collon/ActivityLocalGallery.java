/*
 * Shows the images in the "CollonImage" folder on external storage as a grid, either to pick one
 * for posting (GALLERY_PICK) or to open one in ActivityDetail. onCreate loads the map of already
 * uploaded images. Each onStart rescans the folder on a worker thread: it deletes files that fail
 * checkFile and builds quarter-scale thumbnails. Alongside them it builds a parallel list of
 * unsaved PictureImage objects holding each path and its sort position, then hands both to
 * WebImageList on the UI thread. Picking confirms through a dialog and returns the path as
 * "picture_upload" or opens ActivityGallery. A DELETE_IMAGE result from the detail screen restarts
 * the activity.
 */
package jp.co.vellato.android.collon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.collon.util.CategoryNameHashMap;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.graphics.BitmapEx;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

/**
 * 自端末内の画像をピックしてくるAcitivity
 */
public class ActivityLocalGallery extends ActionBarActivity {
	
	private GridView mGridView;
	/**
	 * Parallel to mPictureList: entry i of both lists describes the same file, and the adapter
	 * relies on this by position.
	 */
	private List<Bitmap> mImageList = null;
	private List<ParseObject> mPictureList = null;
	private GuiHelper mGuiHelper;
	private boolean mFinishBack = true;
	/**
	 * Values are paths of images already posted; only containsValue is used on it.
	 */
	private Map<String, String> mUploadImages;
	/**
	 * Non-null while an upload is in progress; addNewImage returns early while it is set.
	 */
	private Dialog mProgressDialog;
	public static final int REQUEST_DETAIL = 1;
	public static final int DELETE_IMAGE = 18;
	private int mType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d("onCreateView");
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.activity_localgallery);
		findViewById(R.id.btn_post).setVisibility(View.GONE);
		mGridView = (GridView) findViewById(android.R.id.list);
		mGuiHelper = new GuiHelper(this);
		loadUploadImages();
		// mUploadImages stays null only if loading or creating the upload record threw. The activity
		// cannot mark posted images without it, so it closes.
		if(mUploadImages == null) {
			mGuiHelper.raiseToast(getString(R.string.image_failed));
			finish();
		}
		// With no extra, pick mode is the default.
		mType = getIntent().getIntExtra("gallery_type", SettingManager.GALLERY_PICK);
		if(mType == SettingManager.GALLERY_PICK) {
			mGuiHelper.raiseToast(getString(R.string.toast_select_post));
		}
		Logger.d("gallery_type: " + mType);
	}
	
	/** 今までにアップロードした画像のリストを取得 */
	private void loadUploadImages() {
		File file = getExternalFilesDir("Data");
		if(!file.exists())
			file.mkdirs();
		File updateImageFile = new File(file, "updateImage");
		try {
			// If no map is stored yet, an empty one is created and saved so the file exists next
			// time. An exception leaves mUploadImages null, which onCreate treats as fatal.
			mUploadImages = CategoryNameHashMap.loadMapForFile(updateImageFile);
			if(mUploadImages == null) {
				mUploadImages = new HashMap<String, String>();
				CategoryNameHashMap.saveMapForFile(mUploadImages, updateImageFile);
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
			e.printStackTrace();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		Logger.d("onStart");
		super.onStart();
		// Calling this on every onStart rebuilds the grid each time the activity becomes visible
		// again.
		initViews();
	}
	
	@Override
	public void onStop() {
		Logger.d("onStop");
		super.onStop();
	}

	private void initViews() {
		// Fresh lists are created each pass, and each scan fills its own. Only the latest scan sets
		// the adapter, after its loop finishes, so it never sees a partly filled list.
		mPictureList = new ArrayList<ParseObject>();
		mImageList = new ArrayList<Bitmap>();
		final List<ParseObject> pictureList = mPictureList;
		final List<Bitmap> imageList = mImageList;
		// The grid stays empty while the scan runs.
		mGridView.setAdapter(null);
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String path = Environment.getExternalStorageDirectory().toString() + File.separator + "CollonImage";
				File filedir = new File(path);
				if(!filedir.exists())
					filedir.mkdirs();
				File[] files = filedir.listFiles();
				// listFiles returns null when the path is not a readable directory; an empty array
				// then yields an empty grid.
				if(files == null)
					files = new File[0];
				List<File> list = new ArrayList<File>(Arrays.asList(files));
				// Reverse path order: collon_b.jpg comes before collon_a.jpg.
				Collections.sort(list, new FilenameComparator());
				for(File file : list) {
					Logger.d(file.getName());
					if(checkFile(file)) {
						String imagePath = file.getAbsolutePath();
						// This is the index in the full sorted list, rejected files included, so
						// positions can skip numbers. Example: [collon_2.jpg, x.png, collon_1.jpg]
						// gives collon_1.jpg the position 2.
						int position = list.indexOf(file);
						// At quarter scale, a 640x640 image gives a 160x160 thumbnail.
						Bitmap thumbnail = BitmapEx.createScaleBitmap(0.25f, 0.25f, imagePath);
						imageList.add(thumbnail);
						
						
						ParseObject postData = new ParseObject("PictureImage");
						
						postData.put("image", imagePath);
						postData.put("createdAt", position);
						
						pictureList.add(postData);
					} else {
						// A file that fails checkFile is deleted from storage, not just hidden.
						file.delete();
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The identity check lets only the scan whose lists are still current set
						// the adapter.
						if(pictureList == mPictureList)
							mGridView.setAdapter(new WebImageList(ActivityLocalGallery.this, pictureList));
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * アップロード可能な画像かどうかの判定.
	 * 
	 * @param file チェックする対象のファイル
	 * @return アップロード可能であればtrue, そうでなければfalse
	 */
	private boolean checkFile(final File file) {
		// The share temp file matches the "collon_" prefix, so it has to be rejected before the
		// prefix test.
		if(file.getName().equals("collon_temp.jpg")) {
			Logger.d("Remove:Share temp file " + file.getName());
			return false;
		}
		if(!file.getName().startsWith("collon_")) {
			Logger.d("Remove:Wrong file name " + file.getName());
			return false;
		}
		// Only images of exactly 640 by 640 are kept.
		if(BitmapEx.getBitmapSize(file.getAbsolutePath()).getWidth() != 640) {
			Logger.d("Remove:Wrong width size " + file.getName());
			return false;
		}
		if(BitmapEx.getBitmapSize(file.getAbsolutePath()).getHeight() != 640) {
			Logger.d("Remove:Wrong height size " + file.getName());
			return false;
		}
		
		return true;
	}

	@SuppressWarnings("deprecation")
	private void initActionBar() {
		// This must run before setContentView, which onCreate calls after initActionBar.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_action_bar));
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setHomeButtonEnabled(false);
		bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar_custom, null);
        viewActionBar.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        TextView titleText = (TextView)viewActionBar.findViewById(R.id.action_title_text);
        titleText.setText(R.string.title_select_image);
        bar.setCustomView(viewActionBar);
        bar.setDisplayShowCustomEnabled(true);
	}
	
	protected void pickImage(final ParseObject pictureImage) {

		Dialog dialog = mGuiHelper.createAlertDialogWithTwoButtons(getString(R.string.dialog_check_title),
				getString(R.string.message_post_sure),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// True means the path goes back to the caller as the result. Otherwise the
						// path goes to a new ActivityGallery, and this screen closes.
						if(mFinishBack) {
							Intent intent = new Intent();
							intent.putExtra("picture_upload", pictureImage.getString("image"));
							setResult(RESULT_OK, intent);
							finish(); 
						} else {
							Intent intent = new Intent(ActivityLocalGallery.this, ActivityGallery.class);
							intent.putExtra("picture_upload", pictureImage.getString("image"));
							intent.putExtra("gallery_type", 2);
							startActivity(intent);
							ActivityLocalGallery.this.finish();
						}
						
					}
				},
				getString(R.string.post));
		dialog.show();
		
	}
	
	/**
	 * 設定画面へ遷移します.
	 */
	private void showSettingActivity() {
		Intent intent = new Intent(ActivityLocalGallery.this, ActivitySetting.class);
		startActivity(intent);
	}

	public static void pressShareImage(final Activity activity, File file, boolean isUseSNS) {
		
		// Decodes the original and writes it again as a JPEG at quality 90 to collon_temp.jpg.
		// checkFile rejects that name, so the next gallery scan deletes it.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		String path = Environment.getExternalStorageDirectory().toString() + File.separator + "CollonImage";
		File filedir = new File(path);
		if(!filedir.exists())
			filedir.mkdirs();
		File temporaryFile = new File(filedir, "collon_temp.jpg");
		GuiHelper guiHelper = new GuiHelper(activity);
		try {
			FileEx.writeBitmapAsJpeg(bitmap, temporaryFile.getAbsolutePath(), 90);
		} catch (IOException e) {
			guiHelper.raiseToast(e.getMessage());
			Logger.d(e.getMessage());
			e.printStackTrace();
			// Only the plain share sends the temporary file; the SNS branch posts the original.
			if(!isUseSNS)
				return;
		}
		
		if(isUseSNS) {
			// The SNS branch posts the original file's path, not the temporary copy.
			guiHelper.postImageToLine(file.getAbsolutePath());
		} else {

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(temporaryFile));
			activity.startActivity(intent);
		}
	}
	
	public void pressUploadImage (final ParseObject object) {
		
		ParseUser user = ParseUser.getCurrentUser();
		// Only a user accepted by ParseUtilsEx can upload; anyone else gets a toast and the
		// settings screen.
		if (ParseUtilsEx.isAvailableUser(user)) {
			postImage(object);
		} else {
			mGuiHelper.raiseToast(getString(R.string.please_login));
			showSettingActivity();
		}
	}
	
	private void postImage(ParseObject object) {
		// For grid objects "image" holds a local path string, set in initViews, not a ParseFile.
		String path = object.getString("image");
		addNewImage(new File(path).getAbsolutePath());
	}
	
	private void addNewImage(String imagePath) {
		// Allows one upload at a time; a second call during an upload does nothing.
		if (mProgressDialog != null) return;
		mProgressDialog = new Dialog(this);
		mProgressDialog.setTitle(getString(R.string.uploading));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		String filename = Long.toString(System.currentTimeMillis());
		filename += ".jpg";
		
		byte[] array;
		try {
			// Reads the whole file into memory. On failure the dialog is closed and cleared so
			// that a later upload can start.
			array = FileEx.readByteArray(new File(imagePath));
		} catch (Exception e) {
			Logger.e(e.getMessage(), e);
			mProgressDialog.dismiss();
			mProgressDialog = null;
			return;
		}

		
		final ParseFile file = new ParseFile(filename, array);
		// Uploads in two steps: the file first, then a PictureImage object that refers to it. The
		// dialog closes if the file save fails or once the object save finishes.
		file.saveInBackground(new SaveCallback() {
			
			public void done(ParseException pe) {
				if (pe != null) {
					Logger.e(pe.getMessage(), pe);
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				} else {
					Logger.d("File upload Success!");
				
					ParseObject postData = new ParseObject("PictureImage");
					// New posts start with zero favours and zero comments and belong to the
					// current user.
					postData.put("author", ParseUser.getCurrentUser());
					postData.put("image", file);
					postData.put("favor", 0);
					postData.put("commentCount", 0);
					postData.saveInBackground(new SaveCallback() {

						public void done(ParseException ne) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
							if (ne != null) {
								mGuiHelper.raiseToast(getString(R.string.post_failed));
								Logger.e(ne.getMessage(), ne);
							} else {
								mGuiHelper.raiseToast(getString(R.string.post_complete));
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Gridの選択したアイテムの画像を表示
	 */
	public void showDetail (ParseObject object) {
		// The object goes through CollonApplication instead of the intent, and ActivityDetail
		// reads it from there.
		CollonApplication.setParseObject(object);
		Intent intent = new Intent();
		intent.setClass(ActivityLocalGallery.this, ActivityDetail.class);
		startActivityForResult(intent, REQUEST_DETAIL);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("requestCode: " + requestCode + ", resultCode:" + resultCode);
		// Only successful results from the detail screen are handled.
		if (requestCode != REQUEST_DETAIL || resultCode != RESULT_OK) {
			return;
		}
		Logger.d("REQUEST_DETAIL");
		// The default of 0 means a missing extra never matches DELETE_IMAGE.
		int pictureRequest = data.getIntExtra("picture_request", 0);

		if (pictureRequest == DELETE_IMAGE) {
			Logger.d("delete");
			refresh();	
		}
	}
	

	private void refresh() {
		// Starts a new copy of this screen with the same gallery type and no transition, then
		// finishes, so onCreate and onStart run again.
		Intent intent = new Intent(ActivityLocalGallery.this, ActivityLocalGallery.class);
		intent.putExtra("gallery_type", mType);
		startActivity(intent);
		overridePendingTransition(0, 0); // トランジションの設定
		finish();
	}

	
	public class FilenameComparator implements Comparator<File> {

		@Override
		public int compare(File file1, File file2) {
			// Returns 1 when file1's path sorts first, which puts larger paths at the front.
			if(file1.getAbsolutePath().compareTo(file2.getAbsolutePath()) < 0)
				return 1;
			else
				return -1;
		}
		
	}
	/**
	 * ParseObjectをListViewに格納してくれるAdapter.
	 */
	private class WebImageList extends ArrayAdapter<ParseObject> {

		private LayoutInflater mInflater;

		public WebImageList(Context context, List<ParseObject> objects) {
			super(context, 0, objects);
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Every item is disabled, so the grid's own item clicks never fire; taps are handled
			// by the listener on pictureView.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		/**
		 * ViewHolderパターンを利用して、 ImageViewのインスタンス生成・データのセットを繰り返すことをふせぐ.
		 */
		private class ViewHolder {
			public ImageView pictureView;
			public View imageViewLike;
			public TextView textViewLike;
		}

		@Override
		public View getView(int position, final View convertView, final ViewGroup parent) {
			final ParseObject pictureImage = getItem(position);
			ViewHolder holder;
			View view = null;

			// A recycled cell brings its holder in its tag; only a new cell is inflated and looked
			// up.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.cell_mypage, null);
				holder = new ViewHolder();
				holder.imageViewLike = view.findViewById(R.id.imageView_like);
				holder.textViewLike = (TextView) view.findViewById(R.id.textView_like);
				holder.pictureView = (ImageView) view.findViewById(R.id.pictureView);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			
			// The thumbnail is taken by position, which is valid because initViews fills both
			// lists together.
			holder.pictureView.setImageBitmap(mImageList.get(position));
			final String filename = pictureImage.getString("image");
			holder.imageViewLike.setVisibility(View.GONE);
			
			// Files whose path is among the uploaded values get the already-posted label;
			// INVISIBLE keeps the label's space in the other cells.
			if(mUploadImages.containsValue(filename)) {
				holder.textViewLike.setVisibility(View.VISIBLE);
				holder.textViewLike.setText(getString(R.string.already_post));
			} else {
					holder.textViewLike.setVisibility(View.INVISIBLE);
			}
			
			holder.pictureView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// In pick mode an already posted image shows a message instead of the post
					// dialog.
					if(mType == SettingManager.GALLERY_PICK) {
						if(mUploadImages.containsValue(filename)) {
							Dialog dialog = mGuiHelper.createAlertDialogWithSingleButton("", getString(R.string.message_already_post));
							dialog.show();
						} else {
							pickImage(pictureImage);
						}
					} else {
						showDetail(pictureImage);
					}
				}
			});
			
			return (view);
		}
	}
}
