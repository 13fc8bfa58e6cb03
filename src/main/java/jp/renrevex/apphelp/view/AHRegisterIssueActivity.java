/*
 * Lets the user write an inquiry and register it through the REST API. The header send button is
 * enabled only while the trimmed body is non-empty. The checked text view flips on each tap, and
 * its state is read only when the request is built, together with the entity and the application
 * context. When the response parses, the returned issue id is set on the entity, which is saved to
 * the cache; a centered toast follows, and the activity finishes with
 * RESULT_CODE_SUCCESS_REGISTER_ISSUE. A network failure shows a toast and a parse failure only
 * logs; both leave the screen open with the body intact.
 */
package jp.renrevex.apphelp.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import jp.renrevex.apphelp.database.AHCacheManager;
import jp.renrevex.apphelp.database.IssueEntity;
import jp.renrevex.apphelp.http.AHJsonParser;
import jp.renrevex.apphelp.http.AHRequestParamsBuilder;
import jp.renrevex.apphelp.http.AHRestClient;
import jp.renrevex.apphelp.util.AHResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 問い合わせ登録画面アクティビティ
 * 
 */
public class AHRegisterIssueActivity extends Activity {

	/** ログタグ */
	private static final String LOG_TAG = "AHRegisterIssueActivity";

	/** 問い合わせ登録が完了し、その結果をリザルトコードとして返す場合 */
	public static final int RESULT_CODE_SUCCESS_REGISTER_ISSUE = 100;

    /**
     * アクティヴィティ生成イベント
     * @param savedInstanceState 保存されたインスタンス状態
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 画面部品を生成
		setContentView(AHResourceUtils.getResourceIdForAhRegisterIssueActivity(this));

		// ヘッダーの送信ボタン
		Button btnSend = (Button) findViewById(AHResourceUtils.getResourceIdForAhRegisterIssueActivityHeaderSend(this));
		// Disabled at start because validationBody runs only on text changes and the body starts
		// empty.
		btnSend.setEnabled(false);
		setUpSendButton(btnSend);

		// 本文編集テキスト
		EditText editBody = (EditText) findViewById(AHResourceUtils.getResourceIdForAhRegisterIssueActivityEditBody(this));
		setUpBodyEditText(editBody);

		// キーボードを常に表示
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// 端末情報送信チェックボックス
		CheckedTextView checkedTextView = (CheckedTextView) findViewById(AHResourceUtils.getResourceIdForAhRegisterIssueActivityChecked(this));
		setUpDeviceCheckedTextView(checkedTextView);
	}

	/**
	 *
	 * 端末情報送信チェックボックスセットアップ
	 * @param checkedTextView 端末情報送信チェックボックス
	 */
	private void setUpDeviceCheckedTextView(final CheckedTextView checkedTextView) {
		// CheckedTextViewクリック時トグル処理
		checkedTextView.setOnClickListener(new View.OnClickListener() {
			// The listener flips the checked state explicitly on every tap;
			// makeRequestParamsForRegisterIssue reads it later.
			@Override
			public void onClick(View view) {
				((CheckedTextView) view).toggle(); // CheckedTextViewのトグル
			}
		});

	}

