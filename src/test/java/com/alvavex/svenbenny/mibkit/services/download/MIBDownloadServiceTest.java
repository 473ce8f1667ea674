/*
 * Drives MIBDownloadService through its DownloadBinder against a stub backend that serves issue
 * zips under /content/. A listener records each progress, ready, complete and failed callback into
 * mCalls, and VerticalDownloadedEvent posts collect issue paths in mVerticalPaths. waitFor polls
 * these while idling the main looper, so callbacks posted there get delivered. Tests cover a full
 * download with text extraction and the completion notice, cancelling mid-way, a preview download,
 * a failing download, and the folder checks made by isIssueDownloaded.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.events.VerticalDownloadedEvent;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.testing.BackendStubRule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class MIBDownloadServiceTest {

    /**
     * Base URL of the stub; issue n is fetched as n.zip.
     */
    private static final String CONTENT = "http://localhost:" + BackendStubRule.PORT + "/content/";

    /**
     * One stub for the whole class; it also records completion notices in download_complete.log.
     */
    @ClassRule
    public static final BackendStubRule BACKEND = new BackendStubRule();

    /**
     * Each test's issue folders live here and are removed after the test.
     */
    @Rule
    public final TemporaryFolder mTemp = new TemporaryFolder();

    private DownloadBinder mBinder;
    /**
     * Copy-on-write lists, so the test thread can iterate while callbacks, some from the worker
     * thread, add to them.
     */
    private final List<String> mCalls = new CopyOnWriteArrayList<>();
    private final List<String> mVerticalPaths = new CopyOnWriteArrayList<>();
    /**
     * Values from the latest progress call; the full-download test expects done to equal total at
     * the end.
     */
    private long mLastDone;
    private long mLastTotal;

    /** Cancels its issue from the worker thread when a vertical completes (0: never). */
    private volatile long mCancelOnVertical;

    public void onEvent(VerticalDownloadedEvent event) {
        mVerticalPaths.add(event.mIssuePath);
        // Cancelling here, inside the first vertical's event, stops the download before a second
        // vertical is reported.
        if (mCancelOnVertical != 0) {
            mBinder.cancelDownload(mCancelOnVertical);
        }
    }

    @Before
    public void setUp() {
        // a service left by another test class would notify the backend of every download
        FulfillmentService.Companion.setService(null);
        // A fresh service for each test; its binder starts, cancels and answers queries about
        // downloads.
        MIBDownloadService service = Robolectric.buildService(MIBDownloadService.class).create().get();
        mBinder = (DownloadBinder) service.onBind(new Intent());
        mBinder.addIssueDownloadListener(new MIBDownloadService.SimpleIssueDownloadListener() {
            @Override
            public void onProgress(long issueId, long done, long total) {
                mLastDone = done;
                mLastTotal = total;
                mCalls.add("progress");
            }

            @Override
            public void onReadyToRead(long issueId) {
                mCalls.add("ready " + issueId);
            }

            @Override
            public void onComplete(String issueUrl) {
                mCalls.add("complete " + issueUrl);
            }

            @Override
            public void onFailed(long issueId) {
                mCalls.add("failed " + issueId);
            }
        });
        // Registered for the whole test so every vertical event is captured; tearDown unregisters
        // it.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Clears the notifying service again, so a test that started one does not leave it to the
        // next.
        FulfillmentService.Companion.setService(null);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of idle then a 20 ms sleep, about 20 seconds, before the final
        // assert fails and lists the recorded calls.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out; calls " + mCalls, condition.call());
    }

    private void waitForCall(final String prefix) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches by prefix, since complete carries the folder path and failed carries the
                // issue id.
                for (String call : mCalls) {
                    if (call.startsWith(prefix)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void downloadFetchesIssueReadyBeforeCompleteAndExtractsText() throws Exception {
        // Started first so the completion notice reaches the backend; the other tests leave it
        // unset.
        Robolectric.buildService(FulfillmentService.class).create();
        File dir = new File(mTemp.getRoot(), "101");
        mBinder.startDownload(101, 7, CONTENT + "101.zip", dir.getAbsolutePath(), -1);
        // A second start for the same id while the first runs must not produce a second download.
        mBinder.startDownload(101, 7, CONTENT + "101.zip", dir.getAbsolutePath(), -1);
        assertTrue(mBinder.isDownloading(101));
        waitForCall("complete");
        // A pause and an idle after the first complete give a duplicate time to show up before the
        // counts are checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mCalls.contains("progress"));
        assertTrue(mLastDone > 0);
        // The last progress call reports every byte done.
        assertEquals(mLastTotal, mLastDone);
        int ready = mCalls.indexOf("ready 101");
        int complete = mCalls.indexOf("complete " + dir.getAbsolutePath());
        assertTrue(ready >= 0 && ready < complete);
        // complete is the first index, so an equal last index means only one complete arrived.
        assertEquals("one copy of an issue downloads", complete, mCalls.lastIndexOf("complete " + dir.getAbsolutePath()));
        assertFalse(mBinder.isDownloading(101));
        // Three vertical events, the first carrying the issue folder path.
        assertEquals(3, mVerticalPaths.size());
        assertEquals(dir.getAbsolutePath(), mVerticalPaths.get(0));
        assertTrue(MIBDownloadService.isIssueDownloaded(dir.getAbsolutePath(), true, true, true, 0));
        // Text extraction wrote into verticalsText as part of the download.
        String[] text = new File(dir, "verticalsText").list();
        assertTrue(text != null && text.length > 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                return !BACKEND.records("download_complete.log").isEmpty();
            }
        });
        // The notice carries the issue id and the second startDownload argument, 7.
        assertEquals("[101 7]", BACKEND.records("download_complete.log").toString());
    }

    @Test
    public void cancelDeletesPartialFolder() throws Exception {
        File dir = new File(mTemp.getRoot(), "101");
        // onEvent cancels issue 101 as soon as its first vertical is reported.
        mCancelOnVertical = 101;
        mBinder.startDownload(101, 7, CONTENT + "101.zip", dir.getAbsolutePath(), -1);
        waitForCall("failed 101");

        assertEquals(1, mVerticalPaths.size());
        // Cancelling removes the partly written folder and reports onFailed, with no complete.
        assertFalse(dir.exists());
        assertFalse(mBinder.isDownloading(101));
        assertFalse(mCalls.toString().contains("complete"));
    }

    @Test
    public void previewDownloadKeepsOnlyPreviewVerticals() throws Exception {
        File dir = new File(mTemp.getRoot(), "103");
        // The last argument 1 makes a preview: two verticals, indices 0 and 1, are kept, and
        // magazine_gallery is not.
        mBinder.startDownload(103, 7, CONTENT + "103.zip", dir.getAbsolutePath(), 1);
        waitForCall("complete");

        assertTrue(new File(dir, "verticals/images_autumn/vertical.xml").exists());
        assertFalse(new File(dir, "verticals/magazine_gallery").exists());
        assertEquals(2, mVerticalPaths.size());
        // With the third flag false and limit 1 the preview counts as downloaded; with it true,
        // the missing verticals make it incomplete.
        assertTrue(MIBDownloadService.isIssueDownloaded(dir.getAbsolutePath(), true, true, false, 1));
        assertFalse(MIBDownloadService.isIssueDownloaded(dir.getAbsolutePath(), true, true, true, 1));
    }

    @Test
    public void failedDownloadLeavesNoFolder() throws Exception {
        File dir = new File(mTemp.getRoot(), "999");
        // Issue 999 ends in onFailed, and no folder is left behind.
        mBinder.startDownload(999, 7, CONTENT + "999.zip", dir.getAbsolutePath(), -1);
        waitForCall("failed 999");

        assertFalse(dir.exists());
        assertFalse(mCalls.toString().contains("complete"));
    }

    private File write(String path, String text) throws IOException {
        File file = new File(mTemp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Returns the parent folder, which the checks below treat as an issue folder.
        return file.getParentFile();
    }

    @Test
    public void isIssueDownloadedBranches() throws Exception {
        // issue.xml lists two verticals, but only va, at index 0, has its vertical.xml.
        File partial = write("1/issue.xml", "<issue><vertical id=\"a\" link=\"va\"/><vertical id=\"b\" link=\"vb\"/></issue>");
        write("1/verticals/va/vertical.xml", "<vertical/>");
        // With all flags off, the missing vb makes the issue incomplete.
        assertFalse(MIBDownloadService.isIssueDownloaded(partial.getPath(), false, false, false, 0));
        assertTrue("preview up to index 0", MIBDownloadService.isIssueDownloaded(partial.getPath(), true, true, false, 0));
        assertFalse("preview off in the config", MIBDownloadService.isIssueDownloaded(partial.getPath(), false, true, false, 0));

        // Without issue.xml, a folder holding issue.pdf, index.html or clip.mp4 counts as
        // downloaded; cover.png alone does not, nor does a folder that does not exist.
        assertTrue(MIBDownloadService.isIssueDownloaded(write("2/issue.pdf", "%PDF").getPath(), false, false, false, 0));
        assertTrue(MIBDownloadService.isIssueDownloaded(write("3/index.html", "<html/>").getPath(), false, false, false, 0));
        assertTrue(MIBDownloadService.isIssueDownloaded(write("4/clip.mp4", "v").getPath(), false, false, false, 0));
        assertFalse(MIBDownloadService.isIssueDownloaded(write("5/cover.png", "p").getPath(), false, false, false, 0));
        assertFalse(MIBDownloadService.isIssueDownloaded(new File(mTemp.getRoot(), "6").getPath(), false, false, false, 0));
    }
}
