/*
 * Static helpers that turn single JSON response objects from the REST API into entities or plain
 * values. Each method reads fixed keys with the strict getters of org.json. A missing key or a
 * value of the wrong type therefore raises JSONException to the caller instead of yielding a
 * default.
 */
package jp.renrevex.apphelp.http;

import jp.renrevex.apphelp.database.IssueEntity;
import jp.renrevex.apphelp.database.MessageEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppHelpのJSONパース用クラス
 */
public final class AHJsonParser {
    // レスポンスキー:メッセージ
    private static final String RESPONSE_KEY_MESSAGE = "message";
    // レスポンスキー:Issue ID
    private static final String RESPONSE_KEY_ISSUE_ID = "issue_id";
    private static final String RESPONSE_KEY_STATUS = "status";
    private static final String RESPONSE_KEY_RESULT = "result";
    private static final String RESPONSE_KEY_MESSAGE_ID = "message_id";
    private static final String RESPONSE_KEY_SEND_DATETIME = "sent_datetime";
    private static final String RESPONSE_KEY_USER_TYPE = "user_type";
    private static final String RESPONSE_KEY_COUNT = "count";

    /**
     * Throwing here keeps the class uninstantiable even through reflection, so only the static
     * methods can be used.
     */
    private AHJsonParser() {
        throw new AssertionError();
    }

    /**
     * Builds one issue from one response object, so a caller holding an array must call this once
     * per element.
     */
    public static IssueEntity parseGetIssuesJson(final JSONObject object) throws JSONException {
        IssueEntity entity = new IssueEntity();
        entity.setIssueId(object.getString(RESPONSE_KEY_ISSUE_ID));
        entity.setMessage(object.getString(RESPONSE_KEY_MESSAGE));
        entity.setStatus(object.getInt(RESPONSE_KEY_STATUS));
        return entity;
    }

    /**
     * Returns the server's numeric result code. The installation task only logs it, but a parse
     * failure there makes it return before recording the installation.
     */
    public static int parseInitializeJson(final JSONObject object) throws JSONException {
        return object.getInt(RESPONSE_KEY_RESULT);
    }

    public static String parseRegisterIssueJson(final JSONObject object) throws JSONException {
        return object.getString(RESPONSE_KEY_ISSUE_ID);
    }

    /**
     * sent_datetime is kept as the raw string with no date parsing, while user_type is read as an
     * int.
     */
    public static MessageEntity parseGetMessagesJson(final JSONObject object) throws JSONException {
        MessageEntity entity = new MessageEntity();
        entity.setMessageId(object.getString(RESPONSE_KEY_MESSAGE_ID));
        entity.setMessage(object.getString(RESPONSE_KEY_MESSAGE));
        entity.setSendDate(object.getString(RESPONSE_KEY_SEND_DATETIME));
        entity.setUserType(object.getInt(RESPONSE_KEY_USER_TYPE));
        return entity;
    }

    public static int parseCountNotificationJson(final JSONObject object) throws JSONException {
        return object.getInt(RESPONSE_KEY_COUNT);
    }

    public static String parseSendMessageJson(final JSONObject object) throws JSONException {
        return object.getString(RESPONSE_KEY_MESSAGE_ID);
    }
}
