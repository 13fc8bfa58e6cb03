/*
 * Shows the conversation for one issue. On creation it reads the issue id from the launching
 * intent, fills the list from the local cache and keeps the last cached message id in
 * mRecentMessageId. Each time the screen resumes, it asks the REST API for messages after that id,
 * appends them, moves the id forward and saves them to the cache. The footer send button is
 * enabled only while the trimmed input is non-empty. Sending posts the message, then fetches the
 * list again, and clears the input only once the response parses. Without an issue id the screen
 * opens AHMainActivity and finishes.
 */
package jp.renrevex.apphelp.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import jp.renrevex.apphelp.database.AHCacheManager;
import jp.renrevex.apphelp.database.MessageEntity;
import jp.renrevex.apphelp.http.AHJsonParser;
import jp.renrevex.apphelp.http.AHRequestParamsBuilder;
import jp.renrevex.apphelp.http.AHRestClient;
import jp.renrevex.apphelp.util.AHDateUtils;
import jp.renrevex.apphelp.util.AHResourceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会話画面アクティビティ
 * 
 */
public class AHMessagesActivity extends Activity {

	/** ログタグ */
	private static final String LOG_TAG = "AHMessagesActivity";

	/** 参照キー: 問い合わせID */
	private static final String INTENT_EXTRA_KEY_ISSUE_ID = "issue_id";

	/** 問い合わせID */
	private String mIssueId;

	/** 最新のメッセージID(会話データ表示に利用) */
	private String mRecentMessageId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard stays hidden on entry so the conversation list is visible first; it opens
		// only when the user taps the input.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// 画面部品を生成
		setContentView(AHResourceUtils.getResourceIdForAhMessagesActivity(this));

		// 本文編集テキストビューのセットアップ
		EditText editMessage = (EditText) findViewById(AHResourceUtils.getResourceIdForAhMessagesActivityFooterMessage(this));
		setUpMessageEditText(editMessage);

		// 送信ボタンのセットアップ
		Button btnSend = (Button) findViewById(AHResourceUtils.getResourceIdForAhMessagesActivityFooterSend(this));
		// The button starts disabled because the input starts empty and validationMessage runs
		// only when the text changes.
		btnSend.setEnabled(false);
		setUpSendButton(btnSend);

