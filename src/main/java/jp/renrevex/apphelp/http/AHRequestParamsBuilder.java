/*
 * Builds the form parameters for each AppHelp REST call from entities, cached values and a
 * snapshot of device state. Install parameters carry the app key, push token, library version and
 * UUID. Message calls carry the issue id plus either the body or a message id. Issue registration
 * adds the cached user name and, when asked, device fields taken from one data snapshot.
 */
package jp.renrevex.apphelp.http;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;

import jp.renrevex.apphelp.Version;
import jp.renrevex.apphelp.database.AHCacheManager;
import jp.renrevex.apphelp.database.IssueEntity;
import jp.renrevex.apphelp.database.MessageEntity;
import jp.renrevex.apphelp.device.AHApplicationData;
import jp.renrevex.apphelp.device.AHBatteryData;
import jp.renrevex.apphelp.device.AHDeviceData;
import jp.renrevex.apphelp.device.AHDeviceDataManager;
import jp.renrevex.apphelp.device.AHNetworkData;
import jp.renrevex.apphelp.device.AHSystemData;

/**
 * AppHelpのリクエストパラメータビルダークラス
 *
 */
public final class AHRequestParamsBuilder {
    // パラメータキー:App Key
    private static final String PARAM_KEY_APP_KEY = "app_key";
    // パラメータキー:Push Token
    private static final String PARAM_KEY_PUSH_TOKEN = "push_token";
    // パラメータキー:SDKバージョン
    private static final String PARAM_KEY_SDK_VER = "sdk_ver";
    // パラメータキー:UUID
    private static final String PARAM_KEY_UUID = "uuid";
    // パラメータキー:アプリユーザー名
    private static final String PARAM_KEY_APP_USER_NAME = "app_user_name";
    // パラメータキー:メッセージ本文
    private static final String PARAM_KEY_MESSAGE = "message";
    // パラメータキー:Issue ID
    private static final String PARAM_KEY_ISSUE_ID = "issue_id";

    // パラメータキー:OSバージョン
    private static final String PARAM_KEY_OS_VERSION = "os_version";
    // パラメータキー:プラットフォーム
    private static final String PARAM_KEY_PLATFORM = "platform";
    // パラメータキー:デバイスモデル
    private static final String PARAM_KEY_MODEL = "device_model";
    // パラメータキー:デバイスブランド
    private static final String PARAM_KEY_BRAND = "brand";
    // パラメータキー:ディバイスメーカー
    private static final String PARAM_KEY_MANUFACTURER = "manufacturer";
    // パラメータキー:アプリバージョン
    private static final String PARAM_KEY_APP_VERSION = "app_version";
    // パラメータキー:アプリ名
    private static final String PARAM_KEY_APP_NAME = "app_name";
    // パラメータキー:バッテリー残量
    private static final String PARAM_KEY_BATT_LEVEL = "batt_level";
    // パラメータキー:バッテリーステータス
    private static final String PARAM_KEY_BATT_STATUS = "batt_status";
    // パラメータキー:SDカード空き容量
    private static final String PARAM_KEY_SD_FREE_SPACE = "sd_free_space";
    // パラメータキー:内部ストレージ空き容量
    private static final String PARAM_KEY_FREE_SPACE = "free_space";
    // パラメータキー:SDカード総容量
    private static final String PARAM_KEY_SD_TOTAL_SPACE = "sd_total_space";
    // パラメータキー:内部ストレージ総容量
    private static final String PARAM_KEY_TOTAL_SPACE = "total_space";
    // パラメータキー:SDKバージョン
    private static final String PARAM_KEY_SDK_VERSION = "sdk_version";
    // パラメータキー:通信タイプ
    private static final String PARAM_KEY_NETWORK_TYPE = "network_type";
    // パラメータキー:メッセージID
    private static final String PARAM_KEY_MESSAGE_ID = "message_id";
    // パラメータキー:メッセージ本文
    private static final String PARAM_KEY_MESSAGE_BODY = "message";

    /**
     * Throwing keeps this static-only helper from being instantiated, even through reflection.
     */
    private AHRequestParamsBuilder() {
        throw new AssertionError();
    }

