/*
 * Shows one picture with its like count, author and share, stamp and delete controls. The picture
 * is either the one CollonApplication has selected or a "PictureImage" object fetched by an id
 * taken from a VIEW link's "id" parameter or the "pictureObjectId" extra. onCreate picks the
 * source, initPostType sorts the picture into local, own post or another user's post, and
 * initViews (run from onStart) builds the view directly or after a background fetch. Image loading
 * sets mSharedFile, which sharing and stamp export read, so both do nothing until a load has
 * finished. A delete hands a DELETE_IMAGE result with the object id back to the caller and closes
 * the activity.
 */
package jp.co.vellato.android.collon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.graphics.BitmapEx;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

public class ActivityDetail extends Activity {

	/**
	 * Values set by initPostType. TYPE_LOCAL marks an object without an "author" key, whose
	 * "image" field holds a file path instead of a ParseFile.
	 */
	private static final int TYPE_LOCAL = 0;
	private static final int TYPE_POSTED_MINE = 1;
	private static final int TYPE_POSTED_OTHER = 2;
	/**
	 * Codes passed to pressShareImage. APP_OTHER and any value not listed fall to its default
	 * branch, an ACTION_SEND with no target package.
	 */
	private static final int APP_OTHER = 0;
	private static final int APP_LINE = 1;
	private static final int APP_TWITTER = 2;
	private static final int APP_FACEBOOK = 3;
	private static final int APP_INSTAGRAM = 4;

