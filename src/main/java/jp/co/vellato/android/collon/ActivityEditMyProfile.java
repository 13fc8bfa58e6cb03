/*
 * Lets the signed-in Parse user change their screen name and profile picture, then saves both to
 * the server. On start it fills the name field and loads the current picture in the background,
 * preferring a private local copy whose name matches the server file. Picking a picture goes from
 * the gallery to a crop activity; the crop result becomes a cached file whose path waits in
 * mTmpProfileImagePath until Save. Save uploads that file, updates the user, stores a local copy
 * under the uploaded name and records that name in SettingManager, so the next load finds the copy
 * instead of downloading.
 */
package jp.co.vellato.android.collon;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

/**
 * 自分のプロフィールを編集するActivity
 * 
 */
public class ActivityEditMyProfile extends ActionBarActivity implements View.OnClickListener {

    /** ギャラリから写真を選択するIntent用のrequestCode */
    private static final int REQUEST_GALLERY = 0x1001;

    /** プロフィール画像切り抜くIntent用のrequestCode */
    private static final int REQUEST_CROP_IMAGE = 0x1003;

    /** ヘルパークラス */
    private GuiHelper mGuiHelper = new GuiHelper(this);

    /** 表示名用のEditText */
    private EditText mEditUserName;

    /** プロフィール画像選択ボタン */
    private Button mSelectImageButton;

    /** プロフィール画像 */
    private ImageView mProfileImage;

    /** 変更後のプロフィール画像 */
    private String mTmpProfileImagePath;

    /** SettingManager */
    private SettingManager mSettingManager;

    /** Progress */
    private Dialog mProgressDialog = null;

    /**
     * Checks the current user before any layout exists; without a usable user the screen toasts
     * and closes, so the later code can call getCurrentUser without this check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettingManager = SettingManager.getInstance(this);

        if (!ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())) {
            mGuiHelper.raiseToast(getString(R.string.toast_failed_user));
            finish();
            return;
        }
        // The action bar is set up before setContentView because requestWindowFeature only takes
        // effect before content is set.
        initActionBar();
        setContentView(R.layout.activity_edit_profile);
        initViews();
    }

    private void initViews() {
        // 保存ボタン
        findViewById(R.id.editProfile_save).setOnClickListener(this);

        // キャンセルボタン
        findViewById(R.id.editProfile_cansel).setOnClickListener(this);

        // 変更前の表示名
        mEditUserName = (EditText)findViewById(R.id.editProfile_editName);
        // The field starts with the stored screenName, so saving without edits writes the same
        // name back.
        mEditUserName.setText(ParseUser.getCurrentUser().getString("screenName"));

        // プロフィール画像選択ボタン
        mSelectImageButton = ((Button)findViewById(R.id.editProfile_selectImageBitton));
        mSelectImageButton.setOnClickListener(this);

        // プロフィール画像表示イメージ
        mProfileImage = (ImageView)findViewById(R.id.editProfile_profileImage);
        // The image view starts empty; setProfileImage fills it later from a background task.
        mProfileImage.setImageBitmap(null);

        setProfileImage();
    }

    private void initActionBar() {
        // Hides the standard icon and home button and shows a custom view whose back control
        // finishes the screen without saving, the same as Cancel.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        final ActionBar actionBar = getSupportActionBar();
        Drawable bgImage = getResources().getDrawable(R.drawable.background_action_bar);
        actionBar.setBackgroundDrawable(bgImage);

        actionBar.setDisplayHomeAsUpEnabled(false);// <-- ステータスバーのアイコン非表示
        actionBar.setHomeButtonEnabled(false);// <-- ステータスバーのアイコン非有効化
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        final LayoutInflater inflater = getLayoutInflater();
        View customView = inflater.inflate(R.layout.actionbar_custom, null);
        customView.findViewById(R.id.action_bar_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        TextView title = (TextView)customView.findViewById(R.id.action_title_text);
        title.setText(R.string.title_profile);
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a gallery pick, the picked URI goes to the crop activity, which is asked for a
        // square 100 by 100 JPEG, both as returned data and as a file in the external cache.
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            Uri uri = data.getData();

            try {
                // Not every device has an activity for this crop action; when none is found, the
                // error is shown as a toast and nothing about the picture changes.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setData(uri);
                intent.putExtra("outputX", 100);
                intent.putExtra("outputY", 100);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("noFaceDetection", true);
                intent.putExtra("return-data", true);
                intent.putExtra("output",
                        Uri.fromFile(new File(getExternalCacheDir(), "gallery.jpg")));
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
                startActivityForResult(intent, REQUEST_CROP_IMAGE);
            } catch (ActivityNotFoundException e) {
                Logger.e(e.getMessage());
                e.printStackTrace();
                mGuiHelper.raiseToast(e.getMessage());
            }
        } else if (requestCode == REQUEST_CROP_IMAGE && resultCode == RESULT_OK && data != null) {

            // This path becomes the image to upload on save. The returned bitmap, when there is
            // one, is written there as PNG over any earlier crop; otherwise the crop activity's
            // own file stays. BitmapFactory decodes by content, not by extension.
            File outFile = new File(getExternalCacheDir(), "gallery.jpg");
            // Any crop result with data sets the upload path, even when no bitmap came back in the
            // extras.
            mTmpProfileImagePath = outFile.getAbsolutePath();
            Bitmap bitmap = data.getParcelableExtra("data");

            if (bitmap != null) {
                try {
                    FileEx.writeBitmapAsPng(bitmap, mTmpProfileImagePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    mGuiHelper.raiseToast(e.getMessage());
                    Logger.d(e.getMessage());
                }
            }
            // The preview shows the returned bitmap; when none came back, the preview is cleared.
            mProfileImage.setImageBitmap(bitmap);
        }
    }

    /**
     * 他のアプリから画像をピックアップする
     * 
     * @param requestCode
     */
    private void getImageFromOtherApp(int requestCode) {

        // Only REQUEST_GALLERY starts a pick; any other code does nothing.
        if (requestCode == REQUEST_GALLERY) {
            Intent target = new Intent();
            target.setType("image/*");
            target.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(target, REQUEST_GALLERY);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editProfile_save:
                // The name is trimmed, so input made only of spaces counts as empty: it shows an
                // error on the field and saves nothing.
                String userName = mEditUserName.getEditableText().toString().trim();
                if (userName.length() == 0) {
                    mEditUserName.setError(getString(R.string.message_username_empty));
                    break;
                }

                // A null path means no new picture was cropped, and only the name is saved.
                doUpdateProfile(userName, mTmpProfileImagePath);

                break;
            case R.id.editProfile_selectImageBitton:
                getImageFromOtherApp(REQUEST_GALLERY);
                break;

            case R.id.editProfile_cansel:
                finish();
                break;
        }
    }

