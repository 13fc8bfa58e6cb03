/*
 * Resolves the app's layout, view ID and string resource IDs by name at run time instead of
 * through compile-time R constants. Each public getter passes one private name constant and one of
 * three type strings to getResourceId. That method asks the context's Resources for the name in
 * the context's own package. Nothing is cached, so every call repeats the lookup. The IDs returned
 * feed setContentView, findViewById, inflate, getString and Toast in the view classes, so each
 * name must match a resource of the right type in the app.
 */
package jp.renrevex.apphelp.util;

import android.content.Context;

/**
 * 画面リソースIDユーティリティ
 *
 */
public final class AHResourceUtils {

    /* アクティビティ画面リソース名 */
    private static final String R_AH_MAIN_ACTIVITY
        = "ah_main_activity";
    /**
     * Names in this group are view IDs inside the issue list layout: the footer button, the
     * ListView and the view shown when the list is empty.
     */
    private static final String R_AH_MAIN_ACTIVITY_FOOTER_BUTTON
        = "ah_main_activity_footer_button";
    private static final String R_AH_MAIN_ACTIVITY_LIST_VIEW
        = "ah_main_activity_list_view";
    private static final String R_AH_MAIN_ACTIVITY_LIST_EMPTY
        = "ah_main_activity_list_empty";

    /**
     * String resource names for the spinner text shown while the issue list is fetched and for the
     * toast shown when that fetch fails.
     */
    private static final String R_PROGRESS_GET_DATA
        = "progress_get_data";
    private static final String R_ERROR_HTTP_GET
        = "error_http_get";

    /**
     * Layout name for the messages screen, followed by view IDs for its footer text field, send
     * control and list.
     */
    private static final String R_AH_MESSAGES_ACTIVITY
        = "ah_messages_activity";
    private static final String R_AH_MESSAGES_ACTIVITY_FOOTER_MESSAGE
        = "ah_messages_activity_footer_message";
    private static final String R_AH_MESSAGES_ACTIVITY_FOOTER_SEND
        = "ah_messages_activity_footer_send";
    private static final String R_AH_MESSAGES_ACTIVITY_LIST_VIEW
        = "ah_messages_activity_list_view";

    /**
     * String resource names for the spinner text while data is posted and for the toast shown when
     * the post fails.
     */
    private static final String R_PROGRESS_POST_DATA
        = "progress_post_data";
    private static final String R_ERROR_HTTP_POST
        = "error_http_post";

    /**
     * Names for the two chat row layouts and the text and time views inside each, looked up by
     * AHMessageListAdapter.
     */
    private static final String R_AH_MESSAGES_LIST_ITEM_ADMIN
        = "ah_messages_list_item_admin";
    private static final String R_AH_MESSAGES_LIST_ITEM_ADMIN_TEXT
        = "ah_messages_list_item_admin_text";
    private static final String R_AH_MESSAGES_LIST_ITEM_ADMIN_TIME
        = "ah_messages_list_item_admin_time";
    private static final String R_AH_MESSAGES_LIST_ITEM_USER
        = "ah_messages_list_item_user";
    private static final String R_AH_MESSAGES_LIST_ITEM_USER_TEXT
        = "ah_messages_list_item_user_text";
    private static final String R_AH_MESSAGES_LIST_ITEM_USER_TIME
        = "ah_messages_list_item_user_time";

    /**
     * Layout and view ID names for the profile registration screen: its next button and name
     * field.
     */
    private static final String R_AH_REGISTER_PROFILE_ACTIVITY
        = "ah_register_profile_activity";
    private static final String R_AH_REGISTER_PROFILE_ACTIVITY_HEADER_NEXT
        = "ah_register_profile_activity_header_next";
    private static final String R_AH_REGISTER_PROFILE_ACTIVITY_EDIT_NAME
        = "ah_register_profile_activity_edit_name";

    /**
     * Layout and view ID names for the issue registration screen: send button, body field and the
     * send-on-return check field.
     */
    private static final String R_AH_REGISTER_ISSUE_ACTIVITY
        = "ah_register_issue_activity";
    private static final String R_AH_REGISTER_ISSUE_ACTIVITY_HEADER_SEND
        = "ah_register_issue_activity_header_send";
    private static final String R_AH_REGISTER_ISSUE_ACTIVITY_EDIT_BODY
        = "ah_register_issue_activity_edit_body";
    private static final String R_AH_REGISTER_ISSUE_ACTIVITY_CHECKED
        = "ah_register_issue_activity_checked";
    /**
     * String resource name for the message shown after an issue is registered.
     */
    private static final String R_SUCCESS_REGISTER_ISSUE
        = "success_register_issue";

