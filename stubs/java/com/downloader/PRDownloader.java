/*
 * Stand-in for the PRDownloader library (com.downloader; no registry here serves it): the entry
 * point that builds a download of url into dirPath/fileName.
 */
package com.downloader;

public final class PRDownloader {
    private PRDownloader() {}

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
