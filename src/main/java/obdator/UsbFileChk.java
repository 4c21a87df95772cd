/*
 * Checks files under the working directory against a JSON check list read from
 * cbt/public/chkFileList, and collects error lines and debug text. UsbCheak reads and parses the
 * list through the cbtRLWExam helper, then visits entries keyed "0", "1", … in order. For each
 * entry it checks that the file exists, then its exact byte size, then either its size after
 * decryption (cryptFlg "1") or that it can be read. Any failure clears chkStatus and adds a line
 * to debugErr, while debugList and debugFile get one tab-separated row per entry. UsbCheakEnd must
 * follow UsbCheak: it logs the three debug buffers, stops the log thread, nulls the helper and
 * returns chkStatus, so neither method can run again on this object.
 */
package obdator;

import pellavik.cbtExamBase;
import pellavik.cbtExamCrypt;
import pellavik.cbtRLWExam;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Objects;

class UsbFileChk {
    /**
     * The path is relative to the working directory; UsbCheak prepends appDir.
     */
    static final String fileListName = "/cbt/public/chkFileList";    // チェックファイルリスト
    // エラーメッセージ(改行＋コード＋内容)
    static final String ErrRead    = ":読込チェック";
    static final String ErrExists  = ":存在チェック";
    static final String ErrSize    = ":サイズチェック";
    static final String ErrDecSize = ":複号後サイズチェック";
    // ファイルリストキー
    static final String KeyFPath   = "filepath";
    /**
     * Every list entry must contain all four keys. Values are compared as strings, so sizes must
     * be written as plain decimals, e.g. "1024" rather than "01024".
     */
    static final String KeyFSize   = "filesize";
    static final String KeyEFlg    = "cryptFlg";
    static final String KeyESize   = "encryptsize";
    // 診断エラーメッセージ用文字列
    static final String errorDisp  =
    "\n" +
    "*************  ************   ************      *******     ************  \n" +
    "**             **         **  **         **   **       **   **         ** \n" +
    "**             **         **  **         **  **         **  **         ** \n" +
    "*************  ************   ************   **         **  ************  \n" +
    "**             **  ****       **  ****       **         **  **  ****      \n" +
    "**             **     ****    **     ****     **       **   **     ****   \n" +
    "*************  **        ***  **        ***     *******     **        *** \n";

    cbtRLWExam chkIns = null;   //< ログ出力用オブジェクト
    // フレームワーク用変数
    String appDir = "";
    String debugList  = "";
    String debugFile  = "";
    String debugErr   = "";
    /**
     * This flag starts true and is only ever cleared, so a single failure anywhere makes
     * UsbCheakEnd return false.
     */
    boolean chkStatus  = true;

    /**
     * @brief コンストラクタ
     */
    UsbFileChk() {
        chkIns = new cbtRLWExam();
        // ログ参照用クラス
        chkIns.currSysName = "UsbFileChk";
        // カレントディレクトリ取得
        appDir = System.getProperty("user.dir");
        // デバッグ用
        debugList = "";
        debugFile = "";
        debugErr  = "";
    }

