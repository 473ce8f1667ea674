/*
 * Streams an issue's zip from a URL and unpacks it entry by entry into a target folder, so readers
 * can open the issue before the download ends. The binder calls startDownload, which files a
 * Download under its issue id in mDownloads and runs it on the executor. The worker reports
 * progress, readiness and the outcome to mListeners by posting to the main thread. cancelDownload
 * only flags the Download and cancels its HTTP call; the worker then deletes the folder and
 * removes the entry itself. isIssueDownloaded checks a folder's state on disk without the service.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.events.VerticalDownloadedEvent;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.parsers.IssueParser;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.UnzipPdfData;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;


import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import de.greenrobot.event.EventBus;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xml.sax.SAXException;

/**
 * Downloads an issue's content and unzips it into <storage path>/<issue id>.
 */
public class MIBDownloadService extends Service {
    private static final String LOG_TAG = MIBDownloadService.class.getSimpleName();

    /**
     * Lower case, because isIssueDownloaded lower-cases each file name before matching it against
     * these.
     */
    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".m4v", ".3gp", ".webm", ".mkv", ".mov"};

    /** Bytes read between two progress reports inside one zip entry. */
    private static final long PROGRESS_STEP = 64 * 1024;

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

    /**
     * One running download; its worker thread checks mCancelled between reads.
     */
    private class Download implements Runnable {
        final long mIssueId;
        final long mMibId;
        final String mContentUrl;
        final File mDir;
        final int mPreviewToIndex;
        volatile boolean mCancelled;
        /**
         * Set by the worker in fetch and read by cancelDownload on another thread, hence volatile.
         */
        volatile Call mCall;
        /**
         * Counts compressed bytes read from the network, so it is measured against mTotal, the
         * response's content length, and not against unzipped sizes.
         */
        long mDone;
        /**
         * Stays -1 until the response arrives, and also when the server sends no length.
         */
        long mTotal = -1;
        /**
         * The mDone of the last progress report, so reports inside one entry are spaced
         * PROGRESS_STEP bytes apart.
         */
        long mReported;
        /**
         * Null until issue.xml has been unzipped and parsed, and until then no vertical can be
         * skipped for a preview.
         */
        List<String> mLinks;
        /**
         * Makes onReadyToRead fire at most once per download.
         */
        boolean mReady;

        Download(long issueId, long mibId, String contentUrl, String targetDir, int previewToIndex) {
            mIssueId = issueId;
            mMibId = mibId;
            mContentUrl = contentUrl;
            mDir = new File(targetDir);
            mPreviewToIndex = previewToIndex;
        }

        @Override
        public void run() {
            boolean ok = false;
            try {
                fetch();
                // A cancel that makes fetch return without an exception still counts as a failure.
                ok = !mCancelled;
            } catch (IOException | SAXException e) {
                LogUtils.d(LOG_TAG, "Download of " + mIssueId + " failed: " + e);
            }
            if (ok) {
                UnzipPdfData.extractSearchText(MIBDownloadService.this, mDir.getAbsolutePath());
                FulfillmentService service = FulfillmentService.Companion.getService();
                if (service != null) {
                    service.notifyDownloadComplete(mIssueId, mMibId);
                }
                // Removed only after the search text is extracted and the fulfilment service is
                // notified, so isDownloading stays true until the folder is final.
                mDownloads.remove(mIssueId);
                final String issueUrl = mDir.getAbsolutePath();
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (IssueDownloadListener listener : mListeners) {
                            listener.onComplete(issueUrl);
                        }
                    }
                });
            } else {
                // The folder is deleted before the entry is removed, so a new startDownload for
                // the same issue cannot begin while the old folder is still being deleted.
                MIBUtils.deleteDir(mDir);
                mDownloads.remove(mIssueId);
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (IssueDownloadListener listener : mListeners) {
                            listener.onFailed(mIssueId);
                        }
                    }
                });
            }
        }

        /** Reads the content and unzips it into mDir as it streams. */
        private void fetch() throws IOException, SAXException {
            mCall = mClient.newCall(new Request.Builder().url(mContentUrl).build());
            // Covers a cancelDownload that ran before mCall was set: it could only raise the flag,
            // so the request must not be executed.
            if (mCancelled) {
                return;
            }
            try (Response response = mCall.execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                ResponseBody body = response.body();
                mTotal = body.contentLength();
                // Entries are written under mDir as they arrive, so the folder has to exist before
                // the first entry.
                mDir.mkdirs();
                // Wraps the network stream so every byte the zip reader pulls is added to mDone,
                // including the bytes of the final tail loop, because FilterInputStream's
                // read(byte[]) calls this read.
                InputStream counting = new FilterInputStream(body.byteStream()) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        int n = super.read(b, off, len);
                        if (n > 0) {
                            mDone += n;
                        }
                        return n;
                    }
                };
                ZipInputStream zip = new ZipInputStream(counting);
                String current = null;
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                // The loop stops at the next entry boundary once cancelled, and fetch then returns
                // normally.
                while (!mCancelled && (entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    String link = verticalLink(name);
                    // Skips only entries under a vertical whose position in issue.xml is past the
                    // preview index. With links [a, b, c] and previewToIndex 1, entries under
                    // verticals/c/ are skipped; a link missing from the list gives indexOf -1 and
                    // is kept.
                    boolean skip = link != null && mLinks != null && mPreviewToIndex >= 0
                            && mLinks.indexOf(link) > mPreviewToIndex;
                    // Relies on a vertical's entries being contiguous: the first entry with a
                    // different link, or with none, closes the previous vertical.
                    if (current != null && !current.equals(link)) {
                        verticalDone();
                    }
                    // A skipped vertical is not tracked, so no vertical-done event is posted for
                    // it.
                    current = skip ? null : link;
                    if (skip) {
                        continue;
                    }
                    File file = new File(mDir, name);
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Entries can arrive without their directory entries, so each file creates its
                    // own parent folders.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while (!mCancelled && (n = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            if (mDone - mReported >= PROGRESS_STEP) {
                                progress();
                            }
                        }
                    }
                    // Reports after each entry as well, so small files still move the progress.
                    progress();
                    if (name.equals("issue.xml")) {
                        // From now on preview skipping and checkReady know the verticals and their
                        // order.
                        mLinks = readVerticalLinks(mDir.getPath());
                    }
                    // Called after every entry, so readiness is noticed whichever of issue.xml and
                    // the first vertical.xml arrives last.
                    checkReady();
                }
                // The last vertical is followed by no other entry, so it has to be closed here.
                if (current != null && !mCancelled) {
                    verticalDone();
                }
                // The zip's central directory follows its entries: read it so the progress ends at the total.
                while (!mCancelled && counting.read(buffer) != -1) {
                }
                progress();
            }
        }

        /**
         * Posted on the EventBus from the worker thread, with the issue path only.
         */
        private void verticalDone() {
            VerticalDownloadedEvent event = new VerticalDownloadedEvent();
            event.mIssuePath = mDir.getAbsolutePath();
            EventBus.getDefault().post(event);
        }

        /** Once issue.xml and the first vertical's vertical.xml are in, the issue can be opened. */
        private void checkReady() {
            // Ready means issue.xml is parsed, lists at least one vertical, and verticals/<first
            // link>/vertical.xml is on disk.
            if (mReady || mLinks == null || mLinks.isEmpty()
                    || !new File(mDir, "verticals" + File.separator + mLinks.get(0) + File.separator + "vertical.xml").exists()) {
                return;
            }
            mReady = true;
            post(new Runnable() {
                @Override
                public void run() {
                    for (IssueDownloadListener listener : mListeners) {
                        listener.onReadyToRead(mIssueId);
                    }
                }
            });
        }

        private void progress() {
            mReported = mDone;
            // Copies the counters into finals because the worker keeps changing mDone after the
            // report is posted.
            final long done = mDone;
            final long total = mTotal;
            post(new Runnable() {
                @Override
                public void run() {
                    for (IssueDownloadListener listener : mListeners) {
                        listener.onProgress(mIssueId, done, total);
                    }
                }
            });
        }
    }

    private final DownloadBinder mBinder = new DownloadBinder();
    /**
     * Copy-on-write, so listeners may be added or removed from any thread while the main thread
     * iterates over them.
     */
    private final List<IssueDownloadListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by issue id and holds one entry per running download; only the worker's run removes an
     * entry.
     */
    private final Map<Long, Download> mDownloads = new ConcurrentHashMap<>();
    /**
     * Bound to the main looper, so every listener callback runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ExecutorService mExecutor;
    private OkHttpClient mClient;

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder.mService = this;
        // A cached pool, so each download gets its own thread and downloads run in parallel.
        mExecutor = Executors.newCachedThreadPool();
        mClient = new OkHttpClient();
    }

    @Override
    public void onDestroy() {
        // Only flags each download and cancels its call; the workers still clean up their folders.
        for (Download download : mDownloads.values()) {
            cancelDownload(download.mIssueId);
        }
        // Accepts no new downloads, but downloads already running finish on their threads.
        mExecutor.shutdown();
        super.onDestroy();
    }

    void addIssueDownloadListener(IssueDownloadListener listener) {
        mListeners.add(listener);
    }

    void removeIssueDownloadListener(IssueDownloadListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Synchronized so that two calls for the same issue cannot both pass the check before either
     * one puts its entry; the second call is ignored.
     */
    synchronized void startDownload(long issueId, long mibId, String contentUrl, String targetDir, int previewToIndex) {
        if (mDownloads.containsKey(issueId)) {
            return;
        }
        Download download = new Download(issueId, mibId, contentUrl, targetDir, previewToIndex);
        mDownloads.put(issueId, download);
        mExecutor.execute(download);
    }

    void cancelDownload(long issueId) {
        Download download = mDownloads.get(issueId);
        if (download != null) {
            // Set before cancelling the call, so a worker that has not set mCall yet still sees
            // the flag.
            download.mCancelled = true;
            Call call = download.mCall;
            if (call != null) {
                call.cancel();
            }
        }
    }

    boolean isDownloading(long issueId) {
        return mDownloads.containsKey(issueId);
    }

    /**
     * Every listener notification goes through here to reach the main thread.
     */
    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    /** The <link> of an entry under verticals/<link>/, null for any other entry. */
    private static String verticalLink(String entryName) {
        if (!entryName.startsWith("verticals/")) {
            return null;
        }
        // Examples: verticals/intro/vertical.xml gives intro, while verticals/intro without a
        // second slash and issue.xml both give null.
        int end = entryName.indexOf('/', "verticals/".length());
        return end < 0 ? null : entryName.substring("verticals/".length(), end);
    }

    /** The links of issue.xml's verticals, in reading order. */
    private static List<String> readVerticalLinks(String issuePath) throws SAXException {
        List<String> links = new ArrayList<>();
        // Keeps the order in which getVerticalList returns the verticals, which preview indexes
        // count against.
        for (VerticalListElement vertical : IssueParser.parse(issuePath, null).getVerticalList()) {
            links.add(vertical.getLink());
        }
        return links;
    }

    /**
     * True when the folder holds issue.xml and every vertical it lists has its vertical.xml (for a
     * preview, only the verticals up to verticalPreviewToIndex). A folder without issue.xml is
     * downloaded content of another kind when it holds index.html, a pdf or a video file.
     */
    public static boolean isIssueDownloaded(String path, boolean previewEnable, boolean interactablePreviewEnabled,
                                            boolean isUserEntitled, int verticalPreviewToIndex) {
        File dir = new File(path);
        File issueXml = new File(dir, "issue.xml");
        if (!issueXml.exists()) {
            String[] names = dir.list();
            // list returns null when the path is missing or is not a folder.
            if (names == null) {
                return false;
            }
            for (String name : names) {
                // Lower-cased so that names like INDEX.HTML or FILE.PDF also match.
                String lower = name.toLowerCase();
                if (lower.equals("index.html") || lower.endsWith(".pdf")) {
                    return true;
                }
                for (String extension : VIDEO_EXTENSIONS) {
                    if (lower.endsWith(extension)) {
                        return true;
                    }
                }
            }
            return false;
        }
        List<String> links;
        try {
            links = readVerticalLinks(path);
        } catch (SAXException e) {
            // An issue.xml that cannot be parsed counts as not downloaded.
            return false;
        }
        // A preview applies only when previews are enabled, interactable previews are enabled, and
        // the user is not entitled.
        boolean preview = previewEnable && interactablePreviewEnabled && !isUserEntitled;
        // For a preview the loop stops after verticalPreviewToIndex. With links [a, b, c] and
        // index 1, only a and b need their vertical.xml.
        for (int i = 0; i < links.size() && !(preview && i > verticalPreviewToIndex); i++) {
            if (!new File(dir, "verticals" + File.separator + links.get(i) + File.separator + "vertical.xml").exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
