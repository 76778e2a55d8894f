/*
 * Stand-in for PRDownloader's error value (com.downloader; no registry here serves it): handed to
 * the listener when a download fails.
 */
package com.downloader;

/**
 * Holds nothing, unlike PRDownloader's Error, which tells server errors from connection errors.
 */
public final class Error {
}
