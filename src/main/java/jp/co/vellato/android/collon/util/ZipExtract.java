/*
 * Unpacks a zip archive from a raw resource or a file into a directory. The three entry methods
 * open a stream and pass it to extract. extract writes each file entry under its bare file name.
 * For file sources it deletes the archive once every entry has been written.
 */
package jp.co.vellato.android.collon.util;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtract {
    public static void extractforResourse(Context con, int zipId, String path) throws IOException {
        InputStream in = con.getResources().openRawResource(zipId);
        extract(con, in, path, false, null);
    }
    public static void extractforFileName(Context con, String filename, String path) throws IOException {
        // As with extractforFile, the archive is deleted after extraction.
        InputStream in = new FileInputStream(filename);
        extract(con, in, path, true, new File(filename));
    }
    public static void extractforFile(Context con, File zipfile, String path) throws IOException {
        InputStream in = new FileInputStream(zipfile);
        extract(con, in, path, true, zipfile);
    }
    public static void extract(Context con, InputStream in, String extractdir, boolean deletezip, File zipfile) throws IOException {
        // 展開用フォルダ作成
        File folder = new File(extractdir);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // Closing zipIn in the finally block also closes the stream passed in.
        ZipInputStream zipIn = new ZipInputStream(in);
        try {
            // 展開
            while (true) {
                // zip本体の中身のなにか
                ZipEntry zipEntry = zipIn.getNextEntry();
                // 中身なくなったら終了
                if (zipEntry == null) {
                    break;
                }

                // パス等の名前を抜きにしたzipの名前
                File entryName = new File(zipEntry.getName());
                // ディレクトリのエントリはファイルにしない
                if (zipEntry.isDirectory()) {
                    // Directory entries are skipped, so no subfolders are created.
                    continue;
                }

                // 展開先へ書き出す
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(extractdir + File.separator + entryName.getName()));
                try {
                    // Copies the entry in 4096-byte chunks until read returns -1 at the end of the
                    // entry.
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int len = zipIn.read(buffer);
                        if (len == -1) {
                            break;
                        }
                        bos.write(buffer, 0, len);
                    }
                    zipIn.closeEntry();
                } finally {
                    bos.close();
                }
            }

            // 全エントリを展開できてからzipを消す
            if (deletezip) {
                zipfile.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            zipIn.close();
        }
    }
}