    /**
     * @brief USBメモリ認証チェック
     *
     * @note USBメモリのファイルのチェックを行う。
     * @note 予め含まれている認証用ファイルリストを基に実施する。
     *
     * @return チェック結果
     */
    public String UsbCheak() {
        // 処理結果
        String result = "OK";
        // エラーメッセージ
        String errors = "";
        // 暗号ファイルサイズ
        String encItemFileSize = "";
        // 複号後ファイルサイズ
        String decItemFileSize = "";
        // ファイルから読み込んだリスト
        String orgChkFileList = "";
        // ファイルリストからマップに変換したもの
        HashMap chkListMap;
        // 添え字
        int idx = 0;

        chkIns.writeLog("■■■チェックリスト読込開始");
        // カレントディレクトリ＋ファイル名
        String targetFile = appDir + fileListName;
        chkIns.writeLog("ファイル名[" + targetFile + "]");

        // 認証ファイルリストの読込み
        orgChkFileList = chkIns.readFile(targetFile);
        // An empty read result counts as unreadable; the method returns only the banner, the list
        // path and ErrRead, and skips all file checks.
        if ( 0 == orgChkFileList.length() ) {
            String errs = errorDisp + "\r\n" + targetFile + ErrRead;
            debugErr += "LIST:READFILE_NG[" + targetFile + "]\n";
            chkStatus = false;
            return errs;
        }
        chkIns.writeLog("■■■チェックリストJSON->HashMap変換開始");
        // HashMapに変換
        chkListMap = chkIns.jsonToMap(orgChkFileList);
        // A list that parses to an empty map gets the same error text; the debug tag JSONChk_NG
        // tells it apart from READFILE_NG.
        if ( 0 == chkListMap.size() ) {
            String errs = errorDisp + "\r\n" + targetFile + ErrRead;
            debugErr += "LIST:JSONChk_NG[" + targetFile + "]\n";
            chkStatus = false;
            return errs;
        }
        chkIns.writeLog("■■■ファイルチェック開始");
        // ファイルリストの件数分繰り返す
        while (idx < chkListMap.size() ) {
            // ファイルと紐づくマップ
            HashMap itemMap = chkIns.autoCastGet(chkListMap, idx + "");
            // Entries are looked up by their index as a string key, so the list must number them
            // "0", "1", … without gaps. With keys "0", "1" and "3" the size is 3, so key "2" is
            // requested and "3" never is. A bad or incomplete entry aborts the whole check, and
            // error lines already gathered for earlier files are left out of the returned text.
            if (Objects.isNull(itemMap)                            ||
                false == itemMap.containsKey(KeyFPath)             ||
                false == itemMap.containsKey(KeyFSize)             ||
                false == itemMap.containsKey(KeyEFlg)              ||
                false == itemMap.containsKey(KeyESize) ) {
                String errs = errorDisp + "\r\n" + appDir + fileListName + ErrRead;
                debugErr += "LIST:KEY_NG[" + appDir + fileListName + "]\n";
                chkStatus = false;
                return errs;
            }
            // ファイル数取得＆+してループにまわす
            idx++;

            // チェック対象名設定
            String targetName;
            // A path starting with "/" is appended as is, and any other path gets a separator, so
            // "data/a.bin" and "/data/a.bin" both become appDir + "/data/a.bin".
            if ("/".equals( ((String)itemMap.get(KeyFPath)).substring(0,1) )) {
                targetName = appDir + ((String)itemMap.get(KeyFPath));
            }
            else {
                targetName = appDir + "/" + ((String)itemMap.get(KeyFPath));
            }
            // ファイル実効サイズ
            long fileSize    = 0;
            // 複号後ファイル実効サイズ
            long decFileSize = 0;
            // ファイル読込サイズ
            long readSize    = 0;
            // チェックに必要な変数
            File checkFile   = new File(targetName);
            // The checks run in the order existence, size, content. A size mismatch skips the
            // content check, so each file adds at most one error line.
            if (checkFile.exists()){
                // ファイルの実効サイズチェック
                fileSize = checkFile.length();
                // fileSize + "" turns the length into decimal text for comparison with the list
                // value.
                if (!((String)itemMap.get(KeyFSize)).equals(fileSize + "")) {
                    result = errorDisp;
                    errors = errors + "\r\n" + ((String)itemMap.get(KeyFPath)) + ErrSize;
                    chkStatus = false;
                    // デバッグ用エラー情報
                    debugErr += "FILE:FSIZE_NG[" + targetName + "][" + ((String)itemMap.get(KeyFSize)) + "/" + fileSize + "]\n";
                }
                else {
                    // 暗号化対象の場合、複号化できるかチェック
                    if (((String)itemMap.get(KeyEFlg)).equals("1")) {
                        // Only a cryptFlg of exactly "1" selects decryption; any other value falls
                        // through to the plain read check. decItemFileSize returns 0 when the file
                        // cannot be fully read.
                        decFileSize = decItemFileSize(checkFile);
                        // 複号後のファイルサイズが想定サイズと同じかチェック
                        if (!((String)itemMap.get(KeyESize)).equals(decFileSize + "")) {
                            result = errorDisp;
                            errors = errors + "\r\n" + ((String)itemMap.get(KeyFPath)) + ErrDecSize;
                            chkStatus = false;
                            // デバッグ用エラー情報
                            debugErr += "FILE:ENCFSIZE_NG[" + targetName + "][" + ((String)itemMap.get(KeyESize)) + "/" + decFileSize + "]\n";
                        }
                    }
                    // 暗号化対象外はファイル読込できるかチェック
                    else {
                        // readSize is 0 when reading fails, so a failure is reported only for
                        // files the list says are non-empty. A listed size of "0" with an empty
                        // file passes.
                        readSize = fileReadChk(checkFile);
                        // 空ファイルの定義リストに対してファイル読込が正常に終わっていないかチェック
                        if ( !((String)itemMap.get(KeyFSize)).equals("0") && 0 == readSize) {
                            result = errorDisp;
                            // Unlike the other error lines, this one names the full resolved path
                            // instead of the path from the list.
                            errors = errors + "\r\n" + targetName + ErrRead;
                            chkStatus = false;
                            // デバッグ用エラー情報
                            debugErr += "FILE:READFILE_NG[" + targetName + "]\n";

                        }
                    }
                }
            }
            else {
                // ファイルの存在チェック
                result = errorDisp;
                errors = errors + "\r\n" + ((String)itemMap.get(KeyFPath)) + ErrExists;
                chkStatus = false;
                // デバッグ用エラー情報
                debugErr += "FILE:FILEEXISTS_NG[" + targetName + "]\n";
            }
            // デバッグ用設定
            debugList += "\t" + ((String)itemMap.get(KeyFPath)) + "\t"
                              + ((String)itemMap.get(KeyFSize)) + "\t"
                              + ((String)itemMap.get(KeyEFlg))  + "\t"
                              + ((String)itemMap.get(KeyESize)) + "\n";
            // debugList echoes the listed values and debugFile the measured ones; fileSize,
            // decFileSize and readSize stay 0 for checks that did not run.
            debugFile += "\t" + ((String)itemMap.get(KeyFPath)) + "\t" + fileSize + "\t"
                              + ((String)itemMap.get(KeyEFlg)) + "\t" + decFileSize + "\t"
                              + readSize + "\n";
        }
        // result stays "OK" only if no file failed. Otherwise it is the banner, and the returned
        // text adds one line per failed file, such as "\r\n" + path + ErrSize.
        chkIns.writeLog("■■■USBチェック終了 結果[" + result + "]");
        // 処理結果を返す
        return result + errors;
    }

