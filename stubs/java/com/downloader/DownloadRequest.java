/*
 * Stand-in for PRDownloader's download request (com.downloader; no registry here serves it):
 * downloads the url into dirPath/fileName on a background thread and reports progress, then
 * completion or an error, on the main thread.
 */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadRequest {
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnProgressListener onProgressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
        return this;
    }

    /**
     * Unlike PRDownloader, whose start returns an int download id, this stub's start returns
     * nothing.
     */
    public void start(OnDownloadListener onDownloadListener) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new java.io.IOException("HTTP " + code);
                }
                File dir = new File(dirPath);
                dir.mkdirs();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        if (onProgressListener != null) {
                            // The Progress posted for each chunk is empty here, unlike
                            // PRDownloader's, which carries currentBytes and totalBytes.
                            mainHandler.post(() -> onProgressListener.onProgress(new Progress()));
                        }
                    }
                }
                mainHandler.post(onDownloadListener::onDownloadComplete);
            } catch (Exception e) {
                mainHandler.post(() -> onDownloadListener.onError(new Error()));
            }
        }).start();
    }
}