    /* 画面リソース種別 */
    private static final String R_TYPE_LAYOUT = "layout";
    /**
     * Type string for view IDs, the kind findViewById expects.
     */
    private static final String R_TYPE_ID = "id";
    /**
     * Type string for text resources, the kind getString and Toast.makeText take.
     */
    private static final String R_TYPE_STRING = "string";

    /**
     * コンストラクタ
     */
    private AHResourceUtils() {
        // Throws so that no instance can be created, even through reflection; the class is used
        // only through its static methods.
        throw new AssertionError();
    }

    /**
     * 画面リソースIDの取得
     * @param context コンテキスト
     * @param name リソース名
     * @param defType リソース種別
     * @return リソースID
     */
    private static int getResourceId(Context context, String name, String defType) {
        // Looks the name up under the given type in the context's own package. getIdentifier
        // returns 0 when no resource matches, so a misspelt name or a wrong type surfaces only
        // where the ID is used.
        return context.getResources()
                      .getIdentifier(name, defType, context.getPackageName());
    }

    /**
     * 問合せ表示画面リソースID取得
     * @param context コンテキスト
     * @return 問合せ表示画面リソースID
     */
    public static int getResourceIdForAhMainActivity(Context context) {
        // Looked up as a layout; AHMainActivity.onCreate passes it to setContentView before any
        // findViewById call.
        return getResourceId(context,
                             R_AH_MAIN_ACTIVITY, R_TYPE_LAYOUT);
    }

    /**
     * 問合せ表示画面フッターボタンリソースID取得
     * @param context コンテキスト
     * @return 問合せ表示画面フッターボタンリソースID
     */
    public static int getResourceIdForAhMainActivityFooterButton(Context context) {
        // View ID of the footer button that AHMainActivity wires to open profile or issue
        // registration.
        return getResourceId(context,
                             R_AH_MAIN_ACTIVITY_FOOTER_BUTTON, R_TYPE_ID);
    }

    /**
     * 問合せ表示画面リストビューリソースID取得
     * @param context コンテキスト
     * @return 問合せ表示画面リストビューリソースID
     */
    public static int getResourceIdForAhMainActivityListView(Context context) {
        // View ID of the issue ListView; AHMainActivity resolves it both in onCreate and again in
        // refreshListView.
        return getResourceId(context,
                             R_AH_MAIN_ACTIVITY_LIST_VIEW, R_TYPE_ID);
    }

    /**
     * 問合せ表示画面リストビュー空表示リソースID取得
     * @param context コンテキスト
     * @return 問合せ表示画面リストビュー空表示リソースID
     */
    public static int getResourceIdForAhMainActivityListEmpty(Context context) {
        // View ID handed to ListView.setEmptyView, shown while the adapter holds no items.
        return getResourceId(context,
                             R_AH_MAIN_ACTIVITY_LIST_EMPTY, R_TYPE_ID);
    }

    /**
     * プログレスダイアログメッセージ(データ取得)リソースID取得
     * @param context コンテキスト
     * @return プログレスダイアログメッセージ(データ取得)リソースID
     */
    public static int getResourceIdForProgressGetData(Context context) {
        // String ID passed to getString for the spinner dialog message during the issue list
        // request.
        return getResourceId(context,
                             R_PROGRESS_GET_DATA, R_TYPE_STRING);
    }

    /**
     * HTTP通信エラー(データ取得)メッセージリソースID取得
     * @param context コンテキスト
     * @return HTTP通信エラー(データ取得)メッセージリソースID
     */
    public static int getResourceIdForErrorHttpGet(Context context) {
        // String ID given straight to Toast.makeText, whose int overload loads the text itself,
        // when the issue list request fails.
        return getResourceId(context,
                             R_ERROR_HTTP_GET, R_TYPE_STRING);
    }

    /**
     * メッセージ表示画面リソースID取得
     * @param context コンテキスト
     * @return メッセージ表示画面リソースID
     */
    public static int getResourceIdForAhMessagesActivity(Context context) {
        // Looked up as a layout, so the ID suits setContentView or inflate rather than
        // findViewById.
        return getResourceId(context,
                             R_AH_MESSAGES_ACTIVITY, R_TYPE_LAYOUT);
    }

