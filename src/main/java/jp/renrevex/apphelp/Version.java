/*
 * Holds the library's version string behind a static getter. The class cannot be instantiated,
 * even reflectively, since its constructor throws.
 */
package jp.renrevex.apphelp;

/**
 * ライブラリバージョン.
 *
 */
public final class Version {

    /**
	 * バージョン.<br>
	 */
	private static final String VERSION = "1.0.0";
	
	/**
	 * プライベートコンストラクタ.<br>
	 * 本クラスはインスタンス化しない.<br>
	 */
	private Version() {
		throw new AssertionError();
	}
	
	/**
	 * 本アプリヘルプライブラリのバージョンを取得する.<br>
	 * 
	 * @return アプリヘルプライブラリのバージョン.
	 */
	public static String getVersion(){
		return VERSION;
	}
}
