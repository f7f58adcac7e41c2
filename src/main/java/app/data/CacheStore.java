/*
 * Stores text and bitmaps as files in the app's cache directory, one file per key named "cache-"
 * plus the key, with every path built by cacheFile. Readers throw IOException when the file is
 * absent, writers create the directory and file first and then replace the whole content, and
 * clearCache deletes the key's file or directory tree.
 */
package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheStore {
    /**
     * キャッシュファイルのファイルオブジェクトを取得します。
     * @param context コンテキスト
     * @param key キーとして使用する文字列
     * @return キャッシュファイルのファイルオブジェクト
     */
    private static File cacheFile(Context context, String key) {
        // The key goes into the file name unchanged, so a key containing a path separator lands in
        // a subdirectory.
        return new File(context.getCacheDir(), "cache-" + key);
    }

    /**
     * キャッシュから文字列データを読み込みます。
     * @param context コンテキスト
     * @param key キーとして使用する文字列
     * @return string 文字列
     *
     * @throws IOException キャッシュファイルが見つからない場合、または読み込みに失敗した場合にスローされる例外
     */
    public static String readCacheText(Context context, String key) throws IOException {
        File file = cacheFile(context, key);

        if (!file.exists()) {
            throw new IOException("Failed to load cache file.");
        }

        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] data;
            // The buffer is sized from the file length and one read must fill it; a shorter read
            // counts as failure and is not retried. An empty file reads 0 of 0 bytes and gives "".
            data = new byte[(int) file.length()];

            if (inputStream.read(data) != data.length) {
                throw new IOException("Failed to load cache file.");
            }

            return new String(data, "UTF-8");
        }
    }

    /**
     * キャッシュファイルをビットマップとして読み込みます。
     * @param context コンテキスト
     * @param key キーとして使用する文字列
     * @return Bitmap
     *
     * @throws IOException キャッシュファイルが見つからない場合にスローされる例外
     */
    public static Bitmap readCacheBitmap(Context context, String key) throws IOException {
        File file = cacheFile(context, key);

        if (!file.exists()) {
            throw new IOException("Failed to load cache file.");
        }

        try (FileInputStream inputStream = new FileInputStream(file)) {
            // decodeStream returns null instead of throwing when the bytes are not an image.
            return BitmapFactory.decodeStream(inputStream);
        }
    }

    public static void writeCacheText(Context context, String key, String text) throws IOException {
        File file = cacheFile(context, key);
        File directory = file.getParentFile();

        // The system may clear its cache directory, so it is recreated before writing.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Failed to create cache directory.");
        }

        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Failed to create cache file.");
        }

        // Opening without append truncates the file; getBytes() uses the platform default charset,
        // UTF-8 on Android, which matches readCacheText.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(text.getBytes());
        }
    }

    /**
     * キャッシュファイルへビットマップを書き込みます。
     * @param context コンテキスト
     * @param key キーとして使用する文字列
     * @param bitmap Bitmapオブジェクト
     * @param format Bitmapフォーマット
     * @throws IOException キャッシュファイルの書き込みに失敗した場合にスローされる例外
     */
    public static void writeCacheBitmap(Context context, String key, Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        File file = cacheFile(context, key);
        File directory = file.getParentFile();

        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Failed to create cache directory.");
        }

        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Failed to create cache file.");
        }

        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Quality 100 is the highest; lossless formats such as PNG ignore it.
            bitmap.compress(format, 100, fos);
        }
    }

    /**
     * 指定されたファイルを削除します。ディレクトリの場合は中の要素を再帰的に削除します。ファイルが存在しない場合は何もせずに終了します。
     * @param file 削除するファイルのファイルオブジェクト
     * @throws IOException ファイルの削除に失敗した場合にスローされる例外
     */
    private static void deleteRecursively(File file) throws IOException {
        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            // Children go first because File.delete fails on a non-empty directory.
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }

        if (!file.delete()) {
            throw new IOException("Failed to delete cache file.");
        }
    }

    /**
     * キャッシュファイルを削除します。ファイルが存在しない場合は何もせずに終了します。
     * @param context コンテキスト
     * @param key キーとして使用する文字列
     * @throws IOException ファイルの削除に失敗した場合にスローされる例外
     */
    public static void clearCache(Context context, String key) throws IOException {
        File file = cacheFile(context, key);

        deleteRecursively(file);
    }
}
