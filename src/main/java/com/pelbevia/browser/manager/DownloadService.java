/*
 * Downloads a URL into the app's external Downloads directory and later finds or opens it by the
 * same fileName, the only key linking download, checkFileExist and openFile. download returns at
 * once, and both the transfer and the listener calls run on a new thread, so listeners must move
 * to the main thread for UI work. openFile grants read access through a content URI from the
 * FileProvider at the package name plus .fileprovider.
 */
package com.pelbevia.browser.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 把页面要的文件下载到应用的下载目录，并查询、打开下载好的文件。
 */
public class DownloadService {

    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloadFailed();
    }

    private static File getFile(Context context, String fileName) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
    }

    /**
     * 在后台线程下载；tk、tv 都有时带上请求头 tk: tv。先写到 .part 文件，下完再改名，失败时不留下半个文件。
     */
    public static void download(Context context, String url, String fileName, String tk, String tv, OnDownloadListener listener) {
        File file = getFile(context, fileName);
        File part = new File(file.getPath() + ".part");
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (tk != null && tv != null) {
                    connection.setRequestProperty(tk, tv);
                }
                // Integer division keeps only the status class: 200 or 206 give 2 and continue,
                // while 404 gives 4 and throws.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException e) {
                // Any error, including a failed cast when the URL is not HTTP, lands here and
                // deletes the .part file.
                part.delete();
                listener.onDownloadFailed();
                return;
            }
            // Success is reported outside the try, so an exception thrown by onDownloadSuccess is
            // not turned into onDownloadFailed.
            listener.onDownloadSuccess();
        }).start();
    }

    public static boolean checkFileExist(Context context, String fileName) {
        return getFile(context, fileName).exists();
    }

    /**
     * @return 用查看器打开文件的 Intent，文件不存在时为 null
     */
    public static Intent openFile(Context context, String fileName) {
        File file = getFile(context, fileName);
        if (!file.exists()) {
            return null;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase());
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
