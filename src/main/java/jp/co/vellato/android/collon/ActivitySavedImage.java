/*
 * Shows a saved image whose path arrives in the "imagePath" intent extra, and offers to send it to
 * other apps. onCreate builds the custom action bar and the layout and records the file. onStart
 * then wires the share buttons, hiding those whose target app is absent, and decodes the file on a
 * background thread before handing the bitmap to the UI thread. Every share button goes through
 * pressShareImage, which picks an intent by the APP_ constant. The back key and the action bar's
 * back button both open a confirmation dialog that finishes the activity, and a separate stamp
 * path rescales the image, saves a copy and launches another app with that copy's path.
 */
package jp.co.vellato.android.collon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.graphics.BitmapEx;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

/**
 * 保存した画像を表示し、各種サービスへシェアする画面
 */

public class ActivitySavedImage extends ActionBarActivity {
    //シェアタイプ
    private static final int APP_OTHER = 0;
    /**
     * Share type codes passed to pressShareImage. Any value that matches none of LINE, Twitter,
     * Facebook or Instagram falls to the default generic share, so APP_OTHER needs no case of its
     * own.
     */
    private static final int APP_LINE = 1;
    private static final int APP_TWITTER = 2;
    private static final int APP_FACEBOOK = 3;
    private static final int APP_INSTAGRAM = 4;

    //表示用ImageView
    ImageView mPictureView;

    //ヘルパーを初期化
    private GuiHelper mGuiHelper  = new GuiHelper(this);

    String mObjectId = null;
    /**
     * The saved image file, set once in onCreate before any click handler exists, and read by
     * every share path, the stamp path and the background decode.
     */
    private File mFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initActionBar calls requestWindowFeature, which Android accepts only before the content
        // view is set, so this call must stay ahead of setContentView.
        initActionBar();
        setContentView(R.layout.activity_saved_image);

