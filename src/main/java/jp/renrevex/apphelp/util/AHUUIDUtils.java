/*
 * Returns the UUID kept through AHCacheManager, generating a random one and saving it on the first
 * call that finds none.
 */
package jp.renrevex.apphelp.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import jp.renrevex.apphelp.database.AHCacheManager;

/**
 * UUIDユーティリティ
 *
 */
public final class AHUUIDUtils {

    /**
     * コンストラクタ
     */
    private AHUUIDUtils() {
        throw new AssertionError();
    }

    /**
     * UUID取得
     * キャッシュが存在しない場合は新規作成して返却
     * @param context コンテキスト
     * @return UUID
     */
    public static synchronized String getUUID (Context context) {
        AHCacheManager cacheManager = new AHCacheManager(context);
        String uuid = cacheManager.getUUIDFromCache();
        // TextUtils.isEmpty treats both null and "" as missing. Because the method is synchronized
        // on the class, concurrent calls here cannot each save a different value.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            cacheManager.saveUUIDToCache(uuid);
        }
        return uuid;
    }
}
