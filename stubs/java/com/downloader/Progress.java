/*
 * Stand-in for PRDownloader's progress value (com.downloader; no registry here serves it): bytes
 * received so far and the total (-1 when the server does not say).
 */
package com.downloader;

public final class Progress {
    public final long currentBytes;
    public final long totalBytes;

    Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
