/*
 * Stand-in for PRDownloader's progress listener (com.downloader; no registry here serves it).
 */
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