        //パス取得
        Intent intent = getIntent();
        // The path is used as given and nothing checks that the file exists; a missing or
        // unreadable file shows up later as a null bitmap from BitmapFactory.
        mFile = new File(intent.getStringExtra("imagePath"));
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.d("onStart", "Called");
        // The views are wired on every start rather than once in onCreate. Each return to this
        // screen therefore checks again which sharing apps are installed and decodes the image
        // again.
        initViews();
    }


    @Override
    protected void onStop(){
        super.onStop();
    }

    /**
     * viewの初期化>
     * detailViewのカスタム
     */

    private void initViews(){
        Log.d("initViews","Called");

        initializeDetailView();
    }

    /**
     * 「戻る」キーの実装
     */

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of the back key is intercepted. Returning true consumes it, so the
        // default back handling does not finish the activity and the confirmation dialog decides
        // instead.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            checkReturnTitle();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 「キャンセル」でタイトルに戻る際の判定
     */

    private void checkReturnTitle(){
        // The one listener supplied here finishes the activity when it is clicked; the dialog
        // itself and its other button come from GuiHelper.
        mGuiHelper.createAlertDialogWithTwoButtons(getString(R.string.dialog_check_title), getString(R.string.message_return_title),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        },getString(android.R.string.ok)).show();
    }

    /**
     * 編集画像確認画面を初期化
     */

    private void initializeDetailView(){
        //シェアボタンの処理
        Log.d("initializeDetailView", "Called");

        // Each share button is shown and given a listener only when its target app is found; the
        // "other" button is the exception and always gets one.
        View btnShareInsta = findViewById(R.id.btn_share_instagram);
        View btnShareLine = findViewById(R.id.btn_share_line);
        View btnShareTwitter = findViewById(R.id.btn_share_twitter);
        View btnShareFB = findViewById(R.id.btn_share_fb);
        View btnShareOther = findViewById(R.id.btn_share_other);
        View btnPickImage = findViewById(R.id.btn_post);
        btnPickImage.setVisibility(View.GONE);

        //表示ImageViewを初期化
        mPictureView = (ImageView) findViewById(R.id.image_picture);
        Log.d("initializeDetailView","Called2");

        btnPickImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting requires a usable signed-in user. Otherwise the user sees a toast and is
                // sent to the account screen instead of the gallery.
                if(ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())) {
                    pickImage();
                } else {
                    mGuiHelper.raiseToast(getString(R.string.please_login));
                    showLoginActivity();
                }
            }
        });

        Log.d("initializeDetailView","Called3");
        //Instagramアプリ起動
        try{
            //Instagramがインストールされているかどうかのチェック
            if(getPackageManager().getApplicationInfo("com.instagram.android", PackageManager.GET_META_DATA) != null) {
                //あった場合
                btnShareInsta.setVisibility(View.VISIBLE);
                // Reaching this line means the lookup did not throw. An absent package makes
                // getApplicationInfo throw NameNotFoundException, and the catch below turns that
                // into a hidden button.
                btnShareInsta.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pressShareImage(APP_INSTAGRAM);
                    }
                });
            }
        } catch (NameNotFoundException e){
            //消す
            btnShareInsta.setVisibility(View.GONE);
        }


        //LINEアプリ起動
        if(mGuiHelper.isAppInstalled("jp.naver.line.android")){
            // Unlike the Instagram check, LINE, Twitter and Facebook are tested through
            // GuiHelper.isAppInstalled. Each branch sets the visibility both ways, so the layout's
            // default never decides.
            btnShareLine.setVisibility(View.VISIBLE);
            btnShareLine.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mFile!=null) {
                        pressShareImage(APP_LINE);
                    }
                }
            });
        }else{
            btnShareLine.setVisibility(View.GONE);
        }

        //Twitter
        if(mGuiHelper.isAppInstalled("com.twitter.android")){
            btnShareTwitter.setVisibility(View.VISIBLE);
            btnShareTwitter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mFile!=null){
                        pressShareImage(APP_TWITTER);
                    }
                }
            });
        }else{
            btnShareTwitter.setVisibility(View.GONE);
        }

        //Facebook
        if(mGuiHelper.isAppInstalled("com.facebook.katana")){
            btnShareFB.setVisibility(View.VISIBLE);
            btnShareFB.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mFile!=null){
                        pressShareImage(APP_FACEBOOK);
                    }
                }
            });
        }else{
            btnShareFB.setVisibility(View.GONE);
        }

        //その他ボタン
        btnShareOther.setOnClickListener(new OnClickListener() {
            // The generic share is wired without any install check, because its intent names no
            // package and leaves the choice of receiver to the system.
            @Override
            public void onClick(View v) {
                if(mFile!=null) {
                    pressShareImage(APP_OTHER);
                }
            }
        });


        //保存画像を別スレッドで読み込んで表示
        new Thread(new Runnable() {

            @Override
            public void run() {

                if (this != null) {

                    // Decoding runs off the UI thread so a large file does not block the screen.
                    // Only setImageBitmap, which touches a view, is posted back with
                    // runOnUiThread, and a file that cannot be decoded gives null, which leaves
                    // the view without an image.
                    final Bitmap bmp=BitmapFactory.decodeFile(mFile.getAbsolutePath());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPictureView.setImageBitmap(bmp);
                        }
                    });
                }
            }
        }).start();

        View btnPomrie = findViewById(R.id.btn_share_pomrie);

        btnPomrie.setVisibility(View.GONE);


        // The listener is attached only when the configured locale equals Locale.JAPAN (ja_JP) or
        // Locale.JAPANESE (language ja, no country). Any other locale, including ja with a
        // different country, takes the else branch.
        Locale locale = getResources().getConfiguration().locale;

        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            btnPomrie.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    toPomrie();
                }
            });
        }
        else
        {
            btnPomrie.setVisibility(View.GONE);
        }

    }

    /**
     * Looks up the stamp app's package and reads its version name. If that name is one of the two
     * old ones listed, a dialog offers the app's store page. Any other version name gets a size
     * list, and the chosen size drives the rescale, the save and the launch. If the package is
     * missing, getApplicationInfo throws and the catch offers the store page too.
     */
    public void toPomrie()
    {

        try {

            // ポムリエがインストールされているかチェック
            PackageManager manager = getPackageManager();

            ApplicationInfo appInfo = manager.getApplicationInfo("jp.co.casio.vp.stcad10", PackageManager.GET_META_DATA);

            PackageInfo packageInfo = manager.getPackageInfo(appInfo.packageName, PackageManager.GET_META_DATA);

            Logger.d(packageInfo.versionName);

            if (packageInfo.versionName.equals("1.0.1") || packageInfo.versionName.equals("1.0")) {

                mGuiHelper.createAlertDialogWithTwoButtons(getString(R.string.dialog_error_title), getString(R.string.dialog_old_pomrie), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Uri uri = Uri
                                .parse("https://play.google.com/store/apps/details?id=jp.co.casio.vp.stcad10");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }, getString(R.string.dialog_update)).show();
            }
            else {


                // The index of the chosen entry, "which" (0, 1 or 2), sets both the target width
                // and the "Collon_Stamp" extra. Reordering these labels would therefore change
                // both values sent.
                final CharSequence[] stampSize = {"15mm x 15mm", "30mm x 30mm", "45mm x 45mm"};

                // シングルリスト
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.pomrie_size))
                        .setItems(stampSize, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Bitmap bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());

                                // Target width is 120 per size step: which 0, 1 and 2 give 120,
                                // 240 and 360.
                                float pomrieSize = ((which + 1) * 120);

                                float ratio = 0.0f;

                                // One ratio is used for both axes, so the aspect ratio is kept.
                                // For example, a bitmap 600 wide with which = 1 gives 240 / 600 =
                                // 0.4. This needs float division, which pomrieSize being a float
                                // ensures.
                                ratio = pomrieSize / bitmap.getWidth();

                                bitmap = BitmapEx.createScaleBitmap(ratio, ratio, bitmap);


                                // The copy goes to one fixed file in a CollonImage folder on
                                // external storage, and the folder is created on first use. Each
                                // selection replaces the previous copy.
                                String path = Environment.getExternalStorageDirectory() + File.separator + "CollonImage";

                                File dir = new File(path);

                                if (!dir.exists()) {

                                    dir.mkdirs();
                                }

                                File file = new File(dir, "collon_temp.jpg");

                                try {

                                    // If the write fails, the user gets a toast and the method
                                    // returns before any intent is built, so this click never
                                    // launches the other app.
                                    FileEx.writeBitmapAsPng(bitmap, file.getAbsolutePath());
                                } catch (IOException e) {

                                    mGuiHelper.raiseToast(getString(R.string.image_failed));
                                    Logger.d(e.getMessage());
                                    e.printStackTrace();
                                    return;
                                }


                                Intent intent = new Intent();

                                // An explicit component is named, so no chooser appears. The image
                                // travels only as an absolute file path in "Collon_Image", with
                                // the size index in "Collon_Stamp".
                                intent.setClassName("jp.co.casio.vp.stcad10", "jp.co.casio.vp.stcad10.SelectEffectTypeActivity");

                                intent.putExtra("Collon_Image", file.getAbsolutePath());


                                intent.putExtra("Collon_Stamp", which);


                                startActivity(intent);
                            }
                        }).show();
            }

        } catch (NameNotFoundException e) {

            // Reached when the package is missing. Clicking the listener's button opens the same
            // store page as the old-version dialog.
            mGuiHelper.createAlertDialogWithTwoButtons(getString(R.string.dialog_check_title), getString(R.string.dialog_no_pomrie), new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Uri uri = Uri
                            .parse("https://play.google.com/store/apps/details?id=jp.co.casio.vp.stcad10");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }, getString(android.R.string.ok)).show();
        }

    }

    /**
     * シェア用画像で各種サービスを呼び出す。
     * @param type 1: LINE, 2:Twitter 3:Facebook 4:Instagram それ以外: その他
     */

    public void pressShareImage(int type){

        // Checked before the switch, so no branch below builds an intent from a null file; a toast
        // is shown in place of the share.
        if(mFile==null) {
            mGuiHelper.raiseToast(getString(R.string.image_failed));
            return;
        }

        // LINE and Twitter are handed to GuiHelper with the absolute path. Facebook, Instagram and
        // the default build ACTION_SEND intents here with a file Uri from Uri.fromFile. Facebook
        // and the default also add the share message as EXTRA_TEXT; setPackage binds the Facebook
        // intent to that app, while the default leaves the choice to the system.
        switch(type){
            case APP_LINE:
                mGuiHelper.postImageToLine(mFile.getAbsolutePath());
                break;
            case APP_TWITTER:
                mGuiHelper.postImageToTwitter(mFile.getAbsolutePath(),getString(R.string.message_share));
                break;
            case APP_FACEBOOK:

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFile));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_share));
                intent.setPackage("com.facebook.katana");
                startActivity(intent);
                break;

            case APP_INSTAGRAM:
                postImageToInstagram(mFile.getAbsoluteFile());

                break;

            default:
                Intent otherIntent = new Intent();
                otherIntent.setAction(Intent.ACTION_SEND);
                otherIntent.setType("image/jpeg");
                // 画像をURI経由で添付します
                otherIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFile));
                // スレッドなどに投稿するときに、本文に自動で入力される文字列を定義します
                otherIntent.putExtra(Intent.EXTRA_TEXT,  getString(R.string.message_share));
                startActivity(otherIntent);
                break;
        }

    }

    /**
     * Instagramにシェアするメソッド
     * @param f シェアする画像ファイル
     */

    private void postImageToInstagram(File f){
        // Sends the file with a wildcard image type and no text, limited by setPackage to the
        // Instagram package. If no activity in that package handles it, startActivity throws
        // ActivityNotFoundException.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

        //Instaを指定
        intent.setPackage("com.instagram.android");
        startActivity(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * Hands the image path to the gallery screen with gallery_type 2, then finishes this activity,
     * so going back from the gallery does not return here.
     */
    protected void pickImage() {


        Intent intent = new Intent(ActivitySavedImage.this, ActivityGallery.class);
        intent.putExtra("picture_upload", mFile.getAbsolutePath());
        intent.putExtra("gallery_type", 2);
        startActivity(intent);
        finish();
    }

    /**
     * カスタムアクションバーの定義
     */

    private void initActionBar() {

        //アクションバーを有効化
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // The action bar is available here because the feature was requested just above. The
        // custom view then replaces the title, and its back button goes through the same
        // confirmation as the back key.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_action_bar));
        actionBar.setDisplayHomeAsUpEnabled(false);//左矢印
        actionBar.setHomeButtonEnabled(false);//左矢印
        // A transparent drawable stands in for the icon, so no icon is visible.
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        View actionBarView = getLayoutInflater().inflate(R.layout.actionbar_custom, null);
        //カスタムアクションバーのタイトル，および，左ボタン
        Button actionBarBack = (Button)actionBarView.findViewById(R.id.action_bar_back);
        actionBarBack.setText(R.string.menu_back_title);
        actionBarView.findViewById(R.id.action_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkReturnTitle();
            }
        });
        ((TextView)actionBarView.findViewById(R.id.action_title_text)).setText(R.string.title_saved);
        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Starts the account screen without finishing this one, so the user comes back here when that
     * screen closes.
     */
    private void showLoginActivity(){
        Intent intent = new Intent(this, ActivityAccount.class);
        this.startActivity(intent);
    }
}
