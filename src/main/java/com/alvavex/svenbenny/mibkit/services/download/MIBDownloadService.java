package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Downloads an issue's content and unzips it into <storage path>/<issue id>.
 */
public class MIBDownloadService extends Service {

    /**
     * A listener whose methods do nothing unless overridden.
     */
    public static class SimpleIssueDownloadListener implements IssueDownloadListener {
        @Override
        public void onProgress(long issueId, long done, long total) {
        }

        @Override
        public void onReadyToRead(long issueId) {
        }

        @Override
        public void onComplete(String issueUrl) {
        }

        @Override
        public void onFailed(long issueId) {
        }
    }

    public static boolean isIssueDownloaded(String path, boolean previewEnable, boolean interactablePreviewEnabled,
                                            boolean isUserEntitled, int verticalPreviewToIndex) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("issue 7");
    }
}
