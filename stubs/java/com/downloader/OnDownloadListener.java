/*
 * Stand-in for PRDownloader's completion listener (com.downloader; no registry here serves it).
 */
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
