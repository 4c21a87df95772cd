package obdator;

public class obdaTor {
    /**
     * @brief cbtFileChkメイン
     *
     * @note UsbFileChkクラスを使用し、ファイルチェックを行う。
     *
     * @param[in] 実行引数
     * @return なし
     *
     */
    public static void main(String[] args) {
        String processResult = "";

        int returnCode = 1; // 1:正常, 2:エラー
        UsbFileChk usbChk = new UsbFileChk();

        //USBメモリチェック
        processResult = usbChk.UsbCheak();

        // 認証後処理
        if (!usbChk.UsbCheakEnd()) {
            returnCode = 2; //異常終了にする
        }

        System.out.println("チェック結果:" + processResult);
        // 終了コードを返す
        System.exit(returnCode);
    }
}
