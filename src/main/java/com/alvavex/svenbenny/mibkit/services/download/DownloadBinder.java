package com.alvavex.svenbenny.mibkit.services.download;

import android.os.Binder;

/**
 * MIBDownloadService's binder: listeners, start and cancel.
 */
public class DownloadBinder extends Binder {

    public void addIssueDownloadListener(IssueDownloadListener listener) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void removeIssueDownloadListener(IssueDownloadListener listener) {
        throw new UnsupportedOperationException("issue 7");
    }

    /**
     * Downloads the content at contentUrl into targetDir; previewToIndex keeps only the verticals
     * up to that index (-1: the whole issue). Only one copy of an issue downloads at a time.
     */
    public void startDownload(long issueId, long mibId, String contentUrl, String targetDir, int previewToIndex) {
        throw new UnsupportedOperationException("issue 7");
    }

    /** Cancels the issue's download and deletes its partial folder. */
    public void cancelDownload(long issueId) {
        throw new UnsupportedOperationException("issue 7");
    }

    public boolean isDownloading(long issueId) {
        throw new UnsupportedOperationException("issue 7");
    }
}
