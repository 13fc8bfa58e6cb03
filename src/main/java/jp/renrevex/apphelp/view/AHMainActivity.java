/*
 * Lists issues. On create it shows the cached list at once; on every resume it fetches the list
 * from the server. On success it replaces the adapter and the cache with the parsed result; on
 * failure it shows a toast. A spinner covers each request from onStart to onFinish. Tapping a row
 * opens AHMessagesActivity with that issue's ID. The footer button opens profile registration when
 * no user name is cached, and issue registration otherwise.
 */
package jp.renrevex.apphelp.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import jp.renrevex.apphelp.database.AHCacheManager;
import jp.renrevex.apphelp.database.IssueEntity;
import jp.renrevex.apphelp.http.AHJsonParser;
import jp.renrevex.apphelp.http.AHRestClient;
import jp.renrevex.apphelp.util.AHResourceUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 問い合わせ一覧表示画面
 *
 */
public class AHMainActivity extends Activity {

    /** インテント付加情報キー：問い合わせID */
    private static final String INTENT_EXTRA_KEY_ISSUE_ID = "issue_id";

    /** ログタグ */
    private static final String LOG_TAG = "AHMainActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        this.setContentView(AHResourceUtils.getResourceIdForAhMainActivity(this));

        final Button button = (Button) findViewById(
            AHResourceUtils.getResourceIdForAhMainActivityFooterButton(this));
        this.setUpRegisterIssueButton(button);

        final ListView listView = (ListView) findViewById(
            AHResourceUtils.getResourceIdForAhMainActivityListView(this));

        this.setUpIssueListView(listView);
        // Fills the list from the cache right away. onResume always follows onCreate and then
        // replaces this list with server data.
        this.setCacheDataToIssueList(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from the screens this activity starts, so the
        // list is fetched again each time.
        this.setRestResponseDataToIssueList();
    }

    /**
     * 問い合わせボタン設定
     */
    private void setUpRegisterIssueButton(final Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                showRegisterIssue(v);
            }
        });
    }

    /**
     * 問い合わせリストビュー設定
     * @param listView リストビュー
     */
    private void setUpIssueListView(final ListView listView) {
        // While the adapter holds no items, the ListView hides itself and shows this view instead.
        listView.setEmptyView(findViewById(
            AHResourceUtils.getResourceIdForAhMainActivityListEmpty(this)));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view,
                                    int position, long id) {
                // getItemAtPosition reads from whichever adapter is currently set, so after a
                // refresh this is a server-loaded entity.
                IssueEntity listItem = (IssueEntity)parent.getItemAtPosition(position);
                showMessages(listItem);
            }
        });
    }

    /**
     * RESTレスポンスデータを問い合わせリストに設定
     */
    private void setRestResponseDataToIssueList() {
        // A new dialog is built for each request. Because it is cancelable, Back can close the
        // spinner early.
        final ProgressDialog dialog = new ProgressDialog (this);
        dialog.setMessage(getString(
            AHResourceUtils.getResourceIdForProgressGetData(this)));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(true);

        AHRestClient.requestGetIssues(null, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog.show();
                Log.d(LOG_TAG, "問合せ履歴REST API実行開始");
            }

            @Override
            public void onSuccess(final JSONArray response) {
                // Only the JSONArray form of onSuccess is overridden, so the list is refreshed
                // only for a top-level array response.
                successRequestGetIssuesCallback(response);
            }

            @Override
            public void onFailure(final Throwable error) {
                errorRequestGetIssuesCallback(error);
            }

            @Override
            public void onFinish() {
                // Runs after success or failure alike, so the spinner is always dismissed.
                dialog.dismiss();
                Log.d(LOG_TAG, "問合せ履歴REST API実行完了");
            }

        }, this.getApplicationContext(), this);
    }

    /**
     * 問い合わせ履歴取得REST API取得失敗時メソッド
     * @param error 例外
     */
    private void errorRequestGetIssuesCallback(final Throwable error) {
        error.printStackTrace();
        Log.d(LOG_TAG, "問合せ履歴REST API取得失敗");
        // The int overload of makeText loads the string resource itself.
        Toast.makeText(
                this.getApplicationContext(),
                AHResourceUtils.getResourceIdForErrorHttpGet(this),
                Toast.LENGTH_LONG).show();
    }

    /**
     * 問い合わせ履歴取得REST API取得成功時コールバック
     * @param response JSONレスポンス
     */
    private void successRequestGetIssuesCallback(final JSONArray response) {

        List<IssueEntity> data = new ArrayList<IssueEntity>();

        // The try wraps the whole loop, so one malformed element stops parsing. For example, if
        // element 2 of 5 fails, only elements 0 and 1 are kept.
        try {
            for (int i = 0, len = response.length(); i < len; i++) {
                data.add(AHJsonParser.parseGetIssuesJson(response.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "問合せ履歴REST APIレスポンスデータのJSONパースに失敗");
        }
        // Also runs after a parse failure, so a partial or empty list replaces both the screen and
        // the cache.
        this.refreshListView(data);
        new AHCacheManager(this.getApplicationContext()).saveIssuesToCache(data);
    }

    /**
     * キャッシュデータを問い合わせリストに設定
     * @param listView リストビュー
     */
    private void setCacheDataToIssueList(final ListView listView) {

        AHCacheManager cacheMgr = new AHCacheManager(this.getApplicationContext());
        // This is the list last saved by successRequestGetIssuesCallback, shown until the network
        // result arrives.
        List<IssueEntity> data = cacheMgr.getIssuesFromCache();

        // simple_expandable_list_item_1 has a TextView as its root, which AHIssueListAdapter's
        // cast requires.
        AHIssueListAdapter adapter = new AHIssueListAdapter(
            this,
            android.R.layout.simple_expandable_list_item_1,
            data);

        listView.setAdapter(adapter);
    }

    /**
     * 問い合わせ登録画面表示
     * 利用者名を保持していなければ利用者名登録画面を表示する
     * @param v 問い合わせボタン画面リソースビュー
     */
    private void showRegisterIssue(final View v) {
        final AHCacheManager cacheManager = new AHCacheManager(getApplicationContext());
        // Get cache data
        String userName = cacheManager.getUserNameFromCache();
        // A null or empty name sends the user to profile registration first.
        if (TextUtils.isEmpty(userName)) {
            startActivity(
                    new Intent(getApplicationContext(), AHRegisterProfileActivity.class));
        } else {
            startActivity(
                    new Intent(getApplicationContext(), AHRegisterIssueActivity.class));
        }
    }

    /**
     * メッセージ画面表示
     * @param listItem リストアイテム
     */
    private void showMessages(final IssueEntity listItem) {
        Intent intent = new Intent(getApplicationContext(), AHMessagesActivity.class);
        // Sent under the key issue_id, which the receiving screen has to read with the same key.
        intent.putExtra(INTENT_EXTRA_KEY_ISSUE_ID, listItem.getIssueId());
        startActivity(intent);
    }

    /**
     * リストビュー再作成
     * @param data データリスト
     */
    private void refreshListView(final List<IssueEntity> data) {
        // A fresh adapter around the new list replaces the previous one wholesale.
        AHIssueListAdapter adapter = new AHIssueListAdapter(
            AHMainActivity.this,
            android.R.layout.simple_expandable_list_item_1,
            data);

        // The ListView is looked up again because the one found in onCreate is not kept in a
        // field.
        ListView listView = (ListView) findViewById(
            AHResourceUtils.getResourceIdForAhMainActivityListView(AHMainActivity.this));
        listView.setAdapter(adapter);
    }
}