    /**
     * deviceToken may be empty when no GCM registration exists, and it is passed as given. The
     * UUID comes from the caller, which caches it only after the server accepts the request.
     */
    public static RequestParams makeRequestParamsForInstall(final String appKey, final String deviceToken, final String uuid) {
        RequestParams params = new RequestParams();
        params.put(PARAM_KEY_APP_KEY, appKey);
        params.put(PARAM_KEY_PUSH_TOKEN, deviceToken);
        params.put(PARAM_KEY_SDK_VER, Version.getVersion());
        params.put(PARAM_KEY_UUID, uuid);
        return params;
    }

    /**
     * The body is sent under the key message, the same key that registration uses for the issue
     * text.
     */
    public static RequestParams makeRequestParamsForSendMessage(final MessageEntity entity) {
        RequestParams params = new RequestParams();
        params.put(PARAM_KEY_ISSUE_ID, entity.getIssueId());
        params.put(PARAM_KEY_MESSAGE_BODY, entity.getMessage());
        return params;
    }

    public static RequestParams makeRequestParamsForGetMessages(final MessageEntity entity) {
        RequestParams params = new RequestParams();
        params.put(PARAM_KEY_ISSUE_ID, entity.getIssueId());
        // TextUtils.isEmpty treats both null and "" as empty. In either case the message_id key is
        // omitted and the request carries only issue_id.
        if(!TextUtils.isEmpty(entity.getMessageId())) {
            params.put(PARAM_KEY_MESSAGE_ID, entity.getMessageId());
        }
        return params;
    }

    /**
     * The user name is taken from the cache rather than the entity, so it is whatever was last
     * saved there. Device fields are appended only when isAttachDeviceData is true.
     */
    public static RequestParams makeRequestParamsForRegisterIssue(final IssueEntity entity, final Context context, final boolean isAttachDeviceData) {
        RequestParams params = new RequestParams();
        AHCacheManager cacheManager = new AHCacheManager(context);
        params.put(PARAM_KEY_APP_USER_NAME, cacheManager.getUserNameFromCache());
        params.put(PARAM_KEY_MESSAGE, entity.getMessage());
        if(isAttachDeviceData) {
            // The helper adds to the same params instance and returns it, so this reassignment
            // leaves the reference unchanged.
            params = makeRequestParamsForDevice(context, params);
        }
        return params;
    }

    /**
     * Copies fifteen fields from a single device snapshot into params and returns the object it
     * was given. The system, application, battery and network groups all come from that one
     * snapshot.
     */
    private static RequestParams makeRequestParamsForDevice(final Context context, RequestParams params) {
        AHDeviceData data = new AHDeviceDataManager(context).getAhDeviceData();
        AHApplicationData applicationData = data.getApplicationData();
        AHBatteryData batteryData = data.getBatteryData();
        AHNetworkData networkData = data.getNetworkData();
        AHSystemData systemData = data.getSystemData();

        params.put(PARAM_KEY_OS_VERSION, systemData.getOsVersion());
        params.put(PARAM_KEY_PLATFORM, systemData.getPlatform());
        params.put(PARAM_KEY_MODEL, systemData.getModel());
        params.put(PARAM_KEY_BRAND, systemData.getBrand());
        params.put(PARAM_KEY_MANUFACTURER, systemData.getManufacturer());
        params.put(PARAM_KEY_APP_VERSION, applicationData.getApplicationVersionName());
        params.put(PARAM_KEY_APP_NAME, applicationData.getApplicationName());
        // Numeric readings are converted with String.valueOf, so a battery level of 85 is sent as
        // "85".
        params.put(PARAM_KEY_BATT_LEVEL, String.valueOf(batteryData.getLevel()));
        params.put(PARAM_KEY_BATT_STATUS, String.valueOf(batteryData.getStatus()));
        params.put(PARAM_KEY_SD_FREE_SPACE, String.valueOf(systemData.getSdFreeSpace()));
        params.put(PARAM_KEY_FREE_SPACE, String.valueOf(systemData.getFreeSpace()));
        params.put(PARAM_KEY_SD_TOTAL_SPACE, String.valueOf(systemData.getSdTotalSpace()));
        params.put(PARAM_KEY_TOTAL_SPACE, String.valueOf(systemData.getTotalSpace()));
        // The library version is also sent at install under sdk_ver, so the server receives it
        // under two different key names depending on the call.
        params.put(PARAM_KEY_SDK_VERSION, Version.getVersion());
        params.put(PARAM_KEY_NETWORK_TYPE, networkData.getNetworkType());
        return params;
    }

}