		// 画面表示準備
		initDisp();
	}

	@Override
	protected void onResume() {
		// Runs after onCreate and again each time the screen returns to the foreground, so every
		// return fetches only messages newer than mRecentMessageId.
		super.onResume();

		// REST APIからデータ取得し、リストに表示
		setRestResponseDataToMessageList();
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
				// The keyboard is closed before the request starts, so the progress dialog is not
				// hidden behind it.
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// メッセージ送信
				sendMessage();
			}
		});
	}

	/**
	 * メッセージ送信
	 */
	private void sendMessage() {
		// A new dialog is built for each send; being cancelable, it can be dismissed with back,
		// but nothing here cancels the request itself.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(AHResourceUtils.getResourceIdForProgressPostData(this)));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(true);

		// メッセージ送信用
		final MessageEntity messageEntity = getMessageEntityForRequestSendMessage();

		// REST APIのリクエストを実行
		AHRestClient.requestSendMessage(AHRequestParamsBuilder.makeRequestParamsForSendMessage(messageEntity),
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						// 送信中ダイアログ表示
						dialog.show();
						Log.d(LOG_TAG, "メッセージ送信RESTAPI実行開始");
					}

					@Override
					public void onSuccess(JSONObject response) {
						// REST API呼び出し成功
						successRequestSendMessageCallback(response, messageEntity);
					}

					@Override
					public void onFailure(Throwable e) {
						// REST API呼び出し失敗
						errorRequestSendMessageCallback(e);
					}

					@Override
					public void onFinish() {
						// 送信中ダイアログを非表示
						dialog.dismiss();
						Log.d(LOG_TAG, "メッセージ送信RESTAPI実行完了");
					}

				}, getApplicationContext(), this);
	}

	/**
	 * メッセージ送信REST API呼び出し用メッセージエンティティ取得
	 * 
	 * @return メッセージ送信用メッセージエンティティ
	 */
	private MessageEntity getMessageEntityForRequestSendMessage() {
		MessageEntity entity = new MessageEntity();

		// メッセージ
		EditText editMessage = (EditText) findViewById(AHResourceUtils.getResourceIdForAhMessagesActivityFooterMessage(this));
		// The cast relies on the EditText holding a SpannableStringBuilder as its Editable.
		SpannableStringBuilder ssbMessage = (SpannableStringBuilder) editMessage.getText();
		// Trimming matches validationMessage, so the button can only have been enabled for text
		// that is still non-empty after this trim.
		entity.setMessage(ssbMessage.toString().trim());

		// 問い合わせID
		entity.setIssueId(mIssueId);

		// ユーザ種別(0:エンドユーザ)
		entity.setUserType(MessageEntity.MESSAGE_USER_TYPE_USER);

		// 送信日(システム日付)
		entity.setSendDate(AHDateUtils.getDate(AHDateUtils.DATE_FORMAT));

		return entity;
	}

	/**
	 * メッセージ送信REST API呼び出し失敗時のコールバック
	 * 
	 * @param e 例外
	 */
	private void errorRequestSendMessageCallback(Throwable e) {
		// On failure the input text is left as it was, so the user can tap send again without
		// retyping.
		e.printStackTrace();
		Log.d(LOG_TAG, "メッセージ送信REST API呼び出し失敗");
		String text = getString(AHResourceUtils.getResourceIdForErrorHttpPost(this));
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * メッセージ送信REST API呼び出し成功時のコールバック
	 * 
	 * @param response レスポンスデータ
	 * @param messageEntity 送信したメッセージエンティティ
	 */
	private void successRequestSendMessageCallback(JSONObject response, MessageEntity messageEntity) {
		// REST APIからデータ取得し、リストに表示
		setRestResponseDataToMessageList();

		// The refetch above starts before parsing, so the list refreshes even when this response
		// cannot be parsed; only clearing the input depends on a parsed id.
		try {
			// レスポンスデータのJSONパース
			String messageId = AHJsonParser.parseSendMessageJson(response);
			Log.d(LOG_TAG, "メッセージ送信REST API成功.messageId:" + messageId);

		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "メッセージ送信REST APIレスポンスデータのJSONパースに失敗");
			return;
		}

		// 本文編集テキストリセット
		EditText editText = (EditText) findViewById(AHResourceUtils.getResourceIdForAhMessagesActivityFooterMessage(this));
		// Clearing the text fires the TextWatcher, which disables the send button again.
		editText.setText("");
	}

	/**
	 * 本文編集テキストのセットアップ
	 * 
	 * @param editText 本文編集テキストビュー
	 */
	private void setUpMessageEditText(final EditText editText) {

		editText.addTextChangedListener(new TextWatcher() {
			// All three callbacks validate, and they run in the order before, on, after.
			// beforeTextChanged sees the old text, so the button state is settled by the later
			// calls, which see the new text.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 入力文字あり
				validationMessage(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// 入力文字あり
				validationMessage(s.toString());
			}

			public void afterTextChanged(Editable s) {
				// 入力文字あり
				validationMessage(s.toString());
			}
		});
	}

	/**
	 * 本文編集テキスト文字列から送信ボタン有効制御
	 * 
	 * @param message 本文編集テキスト文字列
	 */
	private void validationMessage(String message) {
		// Whitespace-only input such as "   " trims to "", so it counts as empty and disables the
		// button.
		String text = message.trim();

		// 送信ボタン
		Button btnSend = (Button) findViewById(AHResourceUtils.getResourceIdForAhMessagesActivityFooterSend(this));

		if (TextUtils.isEmpty(text)) {
			// 未入力なら送信ボタン無効化
			btnSend.setEnabled(false);
		} else {
			// 入力文字ありなら送信ボタン有効化
			btnSend.setEnabled(true);
		}
	}

	/**
	 * 画面表示準備
	 */
	private void initDisp() {
		// The helper returns null when the extra is absent and "" when there is no intent;
		// TextUtils.isEmpty treats both as missing.
		mIssueId = getIssueIdFromIntentExtra();
		if (TextUtils.isEmpty(mIssueId)) {
			// 問い合わせIDを取得できない場合、整合性をとるためTopに遷移
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), AHMainActivity.class);
			startActivity(intent);
			// The screen finishes so that back navigation never returns to a conversation with no
			// issue id.
			finish();
		} else {
			// メッセージリストにキャッシュから取得したデータをセット
			setCacheDataToMessageList();
		}
	}

	/**
	 * REST APIのレスポンスデータをリストにセットする
	 */
	private void setRestResponseDataToMessageList() {
		// The request entity below reads mRecentMessageId at the moment of the call, so each fetch
		// starts from the latest id known by then.
		final ProgressDialog dialog = new ProgressDialog(this);

		dialog.setMessage(getString(AHResourceUtils.getResourceIdForProgressGetData(this)));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(true);

		// REST APIのリクエストを実行
		AHRestClient.requestGetMessages(AHRequestParamsBuilder.makeRequestParamsForGetMessages(getMessageEntityForRequestGetMessages()),
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						// 通信中ダイアログ表示
						dialog.show();
					}

					@Override
					public void onSuccess(JSONArray response) {
						// REST API呼び出し成功
						successRequestGetMessagesCallback(response);
					}

					@Override
					public void onFailure(Throwable e) {
						// REST API呼び出し失敗
						errorRequestGetMessagesCallback(e);
					}

					@Override
					public void onFinish() {
						// 通信中ダイアログを非表示
						dialog.dismiss();
					}

				}, getApplicationContext(), this);
	}

	/**
	 * メッセージ取得REST API呼び出し用メッセージエンティティ取得
	 * 
	 * @return メッセージ取得用メッセージエンティティ
	 */
	private MessageEntity getMessageEntityForRequestGetMessages() {
		// mRecentMessageId stays null until the cache or a fetch has supplied an id, and it is
		// passed on as it is.
		MessageEntity entity = new MessageEntity();

		// 問い合わせID
		entity.setIssueId(mIssueId);

		// メッセージID(現在保持している最新のメッセージIDを指定し、その番号以降のデータを取得する)
		entity.setMessageId(mRecentMessageId);

		return entity;
	}

	/**
	 * メッセージ取得REST API呼び出し成功時のコールバック
	 * 
	 * @param response レスポンスデータ
	 */
	private void successRequestGetMessagesCallback(JSONArray response) {

		// This list collects only the entries parsed successfully and is what gets saved to the
		// cache.
		List<MessageEntity> messageList = new ArrayList<MessageEntity>();

		try {
			// レスポンスデータのJSONパース
			int length = response.length();

			// Rows are shown and stored in array order, and mRecentMessageId takes each element's
			// id in turn. For example, elements with ids 5, 6, 7 leave it at 7, which becomes the
			// starting point of the next fetch.
			for (int i = 0; i < length; i++) {
				MessageEntity entity = AHJsonParser.parseGetMessagesJson(response.getJSONObject(i));
				entity.setIssueId(mIssueId);
				addRowToListView(entity);
				messageList.add(entity);
				mRecentMessageId = entity.getMessageId();
			}

		} catch (JSONException e) {
			// A parse error stops the loop at that element. Earlier elements stay shown and are
			// still saved below; for example, a failure at index 2 of 4 keeps two messages.
			e.printStackTrace();
			Log.d(LOG_TAG, "メッセージ取得REST APIレスポンスデータのJSONパースに失敗");
		}

		// SQLite保存
		AHCacheManager cacheManager = new AHCacheManager(getApplicationContext());
		// The save runs even after a parse error, and an empty response saves an empty list.
		cacheManager.saveMessagesToCache(messageList);

	}

	/**
	 * 会話データのリストを更新する
	 * 
	 * @param messages 会話データ
	 */
	private void refreshListView(List<MessageEntity> messages) {
		// A new adapter replaces the current one outright; later rows arrive one by one through
		// addRowToListView.
		AHMessageListAdapter adapter = new AHMessageListAdapter(this, 0, messages);

		// 会話リスト取得
		ListView lvMessages = (ListView) findViewById(AHResourceUtils.getResourceIdForAhMessagesActivityListView(this));

		// アダプター更新
		lvMessages.setAdapter(adapter);

		// リストの最終行にスクロール移動
		scrollToLastRow();
	}

	/**
	 * 会話データのリストの末尾にデータを追加する
	 * 
	 * @param message 会話データ
	 */
	private void addRowToListView(MessageEntity message) {

		// 会話リスト取得
		ListView lvMessages = (ListView) findViewById(AHResourceUtils.getResourceIdForAhMessagesActivityListView(this));
		// The cast and the add depend on refreshListView having set the adapter earlier; initDisp
		// does that through setCacheDataToMessageList.
		AHMessageListAdapter adapter = (AHMessageListAdapter) lvMessages.getAdapter();

		// データ追加・リスト更新
		adapter.add(message);
		adapter.setNotifyOnChange(true);

		// リストの最終行にスクロール移動
		scrollToLastRow();
	}

	/**
	 * メッセージ取得REST API呼び出し失敗時のコールバック
	 * 
	 * @param e 例外
	 */
	private void errorRequestGetMessagesCallback(Throwable e) {
		e.printStackTrace();
		Log.d(LOG_TAG, "メッセージ取得REST API取得失敗");
		// The fetch error only shows a long toast; the list keeps what it already showed, and
		// mRecentMessageId is unchanged, so the next resume asks from the same point.
		String text = getString(AHResourceUtils.getResourceIdForErrorHttpGet(this));
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * インテントから問い合わせIDを取得
	 * 
	 * @return 問い合わせID
	 */
	private String getIssueIdFromIntentExtra() {
		Intent intent = getIntent();
		// getStringExtra gives null when the intent carries no issue_id extra.
		return (intent) != null ? intent.getStringExtra(INTENT_EXTRA_KEY_ISSUE_ID) : "";
	}

	/**
	 * 会話リストにキャッシュから取得したデータをセットする
	 */
	private void setCacheDataToMessageList() {
		AHCacheManager cacheManager = new AHCacheManager(getApplicationContext());
		List<MessageEntity> messageList = cacheManager.getMessagesFromCache(mIssueId);

		// リストの最終行のメッセージIDを内部に保持
		int size = messageList.size();
		// An empty cache leaves mRecentMessageId unchanged, which is null on a first visit.
		if (size > 0) {
			mRecentMessageId = messageList.get(size - 1).getMessageId();
		}

		// The adapter is set even for an empty list, because addRowToListView needs one to exist.
		refreshListView(messageList);
	}

	/**
	 * リストの最終行にスクロール移動
	 */
	private void scrollToLastRow() {
		// 会話リスト取得
		ListView lvMessages = (ListView) findViewById(AHResourceUtils.getResourceIdForAhMessagesActivityListView(this));
		// Passing the row count as the selection moves the view to the end of the list, where the
		// newest message sits.
		lvMessages.setSelection(lvMessages.getCount());
	}

}
