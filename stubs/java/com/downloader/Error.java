/*
 * Stand-in for PRDownloader's error value (com.downloader; no registry here serves it): the cause
 * of a failed download.
 */
package com.downloader;

public final class Error {
    private final Exception cause;

    Error(Exception cause) {
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "Error: " + cause;
    }
}
