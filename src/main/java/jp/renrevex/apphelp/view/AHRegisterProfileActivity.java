/*
 * Collects a user name, saves it trimmed to the cache when Next is tapped, and opens
 * AHRegisterIssueActivity for a result. When that screen reports
 * RESULT_CODE_SUCCESS_REGISTER_ISSUE, this screen finishes too, so back navigation skips it; any
 * other result leaves it open for editing.
 */
package jp.renrevex.apphelp.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import jp.renrevex.apphelp.database.AHCacheManager;
import jp.renrevex.apphelp.util.AHResourceUtils;

/**
 * プロフィール登録画面
 * 
 */
public class AHRegisterProfileActivity extends Activity {

	/** 問い合わせ登録確認・結果取得 */
	private static final int REQUEST_CODE_REGISTER_ISSUE = 200;

	/**
	 * アクティヴィティ生成イベント
	 * 
	 * @param savedInstanceState 保存されたインスタンス状態
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 画面部品を生成
		setContentView(AHResourceUtils.getResourceIdForAhRegisterProfileActivity(this));

		// 次へボタンセットアップ
		Button btnNext = (Button) findViewById(AHResourceUtils.getResourceIdForAhRegisterProfileActivityHeaderNext(this));
		setUpNextButton(btnNext);

		// キーボードを常に表示
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * 次へボタンセットアップ
	 * 
	 * @param next 次へボタン
	 */
	private void setUpNextButton(Button next) {
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRegisterIssue(v);
			}
		});

	}

	/**
	 * 問い合せ登録画面への遷移
	 * 
	 * @param v クリックされたビュー
	 */
	private void showRegisterIssue(View v) {
		EditText editName = (EditText) findViewById(AHResourceUtils.getResourceIdForAhRegisterProfileActivityEditName(this));
		SpannableStringBuilder sbName = (SpannableStringBuilder) editName.getText();
		AHCacheManager cacheManager = new AHCacheManager(getApplicationContext());
		// The name is saved on every tap, before navigating, and is not checked, so an empty name
		// is stored as "".
		cacheManager.saveUserNameToCache(sbName.toString().trim());

		Intent intent = new Intent(getApplicationContext(), AHRegisterIssueActivity.class);
		// The request code ties the returned result to this launch in onActivityResult.
		startActivityForResult(intent, REQUEST_CODE_REGISTER_ISSUE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 問い合わせ登録画面から戻った時自画面を閉じる
		if ((REQUEST_CODE_REGISTER_ISSUE == requestCode) && (AHRegisterIssueActivity.RESULT_CODE_SUCCESS_REGISTER_ISSUE == resultCode)) {
			// Both the request code and the success result must match; backing out of the issue
			// screen returns to this one.
			finish();
		}
	}
}