    private void doUpdateProfile(final String newName, final String newProfileImagePath) {
        // A dialog that is still showing means a save is already running, so a second tap on Save
        // returns at once and cannot start a second upload.
        if (mProgressDialog != null) {
            return;
        }
        mProgressDialog = mGuiHelper.createCustomProgressDialog();
        // The dialog cannot be cancelled, which keeps the user on this screen until onPostExecute
        // clears it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        AsyncTask<Void, Void, ParseException> task = new AsyncTask<Void, Void, ParseException>() {
            @Override
            protected ParseException doInBackground(Void... params) {
                ParseUser user = ParseUser.getCurrentUser();

                // The upload name is the user's object id, a hyphen and the current time in
                // milliseconds, plus ".jpg", so each upload gets a new name and never equals the
                // old cached name.
                String newSaveFileName = user.getObjectId() + "-"
                        + Long.toString(System.currentTimeMillis()) + ".jpg";

                try {
                    ParseFile parseProfileImage = null;

                    if (newProfileImagePath != null) {
                        // The picture file is uploaded and saved first, so the user record only
                        // refers to a file that already exists on the server.
                        byte[] data = FileEx.readByteArray(new File(newProfileImagePath));
                        parseProfileImage = new ParseFile(newSaveFileName, data);
                        parseProfileImage.save();
                    } else {
                        Logger.d("Skip upload profile Image process");
                    }

                    // Without a new picture, profileImage is left alone and only the name changes.
                    user.put("screenName", newName);
                    if (parseProfileImage != null) {
                        user.put("profileImage", parseProfileImage);
                    }

                    user.save();

                    // When only the name changed there is no local copy to write, so the task ends
                    // here as a success.
                    if (newProfileImagePath == null) {
                        Logger.d("Do not need save new profile image, because of not changed");
                        return null;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // IO failures are wrapped in a ParseException so that onPostExecute handles
                    // every failure the same way.
                    return new ParseException(e);
                } catch (ParseException e) {
                    return e;
                }

                // 画像の設定
                FileOutputStream fos = null;
                try {
                    // Re-encodes the cropped file as JPEG into private app storage under the
                    // uploaded name and records that name, so setProfileImage finds a matching
                    // cache on the next load.
                    fos = openFileOutput(newSaveFileName, Context.MODE_PRIVATE);

                    Bitmap bitmap = BitmapFactory.decodeFile(newProfileImagePath);

                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        mSettingManager.setProfileImageName(newSaveFileName);
                        Logger.d("Success save profile image");
                    }
                } catch (Exception e) {
                    Logger.e(e.getMessage(), e);
                    e.printStackTrace();
                    mGuiHelper.raiseToast(e.getMessage());
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Logger.e(e.getMessage(), e);
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(ParseException e) {

                // Clearing the dialog reference lets Save work again after a failure.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                // すでにFinishしてたらなにもしない
                if (isFinishing()) {
                    return;
                }

                // On failure the screen stays open with the entered values, so the user can try
                // again.
                if (e != null) {
                    Logger.e(e.getMessage(), e);
                    mGuiHelper.raiseToast(e.getMessage());
                } else {
                    // RESULT_OK tells the calling activity that the profile changed.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };
        task.execute();
    }

    private void setProfileImage() {
        AsyncTask<Void, Bitmap, Bitmap> task = new AsyncTask<Void, Bitmap, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {

                Bitmap bitmap = null;

                ParseUser user = ParseUser.getCurrentUser();

                // A user with no profile file yet gets null, and onPostExecute shows no error for
                // that case.
                ParseFile parseProfileImage = user.getParseFile("profileImage");
                if (parseProfileImage == null) {
                    return null;
                }

                SettingManager man = SettingManager.getInstance(getApplicationContext());
                String localCacheName = man.getProfileImageName();
                String serverImageName = parseProfileImage.getName();

                // A cache hit needs the recorded local name to equal the server file name; for
                // example, after a save both hold the same name made from the object id and time.
                try {
                    // キャッシュ済みの場合にはキャッシュファイル使用
                    if (localCacheName != null && localCacheName.equals(serverImageName)) {
                        // Found in app cache.
                        Logger.d("Profile Image cache file is same. Use cache file");
                        // If the recorded cache file is gone, openFileInput throws
                        // FileNotFoundException, which is caught below and leaves the result null.
                        bitmap = BitmapFactory.decodeStream(openFileInput(localCacheName));
                        return bitmap;
                    }

                    Logger.d("Profile Image cache file is diffrent, get image from server");
                    // Downloads the file; a ParseException here is caught below, and the method
                    // returns whatever bitmap it has so far, which is null at this point.
                    byte[] data = parseProfileImage.getData();
                    if (data == null) {
                        return null;
                    }
                    // Bytes that do not decode to an image also give null, and nothing is cached
                    // for them.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    // 取得できない場合はなにもしない
                    if (bitmap == null) {
                        return bitmap;
                    }

                    FileOutputStream fileOutputStream = null;
                    try {
                        // Failures while writing the cache copy are only logged; the decoded
                        // bitmap is still returned and shown.
                        fileOutputStream = openFileOutput(serverImageName,
                                Context.MODE_PRIVATE);
                        // Caches the downloaded image privately under the server name and records
                        // it, so the next load finds the cache file by that name.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        Logger.d("Success save profile imnage");
                        // プロファイル画像名を設定
                        mSettingManager.setProfileImageName(serverImageName);
                    } catch (Exception e) {
                        Logger.e(e.getMessage(), e);
                        e.printStackTrace();
                    } finally {
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException e) {
                                Logger.e(e.getMessage(), e);
                            }
                        }
                    }

                } catch (ParseException e) {
                    Logger.e(e.getMessage(), e);
                    e.printStackTrace();
                    return bitmap;
                } catch (FileNotFoundException e) {
                    Logger.d(e.getMessage(), e);
                    e.printStackTrace();
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {

                // The bitmap is only applied while the screen is still open.
                if (bitmap != null) {
                    // すでにFinishしてたらなにもしない
                    if (isFinishing()) {
                        return;
                    }
                    mProfileImage.setImageBitmap(bitmap);
                    Logger.d("Get Profile image success");
                } else if (ParseUser.getCurrentUser().getParseFile("profileImage") != null) {
                    // A user who has no profile image yet has nothing to fail on.
                    mGuiHelper.raiseToast("failed to get profile image");
                }
            }
        };
        task.execute();
    }
}
