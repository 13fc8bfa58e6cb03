/*
 * Runs the gallery screen: a TabHost and a ViewPager, kept in step by TabsAdapter, show up to four
 * fragment tabs below a profile header that depends on whether a Parse user is logged in. Uploads,
 * reports and image picks run on worker threads that call Parse synchronously. A non-null
 * mProgressDialog acts as a busy flag, so an upload or report is refused while another is running.
 * To redraw, refresh saves the current tab index, starts a fresh instance with the same
 * gallery_type and finishes this one; the new instance's onStart then restores the tab. A static
 * map from uploaded PictureImage objectIds to local file paths is loaded in onCreate and written
 * back after each upload or delete.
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
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.vellato.android.collon.util.BitmapCache;
import jp.co.vellato.android.collon.util.CategoryNameHashMap;
import jp.co.vellato.android.collon.util.GalleryErrorDialog;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

public class ActivityGallery extends ActionBarActivity {

    /**
     * Not read anywhere in this class; DELETE_IMAGE below is the only picture_request value acted
     * on here.
     */
    public static final int UPLOAD_IMAGE = 17;

    /**
     * Compared with the "picture_request" extra that the detail screen returns; a match removes
     * the image from the local upload map and reloads the screen.
     */
    public static final int DELETE_IMAGE = 18;

    /**
     * 画像詳細を閲覧する部分のリクエストid.
     */
    public static final int REQUEST_DETAIL = 1;

    /**
     * ギャラリーから画像を獲得したときのリクエストid
     */
    public static final int REQUEST_UPLOAD = 1;

    /**
     * Tab strip only; its tabs carry empty placeholder content, and the visible pages live in
     * mViewPager.
     */
    private TabHost mTabHost;

    private TabsAdapter mTabsAdapter;

    private ViewPager mViewPager;

    /**
     * 処理中に表示するdialog.
     */
    private Dialog mProgressDialog;

    /**
     * GUI生成支援クラス。
     */
    private GuiHelper mGuiHelper = new GuiHelper(this);

    /**
     * 表示するタブリスト
     */
    private int mType;

    /**
     * Static, so every instance shares one map from PictureImage objectId to the local path of the
     * uploaded file. It is persisted in the "updateImage" file under the external "Data"
     * directory.
     */
    private static Map<String, String> sUploadImages;

    private SettingManager mSettingManager;

    /**
     * Request queue for the profile image, shared by all instances so its threads start once.
     */
    private static RequestQueue sImageQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: initActionBar calls requestWindowFeature, which Android only accepts
        // before setContentView adds the content.
        super.onCreate(savedInstanceState);

        // マネージャーの取得
        mSettingManager = SettingManager.getInstance(this);

        // ActionBarの設定
        initActionBar();

        setContentView(R.layout.activity_gallery);

        // どの画面を描画するか取得
        mType = getIntent().getIntExtra("gallery_type", 0);
        // 0 and 2 build the four tabs in initTab, and 2 also fills the logged-in profile header;
        // any other value leaves the TabHost with no tabs.
        Logger.d("gallery_type: " + mType);

        // ダイアログの設定
        GalleryErrorDialog.setDialog(this, mGuiHelper);

        // ファイル情報の設定
        loadUploadImages();

        // タブの初期設定
        initTab(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The flag is consumed once. The reload passes quiet=false, so no
        // overridePendingTransition call is made and the default animation plays. Otherwise the
        // tab index saved for this gallery_type is restored, e.g. 2 reopens the "recent" tab.
        if (sRefreshFlag) {
            sRefreshFlag = false;
            refresh(false);
        } else {
            mViewPager.setCurrentItem(mSettingManager.getGalleryTabIndex(mType));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ログインしていない、かつ初回だけ表示するダイアログ
        if (!ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())
                && mSettingManager.isFirstShow(SettingManager.SCREEN_GALLERY)) {
            // Only for a user who is not logged in and has not yet seen this screen: a two-button
            // notice whose sign-up button opens the account screen.
            mGuiHelper.createAlertDialogWithTwoButtons(
                    getString(R.string.dialog_notice_title),
                    getString(R.string.message_welcome_gallery),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showAccountActivity();
                        }
                    }, getString(R.string.signup)).show();
            // 表示済に設定
            mSettingManager.setFirstShow(SettingManager.SCREEN_GALLERY, false);

        } else {
            // ギャラリー画面の最初の表示をOFF
            mSettingManager.setFirstShow(SettingManager.SCREEN_GALLERY, false);
        }

        // アップロードする画像が渡された場合は開始する
        String fileName = getIntent().getStringExtra("picture_upload");
        // refresh builds its intent with only gallery_type, so the reloaded instance does not find
        // this extra and does not upload the same file again. addNewImage also returns at once
        // while an upload is already in progress.
        if (fileName != null) {
            addNewImage(fileName);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // ダイアログのリセット
        GalleryErrorDialog.reset();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // 設定値を保存
        mSettingManager.setGalleryTabIndex(mViewPager.getCurrentItem(), mType);
    }

    /**
     * タブの初期設定
     * 
     * @param savedInstanceState
     */
    private void initTab(Bundle savedInstanceState) {
        // タブ
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // setup() must run before any tab is added; the adapter created below adds the tabs.
        mTabHost.setup();

        // タブの中身
        mViewPager = (ViewPager)findViewById(R.id.pager);
        // With four tabs, a limit of 3 keeps every page alive from any position. For example, from
        // page 0, pages 1 to 3 are all within three steps, so fragments are not rebuilt while
        // swiping.
        mViewPager.setOffscreenPageLimit(3);

        // タブのコントローラ
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

        // マイページリストかつログイン済みならば
        if (mType == 2 && ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())) {
            // ログイン時の処理
            ParseUser user = ParseUser.getCurrentUser();

            // These views belong to the profile header of activity_gallery. In this branch they
            // are filled with the logged-in user's data.
            ImageView imageView = (ImageView)findViewById(R.id.imageView_userImage);
            TextView textView = (TextView)findViewById(R.id.textView_username);
            TextView numLikeTake = (TextView)findViewById(R.id.num_like_take);
            TextView numLikeGet = (TextView)findViewById(R.id.num_like_get);
            View settingBtn = findViewById(R.id.btn_profile_setting);

            // 画像の設定
            if (user.getParseFile("profileImage") != null) {
                // The icon is loaded only when the user has a profileImage file; otherwise the
                // ImageView keeps its layout default.
                setProfileIcon(user.getParseFile("profileImage").getUrl(),
                        imageView);
            }

            // ユーザ名の設定
            textView.setText(user.getString("screenName"));

            // お気に入りの設定
            numLikeTake.setText(CollonApplication.getMyFavornum() + "");
            // The received-likes count arrives asynchronously and is written into numLikeGet when
            // the query completes.
            getFavoriteList(numLikeGet);

            // ボタンの設定
            settingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // アカウント詳細へ遷移
                    showAccountActivity();
                }
            });

        } else {
            // 未ログイン時の処理
            Button btn = (Button)findViewById(R.id.btn_profile_setting);
            // Reached when mType is not 2 or no user is available. The like counters are hidden,
            // and the settings button is turned into a login button that also opens the account
            // screen.
            TextView textTake = (TextView)findViewById(R.id.message_like_take);

            findViewById(R.id.message_like_get).setVisibility(View.GONE);
            findViewById(R.id.num_like_get).setVisibility(View.GONE);
            findViewById(R.id.num_like_take).setVisibility(View.GONE);
            findViewById(R.id.ic_like_star).setVisibility(View.INVISIBLE);

            // テキストの設定
            textTake.setText(R.string.gallery_not_login);

            // ボタンの設定
            btn.setBackgroundResource(R.drawable.gallery_btn_login);
            btn.setText(R.string.gallery_btn_login);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAccountActivity();
                }
            });
        }

        // Tab order sets the page indices that SettingManager stores: 0 mypage, 1 favorite, 2
        // recent, 3 popular. The two FragmentPopular tabs differ only in the "tab_type" argument.
        if (mType == 2 || mType == 0) {
            // タブの追加
            View view;
            view = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
            ((TextView)view.findViewById(R.id.textView)).setText(getString(R.string.menu_mypage));
            mTabsAdapter.addTab(mTabHost.newTabSpec("mypage").setIndicator(view),
                    FragmentMypage.class, null);

            view = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
            ((TextView)view.findViewById(R.id.textView)).setText(getString(R.string.menu_favorite));
            mTabsAdapter.addTab(mTabHost.newTabSpec("favorite").setIndicator(view),
                    FragmentFavorite.class, null);

            view = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
            ((TextView)view.findViewById(R.id.textView)).setText(getString(R.string.menu_recent));
            // Each FragmentPopular tab gets its own Bundle, so the "recent" and "popular"
            // arguments stay separate.
            Bundle bundle = new Bundle();
            bundle.putString("tab_type", "recent");
            mTabsAdapter.addTab(mTabHost.newTabSpec("recent")
                    .setIndicator(view), FragmentPopular.class, bundle);

            view = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
            ((TextView)view.findViewById(R.id.textView)).setText(getString(R.string.menu_popular));
            bundle = new Bundle();
            bundle.putString("tab_type", "popular");
            mTabsAdapter.addTab(mTabHost.newTabSpec("popular")
                    .setIndicator(view),
                    FragmentPopular.class, bundle);

            // The first and last of the four tabs get the rounded left and right backgrounds;
            // these calls run only when the tabs above were added.
            mTabHost.getTabWidget().getChildTabViewAt(0).setBackgroundResource(R.drawable.gallery_tab_left);
            mTabHost.getTabWidget().getChildTabViewAt(3).setBackgroundResource(R.drawable.gallery_tab_right);
        }

        if (savedInstanceState != null) {
            // Selecting a tab by tag fires onTabChanged, which moves the pager to the same
            // position.
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
    }

    /**
     * ユーザが獲得したお気に入りの数を取得する。
     */
    private void getFavoriteList(final TextView textView) {
        // Counts the Favor objects whose target is the current user, which is the number of likes
        // this user has received. A count has no row limit, unlike a find.
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Favor");
        query.whereEqualTo("target", ParseUser.getCurrentUser());
        // NETWORK_ELSE_CACHE asks the server first and falls back to a cached result when the
        // network call fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                // On success the count is written as text; on failure only the message is logged,
                // and the view keeps whatever text it had.
                if (e == null) {
                    if (ActivityGallery.this != null) {
                        textView.setText(count + "");
                    } else {
                        Logger.d("Activity is null");
                    }
                } else {
                    Logger.d(e.getMessage());
                }
            }
        });
    }

    /**
     * プロフィールイメージを設定する。
     * 
     * @param url
     * @param target
     */
    private void setProfileIcon(String url, ImageView target) {
        // One RequestQueue, built on first use, serves every instance, and so does the BitmapCache
        // singleton. stat_notify_sync shows while loading, and ic_delete shows on error.
        if (sImageQueue == null) {
            sImageQueue = Volley.newRequestQueue(getApplicationContext());
        }
        // A new ImageLoader on each call is cheap, because the queue and the bitmap cache it wraps
        // are shared.
        ImageLoader imageLoader = new ImageLoader(sImageQueue, BitmapCache.getInstance());
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(target,
                android.R.drawable.stat_notify_sync,
                android.R.drawable.ic_delete);
        imageLoader.get(url, listener);
    }

    private void initActionBar() {
        // ActionBarに表示するViewを設定する
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // getSupportActionBar is used right away without a null check; this relies on the feature
        // request on the previous line.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_action_bar));
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        // A transparent drawable replaces the app icon, so only the custom view below is visible
        // in the bar.
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        LayoutInflater inflater = getLayoutInflater();
        View customActionBar;

        customActionBar = inflater.inflate(R.layout.actionbar_custom, null);
        ((Button)customActionBar.findViewById(R.id.action_bar_back))
                .setText(R.string.menu_back_title);
        customActionBar.findViewById(R.id.action_bar_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The custom back button closes the screen.
                        finish();
                    }
                });
        ((TextView)customActionBar.findViewById(R.id.action_title_text))
                .setText(R.string.title_gallery);
        Button button = (Button)inflater.inflate(R.layout.actionbar_button, null);
        button.setText(R.string.gallery_reload);
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_reload, 0, 0, 0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // リロード処理
                refresh(true);
            }
        });
        ((LinearLayout)customActionBar.findViewById(R.id.action_bar_menu)).addView(button);
        // The custom view only appears after setDisplayShowCustomEnabled(true) on the next line.
        actionBar.setCustomView(customActionBar);
        actionBar.setDisplayShowCustomEnabled(true);
    }
    
    /**
     * trueなら次回onStartで画面を再読み込みする。
     */
    public static boolean sRefreshFlag = false;

    /**
     * Activityを再読み込みして画面を更新する。
     * 
     * @param quiet 裏でpendingTransitionで画面を更新するならtrue.画面にアニメーションがかかるならfalse.
     */
    private void refresh(boolean quiet) {
        // 現在のタブ情報を保持
        mSettingManager.setGalleryTabIndex(mViewPager.getCurrentItem(), mType);

        // The fresh instance gets only gallery_type. It picks up the tab index saved just above in
        // its onStart, and the upload map is reloaded from file in its onCreate.
        Intent intent = new Intent(this, ActivityGallery.class);
        intent.putExtra("gallery_type", mType);
        startActivity(intent);
        if (quiet) {
            // Passing 0 and 0 suppresses the enter and exit animations, so the swap to the new
            // instance is not visible.
            overridePendingTransition(0, 0);
        }
        // finish comes after startActivity, so the old instance is not kept in the back stack.
        finish();
    }

    /**
     * 画像の詳細を表示する。
     * 
     * @param po
     */
    public void showDetail(ParseObject po) {
        // The whole object goes to CollonApplication, and only its objectId travels in the intent.
        // Starting for REQUEST_DETAIL lets onActivityResult react when the detail screen reports a
        // deletion.
        CollonApplication.setParseObject(po);
        Intent detail = new Intent();
        detail.setClass(ActivityGallery.this, ActivityDetail.class);
        detail.putExtra("pictureObjectId", po.getObjectId());
        startActivityForResult(detail, REQUEST_DETAIL);
    }

    /**
     * ローカルのギャラリーから画像をアップロードする。
     * 
     * @param mainActivity
     */
    private static void upLoadImage(Activity mainActivity) {
        // The local gallery screen returns the chosen file path in the "picture_upload" extra,
        // which onActivityResult passes to addNewImage.
        Intent intent = new Intent(mainActivity, ActivityLocalGallery.class);
        mainActivity.startActivityForResult(intent, REQUEST_UPLOAD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("requestCode: " + requestCode + ", resultCode:" + resultCode);
        if ((requestCode == REQUEST_DETAIL)
                && (resultCode == RESULT_OK)) {
            // 詳細画面から戻った時の処理
            Logger.d("REQUEST_DETAIL");
            // A missing extra defaults to 0, which matches neither action code, so nothing
            // happens. DELETE_IMAGE also needs "objectID" to name the map entry to drop.
            int pictureRequest = data.getIntExtra("picture_request", 0);
            if (pictureRequest == DELETE_IMAGE) {
                Logger.d("delete");
                deleteUploadImage(data.getStringExtra("objectID"));
                saveUploadImages();
                refresh(true);
            }
        }

        if ((requestCode == REQUEST_UPLOAD)
                && (resultCode == RESULT_OK)) {
            // リクエストがアップロードした際に来た時
            Logger.d("REQUEST_UPLOAD");
            // A null path means nothing was chosen, and no upload starts.
            String picSelect = data.getStringExtra("picture_upload");
            if (picSelect != null) {
                addNewImage(picSelect);
            }
        }
    }

    /**
     * 画像アップロードを実行した時。
     */
    public void pressUploadImage() {
        // Only a logged-in user may pick a file; anyone else gets a toast and the account screen.
        if (ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())) {
            ActivityGallery.upLoadImage(ActivityGallery.this);
        } else {
            mGuiHelper.raiseToast(getString(R.string.please_login));
            showAccountActivity();
        }
    }

    /**
     * 新しい画像をアップロードする。
     * 
     * @param imageFileName
     */
    private void addNewImage(final String imageFileName) {
        // A showing dialog means an upload or report is already running, so this call is dropped
        // rather than queued.
        if (mProgressDialog != null) {
            return;
        }
        mProgressDialog = new Dialog(ActivityGallery.this);
        mProgressDialog.setTitle(getString(R.string.uploading));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        Thread postImage = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // One timestamp names both files. For example, 12345 gives "12345.jpg" and
                    // "12345_thumb.jpg", so the two files of an upload can be paired.
                    String timestamp = Long.toString(System.currentTimeMillis());

                    // 画像オリジナル
                    String postfix_original = timestamp + ".jpg";
                    byte[] data_original = FileEx.readByteArray(
                            new File(imageFileName));
                    ParseFile image_original = new ParseFile(postfix_original, data_original);
                    // save() blocks on this worker thread and throws ParseException on failure,
                    // which jumps to the matching catch. No PictureImage row is created in that
                    // case, because that row is saved last.
                    image_original.save();

                    // 画像サムネイル
                    String postfix_small = timestamp
                            + "_thumb.jpg";
                    // The thumbnail is always exactly 240 by 240, whatever the aspect ratio of the
                    // source image.
                    Bitmap bmp = Bitmap.createScaledBitmap(
                            BitmapFactory.decodeFile(imageFileName), // ファイルパス
                            240, // 幅
                            240, // 高さ
                            true // フィルタの有効
                            );
                    // The thumbnail goes through an app-private file, named like the uploaded
                    // thumbnail, and is read back as bytes for the ParseFile.
                    File file = getFileStreamPath(postfix_small);
                    FileEx.writeBitmapAsJpeg(bmp, file.getAbsolutePath(), 10);
                    byte[] data_small = FileEx.readByteArray(file);
                    ParseFile image_thumb = new ParseFile(postfix_small, data_small);
                    image_thumb.save();

                    Logger.d("File upload Success!");

                    // 画像情報
                    ParseObject imageObj = new ParseObject("PictureImage");
                    imageObj.put("author", ParseUser.getCurrentUser());
                    imageObj.put("image", image_original);
                    imageObj.put("thumbnail", image_thumb);
                    // New images start with zero likes and zero comments.
                    imageObj.put("favor", 0);
                    imageObj.put("commentCount", 0);
                    imageObj.save();

                    // dialogを削除
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    // 成功した
                    mGuiHelper.raiseToast(getString(R.string.post_complete));
                    
                    // 初回ダイアログを非表示
                    mSettingManager.setFirstShow(SettingManager.DIALOG_POST, false);

                    // ログ書き出し
                    Logger.d("ObjectId:" + imageObj.getObjectId() + ", filename:" + imageFileName);
                    // The map entry is added and saved before the reload, so the new instance
                    // reads it from file in its onCreate.
                    addUploadImage(imageObj.getObjectId(), imageFileName);
                    saveUploadImages();

                    // quiet=true: the screen is swapped without animation and the new image
                    // appears.
                    refresh(true);
                } catch (ParseException e) {
                    // dialogを削除
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    // アップロードに失敗した。
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mGuiHelper
                                    .createAlertDialogWithSingleButton(
                                            getString(R.string.dialog_error_title),
                                            getString(R.string.post_failed))
                                    .show();
                        }
                    });
                    Logger.e(e.getMessage(), e);
                    e.printStackTrace();
                } catch (IOException e) {
                    // dialogを削除
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    // アップロードに失敗した。
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mGuiHelper
                                    .createAlertDialogWithSingleButton(
                                            getString(R.string.dialog_error_title),
                                            getString(R.string.post_failed))
                                    .show();
                        }
                    });

                    Logger.e(e.getMessage(), e);
                    e.printStackTrace();
                }
            }
        });
        // The worker is not tied to the activity's lifecycle; it ends when the synchronous Parse
        // calls return or throw.
        postImage.start();
    }

    /**
     * アカウント画面に飛ぶ。
     */
    public void showAccountActivity() {
        Intent i = new Intent(this, ActivityAccount.class);
        startActivity(i);
    }

    /**
     * IMAGE PICK対応用メソッド。選択された画像を一時ファイルに保存して呼び出し元に返す。
     * 
     * @param parseObject ピックする画像。
     */
    public void pickImage(final ParseObject parseObject) {
        // ファイルを一時生成して保存する
        File dir = new File(Environment.getExternalStorageDirectory()
                + File.separator + "CollonImage");
        // The temporary file has a fixed name in the external "CollonImage" directory, so each
        // pick overwrites the previous one.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mDstFilepath = new File(dir, "collon_temp.jpg");

        // ダイアログ表示
        final Dialog dialog = mGuiHelper.createCustomProgressDialog();
        dialog.setCancelable(false);
        // Dismissal is the handoff from the worker thread. If the worker left mDstFilepath
        // non-null, the file is handed to finishPick; if any failure set it to null, the dialog
        // simply closes and the screen stays open.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (ActivityGallery.this.mDstFilepath != null) {
                    finishPick(ActivityGallery.this.mDstFilepath);
                }
            }
        });
        dialog.show();

        // エラーメッセージ
        final String errorMessage = getString(R.string.image_failed);

        // 新しいスレッドで作業
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // キャッシュが存在しているかを確認する
                Bitmap bitmap = null;
                String tag = String.valueOf(parseObject.getObjectId());
                // The object id is the cache key. On a hit, the cached image is decoded and
                // re-encoded as JPEG into the temporary file; on a miss, the original "image" file
                // is downloaded and its raw bytes are written there.
                if (CollonApplication.sImageCache.hasImage(tag)) {
                    // キャッシュが存在している
                    Logger.d("use cache. tag:" + tag);
                    mFilepath = new File(CollonApplication.sImageCache.getImagePath(tag));
                    bitmap = BitmapFactory.decodeFile(mFilepath.getAbsolutePath()); // ファイルパス
                    try {
                        if (bitmap != null) {
                            FileEx.writeBitmapAsJpeg(bitmap, mDstFilepath.getAbsolutePath(), 90);
                        }
                    } catch (IOException e) {
                        Logger.e(e.getMessage());
                        mGuiHelper.raiseToast(errorMessage);
                        e.printStackTrace();
                        mDstFilepath = null;
                    }
                } else {
                    // キャッシュは存在していない
                    Logger.d("no cache. tag:" + tag);
                    try {
                        byte[] readByteArray = parseObject
                                .getParseFile("image").getData();
                        FileEx.writeByteArray(readByteArray, mDstFilepath.getAbsolutePath());
                        bitmap = BitmapFactory.decodeFile(mDstFilepath.getAbsolutePath());
                    } catch (ParseException e) {
                        Logger.e(e.getMessage());
                        mGuiHelper.raiseToast(errorMessage);
                        e.printStackTrace();
                        mDstFilepath = null;
                    } catch (FileNotFoundException e) {
                        Logger.e(e.getMessage());
                        mGuiHelper.raiseToast(errorMessage);
                        e.printStackTrace();
                        mDstFilepath = null;
                    } catch (IOException e) {
                        Logger.e(e.getMessage());
                        mGuiHelper.raiseToast(errorMessage);
                        e.printStackTrace();
                        mDstFilepath = null;
                    }
                }

                try {
                    // Exceptions above have already shown a toast and set the path to null. A
                    // non-null path with a null bitmap means decoding failed without an exception,
                    // so only that case shows a toast here.
                    if (mDstFilepath == null || bitmap == null) {
                        if (mDstFilepath != null) {
                            mGuiHelper.raiseToast(errorMessage);
                        }
                        mDstFilepath = null;
                    } else {
                        // On success, the decoded bitmap is written once more to the destination
                        // as JPEG.
                        FileEx.writeBitmapAsJpeg(bitmap, mDstFilepath.getAbsolutePath(), 90);
                    }
                } catch (IOException e) {
                    mGuiHelper.raiseToast(errorMessage);
                    Logger.e(e.getMessage());
                    e.printStackTrace();
                    mDstFilepath = null;
                }

                // ダイアログを閉じる
                dialog.dismiss();
            }
        });
        thread.start();
    }

    /**
     * Source file of the last pick that hit the image cache.
     */
    private File mFilepath;

    /**
     * Destination of the current pick. Null means the pick failed; the dismiss listener reads it.
     */
    private File mDstFilepath;

    /**
     * ImagePickで写真を選択し終わった後の処理。
     * 
     * @param file
     */
    private void finishPick(File file) {
        String[] filePaths = new String[] {
                file.getAbsolutePath() // 提供するファイルのパス
        };
        String[] mimeTypes = new String[] {
                "image/jpeg" // filePaths と同順の MIME Type の配列
        };
        // Scanning registers the file with the media store. The callback gets its content Uri, or
        // null if the scan failed, and returns it to the caller as this activity's result.
        MediaScannerConnection.scanFile(
                getApplicationContext(),
                filePaths,
                mimeTypes,
                new MediaScannerConnection.OnScanCompletedListener() { // 読み取り完了時に呼ばれるコールバック
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent intent = new Intent();
                        intent.setData(uri);
                        setResult(RESULT_OK, intent);
                        // finish runs from the scan callback, after the result has been set.
                        finish();
                    }
                });
    }

    /**
     * ローカルストレージに情報を読み出しに行く。
     */
    private void loadUploadImages() {
        File directory = getExternalFilesDir("Data");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File uploadImagesFile = new File(directory, "updateImage");
        try {
            sUploadImages = CategoryNameHashMap.loadMapForFile(uploadImagesFile);
            // A null load result creates an empty map and writes it at once, so the file exists
            // for the next load.
            if (sUploadImages == null) {
                sUploadImages = new HashMap<String, String>();
                CategoryNameHashMap.saveMapForFile(sUploadImages, uploadImagesFile);
            }
        } catch (Exception e) {
            // On an exception the map keeps its previous value, or starts empty on the first
            // load, so the next save replaces the unreadable file.
            Logger.e(e.getMessage());
            e.printStackTrace();
            if (sUploadImages == null) {
                sUploadImages = new HashMap<String, String>();
            }
        }
    }

    /**
     * ローカルストレージに情報を書き出しに行く。
     */
    private void saveUploadImages() {
        // A failed write is only printed; the in-memory map keeps the change, and the next
        // successful save writes it.
        try {
            File directory = getExternalFilesDir("Data");
            File uploadImagesFile = new File(directory, "updateImage");
            CategoryNameHashMap.saveMapForFile(sUploadImages, uploadImagesFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * アップロードした画像情報を保存する。
     * 
     * @param objectId 画像のObjectId
     * @param filePath 画像のファイル名
     */
    private void addUploadImage(String objectId, String filePath) {
        // Loads the map from file first if it was never loaded, so put never runs on a null map.
        if (sUploadImages == null) {
            loadUploadImages();
        }
        sUploadImages.put(objectId, filePath);
    }

    private void deleteUploadImage(String objectId) {
        // Removing an objectId with no entry leaves the map unchanged; the caller saves the map
        // afterwards.
        sUploadImages.remove(objectId);
    }

    /**
     * タブとViewPagerを連動させてフラグメントを表示する。
     */
    public static class TabsAdapter extends FragmentPagerAdapter
            implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

        /**
         * TabsAdapter keeps the tab strip and the pager on the same index: a tab click moves the
         * pager, and a swipe selects the tab. Tab positions and page positions match because
         * addTab appends to both in the same call.
         */
        private final Context mContext;

        private final TabHost mTabHost;

        private final ViewPager mViewPager;

        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        /**
         * Records the fragment class and arguments that getItem uses to build the page at this
         * tab's position.
         */
        private static final class TabInfo {
            private final Class<?> clss;

            private final Bundle args;

            TabInfo(String tag, Class<?> _class, Bundle _args) {
                clss = _class;
                args = _args;
            }
        }

        /**
         * TabHost requires content for every tab; an empty, zero-size view fills that need while
         * the pager shows the real page.
         */
        private static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * The adapter registers itself as the pager's adapter and as the listener on both views,
         * so the views must already be found when it is created, as initTab does.
         */
        public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            // Tells the pager that getCount has grown, so the new page can be shown.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position;
            // the class is instantiated by name with the tab's arguments.
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        /**
         * タブを変えたときに呼ばれる。
         */
        @Override
        public void onTabChanged(String tabId) {
            // タブを変更。
            Logger.d("tab change");
            // The tab index equals the page index, so it can be passed straight to the pager.
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // ページに合わせてタブを切り替える
            mTabHost.setCurrentTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Returns the gallery_type that this instance was started with.
     */
    public int getType() {
        return mType;
    }

    /**
     * 画像を通報.
     * 
     * @param picture 通報する画像
     * @param type
     * @param detail
     */
    public void reportInappropriate(final ParseObject picture, int type, String detail) {

        // type is 1-based: 1 selects the first label and 7 the last, at index 6. The label, not
        // the number, is stored in the Report.
        final String[] reportTypes = {
                "犯罪",
                "アダルト",
                "誹謗中傷",
                "著作権違反",
                "個人情報",
                "広告、宣伝",
                "その他"
        };
        // Shares the busy flag with addNewImage; a report is refused while an upload or another
        // report is running.
        if (mProgressDialog != null) {
            return;
        }
        ParseUser user = ParseUser.getCurrentUser();
        // A user whose "reportLimit" flag is true gets the failure toast, and no Report is
        // created.
        if (user.getBoolean("reportLimit")) {
            mGuiHelper.raiseToast(getString(R.string.toast_report_failed));
            return;
        }
        
        // progress表示
        mProgressDialog = new Dialog(ActivityGallery.this);
        mProgressDialog.setTitle(getString(R.string.processing));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ParseObject imageObj = new ParseObject("Report");
                    imageObj.put("reporter", ParseUser.getCurrentUser());
                    imageObj.put("image", picture);
                    imageObj.put("reportType", reportTypes[type - 1]);
                    imageObj.put("detail", detail);
                    // A blocking save on the worker thread. The dialog is cleared in both
                    // outcomes, so the next upload or report is no longer refused.
                    imageObj.save();

                    // progress削除
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    mGuiHelper.raiseToast(getString(R.string.toast_report_complete));

                } catch (ParseException e) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    mGuiHelper.raiseToast(getString(R.string.toast_report_failed));
                }
            }
        });
        thread.start();

    }
}