    /**
     * メッセージ表示画面フッターメッセージテキストリソースID取得
     * @param context コンテキスト
     * @return メッセージ表示画面フッターメッセージテキストリソースID
     */
    public static int getResourceIdForAhMessagesActivityFooterMessage(Context context) {
        // Looked up as a view ID, so it resolves to a view only after a layout containing it is
        // set.
        return getResourceId(context,
                             R_AH_MESSAGES_ACTIVITY_FOOTER_MESSAGE, R_TYPE_ID);
    }

    /**
     * メッセージ表示画面フッター送信リンクリソースID取得
     * @param context コンテキスト
     * @return メッセージ表示画面フッター送信リンクリソースID
     */
    public static int getResourceIdForAhMessagesActivityFooterSend(Context context) {
        // View ID for the control on the messages screen that sends the typed message.
        return getResourceId(context,
                             R_AH_MESSAGES_ACTIVITY_FOOTER_SEND, R_TYPE_ID);
    }

    /**
     * メッセージ表示画面リストビューリソースID
     * @param context コンテキスト
     * @return メッセージ表示画面リストビューリソースID
     */
    public static int getResourceIdForAhMessagesActivityListView(Context context) {
        // View ID of the ListView on the messages screen.
        return getResourceId(context,
                             R_AH_MESSAGES_ACTIVITY_LIST_VIEW, R_TYPE_ID);
    }

    /**
     * プログレスダイアログメッセージ(データ送信)リソースID
     * @param context コンテキスト
     * @return プログレスダイアログメッセージ(データ送信)リソースID
     */
    public static int getResourceIdForProgressPostData(Context context) {
        // String ID for the spinner message shown while a post request runs.
        return getResourceId(context,
                             R_PROGRESS_POST_DATA, R_TYPE_STRING);
    }

    /**
     * HTTP通信エラー(データ送信)メッセージリソースID
     * @param context コンテキスト
     * @return HTTP通信エラー(データ送信)メッセージリソースID
     */
    public static int getResourceIdForErrorHttpPost(Context context) {
        // String ID for the error text shown when a post request fails.
        return getResourceId(context,
                             R_ERROR_HTTP_POST, R_TYPE_STRING);
    }

    /**
     * メッセージリスト行(管理者)リソースID取得
     * @param context コンテキスト
     * @return メッセージリスト行(管理者)リソースID
     */
    public static int getResourceIdForAhMessagesListItemAdmin(Context context) {
        // Layout that AHMessageListAdapter inflates for each row whose user type equals the admin
        // constant.
        return getResourceId(context,
                             R_AH_MESSAGES_LIST_ITEM_ADMIN, R_TYPE_LAYOUT);
    }

    /**
     * メッセージリスト行(管理者)テキストリソースID取得
     * @param context コンテキスト
     * @return メッセージリスト行(管理者)テキストリソースID
     */
    public static int getResourceIdForAhMessagesListItemAdminText(Context context) {
        // Searched inside the inflated admin row, not in the activity, to find the TextView for
        // the message body.
        return getResourceId(context,
                             R_AH_MESSAGES_LIST_ITEM_ADMIN_TEXT, R_TYPE_ID);
    }

    /**
     * メッセージリスト行(管理者)日付・時刻テキストリソースID取得
     * @param context コンテキスト
     * @return メッセージリスト行(管理者)日付・時刻テキストリソースID
     */
    public static int getResourceIdForAhMessagesListItemAdminTime(Context context) {
        // Searched inside the admin row for the TextView that receives the send date.
        return getResourceId(context,
                             R_AH_MESSAGES_LIST_ITEM_ADMIN_TIME, R_TYPE_ID);
    }

    /**
     * メッセージリスト行(利用者)リソースID取得
     * @param context コンテキスト
     * @return メッセージリスト行(利用者)リソースID
     */
    public static int getResourceIdForAhMessagesListItemUser(Context context) {
        // Layout that AHMessageListAdapter inflates for every row whose user type is not the admin
        // constant.
        return getResourceId(context,
                             R_AH_MESSAGES_LIST_ITEM_USER, R_TYPE_LAYOUT);
    }

