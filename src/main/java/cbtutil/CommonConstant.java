package cbtutil;

/**
 * 共通定数
 */
public class CommonConstant {
	// アプリケーションの作業ディレクトリ
	public static final String APPLICATION_DIRECTORY = System.getProperty("user.dir");

	// ログインAPIの呼び出し種別 [0]:ログイン [1]:試験終了 [2]:データ送信済み
	public static final String[] KIND = { "login", "examEnd", "dataSend" };
}
