/*
 * Account screen that logs in, signs up or logs out through ParseUser, and shows either the login
 * form or the signed-in user's screen name. Each network step puts up a non-cancelable progress
 * dialog, and onClick ignores every button while it is up. After login state changes, reloadFavors
 * flags the gallery, refetches the user's social links in the background, closes the dialog and
 * runs the next step: finish after a plain login, the profile editor for a new or incomplete
 * account, or a view refresh after logout. A failed Parse call closes the dialog and shows the
 * error as a toast.
 */
package jp.co.vellato.android.collon;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

/**
 * アカウント画面。
 * 未ログインならユーザー名とパスワードでログインまたは新規登録、ログイン済みなら表示名の表示、
 * プロフィール編集、ログアウト。
 */
public class ActivityAccount extends ActionBarActivity implements View.OnClickListener {

    /** プロフィール編集画面のrequestCode */
    private static final int REQUEST_PROFILE = 1;

    /** ヘルパークラス */
    private GuiHelper mGuiHelper = new GuiHelper(this);

    private EditText mUserNameEdit;

    private EditText mPasswordEdit;

    /** 通信中のダイアログ。表示中は次の操作を受け付けない */
    private Dialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar feature must be requested before setContentView adds content, so this
        // call comes first.
        initActionBar();
        setContentView(R.layout.activity_account);

        mUserNameEdit = (EditText)findViewById(R.id.account_user_name);
        mPasswordEdit = (EditText)findViewById(R.id.account_password);
        findViewById(R.id.account_login).setOnClickListener(this);
        findViewById(R.id.account_signup).setOnClickListener(this);
        findViewById(R.id.account_edit_profile).setOnClickListener(this);
        findViewById(R.id.account_logout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so a screen name changed in the profile editor shows on
        // return.
        updateViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 表示名やプロフィール画像が変わったのでギャラリーのヘッダーを作り直させる
        if (requestCode == REQUEST_PROFILE && resultCode == RESULT_OK) {
            ActivityGallery.sRefreshFlag = true;
        }
    }

    private void initActionBar() {
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_action_bar));
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        View customView = getLayoutInflater().inflate(R.layout.actionbar_custom, null);
        customView.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)customView.findViewById(R.id.action_title_text)).setText(R.string.title_account);
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * ログイン状態に合わせて表示を切り替える。
     */
    private void updateViews() {
        ParseUser user = ParseUser.getCurrentUser();
        // isAvailableUser decides which of the two layouts is visible and whether the screen name
        // is read.
        boolean available = ParseUtilsEx.isAvailableUser(user);
        findViewById(R.id.account_login_layout).setVisibility(available ? View.GONE : View.VISIBLE);
        findViewById(R.id.account_user_layout).setVisibility(available ? View.VISIBLE : View.GONE);
        if (available) {
            ((TextView)findViewById(R.id.account_screen_name))
                    .setText(user.getString(ParseUtilsEx.Consts.USER_SCREEN_NAME));
        }
    }

    @Override
    public void onClick(View v) {
        // A dialog still showing means a Parse call is in flight, so taps are dropped until
        // dismissProgress clears the field.
        if (mProgressDialog != null) {
            return;
        }
        switch (v.getId()) {
            case R.id.account_login:
            case R.id.account_signup:
                // The user name is trimmed but the password is taken as typed; if either is empty,
                // only a toast shows and nothing is sent.
                String userName = mUserNameEdit.getText().toString().trim();
                String password = mPasswordEdit.getText().toString();
                if (userName.length() == 0 || password.length() == 0) {
                    mGuiHelper.raiseToast(getString(R.string.message_account_empty));
                    break;
                }
                // The dialog goes up before the background call, so a second tap cannot start
                // another one.
                showProgress();
                if (v.getId() == R.id.account_login) {
                    logIn(userName, password);
                } else {
                    signUp(userName, password);
                }
                break;
            case R.id.account_edit_profile:
                startActivityForResult(new Intent(this, ActivityEditMyProfile.class), REQUEST_PROFILE);
                break;
            case R.id.account_logout:
                showProgress();
                // logOut returns before the reload starts; the dialog covers the reload, and
                // updateViews then shows the login form.
                ParseUser.logOut();
                reloadFavors(new Runnable() {
                    @Override
                    public void run() {
                        updateViews();
                    }
                });
                break;
        }
    }

    private void logIn(String userName, String password) {
        // Three outcomes: an error shows a toast; a user with a screen name reloads links and
        // closes the screen; a user without one gets the same finishing steps as a sign-up.
        ParseUser.logInInBackground(userName, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e != null) {
                    showError(e);
                } else if (ParseUtilsEx.isAvailableUser(user)) {
                    reloadFavors(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } else {
                    // 表示名のないユーザーはギャラリーで未ログイン扱いになるので、新しいアカウントと同じく仕上げる
                    completeAccount(user);
                }
            }
        });
    }

    private void signUp(String userName, String password) {
        // A fresh ParseUser is signed up, and on success it is finished like an incomplete login.
        final ParseUser user = new ParseUser();
        user.setUsername(userName);
        user.setPassword(password);
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    showError(e);
                } else {
                    completeAccount(user);
                }
            }
        });
    }

    /**
     * 新しいアカウントを仕上げてプロフィール編集へ進む。表示名の初期値はユーザー名。
     */
    private void completeAccount(ParseUser user) {
        // Only an account that fails isAvailableUser gets its user name as the screen name; e.g.
        // user name abc with no screen name is saved with screen name abc.
        if (!ParseUtilsEx.isAvailableUser(user)) {
            user.put(ParseUtilsEx.Consts.USER_SCREEN_NAME, user.getUsername());
        }
        // The save runs even when nothing was put, and the profile editor opens only after it
        // succeeds.
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    showError(e);
                } else {
                    reloadFavors(mShowProfile);
                }
            }
        });
    }

    /** 新しいアカウントはプロフィール編集へ */
    private final Runnable mShowProfile = new Runnable() {
        // Opens the editor under REQUEST_PROFILE, so a RESULT_OK from it also flags the gallery in
        // onActivityResult.
        @Override
        public void run() {
            startActivityForResult(new Intent(ActivityAccount.this, ActivityEditMyProfile.class),
                    REQUEST_PROFILE);
        }
    };

    /**
     * ログイン状態が変わった後、ギャラリーを作り直させ、自分のお気に入りを読み直してから next を実行する。
     */
    private void reloadFavors(final Runnable next) {
        // Set before the fetch, so the gallery rebuilds even if this screen closes first.
        ActivityGallery.sRefreshFlag = true;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                CollonApplication.fetchMySocialLink(true);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The dialog closes whatever happens next, and next is skipped when the activity
                // is already finishing.
                dismissProgress();
                if (!isFinishing()) {
                    next.run();
                }
            }
        }.execute();
    }

    private void showProgress() {
        mProgressDialog = mGuiHelper.createCustomProgressDialog();
        // Not cancelable, so the user cannot dismiss it and tap again while a call is running.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Nulling the field lets onClick accept taps again.
            mProgressDialog = null;
        }
    }

    private void showError(ParseException e) {
        Logger.e(e.getMessage(), e);
        dismissProgress();
        // The Parse message is appended to the localized failure text.
        mGuiHelper.raiseToast(getString(R.string.message_account_failed) + e.getMessage());
    }
}
