package com.alvavex.svenbenny.mibkit.services.download;

/**
 * What MIBDownloadService tells its listeners about a download.
 */
public interface IssueDownloadListener {

    /** Bytes done of bytes in all (-1 when unknown). */
    void onProgress(long issueId, long done, long total);

    /** issue.xml and the first vertical are in: the issue can be opened. */
    void onReadyToRead(long issueId);

    void onComplete(String issueUrl);

    /** A failed or cancelled download: its partial folder is gone. */
    void onFailed(long issueId);
}
