/*
 * Stand-in for PRDownloader's progress value (com.downloader; no registry here serves it): handed
 * to the progress listener for each chunk received.
 */
package com.downloader;

/**
 * Holds nothing, unlike PRDownloader's Progress, which gives current and total bytes.
 */
public final class Progress {
}