    /**
     * メッセージリスト行(利用者)テキストリソースID取得
     * @param context コンテキスト
     * @return メッセージリスト行(利用者)テキストリソースID
     */
    public static int getResourceIdForAhMessagesListItemUserText(Context context) {
        // Searched inside the inflated user row for the message body TextView.
        return getResourceId(context,
                             R_AH_MESSAGES_LIST_ITEM_USER_TEXT, R_TYPE_ID);
    }

    /**
     * メッセージリスト行(利用者)日付・時刻テキストリソースID取得
     * @param context コンテキスト
     * @return メッセージリスト行(利用者)日付・時刻テキストリソースID
     */
    public static int getResourceIdForAhMessagesListItemUserTime(Context context) {
        // Searched inside the user row for the send date TextView.
        return getResourceId(context,
                             R_AH_MESSAGES_LIST_ITEM_USER_TIME, R_TYPE_ID);
    }

    /**
     * プロフィール登録画面リソースID取得
     * @param context コンテキスト
     * @return プロフィール登録画面リソースID
     */
    public static int getResourceIdForAhRegisterProfileActivity(Context context) {
        // Looked up as a layout for the profile registration screen.
        return getResourceId(context,
                             R_AH_REGISTER_PROFILE_ACTIVITY, R_TYPE_LAYOUT);
    }

    /**
     * プロフィール登録画面次へボタンリソースID取得
     * @param context コンテキスト
     * @return プロフィール登録画面次へボタンリソースID
     */
    public static int getResourceIdForAhRegisterProfileActivityHeaderNext(Context context) {
        // View ID of the next button on the profile registration screen.
        return getResourceId(context,
                             R_AH_REGISTER_PROFILE_ACTIVITY_HEADER_NEXT, R_TYPE_ID);
    }

    /**
     * プロフィール登録画面名前テキストフィールドリソースID取得
     * @param context コンテキスト
     * @return プロフィール登録画面名前テキストフィールドリソースID
     */
    public static int getResourceIdForAhRegisterProfileActivityEditName(Context context) {
        // View ID of the name input on the profile registration screen.
        return getResourceId(context,
                             R_AH_REGISTER_PROFILE_ACTIVITY_EDIT_NAME, R_TYPE_ID);
    }

    /**
     * 問合せ登録画面リソースID取得
     * @param context コンテキスト
     * @return 問合せ(メッセージ)登録画面リソースID
     */
    public static int getResourceIdForAhRegisterIssueActivity(Context context) {
        // Looked up as a layout for the issue registration screen.
        return getResourceId(context,
                             R_AH_REGISTER_ISSUE_ACTIVITY, R_TYPE_LAYOUT);
    }

    /**
     * 問合せ登録画面(メッセージ)送信ボタンリソースID取得
     * @param context コンテキスト
     * @return 問合せ(メッセージ)登録画面送信ボタンリソースID
     */
    public static int getResourceIdForAhRegisterIssueActivityHeaderSend(Context context) {
        // View ID of the send button on the issue registration screen.
        return getResourceId(context,
                             R_AH_REGISTER_ISSUE_ACTIVITY_HEADER_SEND, R_TYPE_ID);
    }

    /**
     * 問合せ登録画面(本文)テキストフィールドリソースID取得
     * @param context コンテキスト
     * @return 問合せ(メッセージ)登録画面(本文)テキストフィールドリソースID
     */
    public static int getResourceIdForAhRegisterIssueActivityEditBody(Context context) {
        // View ID of the body input on the issue registration screen.
        return getResourceId(context,
                             R_AH_REGISTER_ISSUE_ACTIVITY_EDIT_BODY, R_TYPE_ID);
    }

    /**
     * 問合せ登録画面チェックフィールド(リターンキーで送信)リソースID取得
     * @param context コンテキスト
     * @return 問合せ(メッセージ)登録画面チェックフィールド(リターンキーで送信)リソースID
     */
    public static int getResourceIdForAhRegisterIssueActivityChecked(Context context) {
        // View ID of the check field on the issue registration screen.
        return getResourceId(context,
                R_AH_REGISTER_ISSUE_ACTIVITY_CHECKED, R_TYPE_ID);
    }

    /**
     * お問い合わせ成功メッセージリソースID取得
     * @param context コンテキスト
     * @return お問い合わせ成功メッセージリソースID
     */
    public static int getResourceIdForSuccessRegisterIssue(Context context) {
        // Looked up as a string, for the text shown after an issue is sent successfully.
        return getResourceId(context,
                R_SUCCESS_REGISTER_ISSUE, R_TYPE_STRING);
    }
}
