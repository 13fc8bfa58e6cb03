/*
 * Whole-file byte and bitmap I/O: each method opens one stream, does all its work, and closes the
 * stream in finally, so a failure still releases the file and reaches the caller as an
 * IOException.
 */
package jp.co.vellato.android.extension;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ファイル入出力のヘルパー
 */
public class FileEx {

    /**
     * Reads in 8 KiB chunks until read returns -1, so the whole file ends up in memory.
     */
    public static byte[] readByteArray(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * FileOutputStream creates the file or truncates an existing one before writing.
     */
    public static void writeByteArray(byte[] data, String path) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static void writeBitmapAsJpeg(Bitmap bitmap, String path, int quality) throws IOException {
        writeBitmap(bitmap, path, Bitmap.CompressFormat.JPEG, quality);
    }

    public static void writeBitmapAsPng(Bitmap bitmap, String path) throws IOException {
        writeBitmap(bitmap, path, Bitmap.CompressFormat.PNG, 100);
    }

    private static void writeBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality)
            throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            // compress reports an encoding failure by returning false rather than throwing;
            // turning it into an IOException gives callers a single failure path. PNG ignores the
            // quality value, hence the fixed 100 above.
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("compress failed: " + path);
            }
        } finally {
            out.close();
        }
    }
}
