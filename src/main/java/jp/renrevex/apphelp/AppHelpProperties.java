/*
 * Loads the API base URLs once from a properties resource and hands them out through static
 * getters backed by a lazily created singleton.
 */
package jp.renrevex.apphelp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * アプリヘルププロパティ.<br>
 * 固定値情報などを扱うクラスである.<br>
 * 
 */         
public final class AppHelpProperties extends Properties{
	
	/**
	 * デバッグログタグ.
	 */
	private static final String LOG_TAG = "AppHelpProperties";
	
	/**
	 * プロパティファイルパス.
	 */
	private static final String PROPERTY_FILE_PATH = "applihelp.properties";

	/**
	 * アプリヘルプAPIサーバーのベースURL(HTTP).<br>
	 */
	private static final String KEY_API_BASE_URL_HTTP = "api_http_base_url";

	/**
	 * アプリヘルプAPIサーバーのベースURL(HTTPS).<br>
	 */
	private static final String KEY_API_BASE_URL_HTTPS = "api_https_base_url";

	/**
	 * シリアルバージョンUID.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * シングルトン.<br>
	 */
	private static AppHelpProperties sSingleton = null;
	
	/**
	 * プライベートコンストラクタ.
	 */
	private AppHelpProperties(){
		// With no leading slash, the path is resolved inside this class's package. A missing
		// resource gives null, which load() rejects with the NullPointerException caught below,
		// leaving the table empty.
		InputStream input = getClass().getResourceAsStream(PROPERTY_FILE_PATH);
		try {
			load(input);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "アプリヘルプのプロパティファイル読込みに失敗.I/O例外発生.");
		} catch (NullPointerException e){
			e.printStackTrace();
			Log.e(LOG_TAG, "アプリヘルプのプロパティファイル読込みに失敗.ファイルが見つかりません.");
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * インスタンス取得.<br>
	 * 
	 * @return 自身のインスタンス.
	 */
	public synchronized static AppHelpProperties getInstance(){
		// Synchronized so that only one instance reads the file. A failed load is never retried,
		// because the empty instance is kept.
		if(sSingleton==null){
			sSingleton = new AppHelpProperties();
		}
		return sSingleton;
	}
	
	/**
	 * アプリヘルプAPIサーバーのベースURL(HTTP)<br>
	 * 
	 * @return アプリヘルプAPIサーバーのベースURL(HTTP)
	 */
	public static String getApiBaseUrlHttp() {
		// Falls back to "" when the key is absent or the file failed to load.
		return AppHelpProperties.getInstance().getProperty(KEY_API_BASE_URL_HTTP, "");
	}

	/**
	 * アプリヘルプAPIサーバーのベースURL(HTTPS)<br>
	 * 
	 * @return アプリヘルプAPIサーバーのベースURL(HTTPS)
	 */
	public static String getApiBaseUrlHttps() {
		return AppHelpProperties.getInstance().getProperty(KEY_API_BASE_URL_HTTPS, "");
	}
}