	/**
	 * 送信ボタンのセットアップ
	 * 
	 * @param sendButton 送信ボタンインスタンス
	 */
	private void setUpSendButton(final Button sendButton) {
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// キーボードを閉じる
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The keyboard, forced visible in onCreate, is closed before the progress dialog
				// appears.
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// 問い合わせ登録
				registerIssue();
			}
		});
	}

	/**
	 * 問い合わせ登録
	 */
	private void registerIssue() {
		// The entity built below is final so the success callback can set the server-assigned
		// issue id on the same object before caching it.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(AHResourceUtils.getResourceIdForProgressPostData(this)));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(true);

		// 問い合わせ登録REST API呼び出し用問い合わせ情報
		final IssueEntity entity = getIssueEntityRequestRegisterIssue();

		// REST APIのリクエストを実行
		AHRestClient.requestRegisterIssue(makeRequestParamsForRegisterIssue(entity),
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						dialog.show();
						Log.d(LOG_TAG, "お問い合わせ登録RESTAPI実行開始");
					}

					@Override
					public void onSuccess(JSONObject response) {
						// REST API呼び出し成功
						successRequestRegisterIssueCallback(response, entity);
					}

					@Override
					public void onFailure(Throwable e) {
						// REST API呼び出し失敗
						errorRequestRegisterIssueCallback(e);
					}

					@Override
					public void onFinish() {
						// 送信中ダイアログを非表示
						dialog.dismiss();
						Log.d(LOG_TAG, "お問い合わせ登録RESTAPI実行完了");
					}

				}, getApplicationContext(), this);
	}

	/**
	 * 問い合わせ登録REST API呼び出し用問い合わせ情報作成
	 * 
	 * @return 問い合わせエンティティ
	 */
	private IssueEntity getIssueEntityRequestRegisterIssue() {
		// 問い合わせエンティティインスタンス
		IssueEntity issue = new IssueEntity();

		// 本文
		EditText editBody = (EditText) findViewById(AHResourceUtils.getResourceIdForAhRegisterIssueActivityEditBody(this));
		SpannableStringBuilder ssbBody = (SpannableStringBuilder) editBody.getText();
		// The body is trimmed like in validationBody, and the cast assumes the EditText holds a
		// SpannableStringBuilder.
		issue.setMessage(ssbBody.toString().trim());

		// 処理状態
		issue.setStatus(0);

		return issue;
	}

	/**
	 * お問い合わせREST API用リクエストパラメータ作成
	 * 
	 * @param entity 問い合わせエンティティ
	 * @return リクエストパラメータ
	 */
	private RequestParams makeRequestParamsForRegisterIssue(IssueEntity entity) {

		// リクエストパラメータの情報
		CheckedTextView checkedTextView = (CheckedTextView) findViewById(AHResourceUtils.getResourceIdForAhRegisterIssueActivityChecked(this));
		// The checkbox state is taken at the moment of sending, so toggling it after the request
		// starts has no effect on that request.
		RequestParams params = AHRequestParamsBuilder.makeRequestParamsForRegisterIssue(entity, getApplicationContext(), checkedTextView.isChecked());

		return params;
	}

	/**
	 * お問い合わせREST API呼び出し失敗時のコールバック
	 * 
	 * @param e 例外
	 */
	private void errorRequestRegisterIssueCallback(Throwable e) {
		// The body text stays in place after a failure, so the user can resend as it is.
		e.printStackTrace();
		Log.d(LOG_TAG, "問合せ登録REST API呼び出し失敗");
		String text = getString(AHResourceUtils.getResourceIdForErrorHttpPost(this));
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * お問い合わせREST API呼び出し成功時のコールバック
	 * 
	 * @param response レスポンスデータ
	 * @param issueEntity 登録した問い合わせエンティティ
	 */
	private void successRequestRegisterIssueCallback(JSONObject response, IssueEntity issueEntity) {
		// Parsing comes first; on failure the method returns before anything is cached, and the
		// activity stays open.
		try {
			// レスポンスデータのJSONパース
			String issueId = AHJsonParser.parseRegisterIssueJson(response);
			issueEntity.setIssueId(issueId);

		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "お問い合わせ登録REST APIレスポンスデータのJSONパースに失敗");
			return;
		}

		// SQLite保存
		AHCacheManager cacheManager = new AHCacheManager(getApplicationContext());
		// The entity is saved only after its issue id has been set from the response.
		cacheManager.saveIssueToCache(issueEntity);

		String text = getString(AHResourceUtils.getResourceIdForSuccessRegisterIssue(this));
		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// The result code is set before finish so that AHRegisterProfileActivity receives it and
		// closes as well.
		toast.show();

		// 上位画面へ問い合せ登録完了を通知
		setResult(RESULT_CODE_SUCCESS_REGISTER_ISSUE);

		// アクティビティ終了
		finish();
	}

	/**
	 * 本文編集テキストのセットアップ
	 * 
	 * @param editText 本文編集テキストビュー
	 */
	private void setUpBodyEditText(final EditText editText) {

		editText.addTextChangedListener(new TextWatcher() {
			// The button state is settled by the later two callbacks, which see the new text;
			// beforeTextChanged still sees the old text.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 入力文字あり
				validationBody(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// 入力文字あり
				validationBody(s.toString());
			}

			public void afterTextChanged(Editable s) {
				// 入力文字あり
				validationBody(s.toString());
			}
		});
	}

	/**
	 * 本文編集テキスト文字列から送信ボタン有効制御
	 * 
	 * @param body 本文編集テキスト文字列
	 */
	private void validationBody(String body) {
		// Whitespace-only input trims to "" and keeps the button disabled.
		String text = body.trim();

		// 送信ボタン
		Button btnSend = (Button) findViewById(AHResourceUtils.getResourceIdForAhRegisterIssueActivityHeaderSend(this));

		if (TextUtils.isEmpty(text)) {
			// 未入力なら送信ボタン無効化
			btnSend.setEnabled(false);
		} else {
			// 入力文字ありなら送信ボタン有効化
			btnSend.setEnabled(true);
		}
	}
}
