package com.alvavex.svenbenny.mibkit.services.download;

import android.os.Binder;

/**
 * MIBDownloadService's binder: listeners, start and cancel.
 */
public class DownloadBinder extends Binder {

    /** The service this binder belongs to, set by its onCreate. */
    MIBDownloadService mService;

    public void addIssueDownloadListener(IssueDownloadListener listener) {
        mService.addIssueDownloadListener(listener);
    }

    public void removeIssueDownloadListener(IssueDownloadListener listener) {
        mService.removeIssueDownloadListener(listener);
    }

    /**
     * Downloads the content at contentUrl into targetDir; previewToIndex keeps only the verticals
     * up to that index (-1: the whole issue). Only one copy of an issue downloads at a time.
     */
    public void startDownload(long issueId, long mibId, String contentUrl, String targetDir, int previewToIndex) {
        mService.startDownload(issueId, mibId, contentUrl, targetDir, previewToIndex);
    }

    /** Cancels the issue's download and deletes its partial folder. */
    public void cancelDownload(long issueId) {
        mService.cancelDownload(issueId);
    }

    public boolean isDownloading(long issueId) {
        return mService.isDownloading(issueId);
    }
}