    /**
     * Declares an inner abstract subclass of cbtExamBase that has an empty constructor and no
     * other members.
     */
    public abstract class FrameLogger extends cbtExamBase {
        FrameLogger() {
        }
    }

    /**
     * @brief USBメモリ認証後動作
     *
     * @sa cbtRLWExam
     *
     * @param[in] なし
     * @return 認証結果
     */
    public boolean UsbCheakEnd() {
        // デバッグ出力
        chkIns.writeLog("debugErr\n"  + debugErr);
        chkIns.writeLog("debugList\n" + debugList);
        chkIns.writeLog("debugFile\n" + debugFile);
        // スレッドログを終わらせるまで待つ
        try {Thread.sleep(1000);} catch (InterruptedException e1) {}
        // スレッドログを止める
        chkIns.logThStop();
        // The one-second pause lets the log thread write the debug output before logThStop.
        // Clearing chkIns afterwards makes any further call on this object fail on the null
        // helper.
        chkIns = null;

        // 処理結果を返す
        return chkStatus;
    }

    /**
     * @brief ファイル読込チェック
     *
     * @note ファイルが異常の場合は0を返す。
     *
     * @param[in] Fileチェック対象のFileクラス
     * @return ファイルサイズ(0の場合異常)
     */
    private long fileReadChk(File checkFile) {
        long lengs = 0;

        // ファイル読み込みのチェック
        // コピー元ファイル
        try (InputStream inputStream = new FileInputStream(checkFile)) {
            // The result is the buffer length, i.e. the size File.length reported, once the stream
            // opened and one read call finished without an IOException. It is 0 for an empty file,
            // for a file over Integer.MAX_VALUE bytes, or on any IOException.
            long length = checkFile.length();
            // ファイルサイズが大きすぎる場合
            if (length > Integer.MAX_VALUE) {
                // ファイルが大きすぎるので終了
                chkIns.writeLog("fileReadChk File is too large.[" + length + "]");
                return lengs;
            }
            byte[] bytes = new byte[(int)length];
            int offset = 0;
            // コピー元ファイルをバイト配列に格納
            inputStream.read(bytes, offset, bytes.length - offset);

            // ファイルを閉じる
            inputStream.close();
            lengs = bytes.length;
        }catch (IOException e) {
            chkIns.writeLog("fileReadChk IOException.[" + e.getMessage() + "]");
        }
        return lengs;
    }

    /**
     * @brief 暗号化ファイルの復号化後のサイズを取得
     *
     * @param[in] File復号化対象のFileクラス
     * @return ファイルサイズ(0の場合異常)
     */
    private long decItemFileSize(File checkFile) {
        long lengs = 0;

        // ファイル読み込みのチェック
        // コピー元ファイル
        try (InputStream inputStream = new FileInputStream(checkFile)) {
            long length = checkFile.length();
            // ファイルサイズが大きすぎる場合
            if (length > Integer.MAX_VALUE) {
                // ファイルが大きすぎるので終了
                chkIns.writeLog("decItemFileSize File is too large.[" + length + "]");

                return lengs;
            }
            // This uses the same fill loop as a plain full read; if the stream ends before the
            // buffer is full, 0 is returned before any decryption.
            byte[] bytes = new byte[(int)length];
            int offset = 0;
            int numRead = 0;
            // コピー元ファイルをバイト配列に格納
            while (offset < bytes.length
              && (numRead=inputStream.read(bytes, offset, bytes.length-offset)) >= 0) {
              offset += numRead;
            }
            // すべてのバイトが読み込めなかった場合
            if (offset < bytes.length) {
                chkIns.writeLog("decItemFileSize Could not completely read file.[" + checkFile.getName() + "]");
                return lengs;
            }

            // ファイルを閉じる
            inputStream.close();
            // 復号化
            bytes = cbtExamCrypt.decbycbc(bytes);
            // The result is the length of the decrypted array, which UsbCheak compares with the
            // list's encryptsize.
            lengs = bytes.length;
        }catch (IOException e) {
            // A file that cannot be opened or read is logged and yields 0, which fails the
            // encryptsize comparison unless the list expects "0".
            chkIns.writeLog("decItemFileSize IOException.[" + e.getMessage() + "]");
        }
        return lengs;
    }
}
