/*
 * Encrypts or decrypts every regular file under the working directory's cbt/data tree into a
 * mirror tree, depending on the first argument. main accepts only "0" (encrypt) or "1" (decrypt),
 * builds the input root and an output root of cbt/ecnData or cbt/decData, and passes both to
 * cryptFile. cryptFile walks one directory level, recurses into subdirectories with both paths
 * extended by the same name, and hands each file to cryptFileCopy. cryptFileCopy reads the file
 * whole, transforms it through cbtExamCrypt and writes the result at the matching output path.
 * makeFileDir creates missing output directories parent first, using getDirStr to cut off the last
 * path segment.
 */
package brivaren;

import pellavik.cbtExamCrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class brivaRen {
    // 暗号化
    final static String tEnc = "0";
    // 復号
    final static String tDec = "1";

    /**
     * @brief mainメソッド
     *
     * @param[in] args[0]: 暗号[0]/復号[1]
     */
    public static void main(String[] args) {
        // The argument count is printed before validation, so even a rejected run shows how many
        // arguments arrived.
        System.out.println(args.length);
        System.out.println("brivaRen start.");
        String fileBaseDir = "";    // ファイルベースディレクトリ
        String fileOutDir = "";     // ファイル出力ディレクトリ
        String type = "";           // 暗号[0]/復号[1]

        // 引数が足りてないので終了
        if (1 > args.length) {
            // With no arguments the run ends without touching any file.
            System.out.println("brivaRen end.");
            return;
        }

        type = new String(args[0]);
        // 暗号/復号タイプのチェック
        if (!(type.equals(tEnc) || type.equals(tDec))) {
            // Anything other than exactly "0" or "1", such as "enc" or " 0", ends the run here.
            System.out.println("brivaRen end.");
            return;
        }

        // 処理対応ファイルパスの設定
        fileBaseDir = System.getProperty("user.dir") + "/cbt/data/";
        // Both roots end in a slash because cryptFile builds child paths by plain string
        // concatenation, e.g. ".../cbt/data/" + "a.txt".
        fileOutDir  = System.getProperty("user.dir") + (type.equals(tEnc) ? "/cbt/ecnData/" : "/cbt/decData/");

        // ファイルの暗号/復号処理
        cryptFile(type, fileBaseDir, fileOutDir);
        System.out.println("brivaRen end.");
    }

    /**
     * @brief ファイル暗号・復号処理
     *
     * @param[in] type: 暗号[0]/復号[1]
     * @param[in] fileBaseDir: ファイルベースディレクトリ
     * @param[in] fileOutDir: ファイル出力ディレクトリ
     */
    private static void cryptFile(String type, String fileBaseDir, String fileOutDir) {
        String tmpFName = "";
        File tmpFile = null;
        File baseDir = new File(fileBaseDir);
        // ベースディレクトリ配下を取得
        String[] filelist = baseDir.list();
        // ベースディレクトリが無い場合は処理しない
        if (Objects.isNull(filelist)) {
            // File.list returns null when the path does not exist or is not a directory, so this
            // level is skipped with a message.
            System.out.println("cryptFile baseDir not found.[" + fileBaseDir + "]");
            return;
        }

        // 出力先ディレクトリを作成
        makeFileDir(fileOutDir);
        System.out.println("cryptFile start."
                          + "fileCount["  + filelist.length + "]"
                          + "baseDir["    + fileBaseDir     + "]"
                          + "outDir["     + fileOutDir      + "]");

        // ベースディレクトリ配下の件数分、処理を実施
        for(int i = 0; i < filelist.length; i++) {
            tmpFName = filelist[i];
            tmpFile = new File(fileBaseDir + tmpFName);
            // ディレクトリの場合
            if (tmpFile.isDirectory()) {
                // For an entry "sub", the next level gets ".../data/sub/" and ".../ecnData/sub/",
                // which keeps the trailing slash the concatenation needs. Entries that are neither
                // directories nor regular files are skipped.
                cryptFile(type, fileBaseDir + tmpFName + "/", fileOutDir + tmpFName + "/");
            // ディレクトリ以外の場合
            } else if (tmpFile.isFile()) {
                cryptFileCopy(type, fileBaseDir + tmpFName, fileOutDir + tmpFName);
            }
        } // for
        System.out.println("cryptFile end."
                          + "baseDir["    + fileBaseDir     + "]"
                          + "outDir["     + fileOutDir      + "]");
    }

    /**
     * @brief ファイルコピー＋暗号/復号処理
     *
     * @param[in] type: 暗号[0]/復号[1]
     * @param[in] baseFPath: 処理対象ファイルパス
     * @param[in] outFPath: 出力先ファイルパス
     */
    private static void cryptFileCopy(String type, String baseFPath, String outFPath) {
        File tmpFile = null;
        File outFile = null;
        byte[] bFile = null;

        // コピー元ファイル
        try (InputStream inputStream = new FileInputStream(baseFPath)) {
            tmpFile = new File(baseFPath);
            outFile = new File(outFPath);

            long length = tmpFile.length();
            byte[] bytes = new byte[(int)length];
            // The buffer is sized from File.length() and filled in a loop because one read may
            // return fewer bytes than requested; the loop stops when the buffer is full or read
            // returns -1.
            int offset = 0;
            int numRead = 0;
            // コピー元ファイルをバイト配列に読み込み
            while (offset < bytes.length
                   && (numRead = inputStream.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }
            inputStream.close();

            // 暗号化
            if (type.equals(tEnc)){
                bFile = cbtExamCrypt.encbycbc(bytes);
            // 復号化
            } else if (type.equals(tDec)){
                bFile = cbtExamCrypt.decbycbc(bytes);
            }

            // 変換結果が無ければ処理しない
            if (Objects.isNull(bFile)) return;
            // コピー先ファイル
            try (FileOutputStream outputStream = new FileOutputStream(outFile)) {
                // The output file is created or truncated and then receives only the transformed
                // bytes; when the crypt call yields null, no output file is written.
                outputStream.write(bFile);
                outputStream.flush();
                outputStream.close(); // ファイルを閉じる
            }

        } catch (IOException e) {
            // An IOException for one file is printed and swallowed, so cryptFile goes on with the
            // next entry.
            System.out.println(e.getMessage());
        }
    }

    /**
     * @brief 指定のディレクトリまで連結した文字列の取得
     *
     * @note 例えば“/Home/Hoge/Moge”⇒“/Home/Hoge”
     *
     * @param[in] dirStr: 対象の文字列
     * @return dirStr連結した文字列
     */
    private static String getDirStr(String dirStr){
        // The cut is made at whichever separator comes last, so mixed separators work: in
        // "C:\a/b\c" the backslash at index 6 is after the slash at index 4, which gives "C:\a/b".
        String retStr = "";
        // 区切り文字'\'と'/'のどちらが後ろにあるかを判定
        if (dirStr.lastIndexOf("/") < dirStr.lastIndexOf("\\")) {
            retStr = dirStr.substring(0, dirStr.lastIndexOf("\\"));
        } else {
            retStr = dirStr.substring(0, dirStr.lastIndexOf("/"));
        }

        return retStr;
    }

    /**
     * @brief 出力先のディレクトリを作成
     *
     * @param[in] dirName: 対象のディレクトリ
     */
    private static void makeFileDir(String dirName){
        // The recursion climbs until it reaches an existing directory and creates each level on
        // the way back. With a trailing slash the first step only drops the slash:
        // "/w/cbt/ecnData/" becomes "/w/cbt/ecnData", then "/w/cbt". The final mkdir on the
        // slash-ended form finds the directory already there. mkdir results are ignored here.
        File newDir = new File(dirName);
        String tmpDir = "";
        // 指定のディレクトリが無い場合
        if(!newDir.isDirectory()) {
            // ディレクトリを一個上に連結
            tmpDir = getDirStr(dirName);
            // ディレクトリが存在するまで再帰
            makeFileDir(tmpDir);
            // ディレクトリを作成
            newDir.mkdir();
        }
    }
}