	/**
	 * Shows toasts and two-button dialogs and checks whether a package is installed.
	 */
	private GuiHelper mGuiHelper = new GuiHelper(this);
	/**
	 * Either the application's selected picture or the fetched object. initPostType and
	 * initializeDetailView read it, so neither may run before it is set.
	 */
	private ParseObject mPictureImage;
	ImageView mPictureView;
	/**
	 * When non-null, initViews fetches the picture by this id before building the detail view.
	 */
	String mObjectId = null;
	/**
	 * File of a local picture.
	 */
	private File mFile = null;
	/**
	 * The file that pressShareImage and the stamp sizes in toPomrie decode. It stays null until
	 * the local loader or setImage with isMainFile set assigns it.
	 */
	private File mSharedFile = null;
	/**
	 * Holds one of the TYPE_ values; it stays 0 (TYPE_LOCAL) until initPostType runs.
	 */
	private int mPostType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_detail);
		Intent intent = getIntent();
		String action = intent.getAction();
		String intentObjectId = intent.getStringExtra("pictureObjectId");

		// A link id takes precedence; the extra is only a fallback used below.
		if (Intent.ACTION_VIEW.equals(action)) {
			final Uri data = intent.getData();
			if (data != null) {
				mObjectId = data.getQueryParameter("id");
				Logger.d("Browser call");
			}
		}
		// With a selected picture, initPostType classifies it at once. If a link id is also set,
		// initViews still fetches by that id and classifies the fetched object again.
		mPictureImage = CollonApplication.getSelectedPictureImage();
		if (mPictureImage == null) {
			// 選択済みの画像がない時（ブラウザ起動など）。リンクの id がなければ extra の id
			if (mObjectId == null) {
				mObjectId = intentObjectId;
			}
			// finish() does not end onCreate, so the transition call below still runs.
			if (mObjectId == null) {
				mGuiHelper.raiseToast(getString(R.string.image_failed));
				finish();
			}
		} else {
			initPostType();
		}

		overridePendingTransition(R.anim.activity_detail_enter, R.anim.activity_detail_exit);
	}

	/**
	 * A signed-in user is matched by author object id. Without a usable user, any authored picture
	 * counts as TYPE_POSTED_OTHER unless debug mode makes it TYPE_POSTED_MINE. Example: signed-in
	 * user "u1" and author "u2" outside debug mode give TYPE_POSTED_OTHER.
	 */
	private void initPostType() {
		// The id comparison below dereferences the current user, so it only runs once
		// isAvailableUser accepts that user.
		if (!ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())) {
			if (!mPictureImage.containsKey("author")) {
				mPostType = TYPE_LOCAL;
			} else if (CollonApplication.isDebugMode()){
				mPostType = TYPE_POSTED_MINE;
			} else {
				mPostType = TYPE_POSTED_OTHER;
			}
			return;
		}
		if (!mPictureImage.containsKey("author")) {
			mPostType = TYPE_LOCAL;
		} else if (mPictureImage.getParseUser("author").getObjectId()
				.equals(ParseUser.getCurrentUser().getObjectId())) {
			mPostType = TYPE_POSTED_MINE;
		} else if (CollonApplication.isDebugMode()) {
			//デバッグ時は自分のもの扱い
			mPostType = TYPE_POSTED_MINE;
		} else {
			mPostType = TYPE_POSTED_OTHER;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every onStart, so coming back to the activity rewires the listeners and, when
		// mObjectId is set, fetches the object again.
		initViews();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void finish() {
		super.finish();
		// Applies the same enter and exit animations that onCreate used on opening.
		overridePendingTransition(R.anim.activity_detail_enter, R.anim.activity_detail_exit);
	}

	private void initViews() {
		mPictureView = (ImageView) findViewById(R.id.pictureView);

		// A null tag means no picture has been set yet, so the layout's drawable is still the
		// loading animation. setImage and the local loader tag the view "loaded" once it shows a
		// picture, so a later onStart skips this cast.
		if (mPictureView.getTag() == null) {
			((AnimationDrawable) mPictureView.getDrawable()).start();
		}

		if (mObjectId == null) {
			initializeDetailView();
			initShareButton();
		} else {
			// Hides the like, author and delete controls until the fetched object is classified;
			// initializeDetailView then shows the ones its type needs.
			goneView();
			final String errorMessage = getString(R.string.image_failed);
			AsyncTask<String, Void, ParseObject> task = new AsyncTask<String, Void, ParseObject>() {
				@Override
				protected ParseObject doInBackground(String... params) {
					ParseObject object = null;
					// When no favors are known yet, fetchMySocialLink(true) is called here in the
					// background, before initializeDetailView reads the favors for the like state.
					if (CollonApplication.getMyFavors() == null) {
						CollonApplication.fetchMySocialLink(true);
					}
					ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("PictureImage");
					query.include("author");
					// Parse tries the network first and uses a cached result if that fails.
					query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
					try {
						// A missing object or a failed request throws ParseException. The catch
						// turns it into a null result, which onPostExecute answers with a toast
						// and finish().
						object = query.get(params[0]);
					} catch (ParseException e) {
						Logger.e(e.getMessage(), e);
						e.printStackTrace();
					}
					return object;
				}

				@Override
				protected void onPostExecute(ParseObject result) {
					if (result != null) {
						Logger.d("Success to get ParseObject");
						mPictureImage = result;
						// Classification must come before initializeDetailView, which branches on
						// mPostType.
						initPostType();
						initializeDetailView();
					} else {
						mGuiHelper.raiseToast(errorMessage);
						finish();
					}
				}
			};

			task.execute(mObjectId);
		}
	}

	private void goneView() {
		findViewById(R.id.button_delete).setVisibility(View.GONE);
		findViewById(R.id.imageView_like).setVisibility(View.GONE);
		findViewById(R.id.textView_like).setVisibility(View.GONE);
		findViewById(R.id.imageView_userImage).setVisibility(View.GONE);
		findViewById(R.id.textView_username).setVisibility(View.GONE);

		initShareButton();
	}

	/**
	 * Each of the LINE, Twitter and Facebook buttons is shown and wired only if its package is
	 * installed. The "other" button is always wired.
	 */
	private void initShareButton() {
		View lineView = findViewById(R.id.btn_share_line);
		View twitterView = findViewById(R.id.btn_share_twitter);
		View facebookView = findViewById(R.id.btn_share_fb);
		View otherView = findViewById(R.id.btn_share_other);

		if (mGuiHelper.isAppInstalled("jp.naver.line.android")) {
			lineView.setVisibility(View.VISIBLE);
			lineView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pressShareImage(ActivityDetail.this, APP_LINE);
				}
			});
		} else {
			lineView.setVisibility(View.GONE);
		}
		if (mGuiHelper.isAppInstalled("com.twitter.android")) {
			twitterView.setVisibility(View.VISIBLE);
			twitterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pressShareImage(ActivityDetail.this, APP_TWITTER);
				}
			});
		} else {
			twitterView.setVisibility(View.GONE);
		}

		if (mGuiHelper.isAppInstalled("com.facebook.katana")) {
			facebookView.setVisibility(View.VISIBLE);
			facebookView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pressShareImage(ActivityDetail.this, APP_FACEBOOK);
				}
			});
		} else {
			facebookView.setVisibility(View.GONE);
		}

		otherView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pressShareImage(ActivityDetail.this, APP_OTHER);
			}
		});
		
		View instagramView = findViewById(R.id.btn_share_instagram);
		// getApplicationInfo throws NameNotFoundException when the package is absent, and that
		// hides the button.
		try {
			PackageManager manager = getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo("com.instagram.android", PackageManager.GET_META_DATA);
			if (info != null) {
				instagramView.setVisibility(View.VISIBLE);
				instagramView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						pressShareImage(ActivityDetail.this, APP_INSTAGRAM);
					}
				});
			}
		} catch (NameNotFoundException e) {
			instagramView.setVisibility(View.GONE);
		}
	}

	private void initializeDetailView() {
		View deleteButton = findViewById(R.id.button_delete);
		View likeButton = findViewById(R.id.imageView_like);
		TextView likeText = (TextView) findViewById(R.id.textView_like);
		ImageView userImageView = (ImageView) findViewById(R.id.imageView_userImage);
		TextView userNameText = (TextView) findViewById(R.id.textView_username);
		View pomrieView = findViewById(R.id.btn_share_pomrie);

		Locale locale = getResources().getConfiguration().locale;
		// Locale.equals compares language and country. Example: ja_JP matches JAPAN and plain "ja"
		// matches JAPANESE, while en_US hides the stamp button.
		if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
			pomrieView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toPomrie();
				}
			});
		} else {
			pomrieView.setVisibility(View.GONE);
		}

		findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Attached for every post type. For TYPE_POSTED_MINE the branch below makes the button
		// visible and sets an equivalent listener in its place.
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dialog = mGuiHelper.createAlertDialogWithTwoButtons("",
						getString(R.string.sure_delete), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deletePictureImage(mPictureImage);
							}
						}, getString(android.R.string.ok));
				dialog.show();
			}
		});

		if (mPostType == TYPE_LOCAL) {
			// Loading local image
			new Thread(new Runnable() {
				@Override
				public void run() {
					String fileName = mPictureImage.getString("image");
					mFile = new File(fileName);
					// Sharing and stamp export use the original local file directly.
					mSharedFile = mFile;
					final Bitmap bmp;
					if (this != null) {
						bmp = BitmapFactory.decodeFile(mFile.getAbsolutePath());
						ActivityDetail.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mPictureView.setImageBitmap(bmp);
								mPictureView.setTag("loaded");
							}
						});
					}
				}
			}).start();

			// Only displaying picture
			likeButton.setVisibility(View.GONE);
			likeText.setVisibility(View.GONE);
			userImageView.setVisibility(View.GONE);
			userNameText.setVisibility(View.GONE);
		} else {
			// Loading server image
			likeText.setVisibility(View.VISIBLE);
			likeButton.setVisibility(View.VISIBLE);
			// String concatenation prints the favor value as is, and prints "null" if the key is
			// absent.
			likeText.setText("" + mPictureImage.get("favor"));
			// Marks the like as selected when this object's id is a key in the favors map. Without
			// a map the button keeps its current state.
			if (CollonApplication.getMyFavors() != null) {
				likeButton.setSelected(CollonApplication.getMyFavors().containsKey(
						mPictureImage.getObjectId()));
			}

			// isMainFile true makes the downloaded or cached picture file the share source.
			setImage(mPictureImage, "image", mPictureView, true);
			if (mPostType == TYPE_POSTED_MINE) {
				// Posted by me
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Dialog dialog = mGuiHelper.createAlertDialogWithTwoButtons("",
								getString(R.string.sure_delete),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										deletePictureImage(mPictureImage);
									}
								}, getString(android.R.string.ok));
						dialog.show();
					}
				});

				userImageView.setVisibility(View.GONE);
				userNameText.setVisibility(View.GONE);

			} else {
				// Posted by other user
				deleteButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);

				// If no author object is present, only a toast is raised, and the name and icon
				// keep their layout contents.
				ParseUser user = (ParseUser) mPictureImage.get("author");
				if (user == null) {
					mGuiHelper.raiseToast(getString(R.string.error_failed_user));
				} else {
					userNameText.setText(user.getString("screenName"));
					if (user.getParseFile("profileImage") != null) {
						// isMainFile false keeps the author's icon from replacing the share file.
						setImage(user, "profileImage", userImageView, false);
					} else {
						userImageView.setImageResource(R.drawable.ic_launcher);
					}
				}

			}
		}

	}

	/**
	 * Three outcomes. If the package is missing, a dialog offers its store page. If it reports one
	 * of the two listed version names, an update dialog offers the same page. Otherwise a size
	 * picker exports the current picture and opens the app's effect screen.
	 */
	public void toPomrie() {
		try {
			PackageManager manager = getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo("jp.co.casio.vp.stcad10",
					PackageManager.GET_META_DATA);
			PackageInfo pkg = manager.getPackageInfo(info.packageName, PackageManager.GET_META_DATA);
			Logger.d(pkg.versionName);
			if (pkg.versionName.equals("1.0.1") || pkg.versionName.equals("1.0")) {
				Dialog dialog = mGuiHelper.createAlertDialogWithTwoButtons(
						getString(R.string.dialog_error_title),
						getString(R.string.dialog_old_pomrie),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Uri uri = Uri
										.parse("https://play.google.com/store/apps/details?id=jp.co.casio.vp.stcad10");
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							}
						}, getString(R.string.dialog_update));
				dialog.show();
				return;
			}
		} catch (NameNotFoundException e) {
			Dialog dialog = mGuiHelper.createAlertDialogWithTwoButtons(
					getString(R.string.dialog_check_title),
					getString(R.string.dialog_no_pomrie), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri
									.parse("https://play.google.com/store/apps/details?id=jp.co.casio.vp.stcad10");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}, getString(android.R.string.ok));
			dialog.show();
			return;
		}

		// The list index, 0 to 2, chooses the stamp size below and is also passed on as
		// "Collon_Stamp".
		final CharSequence[] stampList = { "15mm x 15mm", "30mm x 30mm", "45mm x 45mm" };
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.pomrie_size));
		dialog.setItems(stampList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Bitmap bitmap;
				if (mSharedFile != null) {
					bitmap = BitmapFactory.decodeFile(mSharedFile.getAbsolutePath());
					Bitmap scaledImage;
					// The target width is (which + 1) * 120 pixels, and the same ratio is applied
					// to both axes so the aspect ratio holds. Example: which = 2 gives 360; a
					// bitmap 480 wide gives a ratio of 0.75, so 480x640 becomes 360x480.
					float toStampSize = (which + 1) * 120;
					float toStampRatio = toStampSize / bitmap.getWidth();
					scaledImage = BitmapEx.createScaleBitmap(toStampRatio, toStampRatio, bitmap);
					// pressShareImage writes the same directory and file name, so each export
					// replaces the previous temporary file.
					String dirName = Environment.getExternalStorageDirectory() + File.separator + "CollonImage";
					File dir = new File(dirName);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					File file = new File(dir, "collon_temp.jpg");
					try {
						FileEx.writeBitmapAsPng(scaledImage, file.getAbsolutePath());
					} catch (IOException e) {
						mGuiHelper.raiseToast(getString(R.string.image_failed));
						Logger.d(e.getMessage());
						e.printStackTrace();
					}

					Intent intent = new Intent();
					intent.setClassName("jp.co.casio.vp.stcad10",
							"jp.co.casio.vp.stcad10.SelectEffectTypeActivity");
					// The receiver gets the absolute path of the exported file and the chosen size
					// index.
					intent.putExtra("Collon_Image", file.getAbsolutePath());
					intent.putExtra("Collon_Stamp", which);

					startActivity(intent);
				}
			}
		});

		dialog.show();

	}

	/**
	 * Shares the image file with Instagram.
	 */
	private void postImageToInstagram(File imageFile) {
		// setPackage limits the send to that one package instead of offering a chooser.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
		shareIntent.setPackage("com.instagram.android");
		startActivity(shareIntent);
	}
	
	/**
	 * @param appCode
	 *            APP_OTHER(0), APP_LINE(1), APP_TWITTER(2), APP_FACEBOOK(3),
	 *            APP_INSTAGRAM(4)
	 */
	public void pressShareImage(Activity activity, int appCode) {
		// Nothing has been loaded yet, so the press does nothing.
		if (mSharedFile == null) {
			return;
		}

		// Whatever file is current, a local original or a cached download, is decoded and
		// rewritten as collon_temp.jpg, so every share target receives the same JPEG path.
		Bitmap image = BitmapFactory.decodeFile(mSharedFile.getAbsolutePath());
		String dirName = Environment.getExternalStorageDirectory() + File.separator
				+ "CollonImage";
		File dir = new File(dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, "collon_temp.jpg");
		GuiHelper helper = new GuiHelper(activity);

		try {
			FileEx.writeBitmapAsJpeg(image, file.getAbsolutePath(), 90);
		} catch (IOException e) {
			helper.raiseToast(getString(R.string.image_failed));
			Logger.d(e.getMessage());
			e.printStackTrace();
			// Every share below sends the temporary file, which was not written.
			return;
		}

		switch (appCode) {
		case APP_LINE:
			helper.postImageToLine(file.getAbsolutePath());
			break;
		case APP_TWITTER:
			helper.postImageToTwitter(file.getAbsolutePath(), getString(R.string.message_share));
			break;
		case APP_FACEBOOK:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_share));
			intent.setPackage("com.facebook.katana");
			activity.startActivity(intent);
			break;
		case APP_INSTAGRAM:
			postImageToInstagram(file);
			break;
		// Covers APP_OTHER and any code not listed above.
		default:
			Intent otherIntent = new Intent();
			otherIntent.setAction(Intent.ACTION_SEND);
			otherIntent.setType("image/jpeg");
			otherIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			otherIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_share));
			activity.startActivity(otherIntent);
		}
	}

	/**
	 * An object without "author" is a local file and is removed from disk. Otherwise the server
	 * object is deleted, and a failure there returns early, so no result is set and the activity
	 * stays open.
	 */
	private void deletePictureImage(ParseObject object) {
		if (!object.containsKey("author")) {
			String fileName = object.getString("image");
			File file = new File(fileName);
			if (file.exists()) {
				file.delete();
				mGuiHelper.raiseToast(getString(R.string.delete_complete));
			} else {
				mGuiHelper.raiseToast(getString(R.string.delete_failed));
			}
		} else {
			if (!deleteServerPictureImage(object)) {
				return;
			}
		}

		// The caller receives DELETE_IMAGE and the object id through RESULT_OK, then this activity
		// closes.
		Intent intent = new Intent();
		intent.putExtra("picture_request", ActivityGallery.DELETE_IMAGE);
		intent.putExtra("objectID", object.getObjectId());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Returns true and raises the "complete" toast after delete() succeeds. A ParseException is
	 * logged and leads to the "failed" toast and false.
	 */
	private boolean deleteServerPictureImage(ParseObject object) {
		try {
			object.delete();
			mGuiHelper.raiseToast(getString(R.string.delete_complete));
			return true;
		} catch (ParseException e) {
			Logger.e(e.getMessage());
			e.printStackTrace();
		}
		mGuiHelper.raiseToast(getString(R.string.delete_failed));
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Sets the height to the measured width so the picture area is square. Example: a view
			// 720 pixels wide becomes 720x720.
			int width = mPictureView.getWidth();
			mPictureView.getLayoutParams().width = width;
			mPictureView.getLayoutParams().height = width;
		}

	}

	/**
	 * The cache key is the object's id, so the picture and its author's icon (keyed by the user's
	 * id) never share a cache entry. On a hit the cached path is shown. On a miss the ParseFile
	 * URL is downloaded with a GET, written to the cache directory under the key, registered and
	 * shown. Either way the view is tagged "loaded".
	 */
	private void setImage(final ParseObject object, final String key, final ImageView imageView,
			final boolean isMainFile) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String tag = String.valueOf(object.getObjectId());
				if (CollonApplication.sImageCache.hasImage(tag)) {
					// use cache.
					Logger.d("use cache. tag:" + tag);
					if (ActivityDetail.this != null) {
						ActivityDetail.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Each load keeps its own file, so the author's icon and the
								// picture do not overwrite each other.
								File file = new File(CollonApplication.sImageCache.getImagePath(tag));
								imageView.setImageURI(Uri.fromFile(file));
								imageView.setTag("loaded");
								if (isMainFile) {
									// Only the main picture becomes the share source. The icon
									// load leaves mSharedFile alone.
									mSharedFile = file;
								}
							}
						});
					}
					return;
				}

				// no cache
				Logger.d("no cache. tag:" + tag);
				HttpURLConnection connection = null;
				try {
					ParseFile parseFile = object.getParseFile(key);
					URL url = new URL(parseFile.getUrl());
					Logger.d("Request url is" + url.toString());
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.connect();
					InputStream inputStream = connection.getInputStream();
					// The whole response is read into memory before anything is written.
					byte[] buf = CollonApplication.toBytes(inputStream);

					inputStream.close();
					final File file = new File(CollonApplication.sImageCache.getCacheDir(), tag);
					FileEx.writeByteArray(buf, file.getAbsolutePath());
					if (isMainFile) {
						// On a miss the share file is set here on the worker thread, before the
						// picture appears on screen.
						mSharedFile = file;
					}

					// Registering the path makes later setImage calls for this object take the
					// cache branch.
					CollonApplication.sImageCache.putImagePath(tag, file.getAbsolutePath());

					if (ActivityDetail.this != null) {
						ActivityDetail.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								imageView.setImageURI(Uri.fromFile(file));
								imageView.setTag("loaded");
							}
						});
					}
				} catch (Exception e) {
					// Any failure in download or write only logs and raises a toast; the view
					// keeps whatever it showed before.
					Logger.e(e.getMessage());
					mGuiHelper.raiseToast(getString(R.string.image_failed));
					e.printStackTrace();
				} finally {
					// Runs on both success and failure, so the connection is closed either way
					// once it has been opened.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}
}
